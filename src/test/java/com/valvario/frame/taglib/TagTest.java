/*
 * Renders the tags page once against freshly rebuilt person data and checks each tag's output:
 * escaping in inputs and writes, number, date, money and Chinese capital-amount formats, script
 * output, a two-per-page record list with paging links, and the list tag's rows.
 */
package com.valvario.frame.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrino.rbc.dbpool.JdbcPoolManager;
import com.valvario.frame.Globals;
import com.valvario.frame.WebApp;
import com.valvario.frame.demo.DemoData;

import org.junit.Test;

public class TagTest {

	@Test
	public void everyTagRendersInThePage() throws Exception {
		WebApp app = new WebApp("tags").start();
		// The data is built after start because the pool comes from the running app's servlet
		// context.
		DemoData.create(((JdbcPoolManager) app.context.getServletContext().getAttribute(Globals.JDBC_POOL_MANAGER))
				.getJdbcConnect("main"));
		String page = app.http("/demo/tags.do?pageNo=2", null).body;
		// Stopped before the asserts, so a failing assertion does not leave the app running.
		app.stop();
		assertTrue(page, page.contains("[text]<input type=\"text\" name=\"text\" value=\"&lt;b&gt;&amp;&quot;x&#39;\">\n"));
		assertTrue(page, page.contains("[password]<input type=\"password\" name=\"secret\" value=\"pw\" readonly>\n"));
		assertTrue(page, page.contains("[button]<input type=\"button\" name=\"go\" value=\"Go &amp; see\">\n"));
		assertTrue(page, page.contains("[reset]<input type=\"reset\" value=\"Reset\">\n"));
		assertTrue(page, page.contains("[prompt]<script language=\"JavaScript\">\r\nalert('It\\'s done');\r\n</script>"));
		assertTrue(page, page.contains("[write]&lt;b&gt;&amp;&quot;x&#39;|3.14|02/01/2024|1,234.50|壹仟贰佰叁拾肆元伍角整\n"));
		assertTrue(page, page.contains("[path]<script language=\"JavaScript\">\r\nalert('C:\\\\');"));
		assertTrue(page, page.contains("[reuse]3.14|3.14\n"));
		// Page 2 shows two records, numbered from 1 within the page.
		assertTrue(page, page.contains("[records]1:Amy=0.05;2:Bob=7.00;\n"));
		// 5 records at two per page give 3 pages, so from page 2 the links go to pages 1 and 3.
		assertTrue(page, page.contains("jump_page(1);return false;'>上一页</a>&nbsp;<a href=\"#\" title=\"下一页\" onclick='jump_page(3)"));
		assertTrue(page, page.contains("（第<font color=red>2</font>/<font color=blue>3</font>页&nbsp;共<font color=red>5</font>条）"));
		// The list tag's output ends the page; the second row's angle brackets come out escaped.
		assertEquals("Ann;B&lt;o&gt;b;", page.substring(page.indexOf("[list]") + 6).trim());
	}
}
