/*
 * Holds one processor's configuration: its ids, method and class names, parameter descriptions
 * with their resolved types and class, and an optional IP allow-list that canAccess checks. It
 * only stores what its caller sets and does no parsing or class loading itself.
 */
package com.valvario.frame.proxy.process;

import java.util.List;

/**
 * proxy.xml 中一个 Processor 的配置
 */
public class ProcessorInfo {

	private String id ;

	private String groupID ;

	private String methodName ;

	private String defClass ;

	// 每个参数: {name, type, webname, value}
	private List<String[]> params ;

	private Class<?>[] paramType ;

	private Class<?> relClass ;

	// 允许访问的IP, 逗号分隔, 空时不限制
	private String accessIps ;

	public boolean canAccess(String ip){
		if (accessIps == null || accessIps.trim().length() == 0){
			return true ;
		}

		String[] ips = accessIps.split(",") ;
		for(int i = 0 ;i < ips.length ;i++){
			if (ips[i].trim().equals(ip)){
				return true ;
			}
		}

		return false ;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getDefClass() {
		return defClass;
	}

	public void setDefClass(String defClass) {
		this.defClass = defClass;
	}

	public List<String[]> getParams() {
		return params;
	}

	public void setParams(List<String[]> params) {
		this.params = params;
	}

	public Class<?>[] getParamType() {
		return paramType;
	}

	public void setParamType(Class<?>[] paramType) {
		this.paramType = paramType;
	}

	public Class<?> getRelClass() {
		return relClass;
	}

	public void setRelClass(Class<?> relClass) {
		this.relClass = relClass;
	}

	public void setAccessIps(String accessIps) {
		this.accessIps = accessIps;
	}
}
