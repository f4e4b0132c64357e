/*
 * Tests JdbcSqlMapping against the "main" data source of the test configuration, with DemoData
 * rebuilding the rows before each test. It covers bean queries that apply only non-empty bean
 * properties as conditions, paging, counts, updates from a bean, procedure output written back
 * into a bean, and forms that take a text-replacement map plus positional values. It also pins the
 * exception and the return values for an unknown id or a statement of the wrong kind.
 */
package com.jalrino.rbc.dbpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.valvario.frame.demo.DemoData;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class JdbcSqlMappingTest {

	static JdbcPoolManager pool;
	static JdbcConnect jcn;
	/**
	 * Text-replacement map: "table" maps to "person".
	 */
	static Map<String, String> table = new HashMap<String, String>();

	/**
	 * Getters supply statement parameters; doubled starts at 0 and receives the procedure's output
	 * through its setter.
	 */
	public static class P {
		String name;
		Integer minId, id, doubled = Integer.valueOf(0);
		public P(String name, Integer minId, Integer id) {
			this.name = name;
			this.minId = minId;
			this.id = id;
		}
		public String getName() { return name; }
		public Integer getMinId() { return minId; }
		public Integer getId() { return id; }
		public Integer getDoubled() { return doubled; }
		public void setDoubled(Integer doubled) { this.doubled = doubled; }
	}

	@BeforeClass
	public static void open() {
		pool = new JdbcPoolManager("src/test/webapp/WEB-INF/config/rbc-config.xml");
		pool.loadDataSource();
		jcn = pool.getJdbcConnect("main");
		table.put("table", "person");
	}

	@AfterClass
	public static void close() {
		pool.destory();
	}

	@Before
	public void data() {
		DemoData.create(jcn);
	}

	/**
	 * Joins the name column of every row with commas, moving the cursor by index.
	 */
	static String names(JdbcRecordSet rs) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rs.size(); i++) {
			rs.move(i);
			sb.append(i > 0 ? "," : "").append(rs.get("name"));
		}
		return sb.toString();
	}

	@Test
	public void beanQueryAddsOnlyNonEmptyConditionsWithItsOrder() {
		assertEquals("Al,Amy,Ann", names(JdbcSqlMapping.executeQuery("person.find", new P("A%", null, null), null, jcn)));
		// The empty name adds no condition, while minId 3 does; the expected order shows the
		// mapping's own ordering.
		assertEquals("Al,Ben,Amy", names(JdbcSqlMapping.executeQuery("person.find", new P("", 3, null), null, jcn)));
		assertEquals("Al,Ben,Amy,Bob,Ann", names(JdbcSqlMapping.executeQuery("person.find", new P(null, null, null), null, jcn)));
	}

	@Test
	public void pagedQueries() {
		// Page 2 of size 2 over all five rows gives the 3rd and 4th rows; over the three "A%" rows
		// it holds only Ann.
		assertEquals("Amy,Bob", names(JdbcSqlMapping.executeQuery("person.find", new P(null, null, null), null, 2, 2, jcn)));
		assertEquals("Ann", names(JdbcSqlMapping.executeQuery("person.find", new P("A%", null, null), null, 2, 2, jcn)));
		assertEquals("Amy,Ben", names(JdbcSqlMapping.executeQuery("table.names", table, new Object[] { 0 }, 2, 2, jcn)));
	}

	@Test
	public void counts() {
		assertEquals(3, JdbcSqlMapping.getRecordCount("person.count", new P("A%", null, null), null, jcn));
		// The cast picks the Object[] overload when both arguments are null.
		assertEquals(5, JdbcSqlMapping.getRecordCount("person.count", null, (Object[]) null, jcn));
		// Counts the rows the query returns: two names start with B.
		assertEquals(2, JdbcSqlMapping.getQueryRows("person.find", new P("B%", null, null), null, jcn));
		assertEquals(3, JdbcSqlMapping.getQueryRows("table.names", table, new Object[] { 2 }, jcn));
	}

	@Test
	public void updateFromBean() {
		assertEquals(1, JdbcSqlMapping.executeUpdate("person.rename", new P("Zed", null, 2), null, jcn));
		assertEquals("Zed", names(jcn.executeQuery("select name from person where id = 2", 0)));
	}

	@Test
	public void procedureWritesItsOutValueToTheBean() {
		P p = new P(null, null, 21);
		JdbcSqlMapping.executeUpdate("person.twice", p, null, jcn);
		assertEquals(Integer.valueOf(42), p.getDoubled());
	}

	@Test
	public void batchFormsWithTextReplacement() {
		assertEquals(1, JdbcSqlMapping.executeUpdate("table.add", table, new Object[] { 6, "Cy", 1.5 }, null, jcn));
		assertEquals("Al,Cy", names(JdbcSqlMapping.executeQuery("table.names", table, new Object[] { 4 }, jcn)));
		Object[] outs = { Integer.valueOf(0) };
		// The same outs slot is reused: the mapped procedure doubles 5 to 10, then a direct call
		// with 4 gives 8, and the slot stays an Integer.
		JdbcSqlMapping.executeUpdate("person.twice", null, new Object[] { 5 }, outs, jcn);
		assertEquals(10, outs[0]);
		jcn.execProcedure("{call twice(4, ?)}", null, outs, 0);
		assertEquals(8, outs[0]);
	}

	@Test
	public void unknownIdAndWrongTypes() {
		try {
			JdbcSqlMapping.executeQuery("nope", new P(null, null, null), null, jcn);
			fail();
		} catch (RuntimeException e) {
			assertEquals("没有找到SQL配置 id=nope", e.getMessage());
		}
		// Pins the results for a statement of the wrong kind: -1000 from an update on a query id,
		// -1 from a row count on an update id, and null from a paged query on an update id.
		assertEquals(-1000, JdbcSqlMapping.executeUpdate("person.find", null, null, null, jcn));
		assertEquals(-1, JdbcSqlMapping.getQueryRows("person.rename", null, (Object[]) null, jcn));
		assertNull(JdbcSqlMapping.executeQuery("person.rename", null, (Object[]) null, 2, 1, jcn));
	}
}
