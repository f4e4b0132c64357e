/*
 * Contract for request-handling code to look up action mappings by path, bean instances and
 * handler methods by class name, and services by id, and to reach the servlet context and JDBC
 * pool manager.
 */
package com.valvario.frame;

import com.jalrino.rbc.dbpool.JdbcPoolManager;
import com.valvario.frame.core.ActionMapping;
import com.valvario.frame.http.serv.IService;

import java.lang.reflect.Method;

import javax.servlet.ServletContext;

public interface RbcFrameContext {

	public ActionMapping findActionMapping(String actionPath);

	public Object findBeanByName(String beanName);
	
	public Method findBeanMethod(String className,String methodName,Object bean);
	
	public Object findActionBean(String className);

	public IService retriveService(String sid);

	public ServletContext getRbcServletContext();

	public ServletContext getServletContext();
	
	public JdbcPoolManager getJdbcPoolManager();
	
}
