/*
 * Starts the in-process bean server and the remote app once for the class and checks remote calls:
 * a .do action that runs its bean on the server, .proxy paths with their result and error codes,
 * rereading proxy.xml, and the PDU codec's limits on classes and frame size.
 */
package com.valvario.frame.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalrino.rbc.codec.PduProtocolDecoder;
import com.jalrino.rbc.codec.PduProtocolEncoder;

import com.jalrino.rbc.stub.RbcStubServer;
import com.valvario.frame.WebApp;

import java.io.File;
import java.io.InvalidClassException;
import java.nio.file.Files;

import org.acme.guard.AlarmBean;
import org.apache.mina.core.buffer.BufferDataException;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteTest {

	static RbcStubServer server;
	static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		// Started first so it is already listening when the app begins calling it.
		server = WebApp.stub();
		app = new WebApp("remote").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The app is stopped before the server it calls.
		app.stop();
		server.stop();
	}

	@Test
	public void actionExecutesOnTheRemoteServer() throws Exception {
		// The remote action upper-cases text, so abc comes back as ABC; the two other actions each
		// end in HTTP 500.
		assertTrue(app.http("/demo/remote.do?text=abc", null).body.startsWith("page=hello text=ABC"));
		assertEquals(500, app.http("/demo/remotedown.do", null).code);
		assertEquals(500, app.http("/demo/remotenone.do", null).code);
	}

	@Test
	public void proxyCallsTheRemoteBean() throws Exception {
		String body = app.http("/any/shout.proxy?t=hi+Select&n=", null).body;
		// The word Select does not survive into the text: "hi Select" comes back as "HI  "; an
		// empty n gives count 7, and Resp carries code 0 and the desc set by shout.
		assertTrue(body, body.endsWith("<Resp code=\"0\" desc=\"shouted\" ><demo text=\"HI  \" result=\"\" count=\"7\"/></Resp>"));
		// With no t the text is NONE, and a numeric n becomes the count.
		assertTrue(app.http("/shout.proxy?n=12", null).body.contains("<demo text=\"NONE\" result=\"\" count=\"12\"/>"));
		// Both words survive and are upper-cased.
		assertTrue(app.http("/shout.proxy?t=updated+forecast", null).body.contains("<demo text=\"UPDATED FORECAST\""));
	}

	@Test
	public void proxyErrorCodes() throws Exception {
		// Each path yields one code: -100 for nothing, -200 for inner, -300 for an n that is not a
		// number.
		assertTrue(app.http("/nothing.proxy", null).body.contains("code=\"-100\""));
		assertTrue(app.http("/inner.proxy", null).body.contains("code=\"-200\""));
		// Naming another address in X-Real-IP does not get past the -200 refusal.
		assertTrue(app.http("/inner.proxy", null, "X-Real-IP", "10.0.0.2").body.contains("code=\"-200\""));
		assertTrue(app.http("/shout.proxy?n=abc", null).body.contains("code=\"-300\""));
	}

	@Test
	public void reloadRereadsProxyXml() throws Exception {
		File proxy = app.config("proxy.xml");
		String xml = new String(Files.readAllBytes(proxy.toPath()), "UTF-8");
		Files.write(proxy.toPath(), xml.replace("id=\"inner\"", "id=\"later\"").replace("10.0.0.1", "127.0.0.1").getBytes("UTF-8"));
		assertTrue(app.http("/reload.proxy", null).body.contains("code=\"0\""));
		assertTrue(app.http("/later.proxy", null).body.contains("code=\"0\""));
		// Writes the original file back and reloads, so the other tests still see inner.
		Files.write(proxy.toPath(), xml.getBytes("UTF-8"));
		app.http("/reload.proxy", null);
	}

	@Test
	public void decoderTakesBoundedFramesOfAppBeansButNotOtherJdkClasses() throws Exception {
		// One in-memory codec session collects both what the encoder writes and what the decoder
		// produces.
		ProtocolCodecSession s = new ProtocolCodecSession();
		// A String, a bean from an application package and a byte array must decode; a
		// java.io.File written next must be refused with InvalidClassException.
		new PduProtocolEncoder().encode(s, new Object[] { "m", new AlarmBean(), new byte[1] }, s.getEncoderOutput());
		new PduProtocolEncoder().encode(s, new File("x"), s.getEncoderOutput());
		PduProtocolDecoder decoder = new PduProtocolDecoder();
		decoder.decode(s, (IoBuffer) s.getEncoderOutputQueue().poll(), s.getDecoderOutput());
		assertTrue(((Object[]) s.getDecoderOutputQueue().poll())[1] instanceof AlarmBean);
		try {
			decoder.decode(s, (IoBuffer) s.getEncoderOutputQueue().poll(), s.getDecoderOutput());
			fail("File decoded");
		} catch (InvalidClassException e) {
		}
		try {
			// A frame whose first int announces 2 << 20 = 2,097,152 bytes must be refused at once
			// with BufferDataException instead of waiting for the rest.
			decoder.decode(s, IoBuffer.allocate(8).putInt(2 << 20).putInt(0).flip(), s.getDecoderOutput());
			fail("2M frame awaited");
		} catch (BufferDataException e) {
		}
	}
}
