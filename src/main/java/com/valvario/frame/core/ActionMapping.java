/*
 * Holds one action path's configuration, which initMapping reads from an XML node: the bean name
 * and scope, the forwards keyed by name, and the ordered execute chain. initMapping must run
 * before getExecuteList, which returns null until then and again after destory. The servlet runs
 * the chain in order and then asks findForward for the forward that matches a bean property value.
 */
package com.valvario.frame.core;

import com.jalrino.rbc.util.MathUtil;
import com.jalrino.rbc.util.xml.JXmlWapper;
import com.valvario.frame.Globals;

import java.util.HashMap;

public class ActionMapping {

	/**
	 * 名称
	 */
	private String name = "";
	/**
	 * bean名称
	 */
	private String beanName = "";
	/**
	 * 缺省范围
	 */
	private String scope = "";
	/**
	 * 缺省跳转页面
	 */
	private String forward = "";
	/**
	 * 属性名
	 */
	private String forwardProperty;
	/**
	 * 方法调用链
	 */
	private ActionExecute[] executeList;

	/**
	 * 转发链
	 */
	private HashMap<String, ActionForward> forwardMap = new HashMap<String, ActionForward>();

	public ActionMapping() {

	}

	/**
	 * 初始化参数
	 * 
	 * @param xml
	 */
	public void initMapping(JXmlWapper xml) {
		name = xml.getStringValue("@name");
		// Scope defaults to request; only the value session changes how the servlet looks up and
		// stores the bean.
		scope = xml.getStringValue("@scope", "request");
		forward = xml.getStringValue("@forward", "");
		beanName = xml.getStringValue("@bean");
		// A non-empty forward attribute becomes the fallback entry under the default-forward key
		// that findForward falls back to.
		if (forward.length() > 0) {
			ActionForward actionForward = new ActionForward();
			actionForward.setName(Globals.MAP_DEFAULT_FORWARD);
			actionForward.setPath(forward);
			actionForward.setRedirect(false);
			forwardMap.put(actionForward.getName(), actionForward);
		}
		forwardProperty = xml.getStringValue("forwards.@property", "");
		// Named forward children are read only when forwards has a non-empty property attribute;
		// without it the map holds at most the default forward.
		if (forwardProperty.length() > 0) {
			int count = xml.countXmlNodes("forwards.forward");
			for (int i = 0; i < count; i++) {
				ActionForward actionForward = new ActionForward();
				actionForward.setName(xml.getStringValue("forwards.forward[" + i + "].@name"));
				actionForward.setPath(xml.getStringValue("forwards.forward[" + i + "].@path"));
				forwardMap.put(actionForward.getName(), actionForward);
			}
		}
		int count = xml.countXmlNodes("execute");
		executeList = new ActionExecute[count];
		for (int i = 0; i < count; i++) {
			ActionExecute execute = new ActionExecute();
			String method = xml.getStringValue("execute[" + i + "].@method", "");
			// A method with a dot after its first character is split at the last dot, so
			// a.b.Act.run calls run on class a.b.Act; a bare run, or one starting with a dot, is
			// looked up on the bean name plus Impl.
			if (method.indexOf(".") > 0) {
				int pos = method.lastIndexOf(".");
				execute.setMethodName(method.substring(pos + 1));
				execute.setActionClass(method.substring(0, pos));
			} else {
				execute.setMethodName(method);
				execute.setActionClass(beanName + "Impl");
			}
			// 组
			String gid = xml.getStringValue("execute[" + i + "].@group", "");
			// Without a group attribute the group stays -1, which the servlet treats as a local
			// call.
			if (gid.length() != 0) {
				execute.setGroupID(MathUtil.toInt(gid));
			}
			// session名称
			String sname = xml.getStringValue("execute[" + i + "].@sname", "");
			if (sname!=null&&sname.length()>0) {
				execute.setSessionName(sname);
			}
			executeList[i] = execute;
		}
	}

	public ActionExecute[] getExecuteList() {
		return executeList;
	}

	/**
	 * Unknown or empty values fall back to the default forward; the result is null when neither
	 * exists, and the servlet then writes the bean itself.
	 */
	public ActionForward findForward(String value) {
		ActionForward forward = forwardMap.get(value);
		if (forward == null)
			forward = forwardMap.get(Globals.MAP_DEFAULT_FORWARD);
		return forward;
	}

	public String getForward() {
		return forward;
	}

	public void setForward(String forward) {
		this.forward = forward;
	}

	public HashMap<String, ActionForward> getForwardMap() {
		return forwardMap;
	}

	public void setForwardMap(HashMap<String, ActionForward> forwardMap) {
		this.forwardMap = forwardMap;
	}

	public String getName() {
		return name;
	}

	public String getScope() {
		return scope;
	}

	public String getBeanName() {
		return beanName;
	}

	public String getForwardProperty() {
		return forwardProperty;
	}

	public void destory() {
		executeList = null;
	}

	public String getBeanKey() {
		return beanName;
	}
}
