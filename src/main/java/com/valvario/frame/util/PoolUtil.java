/*
 * Keeps a pool of IService instances of one class, which are created by reflection from the class
 * name through the current thread's context class loader. initPool fills the pool with the initial
 * count. getService hands out the first idle instance. When none is idle, it creates up to the
 * step count while the created total stays under the maximum; otherwise it waits for setService to
 * return one. The list and the created count are shared state, guarded by the object's monitor in
 * the synchronized methods.
 */
package com.valvario.frame.util;

import com.jalrino.rbc.logger.Logger;
import com.jalrino.rbc.logger.LoggerFactory;
import com.valvario.frame.http.serv.IService;

import java.util.LinkedList;

public class PoolUtil {
	/*
	 * 对象池工具类
	 * */	
	private Logger logger = LoggerFactory.getLogger("http");
	private String objclazz;
	private int poolinit;
	/**
	 * Counts instances created, not idle ones: initPool and getService raise it, clearPool resets
	 * it to zero, and getService compares it with poolmax.
	 */
	private int poolsize;
	private int poolmax;
	private int poolext;
	private LinkedList<IService> objList;
	/*
	 * 类名,初始个数,最大个数,每次增加个数
	 * */
	
	public PoolUtil(String clazz,int init,int max,int ext)
	{		
		objclazz = clazz;
		poolinit = init;
		poolmax  = max;
		poolext  = ext;
		poolsize = 0;		
		objList = new LinkedList<IService>();
	}
	
	public boolean initPool()
	{
		if(objclazz.length()==0)
			return false;
		Class<?> clazz;
		try {
			java.lang.ClassLoader loader = Thread.currentThread().getContextClassLoader();			
			clazz = loader.loadClass(objclazz);
			if(clazz==null)
			{
				logger.info("类["+objclazz+"]没有载入..");
				return false;
			}
			IService action;
			// Creates exactly poolinit instances whatever poolmax is; if one newInstance fails,
			// the ones already added stay in the list and false is returned.
			for(int i=0;i<poolinit;i++)
			{
				action = (IService)clazz.newInstance();
				objList.add(action);
				logger.info("类["+objclazz+"]创建成功..");
				poolsize++;
			}
			return true;
		} catch (Exception e) {
			logger.error("类["+objclazz+"]创建失败", e);
		}		
		return false;
	}
	
	public synchronized void clearPool()
	{
		objList.clear();
		poolsize = 0;
	}
	
	public synchronized void updatePool(String clazz)
	{
		
	}
	
	public void setPoolMax(int max)
	{
		poolmax = max;
	}
	
	public void setPoolExt(int ext)
	{
		poolext = ext;
	}
	
	public synchronized IService getService()
	{
		if(objList.size()>0)
			return objList.removeFirst();
		else
			if(poolsize<poolmax)
			{
				Class<?> clazz;
				try {
					java.lang.ClassLoader loader = Thread.currentThread().getContextClassLoader();			
					clazz = loader.loadClass(objclazz);
					if(clazz==null)
					{
						logger.info("类["+objclazz+"]没有载入..");
						return null;
					}
					IService action;
					// Example: with poolext 5, poolmax 12 and poolsize 10, two instances are
					// created and the loop stops when poolsize reaches 12.
					for(int i=0;i<poolext && poolsize<poolmax;i++)
					{
						action = (IService)clazz.newInstance();
						objList.add(action);
						logger.info("类["+objclazz+"]创建成功..");
						poolsize++;
					}
					return objList.removeFirst();
				} catch (Exception e) {
					logger.error("类["+objclazz+"]创建失败", e);
				}
				return null;
			}
			else
			{
				int trycount=0;
				// At the maximum, wait(100) releases the monitor so setService can add and notify;
				// after 50 tries, about five seconds, null is returned.
				while(objList.size()==0&&trycount<50)
				{
					try {					
						wait(100);
					} catch (InterruptedException e) {
						// Restores the interrupt flag for the caller and stops waiting.
						Thread.currentThread().interrupt();
						break;
					}
					trycount++;
				}
				if(objList.size()>0)
					return objList.removeFirst();
				else
					return null;
			}
			
	}
	
	public synchronized void setService(IService service)
	{
		// Returned instances join the back while getService takes from the front, so idle
		// instances are reused in turn; poolsize is left unchanged.
		objList.add(service);
		notifyAll();        		
	}

	
}
