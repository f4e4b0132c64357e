/*
 * Starts the application once for the class and checks action handling over HTTP: the method chain
 * output, a forward chosen by request text or the bean written as XML, the redirect on an html
 * forward, 404 and 500 for an unknown path, bean or method, keyword filtering of request text,
 * refusal of class.* parameter paths, and the message resources in the servlet context.
 */
package com.valvario.frame.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvario.frame.Globals;
import com.valvario.frame.WebApp;
import com.valvario.frame.util.resource.MessageResources;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ActionTest {

	static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp("action").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	@Test
	public void chainRunsLocalMethodsUntilZeroAndForwardsToThePage() throws Exception {
		WebApp.Reply r = app.http("/demo/hello.do?text=hi", null);
		assertEquals(200, r.code);
		assertEquals("page=hello text=hi result=first;second;", r.body.trim());
	}

	@Test
	public void forwardChosenByPropertyElseBeanWrittenOut() throws Exception {
		// A POST form field selects the forward the same way a query parameter does.
		assertEquals("page=b", app.http("/demo/choose.do", "text=b").body.trim());
		assertTrue(app.http("/demo/choose.do?text=a", null).body.startsWith("page=hello text=a"));
		WebApp.Reply r = app.http("/demo/choose.do?text=zz", null);
		// When no forward matches the text, the bean itself is written out as one XML element.
		assertEquals("<demo text=\"zz\" result=\"\" count=\"0\"/>", r.body);
		assertTrue(r.body, app.http("/demo/echo.do?count=3", null).body.contains("count=\"3\""));
	}

	@Test
	public void htmlForwardRedirects() throws Exception {
		WebApp.Reply r = app.http("/demo/away.do", null);
		assertEquals(302, r.code);
		assertTrue(r.location, r.location.contains("/demo/done.html"));
	}

	@Test
	public void unknownPathBeanOrMethod() throws Exception {
		assertEquals(404, app.http("/demo/nothing.do", null).code);
		assertEquals(500, app.http("/demo/nobean.do", null).code);
		assertEquals(500, app.http("/demo/broken.do", null).code);
	}

	@Test
	public void keywordsFilteredAndClassParametersRefused() throws Exception {
		boolean before = ActionTest.class.desiredAssertionStatus();
		// The extra parameter would flip the class loader's default assertion status if applied;
		// it is set to the opposite of the current value, so any change shows.
		WebApp.Reply r = app.http("/demo/echo.do", "text=1+UNION+select+2&class.classLoader.defaultAssertionStatus=" + !before);
		assertEquals(200, r.code);
		assertTrue(r.body, r.body.startsWith("<demo text=\"1     2\""));
		// An unchanged assertion status shows that the class.classLoader path was not set.
		assertEquals(before, ActionTest.class.desiredAssertionStatus());
	}

	@Test
	public void messageResourcesInTheServletContext() throws Exception {
		MessageResources mr = (MessageResources) app.context.getServletContext().getAttribute(Globals.WEBAPPS_RESOURCE_KEY);
		assertEquals("Hello frame", mr.getMessage("hello.title"));
	}
}
