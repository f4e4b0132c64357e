/*
 * Holds one execute entry of an action mapping: the class and method to call, whether to call it
 * locally or in a remote group, and an optional session attribute that a remote call requires.
 */
package com.valvario.frame.core;

/**
 * execute标签信息
 *
 */
public class ActionExecute {

	/**
	 * 远程调用组号，小于0表示本地调用
	 */
	private int groupID = -1;
	/**
	 * 方法名
	 */
	private String methodName;
	/**
	 * 类名
	 */
	private String actionClass;
	/**
	 * session名称
	 */
	private String sessionName="";
	
	/**
	 * 缓存methodKey
	 */
	private String methodKey = null;
	
	public String getSessionName() {
		return sessionName;
	}
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}
	public String getActionClass() {
		return actionClass;
	}
	public void setActionClass(String actionClass) {
		this.actionClass = actionClass;
	}
	public int getGroupID() {
		return groupID;
	}
	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}
	public String getMethodName() {
		return methodName;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}	
	/**
	 * Builds "class.method" on first use and caches it, so setters called afterwards don't change
	 * the key; for example, class UserImpl and method save give UserImpl.save.
	 */
	public String getMethodKey() {
		if (methodKey==null)
			methodKey = actionClass + "." + methodName;
		return methodKey;
	}	
}
