/*
 * Edits a module configuration file in the running copy and checks that the new action starts
 * answering without a restart, with every request during the reload getting either 404 or 200.
 */
package com.valvario.frame.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvario.frame.WebApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ReloadTest {

	@Test
	public void changedModuleFileIsReloaded() throws Exception {
		WebApp app = new WebApp("reload").start();
		assertEquals(404, app.http("/demo/late.do", null).code);
		File module = app.config("demo-actions.xml");
		String xml = new String(Files.readAllBytes(module.toPath()), "UTF-8");
		Files.write(module.toPath(), xml.replace("<action-mappings>",
				"<action-mappings><action name=\"late\" bean=\"com.valvario.frame.demo.DemoBean\"/>").getBytes("UTF-8"));
		// The modification time is set 2 s ahead so the change is seen even with coarse file
		// timestamps or an edit made in the same second as loading.
		module.setLastModified(System.currentTimeMillis() + 2000);
		int code = 0;
		// Polls for up to 800 tries of 100 ms each, about 80 s.
		for (int i = 0; i < 800 && code != 200; i++) {
			Thread.sleep(100);
			code = app.http("/demo/late.do", null).code;
			assertTrue("no answer while reloading: " + code, code == 404 || code == 200);
		}
		assertEquals(200, code);
		app.stop();
	}
}
