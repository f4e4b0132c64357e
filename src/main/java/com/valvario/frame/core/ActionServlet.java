/*
 * Handles each mapped request: it strips the extension from the servlet path, finds the
 * ActionMapping, takes the bean from the session or the context, and copies request parameters
 * into it with BeanUtils. It then runs the mapping's execute chain in order, either through
 * RemoteBeanCallUtil or by reflection on an action bean, and ends with a 500 error on the failures
 * it checks. Finally it stores the bean in session or request scope and then forwards, redirects,
 * or writes the bean's text straight to the response. The keyword list, encoding and content type
 * come from init parameters that init reads once.
 */
package com.valvario.frame.core;

import com.jalrino.rbc.logger.Logger;
import com.jalrino.rbc.logger.LoggerFactory;
import com.jalrino.rbc.util.StringUtil;
import com.valvario.frame.Globals;
import com.valvario.frame.RbcFrameContext;
import com.valvario.frame.util.RemoteBeanCallUtil;
import com.valvario.frame.util.TrustedProxies;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;

public class ActionServlet extends HttpServlet {

	private static final long serialVersionUID = 3924601333316199887L;

	private Logger logger = null;
	private String encoding = "UTF-8";
	private String contentType = "text/xml; charset=UTF-8";
	/**
	 * 非法字符
	 */
	private String[] keywords = null;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		process(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		process(request, response);
	}

	@SuppressWarnings("unchecked")
	protected void process(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		// Set first so that browsers and proxies don't cache any response from the framework.
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "0");

		HttpSession session = request.getSession();

