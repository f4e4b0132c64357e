/*
 * One action that fills the tag page: it reads one page of person rows into the persons request
 * attribute, counts all matching rows for the paging fields, and sets fixed list rows and field
 * names.
 */
package com.valvario.frame.demo;

import com.jalrino.rbc.dbpool.JdbcConnect;
import com.jalrino.rbc.dbpool.JdbcSqlMapping;
import com.valvario.frame.RbcFrameContext;

import java.util.Arrays;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TagBeanImpl {

	// 每页两条读出person, 再给出列表行及其字段名
	public int list(TagBean bean, RbcFrameContext context, HttpServletRequest request, HttpServletResponse response) {
		JdbcConnect jcn = context.getJdbcPoolManager().getJdbcConnect("main");
		request.setAttribute("persons", JdbcSqlMapping.executeQuery("person.find", bean, null, 2, bean.getPageNo(), jcn));
		bean.setRecordCount(JdbcSqlMapping.getQueryRows("person.find", bean, null, jcn));
		// Adding 1 before dividing by the page size 2 rounds up: 5 records give (5+1)/2 = 3 pages,
		// 4 give 2.
		bean.setTotalPage((bean.getRecordCount() + 1) / 2);
		// The second row holds angle brackets so the page test can see list output escaped.
		bean.setRows(Arrays.asList("1_Ann_1234.5", "2_B<o>b_7"));
		request.setAttribute("fieldName", new Vector<String>(Arrays.asList("id", "name", "amount")));
		return 1;
	}
}
