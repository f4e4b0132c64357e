/*
 * Tells whether an address is listed in the proxy.ips context parameter.
 */
package com.valvario.frame.util;

import com.jalrino.rbc.util.StringUtil;

import javax.servlet.ServletContext;

/**
 * 可信的反向代理: context参数proxy.ips(逗号分隔)中的地址, 只有来自这些地址的请求才使用X-Real-IP
 */
public class TrustedProxies {

	public static boolean contains(ServletContext context, String ip) {
		String proxies = "," + StringUtil.getNullString(context.getInitParameter("proxy.ips")).replace(" ", "") + ",";
		return proxies.indexOf("," + ip + ",") >= 0;
	}
}
