/*
 * Wraps a DOM element and reads or writes its descendants by dotted path, such as
 * rbc-groups.group[1].@host, relative to that element. findElement walks the path one segment at a
 * time through children and can create whatever is missing. splitAttr separates a trailing
 * @attribute. The read methods return the default or null when a step is absent, while the write
 * methods create the whole chain.
 */
package com.jalrino.rbc.util.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM元素包装, 按路径读写子元素、属性和文本
 * 路径相对于当前元素: a.b[1].@name, 下标从0开始, 末尾@name为属性, 否则为元素文本
 */
public class JXmlWapper {

	private Element root;

	public JXmlWapper(String rootName) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			root = doc.createElement(rootName);
			doc.appendChild(root);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public JXmlWapper(Element root) {
		this.root = root;
	}

	/**
	 * 解析XML文件, 文件不存在或不能解析时返回null
	 */
	public static JXmlWapper parse(File file) {
		try {
			// Any error, including a missing file, is swallowed and gives null, which callers
			// treat as having no config.
			return new JXmlWapper(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getDocumentElement());
		} catch (Exception e) {
			return null;
		}
	}

	public Element getXmlRoot() {
		return root;
	}

	public int countXmlNodes(String path) {
		int pos = path.lastIndexOf('.');
		// The last segment is counted among the children of the parent path; for example,
		// "datasources.datasource" counts the datasource children of the datasources element under
		// the root.
		Element parent = pos < 0 ? root : findElement(path.substring(0, pos), false);
		if (parent == null) {
			return 0;
		}
		return children(parent, path.substring(pos + 1)).size();
	}

	public JXmlWapper getXmlNode(String path) {
		Element e = findElement(path, false);
		return e == null ? null : new JXmlWapper(e);
	}

	public String getStringValue(String path) {
		return getStringValue(path, null);
	}

	public String getStringValue(String path, String def) {
		String[] p = splitAttr(path);
		Element e = findElement(p[0], false);
		if (e == null) {
			return def;
		}
		if (p[1] != null) {
			// An absent attribute gives the default, unlike DOM getAttribute, which would give "".
			return e.hasAttribute(p[1]) ? e.getAttribute(p[1]) : def;
		}
		return e.getTextContent();
	}

	public void addStringValue(String path, String value) {
		String[] p = splitAttr(path);
		Element e = findElement(p[0], true);
		if (p[1] != null) {
			e.setAttribute(p[1], value);
		} else {
			e.setTextContent(value);
		}
	}

	public void addValue(String path, Object value) {
		addStringValue(path, String.valueOf(value));
	}

	// 拆分为元素路径和属性名
	private static String[] splitAttr(String path) {
		int pos = path.lastIndexOf('@');
		if (pos < 0) {
			return new String[] { path, null };
		}
		// pos - 1 also drops the dot before @, so "a.b.@id" splits into "a.b" and "id", while
		// "@id" alone addresses the current element.
		return new String[] { pos == 0 ? "" : path.substring(0, pos - 1), path.substring(pos + 1) };
	}

	private Element findElement(String path, boolean create) {
		Element e = root;
		if (path.length() == 0) {
			return e;
		}
		String[] names = path.split("\\.");
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			int idx = 0;
			int pos = name.indexOf('[');
			// A segment without brackets means index 0, so "group" is the first group child.
			if (pos > 0) {
				idx = Integer.parseInt(name.substring(pos + 1, name.indexOf(']')));
				name = name.substring(0, pos);
			}
			List<Element> list = children(e, name);
			if (idx < list.size()) {
				e = list.get(idx);
			} else if (create) {
				// With create, missing siblings up to idx are appended; for example, asking for
				// x[2] when none exist adds three x elements.
				for (int j = list.size(); j <= idx; j++) {
					Element child = e.getOwnerDocument().createElement(name);
					e.appendChild(child);
					list.add(child);
				}
				e = list.get(idx);
			} else {
				return null;
			}
		}
		return e;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		// Only direct element children match, and only by exact tag name.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
