/*
 * Rebuilds the test database through one connection: the whole PUBLIC schema is dropped, then the
 * person table and the twice procedure are created and five rows inserted, only the first with a
 * birth time.
 */
package com.valvario.frame.demo;

import com.jalrino.rbc.dbpool.JdbcConnect;

/**
 * 测试数据: 在HSQLDB内存库中重建person表和twice过程
 */
public class DemoData {

	public static void create(JdbcConnect jcn) {
		// Dropping with CASCADE first lets create run again on the same database without
		// duplicate-object errors.
		jcn.executeUpdate("DROP SCHEMA PUBLIC CASCADE", 0);
		jcn.executeUpdate("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(40), amount DECIMAL(10,2), born TIMESTAMP)", 0);
		jcn.executeUpdate("CREATE PROCEDURE twice(IN a INT, OUT b INT) MODIFIES SQL DATA BEGIN ATOMIC SET b = a * 2; END", 0);
		jcn.executeUpdate("INSERT INTO person VALUES (1, 'Ann', 1234.50, '2024-01-02 10:11:12'), (2, 'Bob', 7.00, NULL),"
				+ " (3, 'Amy', 0.05, NULL), (4, 'Ben', 100.00, NULL), (5, 'Al', 12.30, NULL)", 0);
	}
}
