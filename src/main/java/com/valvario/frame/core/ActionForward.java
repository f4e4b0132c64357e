/*
 * Plain holder for a forward's name, target path and redirect flag, filled through its setters.
 */
package com.valvario.frame.core;

/**
 * 转发信息
 */
public class ActionForward {

	private String name;

	private String path;

	private boolean redirect;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setRedirect(boolean redirect) {
		this.redirect = redirect;
	}
}
