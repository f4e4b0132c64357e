/*
 * Converts between XML strings and DOM root elements, and builds escaped attribute text for
 * hand-built XML.
 */
package com.jalrino.rbc.util.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class JXmlUtil {

	/**
	 * XML串解析为根元素
	 */
	public static Element string2Xml(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/**
	 * 元素输出为XML串
	 */
	public static String xml2String(Element root, String encoding) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		// Only sets the declared encoding; the result is still returned as a Java string.
		t.setOutputProperty(OutputKeys.ENCODING, encoding);
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(root), new StreamResult(sw));
		return sw.toString();
	}

	/**
	 * 生成属性串: name="value"
	 */
	public static String createAttrXml(String name, String value) {
		String v = value == null ? "" : value;
		// & is replaced first so the entities added next are not escaped again; for example, a<"b"
		// becomes a&lt;&quot;b&quot;.
		v = v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		// The trailing space lets several attribute strings be joined directly.
		return name + "=\"" + v + "\" ";
	}
}
