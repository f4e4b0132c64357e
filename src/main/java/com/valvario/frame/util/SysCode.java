/*
 * Defines the frame's result codes, the CW error codes plus the success code, and maps each one to
 * a Chinese description.
 */
package com.valvario.frame.util;

public final class SysCode {
	
	/********************FRAME返回错误码,类型为CWXX********************/
	/*业务请求消息校验失败*/	
	public static final String CW01 = "CW01";
	/*没有相应功能处理函数*/
	public static final String CW03 = "CW03";
	/*业务请求消息解密失败*/	
	public static final String CW02 = "CW02";
	/*请求业务后端没有处理结果*/	
	public static final String CW04 = "CW04";
	/*请求业务密玥过期异常*/	
	public static final String CW05 = "CW05";
	/*请求业务后端执行异常*/
	public static final String CW06 = "CW06";
	/*请求业务访问IP地址非法*/
	public static final String CW07 = "CW07";	
	/*业务处理流程发生异常*/
	public static final String CW0X = "CW0X";
	
	
	
	/********************标准返回错误码********************/
	/*成功*/
	public static final String SUCC = "0000";
	
		
	public static String explain(String errcode)
	{
		// Matching ignores case, so "cw01" gives the same text as CW01; a null code throws
		// NullPointerException at this first comparison.
		if(errcode.equalsIgnoreCase(SUCC))
			return "业务成功";
		
		if(errcode.equalsIgnoreCase(CW01))
			return "业务请求消息校验失败";
		
		if(errcode.equalsIgnoreCase(CW02))
			return "业务请求消息解密失败";
		
		if(errcode.equalsIgnoreCase(CW03))
			return "没有相应功能处理函数";
		
		if(errcode.equalsIgnoreCase(CW04))
			return "业务处理没有处理结果";
		
		if(errcode.equalsIgnoreCase(CW05))
			return "业务请求密钥过期异常";
		
		if(errcode.equalsIgnoreCase(CW06))
			return "业务后端调用发生异常";
		
		if(errcode.equalsIgnoreCase(CW07))
			return "业务调用IP地址非法";		
		
		if(errcode.equalsIgnoreCase(CW0X))
			return "业务处理流程发生异常";
		
		// Any code not matched above falls through to the unknown-error text.
		return "未知错误或异常";
	}
	
	public static void main(String[] args)
	{
		// Prints the description of the success code.
		System.out.println(SysCode.explain(SUCC));
	}

}
