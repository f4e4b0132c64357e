/*
 * Tests how the service picks the signing key per caller address from key.properties: without the
 * file a caller gets CW07 unless the servlet has the dev init parameter, an edited file is reread
 * once its modification time moves, and the X-Real-IP header does not change which key applies.
 */
package com.valvario.frame.http.serv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvario.frame.WebApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ServiceKeyTest {

	static final String SERVICE = "<servlet-class>com.valvario.frame.http.serv.Service</servlet-class>";

	@Test
	public void callerWithoutKeyIsRefusedButDevModeAcceptsIt() throws Exception {
		WebApp app = new WebApp("nokey");
		app.config("key.properties").delete();
		app.start();
		assertEquals("CW07", Gateway.call(app, "<Req sid=\"0001\"/>", "helloworld", "X-Real-IP", "10.1.1.1").errcode);
		app.stop();

		WebApp dev = new WebApp("dev");
		dev.config("key.properties").delete();
		File web = new File(dev.dir, "WEB-INF/web.xml");
		String xml = new String(Files.readAllBytes(web.toPath()), "UTF-8");
		// Inserts an init-param dev=true right after the Service servlet class in web.xml, before
		// this app starts.
		Files.write(web.toPath(), xml.replace(SERVICE, SERVICE
				+ "<init-param><param-name>dev</param-name><param-value>true</param-value></init-param>").getBytes("UTF-8"));
		dev.start();
		Gateway g = Gateway.call(dev, "<Req sid=\"0001\"><echodata>dev</echodata></Req>", "helloworld", "X-Real-IP",
				"10.1.1.1");
		assertEquals("0000", g.errcode);
		// In dev mode the reply is signed with the same key the caller used, so answer accepts it.
		assertTrue(g.answer("helloworld").contains(">dev</echodata>"));
		dev.stop();
	}

	@Test
	public void changedKeyFileTakesEffectAndTheRealIpHeaderIsNotTrusted() throws Exception {
		WebApp app = new WebApp("keys");
		File keys = app.config("key.properties");
		Files.write(keys.toPath(), "127.0.0.1=one\n10.2.2.2=two\n".getBytes("UTF-8"));
		app.start();
		assertEquals("0000", Gateway.call(app, "<Req sid=\"0001\"/>", "one").errcode);
		assertEquals("CW01", Gateway.call(app, "<Req sid=\"0001\"/>", "two", "X-Real-IP", "10.2.2.2").errcode);
		Files.write(keys.toPath(), "127.0.0.1=three\n".getBytes("UTF-8"));
		// Moving the time stamp 2 seconds forward makes the rewrite visible even if it falls
		// within the file system's time resolution; from then on one is refused and three
		// accepted.
		keys.setLastModified(keys.lastModified() + 2000);
		assertEquals("CW01", Gateway.call(app, "<Req sid=\"0001\"/>", "one").errcode);
		assertEquals("0000", Gateway.call(app, "<Req sid=\"0001\"/>", "three").errcode);
		app.stop();
	}
}
