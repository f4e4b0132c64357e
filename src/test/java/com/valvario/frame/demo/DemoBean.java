/*
 * Serializable state holder whose shout upper-cases text in place and sets errCode and errDesc,
 * and whose toString renders text, result and count as one XML element; errCode and errDesc stay
 * null until shout or a setter fills them.
 */
package com.valvario.frame.demo;

import java.io.Serializable;

/**
 * 测试用bean: 本地方法链、远程方法(shout)、代理和集群session共用
 */
public class DemoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String text = "";
	private String result = "";
	private Integer count = 0;
	private String errCode;
	private String errDesc;

	// 远程服务器上运行的方法
	public void shout() {
		text = text.toUpperCase();
		errCode = "0";
		errDesc = "shouted";
	}

	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getResult() { return result; }
	public void setResult(String result) { this.result = result; }
	public Integer getCount() { return count; }
	public void setCount(Integer count) { this.count = count; }
	public String getErrCode() { return errCode; }
	public void setErrCode(String errCode) { this.errCode = errCode; }
	public String getErrDesc() { return errDesc; }
	public void setErrDesc(String errDesc) { this.errDesc = errDesc; }

	public String toString() {
		// RemoteTest and SessionTest match this exact attribute order and quoting, e.g. text HI
		// and count 7 give <demo text="HI" result="" count="7"/>.
		return "<demo text=\"" + text + "\" result=\"" + result + "\" count=\"" + count + "\"/>";
	}
}
