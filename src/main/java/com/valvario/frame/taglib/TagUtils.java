/*
 * Shared helpers for JSP tags: finding beans in page scopes, reading their properties, writing
 * text to the current or enclosing writer, HTML-escaping values and choosing the user's locale.
 * One instance is created eagerly and handed out by getInstance, and it holds no state.
 */
package com.valvario.frame.taglib;

import com.valvario.frame.Globals;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 标签公用方法
 */
public class TagUtils
{

	private static final TagUtils instance = new TagUtils();

	protected TagUtils()
	{
	}

	public static TagUtils getInstance()
	{
		return instance;
	}

	// scope 为 null 时按 page/request/session/application 顺序查找
	public Object lookup(PageContext pageContext, String name, String scope) throws JspException
	{
		if (scope == null)
			return pageContext.findAttribute(name);
		// An unknown scope name makes getScope throw JspException instead of falling back to a
		// search.
		return pageContext.getAttribute(name, getScope(scope));
	}

	// property 不为 null 时取 bean 的属性值
	public Object lookup(PageContext pageContext, String name, String property, String scope) throws JspException
	{
		Object bean = lookup(pageContext, name, scope);
		// With a missing bean or no property, the result is returned as is, so callers get null or
		// the bean itself.
		if (bean == null || property == null)
			return bean;
		try
		{
			// property follows Commons BeanUtils syntax, so nested forms such as a.b are read
			// through getters.
			return PropertyUtils.getProperty(bean, property);
		}
		catch (Exception e)
		{
			// Reflection failures are rewrapped so the error names the bean and property that
			// failed.
			throw new JspException("Cannot read property " + property + " of bean " + name, e);
		}
	}

	public void write(PageContext pageContext, String text) throws JspException
	{
		try
		{
			pageContext.getOut().print(text);
		}
		catch (IOException e)
		{
			throw new JspException(e.getMessage(), e);
		}
	}

	// 写到外层 writer（当前 out 为 BodyContent 时）
	public void writePrevious(PageContext pageContext, String text) throws JspException
	{
		JspWriter writer = pageContext.getOut();
		// Inside a body tag, out is the buffered body; writing to its enclosing writer sends the
		// text straight to the page around the tag.
		if (writer instanceof BodyContent)
			writer = ((BodyContent) writer).getEnclosingWriter();
		try
		{
			writer.print(text);
		}
		catch (IOException e)
		{
			throw new JspException(e.getMessage(), e);
		}
	}

	// HTML 转义
	public String filter(String value)
	{
		if (value == null)
			return null;
		// Sized for a few added entities; for example, Tom's <b> becomes Tom&#39;s &lt;b&gt;.
		StringBuffer result = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '<':
					result.append("&lt;");
					break;
				case '>':
					result.append("&gt;");
					break;
				case '&':
					result.append("&amp;");
					break;
				case '"':
					result.append("&quot;");
					break;
				case '\'':
					result.append("&#39;");
					break;
				default:
					result.append(c);
			}
		}
		return result.toString();
	}

	public Locale getUserLocale(PageContext pageContext, String locale)
	{
		Locale userLocale = null;
		HttpSession session = pageContext.getSession();
		// Here locale names a session attribute key, not a locale code.
		if (locale == null)
			locale = Globals.LOCALE_KEY;
		if (session != null)
			userLocale = (Locale) session.getAttribute(locale);
		// The fallback order is the session attribute, then the request locale, then the JVM
		// default.
		if (userLocale == null)
			userLocale = pageContext.getRequest().getLocale();
		if (userLocale == null)
			userLocale = Locale.getDefault();
		return userLocale;
	}

	private int getScope(String scope) throws JspException
	{
		if ("page".equals(scope))
			return PageContext.PAGE_SCOPE;
		if ("request".equals(scope))
			return PageContext.REQUEST_SCOPE;
		if ("session".equals(scope))
			return PageContext.SESSION_SCOPE;
		if ("application".equals(scope))
			return PageContext.APPLICATION_SCOPE;
		throw new JspException("Invalid scope: " + scope);
	}

}
