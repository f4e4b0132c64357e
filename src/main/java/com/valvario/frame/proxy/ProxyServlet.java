/*
 * Serves GET and POST alike by turning the servlet path into a processor id, checking the caller's
 * address, building a bean from request parameters and running the configured method on it through
 * RemoteBeanCall. init must run first: it loads proxy.xml into the shared ProcessorConfiguration,
 * and the id reload re-reads that same file at runtime. Every outcome, exceptions included, is
 * written back as one GBK-encoded XML Resp element with code and desc attributes.
 */
package com.valvario.frame.proxy;

import com.jalrino.rbc.RbcContext;
import com.jalrino.rbc.RemoteBeanCall;
import com.jalrino.rbc.util.xml.JXmlUtil;
import com.valvario.frame.proxy.process.ProcessorBuilder;
import com.valvario.frame.proxy.process.ProcessorConfiguration;
import com.valvario.frame.proxy.process.ProcessorInfo;
import com.valvario.frame.util.TrustedProxies;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;

public class ProxyServlet extends HttpServlet {
	private static final String CONTENT_TYPE = "text/xml; charset=GBK";
	private static final String CONTENT_XML = "<?xml version=\"1.0\" encoding=\"gbk\"?>" ;

	private static final long serialVersionUID = -1044825275402227861L;
	
	/**
	 * Set once by init and reused by every reload request.
	 */
	private String cfgFile = "";

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		process( request,response) ;
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		process( request,response) ;
	}

	public void init() throws ServletException {
		// Lookup order is the servlet init parameter, then the conf.dir system property, then the
		// webapp's /WEB-INF/config/ folder; an empty value counts as unset.
		String _confDir = this.getInitParameter("conf.dir");
		if (_confDir == null || _confDir.length() == 0){
			_confDir = System.getProperty("conf.dir") ;
		}if (_confDir == null || _confDir.length() == 0){
			_confDir = this.getServletContext().getRealPath("/WEB-INF/config/") ;
		}
		
		cfgFile = _confDir + File.separator + "proxy.xml" ;
		
		// The result is ignored, so a failed first load leaves the table empty and every request
		// answers -100 until a reload succeeds.
		ProcessorConfiguration.getConfig().doConfig(cfgFile) ;
		
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
	}
	
	private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "0");

		StringBuffer buffer = new StringBuffer() ;
		try{
			
			String path = request.getServletPath();
			// Example: "/proxy/getUser.do" gives start 6 and end 14, so the id is "getUser"; with
			// no dot after the last slash the path stays whole, leading slash included.
			int categoryStart = path.lastIndexOf("/");
			int categoryEnd = path.lastIndexOf(".");
			if (categoryEnd >= 0 && categoryEnd > categoryStart){
				path = path.substring(categoryStart + 1, categoryEnd);
			}
			
			if (path.equalsIgnoreCase("reload")){
				boolean ok = ProcessorConfiguration.getConfig().doConfig(cfgFile) ;
				
				buffer.append("<Resp ") ;
				buffer.append(JXmlUtil.createAttrXml("code",ok ? "0" : "-200")) ;
				buffer.append(JXmlUtil.createAttrXml("desc",ok ? "Reload Successful" : "Reload Failed")) ;
				buffer.append("/>") ;
			} else {
				ProcessorInfo procInfo = ProcessorConfiguration.getConfig().getProcessorConfig(path) ;
				if (procInfo != null){
					// canAccess receives the address from getRealIp, so a forwarded address counts
					// only when the direct peer passes the TrustedProxies check.
					if (procInfo.canAccess(this.getRealIp(request))){
						Object bean = ProcessorBuilder.buildProcessor(procInfo, request,response) ;
						if (bean != null){
							RemoteBeanCall<Object> rbc = new RemoteBeanCall<Object>() ;
							rbc.setRbcContext(RbcContext.getDefaultContext()) ;
							rbc.setGroupID(procInfo.getGroupID()) ;
							
							// Only rc 0 counts as success; the bean must then expose errCode and
							// errDesc readable by BeanUtils, and its toString text is inserted
							// verbatim as the Resp body.
							int rc = rbc.RemoteCall(bean, procInfo.getMethodName()) ;
							if (rc == 0){
								String xml = bean.toString() ;
								
								buffer.append("<Resp ") ;
								buffer.append(JXmlUtil.createAttrXml("code", BeanUtils.getProperty(bean, "errCode"))) ;
								buffer.append(JXmlUtil.createAttrXml("desc", BeanUtils.getProperty(bean, "errDesc"))) ;
								buffer.append(">") ;
								buffer.append(xml) ;
								buffer.append("</Resp>") ;
							} else {
								buffer.append("<Resp ") ;
								buffer.append(JXmlUtil.createAttrXml("code",String.valueOf(rc))) ;
								buffer.append(JXmlUtil.createAttrXml("desc","remote call error")) ;
								buffer.append("/>") ;
							}
						} else {
							// A null bean means ProcessorBuilder caught an exception while
							// creating or filling it.
							buffer.append("<Resp ") ;
							buffer.append(JXmlUtil.createAttrXml("code","-300")) ;
							buffer.append(JXmlUtil.createAttrXml("desc","set bean property error please check config file")) ;
							buffer.append("/>") ;
						}
					} else {
						buffer.append("<Resp ") ;
						buffer.append(JXmlUtil.createAttrXml("code","-200")) ;
						buffer.append(JXmlUtil.createAttrXml("desc","Can not access the service")) ;
						buffer.append("/>") ;
					}
				} else {
					buffer.append("<Resp ") ;
					buffer.append(JXmlUtil.createAttrXml("code","-100")) ;
					buffer.append(JXmlUtil.createAttrXml("desc","Invalid Parameters..")) ;
					buffer.append("/>") ;
				}
			}
		}catch(Exception ex){
			buffer.append("<Resp ") ;
			// Errors here carry the full stack trace text as desc and are also printed to standard
			// error.
			buffer.append(JXmlUtil.createAttrXml("code","-200")) ;
			
			StringWriter sw = new StringWriter() ;
			ex.printStackTrace(new PrintWriter(sw)) ;
			
			buffer.append(JXmlUtil.createAttrXml("desc",sw.toString())) ;
			buffer.append("/>") ;
			ex.printStackTrace() ;
		}
		
		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding("gbk");
		
		DataOutputStream out = new DataOutputStream(response.getOutputStream()) ;
		// The declaration and the body are both encoded as GBK to match the declared content type,
		// and the stream is closed once both are written.
		out.write(CONTENT_XML.getBytes("gbk")) ;
		out.write(new String(buffer).getBytes("gbk")) ;
		out.flush() ;
		out.close() ;
	}

	public void destroy() {
	}

	private String getRealIp(HttpServletRequest request){
		String ip = request.getHeader("X-Real-IP");
		// X-Real-IP is used only when present, non-empty and sent by a peer that
		// TrustedProxies.contains accepts; otherwise the socket's remote address is used, trimmed
		// either way.
		if (ip == null || ip.length() == 0 || !TrustedProxies.contains(getServletContext(), request.getRemoteAddr())) {
			ip = request.getRemoteAddr();
		}
		
		return ip.trim() ;
	}
}
