/*
 * Three action-chain steps with one shared signature; each appends its own name and a semicolon to
 * result, so the result string records, in order, which steps ran.
 */
package com.valvario.frame.demo;

import com.valvario.frame.RbcFrameContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DemoBeanImpl {

	public int first(DemoBean bean, RbcFrameContext context, HttpServletRequest request, HttpServletResponse response) {
		bean.setResult(bean.getResult() + "first;");
		return 1;
	}

	// 返回0结束方法链
	public int second(DemoBean bean, RbcFrameContext context, HttpServletRequest request, HttpServletResponse response) {
		bean.setResult(bean.getResult() + "second;");
		return 0;
	}

	public int third(DemoBean bean, RbcFrameContext context, HttpServletRequest request, HttpServletResponse response) {
		bean.setResult(bean.getResult() + "third;");
		return 1;
	}
}
