/*
 * Checks that two web apps share one session through the bean server: the first request issues the
 * cluster cookie, later requests with it see and change the same bean, the other app sees that
 * bean with the same cookie, and a cookie value the server did not issue is replaced.
 */
package com.valvario.frame.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrino.rbc.stub.RbcStubServer;
import com.valvario.frame.WebApp;

import org.junit.Test;

public class SessionTest {

	@Test
	public void sessionBeanIsSharedThroughTheSessionServer() throws Exception {
		RbcStubServer server = WebApp.stub();
		WebApp a = new WebApp("session-a").start();
		WebApp b = new WebApp("session-b").start();

		String cookie = clusterCookie(a.http("/demo/keep.do?text=kept", null));
		assertTrue(cookie != null);
		WebApp.Reply again = a.http("/demo/keep.do?count=2", null, "Cookie", cookie);
		assertTrue(again.body, again.body.contains("text=\"kept\" result=\"\" count=\"2\""));
		// A request that already carries the cookie gets no new one.
		assertEquals(null, clusterCookie(again));

		assertTrue(b.http("/demo/keep.do", null, "Cookie", cookie).body.contains("text=\"kept\" result=\"\" count=\"2\""));
		// Without a cookie, app b starts from an empty bean.
		assertTrue(b.http("/demo/keep.do", null).body.contains("text=\"\""));
		String chosen = RbcSessionFilter.SESSION_COOKIE_NAME + "=CHOSEN";
		String issued = clusterCookie(b.http("/demo/keep.do?text=mine", null, "Cookie", chosen));
		assertTrue(issued, issued != null && !issued.equals(chosen));
		a.stop();
		b.stop();
		server.stop();
	}

	/**
	 * Returns the first cookie with the session cookie name, cut to name=value before the first
	 * semicolon, or null when the reply sets none.
	 */
	static String clusterCookie(WebApp.Reply r) {
		for (String c : r.cookies) {
			if (c.startsWith(RbcSessionFilter.SESSION_COOKIE_NAME + "=")) {
				return c.substring(0, c.indexOf(';'));
			}
		}
		return null;
	}
}
