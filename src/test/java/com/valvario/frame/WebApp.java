/*
 * Test helper that builds a fresh copy of the web application under target/webapps, with main
 * files first and test files copied over them, and runs it in an embedded Jetty on a free port.
 * start applies WEB-INF and web.xml handling plus JSP support, then records the base url. http
 * sends requests to that url without following redirects and collects the status, body, Location
 * and cookies. stub starts the remote bean stub server at the host and port configured in the test
 * session file.
 */
package com.valvario.frame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.jalrino.rbc.stub.RbcStubServer;
import com.jalrino.rbc.util.MathUtil;
import com.jalrino.rbc.util.xml.JXmlWapper;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * 测试用: 把 src/main/webapp 与 src/test/webapp 复制到 target/webapps/name, 在嵌入的 Jetty 中按其 web.xml 启动
 */
public class WebApp {

	public final File dir;
	public WebAppContext context;
	public String url;
	private Server server;

	public WebApp(String name) throws Exception {
		dir = new File("target/webapps/" + name).getAbsoluteFile();
		// Deleting first keeps files from an earlier run out; copying the test tree second lets
		// its same-named files replace the main ones.
		delete(dir);
		copy(new File("src/main/webapp"), dir);
		copy(new File("src/test/webapp"), dir);
	}

	public WebApp start() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back from the connector
		// after start.
		server = new Server(0);
		context = new WebAppContext(dir.getPath(), "/");
		context.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration() });
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		// Jasper needs an InstanceManager in the context attributes, and the initializer runs it
		// when the context starts so JSPs can compile.
		context.addBean(new ServletContextHandler.Initializer(context, new JettyJasperInitializer()), true);
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		return this;
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** 在测试配置中组0的地址上启动远程bean服务器的替身 */
	public static RbcStubServer stub() throws Exception {
		JXmlWapper group = JXmlWapper.parse(new File("src/test/webapp/WEB-INF/config/session.xml")).getXmlNode("rbc-groups.group");
		return RbcStubServer.start(group.getStringValue("@host"), MathUtil.toInt(group.getStringValue("@port")));
	}

	/**
	 * Points into the copied application, so tests can edit configuration without touching the
	 * sources.
	 */
	public File config(String name) {
		return new File(dir, "WEB-INF/config/" + name);
	}

	/** 应答: 状态码, 正文, 跳转地址, Set-Cookie */
	public static class Reply {
		public int code;
		public String body;
		public String location;
		public List<String> cookies = new ArrayList<String>();
	}

	/** 发送请求, post为null时用GET; headers为成对的名和值 */
	public Reply http(String path, String post, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
		// Redirects are not followed, so tests can see the 302 status and the Location header.
		c.setInstanceFollowRedirects(false);
		// headers holds name and value pairs, so its length must be even.
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (post != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(post.getBytes("UTF-8"));
			out.close();
		}
		Reply r = new Reply();
		r.code = c.getResponseCode();
		r.location = c.getHeaderField("Location");
		if (c.getHeaderFields().get("Set-Cookie") != null) {
			r.cookies.addAll(c.getHeaderFields().get("Set-Cookie"));
		}
		// For status 400 and above the body is on the error stream; that stream can be null, which
		// the loop checks.
		InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		// String.valueOf turns a missing content type into "null", which falls back to UTF-8.
		String type = String.valueOf(c.getContentType()).toLowerCase();
		r.body = bytes.toString(type.contains("gbk") ? "GBK" : "UTF-8");
		return r;
	}

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles()) {
				copy(f, new File(to, f.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Children are removed first because File.delete fails on a non-empty directory; a path that
	 * does not exist is left as it is.
	 */
	private static void delete(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				delete(c);
			}
		}
		f.delete();
	}
}
