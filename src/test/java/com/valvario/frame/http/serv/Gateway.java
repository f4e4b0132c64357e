/*
 * Test-side caller of /service: call compresses the XML, Base64-encodes it, signs it with the
 * upper-case MD5 of message plus key, posts both as form fields, and pulls errcode, checkor and
 * the MSG text out of the reply by regex; answer then checks that signature the same way and
 * inflates the message.
 */
package com.valvario.frame.http.serv;

import com.jalrino.rbc.util.MD5Util;
import com.valvario.frame.WebApp;
import com.valvario.frame.util.Base64;

import java.net.URLEncoder;

/**
 * 测试用的网关调用方: 压缩、编码、签名请求, 校验并解开应答
 */
public class Gateway {

	public String errcode;
	public String checkor;
	public String message;

	public static Gateway call(WebApp app, String xml, String key, String... headers) throws Exception {
		String message = new String(Base64.encode(Service.compressBytes(xml.getBytes("UTF-8"))));
		String checkor = MD5Util.compute(message + key).toUpperCase();
		String body = app.http("/service", "message=" + URLEncoder.encode(message, "UTF-8") + "&checkor=" + checkor,
				headers).body;
		Gateway g = new Gateway();
		// When an attribute is absent the pattern does not match, and replaceAll leaves the whole
		// body in the field.
		g.errcode = body.replaceAll("(?s).*errcode=\"([^\"]*)\".*", "$1");
		g.checkor = body.replaceAll("(?s).*checkor=\"([^\"]*)\".*", "$1");
		g.message = body.replaceAll("(?s).*<MSG[^>]*>(.*)</MSG>.*", "$1");
		return g;
	}

	/** 应答签名正确时返回解开的XML */
	public String answer(String key) throws Exception {
		if (!MD5Util.compute(message + key).toUpperCase().equals(checkor)) {
			throw new AssertionError("bad checkor " + checkor);
		}
		// Requests are encoded as UTF-8, but replies are read as GBK.
		return new String(Service.decompressBytes(Base64.decode(message)), "GBK");
	}
}
