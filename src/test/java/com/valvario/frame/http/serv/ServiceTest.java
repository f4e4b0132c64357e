/*
 * Runs the service app once for the class and checks the gateway protocol end to end through
 * Gateway: the echo (sid 0001) and time (sid 0002) answers, error codes for a wrong signature, an
 * unknown sid and a body that is not XML, and a compressed message cut short.
 */
package com.valvario.frame.http.serv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrino.rbc.util.MD5Util;
import com.valvario.frame.WebApp;
import com.valvario.frame.util.Base64;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceTest {

	/**
	 * Signs every request and checks every reply; the tests expect the service to accept it from
	 * the local caller.
	 */
	static final String KEY = "a8Kq3ZpL0vW7";
	static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp("service").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	@Test
	public void echoAnswersItsText() throws Exception {
		Gateway g = Gateway.call(app, "<Req sid=\"0001\" memo=\"m1\"><echodata>hello</echodata></Req>", KEY);
		assertEquals("0000", g.errcode);
		String xml = g.answer(KEY);
		// Resp must carry errcode, the request's sid and memo, and a numeric timestamp; each
		// pattern allows any attribute order.
		assertTrue(xml, xml.matches("(?s).*<Resp [^>]*errcode=\"0000\".*"));
		assertTrue(xml, xml.matches("(?s).*<Resp [^>]*sid=\"0001\".*"));
		assertTrue(xml, xml.matches("(?s).*<Resp [^>]*memo=\"m1\".*"));
		assertTrue(xml, xml.matches("(?s).*<Resp [^>]*timestamp=\"\\d+\".*"));
		assertTrue(xml, xml.matches("(?s).*<echodata timestamp=\"\\d+\">hello</echodata>.*"));
	}

	@Test
	public void timeAnswersTheCurrentTime() throws Exception {
		String xml = Gateway.call(app, "<Req sid=\"0002\"/>", KEY).answer(KEY);
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		// Only the minute is compared, so the service's seconds may differ from this clock's.
		assertTrue(xml, xml.contains("<time current=\"" + now));
	}

	@Test
	public void errorCodes() throws Exception {
		// Each case changes one thing from a valid call: the key, the sid, or the XML itself.
		assertEquals("CW01", Gateway.call(app, "<Req sid=\"0001\"/>", "wrong").errcode);
		assertEquals("CW03", Gateway.call(app, "<Req sid=\"9999\"/>", KEY).errcode);
		assertEquals("CW0X", Gateway.call(app, "not xml", KEY).errcode);
	}

	/**
	 * The timeout fails the test instead of letting it hang if decompression waits for bytes that
	 * never come.
	 */
	@Test(timeout = 30000)
	public void truncatedCompressedDataIsAnError() throws Exception {
		byte[] z = Service.compressBytes("<Req sid=\"0001\"/>".getBytes("UTF-8"));
		// Dropping the last four bytes leaves a stream that cannot complete, while the signature
		// over it stays correct, so only the decompression can fail.
		String message = new String(Base64.encode(Arrays.copyOf(z, z.length - 4)));
		String checkor = MD5Util.compute(message + KEY).toUpperCase();
		String body = app.http("/service", "message=" + URLEncoder.encode(message, "UTF-8") + "&checkor=" + checkor).body;
		assertTrue(body, body.contains("errcode=\"CW0X\""));
	}
}
