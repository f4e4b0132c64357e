/*
 * Servlet context listener that builds the framework's runtime state at startup and serves it
 * through the RbcFrameContext lookups. contextInitialized resolves the configuration directory,
 * then load_config parses rbc-config.xml and its module files into action mappings, service
 * instances, an RbcContext and a JDBC pool, and publishes them as servlet-context attributes. A
 * background MonitorThread polls file timestamps and either rebuilds the whole configuration under
 * the listener's lock or empties the class, bean, method and service caches. The lookup methods
 * synchronize on that same lock, so they wait while a reload swaps the maps. contextDestroyed
 * tears the state down and ends the polling loop.
 */
package com.valvario.frame;

import com.jalrino.rbc.RbcContext;
import com.jalrino.rbc.dbpool.JdbcPoolManager;
import com.jalrino.rbc.logger.Logger;
import com.jalrino.rbc.logger.LoggerFactory;
import com.jalrino.rbc.util.xml.JXmlWapper;
import com.valvario.frame.core.ActionMapping;
import com.valvario.frame.http.serv.IService;
import com.valvario.frame.util.resource.MessageResources;
import com.valvario.frame.util.resource.MessageResourcesFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RbcFrameListener implements ServletContextListener,RbcFrameContext {

    private ServletContext servletContext;

    private Logger logger = null;
    
    /**
     * Absolute path of rbc-config.xml, built in contextInitialized; MonitorThread compares its
     * timestamp against configtime.
     */
    private String config = "";

    private MonitorThread monitorThread;

    /**
     * Loop condition of MonitorThread: set true before the first load and false in
     * contextDestroyed.
     */
    private boolean tflag;

    /**
     * Keyed "/module/action", or "/action" when the module has no name; a new map replaces it on
     * every load.
     */
    private ConcurrentHashMap<String,ActionMapping> actionMap;
    
    /**
     * Class cache for findBeanByName only; the bean instances themselves are not cached.
     */
    private ConcurrentHashMap<String,Class<?>> beanClassMap;
    
    /**
     * One shared handler instance per class name, filled by findBeanMethod and read by
     * findActionBean.
     */
    private ConcurrentHashMap<String,Object> beanImplMap;
    
    /**
     * Keyed "className.methodName"; the key leaves out the bean class passed to findBeanMethod.
     */
    private ConcurrentHashMap<String,Method> methodMap;
    
    /**
     * Service instances by sid; emptied when class files change and refilled lazily by
     * retriveService from snames.
     */
    private ConcurrentHashMap<String,IService> spools;
    
    /**
     * sid to class name, kept so a service can be recreated after spools is emptied or its first
     * creation failed.
     */
    private ConcurrentHashMap<String,String> snames;
    
    /**
     * Canonical path of each loaded module file mapped to its lastModified at load time.
     */
    private ConcurrentHashMap<String,Long> actionConfig;
    
    private JdbcPoolManager pool = null;
    
    private RbcContext rbcContext = null;
    
    class MonitorThread extends Thread {
    	
        /**
         * Snapshot of canonical path to lastModified for every file under WEB-INF/classes and
         * WEB-INF/lib.
         */
        private HashMap<String,Long> maps;
        
        private long configtime;
        
        public MonitorThread(){
        	maps = new HashMap<String,Long>();
        	configtime = 0;
        }
        
        /**
         * Each directory is scanned in its own try, so a failure on one (for example getRealPath
         * returning null, which makes new File throw) still lets the other be scanned; configtime
         * is taken last.
         */
        private void loadAll(){

        	try {
        		String cpath = servletContext.getRealPath("/WEB-INF/classes");
                loadDir(new File(cpath));        		
        	}catch(Exception e){
        		
        	}
        	
        	try {
        		String lpath = servletContext.getRealPath("/WEB-INF/lib");
                loadDir(new File(lpath));        		
        	}catch(Exception e){
        		
        	}
        	
        	File file = new File(config);
        	configtime = file.lastModified();
        }

        /**
         * Recursive walk; listFiles returns null for a non-directory or on an I/O error, which the
         * null check skips.
         */
        private void loadDir(File dir) throws Exception {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        loadDir(files[i]);
                    } else {
                        maps.put(files[i].getCanonicalPath(), new Long(files[i].lastModified()));
                    }
                }
            }
        }

        // Every 30 seconds, reloads the configuration or drops cached beans when watched files change
        public void run() {
        	// The first snapshot is taken inside the thread, so later polls compare against the
        	// state at thread start.
        	loadAll();
        	logger.info("启动热部署监控线程");
            while (tflag) {

                try {
                    // An interrupt during sleep raises InterruptedException, which the outer catch
                    // swallows before tflag is tested again.
                    sleep(30000);

                    File file = new File(config);
                    // A changed rbc-config.xml has priority: a full reload, then continue, so
                    // module and class checks are skipped this round.
                    if (file.lastModified() > configtime) {
                    	configtime = file.lastModified();
                    	synchronized (RbcFrameListener.this) { // 重新加载时请求等待
                    		unload_config();
                    		load_config();
                    	}
                    	continue;
                    }
                    
                    // Any module file whose timestamp differs from the recorded value sets flag
                    // and gets its entry rewritten.
                    boolean flag = false;
                    Iterator<String> it = actionConfig.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        File file2 = new File(key);
                        Long num1 = actionConfig.get(key);
                        
                        if (num1 != null && file2.lastModified() == num1.longValue())
                            continue;
                        
                        actionConfig.put(key, new Long(file.lastModified()));
                        flag = true;
                    }
                    
                    // There is no per-module reload, so a change to one module file rebuilds the
                    // whole configuration.
                    if (flag){
                    	
                    	System.out.println("配置有修改 重新加载 -------------------- ");
                    	synchronized (RbcFrameListener.this) {
                    		unload_config();
                    		load_config();
                    	}
                    	continue;
                    }

                    // flag is always false here, because both earlier branches that set it end
                    // with continue.
                    it = maps.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        File file2 = new File(key);
                        Long num1 = maps.get(key);
                        
                        if (num1 != null && file2.lastModified() == num1.longValue())
                            continue;
                        maps.put(key, new Long(file.lastModified()));
                        flag = true;
                    }
                    // A changed class or jar takes a new snapshot and empties the caches, so later
                    // lookups load classes and create instances anew; action mappings, services
                    // config and the pool are kept.
                    if (flag) {
                        maps.clear();
                        loadAll();
                        beanClassMap.clear();
                        beanImplMap.clear();
                        methodMap.clear();
                        spools.clear();
                    }

                } catch (Exception e) {
                }

            }
            
            // The snapshot is released once tflag turns false and the loop ends.
            maps.clear();
            
            logger.info("停止热部署监控线程");
            
        }
    }

    /**
     * Unloads first, then ends the loop and interrupts the sleep; any exception is ignored and the
     * method pauses a second before returning.
     */
    public void contextDestroyed(ServletContextEvent event) {
    	
        try {
			
        	unload_config();
            
            tflag = false;

            monitorThread.interrupt();
            monitorThread = null;

            Thread.sleep(1000);
        	
        } catch (Exception e) {
			
		}
    	

    }

    /**
     * Example: init parameter conf.dir=/opt/app/conf gives config /opt/app/conf/rbc-config.xml;
     * without it, the real path of /WEB-INF/config/ is used. The value is also exported as system
     * property conf.dir.
     */
    public void contextInitialized(ServletContextEvent sce) {
        servletContext = sce.getServletContext();
        
        String confDir = servletContext.getInitParameter("conf.dir");
        if(confDir == null || confDir.length() == 0) {
        	confDir = servletContext.getRealPath("/WEB-INF/config/");
        }
        
        System.setProperty("conf.dir",confDir);
        
        this.config = confDir+File.separator+"rbc-config.xml";
        
        logger = LoggerFactory.getLogger("frame");
        
        try {

            tflag = true;
            
            load_config();

            // The monitor starts only after the first load, so its snapshots reflect the loaded
            // state.
            monitorThread = new MonitorThread();
            monitorThread.start();

        } catch (Exception e) {
        }

    }
    
    /**
     * Order is RbcContext, then the pool, then fresh maps, then parsing; each old RbcContext and
     * pool is destroyed before its replacement is built. One try covers all steps, so after a
     * failure the later steps are skipped and only a stack trace is printed.
     */
    private void load_config() throws Exception {
        try {
        	logger.info("开始加载框架的配置文件 ............... ");
        	
        	if (rbcContext != null){
        		rbcContext.destory();
        		rbcContext = null;
        	}      	
        	rbcContext = new RbcContext(config);
        	
        	// Registered both as the default RbcContext and as a servlet-context attribute for
        	// other code to find.
        	RbcContext.setDefaultContext(rbcContext);
        	
        	servletContext.setAttribute(Globals.RBC_CONTEXT_KEY, rbcContext);
        	
        	if(pool!=null){
        		pool.destory();
        		pool = null;
        	}
        	
        	pool = new JdbcPoolManager(config);
			
        	pool.loadDataSource();
        	
            actionMap = new ConcurrentHashMap<String,ActionMapping>();
            
            beanClassMap = new ConcurrentHashMap<String,Class<?>>();   
            
            beanImplMap = new ConcurrentHashMap<String,Object>(); 
            
            methodMap = new ConcurrentHashMap<String,Method>(); 
            
            spools = new ConcurrentHashMap<String,IService>();
            
            snames = new ConcurrentHashMap<String,String>();
            
            actionConfig = new ConcurrentHashMap<String,Long>();
            
            JXmlWapper xmlConfig = null;
            
            File rootFile = new File(config);           
            
            xmlConfig = JXmlWapper.parse(rootFile);
            
            if(xmlConfig!=null){
            	
                // Each module names a file, tried as given and then relative to the config's
                // directory, e.g. "actions/user.xml" beside /opt/conf/rbc-config.xml resolves to
                // /opt/conf/actions/user.xml; a module whose file exists in neither place is
                // skipped.
                int c = xmlConfig.countXmlNodes("action-modules.module");
                for(int i=0;i<c;i++){
                	JXmlWapper xnode = xmlConfig.getXmlNode("action-modules.module["+i+"]");
                	
                	String mname = xnode.getStringValue("@name");
                	String fname = xnode.getStringValue("@file");
                	
                	File cfile = new File(fname);
                	if(!cfile.exists()){
                		cfile = new File(rootFile.getParent()+File.separator+fname);
                	}
                	
                	if(cfile.exists()){
                        JXmlWapper xmlAction = JXmlWapper.parse(cfile);
                        
                        int count = xmlAction.countXmlNodes("action-mappings.action");
                        for(int idx=0;idx<count;idx++){
                        	ActionMapping map = new ActionMapping();
                        	map.initMapping(xmlAction.getXmlNode("action-mappings.action["+idx+"]"));
                        	
                        	// Example: module "admin" and action "list" give key "/admin/list";
                        	// with no module name it is "/list". A later duplicate key overwrites
                        	// the earlier mapping.
                        	if(mname!=null && mname.length()!=0){
                        		actionMap.put("/"+mname+"/"+map.getName(), map);
                        	}else{
                        		actionMap.put("/"+map.getName(), map);
                        	}
                        	
                        }
                        
                        // Only module files that were found and parsed are watched for changes.
                        actionConfig.put(cfile.getCanonicalPath(),cfile.lastModified());
                	}                	
                }
                
                int scount = xmlConfig.countXmlNodes("service-config.service");
				for(int idx=0;idx<scount;idx++){
					JXmlWapper bo = xmlConfig.getXmlNode("service-config.service["+idx+"]");  
			    	
					String sid = bo.getStringValue("@sid");
			    	String clz = bo.getStringValue("@className");
			    	
			    	// The sid is recorded before instantiation, so if creation fails below,
			    	// retriveService can retry later.
			    	snames.put(sid, clz);
			    	
			    	try {
			    	    ClassLoader loader =Thread.currentThread().getContextClassLoader();
			    		Class<?> clazz = loader.loadClass(clz);
			    		if(clazz!=null){
			    			// Needs an accessible no-argument constructor and a class implementing
			    			// IService; a failure is logged and that service left out.
			    			IService service = (IService)clazz.newInstance();
			    			spools.put(sid, service);
			    		}else{
			    			logger.info("类["+clz+"]没有载入.. 1");
			    		}
			    	} catch (Exception e) {
			    		logger.error("类["+clz+"]没有载入.. 2",e);
			    	}
				}
                
            }
            
            servletContext.setAttribute(Globals.JDBC_POOL_MANAGER, pool);
            // Publishing the listener itself lets code reach the lookup methods through the
            // servlet context.
            servletContext.setAttribute(Globals.RBC_SERVICE_CONTEXT, this);
            
            MessageResources mr = MessageResourcesFactory.createFactory().createResources(
            								xmlConfig.getStringValue("message-resources.@parameter"));
            
            servletContext.setAttribute(Globals.WEBAPPS_RESOURCE_KEY, mr);
            
        } catch (Exception e) {

             e.printStackTrace();
        }
        
    }
    
    /**
     * Destroys each action mapping, empties and nulls every map, then destroys the pool and
     * RbcContext. If a step throws, the catch still destroys the pool and RbcContext when they are
     * set. The monitor thread calls this while holding the listener's lock; contextDestroyed calls
     * it without.
     */
    @SuppressWarnings("unchecked")
	private void unload_config() {
		try {
	    
			Iterator iterator = actionMap.keySet().iterator();
			while(iterator.hasNext()){
				Object key = iterator.next();
				
				ActionMapping map = actionMap.get(key);
				
				map.destory();
				
				actionMap.remove(key);
				
				map=null;
			}
			actionMap.clear();
			actionMap = null;
			
			beanClassMap.clear();
			beanClassMap = null;
			
			beanImplMap.clear();
			beanImplMap = null;
			
			methodMap.clear();
			methodMap = null;
			
			
			spools.clear();
			spools = null;
			
			snames.clear();
			snames = null;
			
			actionConfig.clear();
			actionConfig = null;
			
			pool.destory();
			pool = null;
			
			rbcContext.destory();
			rbcContext = null;
			
			Thread.sleep(2000);
			
		} catch (Exception e) {
			// 前面的步骤失败时, 也要释放连接池和远程调用上下文
			if (pool != null) {
				pool.destory();
				pool = null;
			}
			if (rbcContext != null) {
				rbcContext.destory();
				rbcContext = null;
			}
		}

	}

	/**
	 * Exact path match; returns null when no mapping has that key.
	 */
	public synchronized ActionMapping findActionMapping(String actionPath) {
		return actionMap.get(actionPath);
	}

	/**
	 * The class is loaded once and cached, but each call returns a new instance. A failed load
	 * caches nothing, so the next call retries; any failure returns null.
	 */
	public synchronized Object findBeanByName(String beanName) {

		Object bean = null;
		
		if(!beanClassMap.containsKey(beanName)){
			try {
				ClassLoader loader =Thread.currentThread().getContextClassLoader();
				Class<?> clazz = loader.loadClass(beanName);		

				beanClassMap.put(beanName, clazz);
				bean = clazz.newInstance();
				
			} catch (Exception e) {
				e.printStackTrace();
				
			} 
	    }else{
	    	Class<?> clazz = beanClassMap.get(beanName);
			try {
				bean = clazz.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				
			}
	    }
		
		return bean;
	}

	/**
	 * Resolves a public method on the shared handler instance whose parameters are exactly the
	 * bean's runtime class, RbcFrameContext, the request and the response; getMethod does not
	 * match a declared supertype of the bean's class. A found method is cached under
	 * className.methodName, so later calls get it whatever bean they pass. A null bean or a
	 * missing method is caught and yields null.
	 */
	public synchronized Method findBeanMethod(String className, String methodName, Object bean) {

        Method objMethod = null;
        
        String methodKey = className+"."+methodName;
        
        objMethod = methodMap.get(methodKey);
        
        if(objMethod == null){
        	
            Object objImpl = beanImplMap.get(className);
            if(objImpl==null){
    			try {
    				ClassLoader loader =Thread.currentThread().getContextClassLoader();
    				Class<?> clazz = loader.loadClass(className);
    				objImpl = clazz.newInstance();
    				beanImplMap.put(className, objImpl);
    			} catch (Exception e) {
    				e.printStackTrace();
    				
    			} 
            }
            
            if(objImpl!=null){
                try {
                        objMethod = objImpl.getClass().getMethod(methodName,
                        		bean.getClass(), RbcFrameContext.class,
                        		HttpServletRequest.class, HttpServletResponse.class);
                        
                        if (objMethod != null){
                        	methodMap.put(methodKey, objMethod);
                        }
                        
                } catch (Exception e) {
                    e.printStackTrace();
                    objMethod = null;
                }
            }
            
        }
        
        return objMethod;

	}

	/**
	 * Returns only instances already created by findBeanMethod; null before that or after the
	 * caches were emptied.
	 */
	public synchronized Object findActionBean(String className) {
		
		return beanImplMap.get(className);
		
	}

	/**
	 * Recreates a missing service from its recorded class name and caches it; a failed creation is
	 * logged and null returned.
	 */
	public synchronized IService retriveService(String sid) {
		
		IService service = spools.get(sid);
		
	    if(service==null){
	    	try {
	    		String clz = snames.get(sid);
	    	    ClassLoader loader =Thread.currentThread().getContextClassLoader();
	    		Class<?> clazz = loader.loadClass(clz);
	    		if(clazz!=null){
	    			service = (IService)clazz.newInstance();
	    			spools.put(sid,service);
	    		}else{
	    			logger.info("类["+clz+"]没有载入..");
	    		}
	    	} catch (Exception e) {
	    		logger.info("类["+sid+"]没有载入..");
	    	}
	    }	
	    
		return service;
		
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * Returns the same context as getServletContext.
	 */
	public ServletContext getRbcServletContext() {
		return servletContext;
	}

	/**
	 * The pool is destroyed and replaced on every reload, so a reference held across a reload
	 * points to the destroyed one.
	 */
	public JdbcPoolManager getJdbcPoolManager() {
		return pool;
	}

}