		String path = request.getServletPath();
		int lastdot = path.lastIndexOf(".");
		// Drops the extension, so /user/login.do is looked up as /user/login.
		path = path.substring(0, lastdot);
		// 获取框架上下文
		RbcFrameContext context = (RbcFrameContext) getServletContext().getAttribute(
				Globals.RBC_SERVICE_CONTEXT);
		// 查找路径映射
		ActionMapping map = context.findActionMapping(path);
		if (map != null) {
			// 缓存路径信息
			request.setAttribute(Globals.ACTION_MAPPING_KEY, map);
			Object bean = null;
			// A session-scoped bean is reused across requests; if the scope isn't session, or no
			// bean is stored yet, the bean comes from the context by its name.
			if (map.getScope().equals("session")) {
				bean = session.getAttribute(map.getBeanKey());
			}
			if (bean == null) {
				// 根据bean的名称构建bean
				bean = context.findBeanByName(map.getBeanName());
				if (bean == null) {
					response.sendError(500, map.getBeanName() + " not found, please check your rbc config file");
					return;
				}
			}
			HashMap<Object, Object> properties = new HashMap<Object, Object>();
			Enumeration<String> names = request.getParameterNames();
			// Parameters are logged only for POST requests at debug level, as uri ----> address
			// ----> name=v1,v2& pairs, before keyword filtering and including the names skipped
			// below.
			boolean blnLog = logger.isDebugEnabled() && request.getMethod().equalsIgnoreCase("POST");
			String name = "";
			StringBuffer sb = new StringBuffer();
			if (blnLog) {
				sb.append(request.getRequestURI());
				sb.append(" ----> ");
				sb.append(getRealRemoteAddr(request));
				sb.append(" ----> ");
			}
			while (names.hasMoreElements()) {
				name = names.nextElement();
				if (blnLog) {
					sb.append(name);
					sb.append("=");
					sb.append(joinArray(request.getParameterValues(name)));
					sb.append("&");
				}
				// Skipped so that BeanUtils nested paths in parameter names can't reach the bean's
				// class property.
				if (referencesClassProperty(name))
					continue;
				properties.put(name, filterSqlInjection(request.getParameterValues(name)));
			}
			if (blnLog)
				logger.debug(new String(sb));
			sb = null;
			try {
				BeanUtils.populate(bean, properties);
			} catch (Exception e) {
				throw new ServletException("BeanUtils.populate", e);
			} finally {
				properties.clear();
			}
			// 调用方法
			ActionExecute[] executes = map.getExecuteList();
			for (int i = 0; i < executes.length; i++) {
				ActionExecute a_exec = executes[i];
				// 远程调用
				if (a_exec.getGroupID() >= 0) {
					try {
						if (a_exec.getSessionName().length() > 0) {
							Object obj = session.getAttribute(a_exec.getSessionName());
							if (obj == null) {
								logger.error("session不存在 name=" + a_exec.getSessionName());
								response.sendError(500, "call remote method " + a_exec.getMethodKey()
										+ " failure. session not found. sname=" + a_exec.getSessionName());
								return;
							}
						}
						// 远程调用
						int rc = RemoteBeanCallUtil.RemoteBeanCall(bean, context,
								String.valueOf(a_exec.getGroupID()), a_exec.getMethodName());
						// Any non-zero return code counts as failure and ends the request with a
						// 500.
						if (rc != 0) {
							logger.error("远程调用失败 code=" + rc + " " + bean.getClass().getName());
							response.sendError(500, "call remote method " + a_exec.getMethodKey()
									+ " failure. code=" + rc);
							return;
						}
					} catch (Exception e) {
						logger.error("远程调用异常 " + bean.getClass().getName(), e);
						response.sendError(500, "call remote method " + a_exec.getMethodKey() + " exception ");
						return;
					}
				} else {
					String method = a_exec.getMethodName();
					String actionClass = a_exec.getActionClass();
					Method objMethod = null;
					if (method != null && method.length() > 0)
						objMethod = context.findBeanMethod(actionClass, method, bean);
					if (objMethod == null) {
						response.sendError(500, "call method " + a_exec.getMethodKey() + " not found ");
						return;
					}
					try {
						// 加载缺省参数
						Object[] params = new Object[4];
						params[0] = bean;
						params[1] = context;
						params[2] = request;
						params[3] = response;
						// Invoked on the action bean with bean, context, request and response, and
						// must return an Integer; a return of 0 skips the remaining executes but
						// still goes on to the forward step.
						Integer ret = (Integer) objMethod.invoke(context.findActionBean(actionClass), params);
						if (ret.intValue() == 0)
							break;
					} catch (Exception e) {
						logger.error("call method " + a_exec.getMethodKey() + " exception ", e);
						response.sendError(500, "call method " + a_exec.getMethodKey() + " exception ");
						return;
					}
				}
			}
			// 转发or跳转页面
			ActionForward forward = null;
			String value = "";
			try {
				// The forward name is read from the bean property named in the mapping, after the
				// chain has run so that the methods can set it.
				if (map.getForwardProperty() != null && map.getForwardProperty().length() > 0)
					value = BeanUtils.getProperty(bean, map.getForwardProperty());
			} catch (Exception e) {
				throw new ServletException("BeanUtils.getProperty", e);
			}
			// Stored in the mapping's scope under the bean name, which also puts a session bean
			// back for the next request.
			if (map.getScope().equals("session")) {
				session.setAttribute(map.getBeanKey(), bean);
			} else {
				request.setAttribute(map.getBeanKey(), bean);
			}
			forward = map.findForward(value);
			// With no matching or default forward, the bean's toString is written as the whole
			// response.
			if (null == forward) {
				/**
				 * 直接将bean内容输出到前端
				 */
				try {
					this.write_response(bean, response);
				} catch (Exception e) {
					logger.error("write response " + bean.getClass().getName(), e);
				}
				return;
			}
			request.setAttribute(Globals.BEAN_KEY, bean);
			String uri = forward.getPath();
			// Paths ending in htm or html are sent to the browser as redirects; any other path is
			// forwarded inside the container, keeping the request attributes.
			if (uri.endsWith("htm") || uri.endsWith("html")) {
				response.sendRedirect(response.encodeRedirectURL(uri));
				return;
			} else {
				RequestDispatcher rd = this.getServletContext().getRequestDispatcher(uri);
				rd.forward(request, response);
				return;
			}
		}
		response.sendError(404, request.getServletPath() + " not found, please check your rbc config file. " + path);
	}

	public void init() throws ServletException {
		logger = LoggerFactory.getLogger("frame");
		getServletConfig().getServletContext().setAttribute(Globals.ACTION_SERVLET_KEY, this);
		// Each init parameter overrides its default only when present and non-empty; keywords is a
		// comma-separated list.
		String parm = getInitParameter("encoding");
		if (parm != null && parm.length() > 0) {
			encoding = parm;
		}
		parm = getInitParameter("contenttype");
		if (parm != null && parm.length() > 0) {
			contentType = parm;
		}
		parm = getInitParameter("keywords");
		if (parm != null && parm.length() > 0) {
			keywords = StringUtil.splitter(parm, ",");
		}
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * 过滤非法字符
	 * 
	 * @param values
	 * @return 过滤后的参数值
	 */
	private String[] filterSqlInjection(String[] values) {
		// Every keyword in each value is replaced, case-insensitively, by a space, in a new array;
		// with no keywords the input array is returned as is.
		if (values == null)
			return null;
		if (keywords == null)
			return values;
		String[] ss = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			String s = values[i];
			// 检查非法字符
			for (int j = 0; j < keywords.length; j++) {
				s = StringUtil.replaceStringNoCase(s, keywords[j], " ");
			}
			ss[i] = s;
		}
		return ss;
	}

	/**
	 * 参数名是否引用class属性(包括嵌套、索引及映射形式)
	 * 
	 * @param name
	 * @return 引用class属性时返回true
	 */
	private boolean referencesClassProperty(String name) {
		if (name == null)
			return false;
		// Splits on dots, brackets, parentheses and quotes, so names such as class.x, a.class,
		// a[class] or a['Class'] all return true.
		String[] parts = name.split("[.\\[\\]()'\"]");
		for (int i = 0; i < parts.length; i++) {
			if ("class".equalsIgnoreCase(parts[i].trim()))
				return true;
		}
		return false;
	}

	private String joinArray(String[] values) {
		if (values == null)
			return "";
		String s = "";
		// Joins values with commas; for example, {a, b} gives a,b once the trailing comma is
		// removed below.
		for (int i = 0; i < values.length; i++) {
			s = s + values[i] + ",";
		}
		if (s.length() > 0)
			s = s.substring(0, s.length() - 1);
		return s;
	}

	private String getRealRemoteAddr(HttpServletRequest req) {
		String ip = req.getHeader("X-Real-IP");
		// The X-Real-IP header is used only when TrustedProxies lists the direct peer address;
		// otherwise the connection's remote address is returned.
		if (ip == null || ip.length() == 0 || !TrustedProxies.contains(getServletContext(), req.getRemoteAddr())) {
			ip = req.getRemoteAddr();
		}
		return ip.trim();
	}

	public void write_response(Object bean, HttpServletResponse response) throws Exception {
		// The body is bean.toString encoded with the configured encoding and sent under the
		// configured content type.
		response.setContentType(contentType);
		response.setCharacterEncoding(encoding);
		DataOutputStream out = new DataOutputStream(response.getOutputStream());
		StringBuffer buffer = new StringBuffer();
		buffer.append(bean.toString());
		out.write(new String(buffer).getBytes(encoding));
		out.flush();
		out.close();
	}

}
