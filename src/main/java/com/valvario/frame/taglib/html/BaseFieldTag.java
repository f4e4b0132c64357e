/*
 * JSP tag that writes one HTML input element. Its value is looked up from the bean given by name,
 * or from the Globals.BEAN_KEY bean in request scope when name is unset. property is used both as
 * the field name and as the bean property read. The value goes through TagUtils filter before
 * output, and the readonly attribute is written only when doReadonly and readonly are both true.
 */
package com.valvario.frame.taglib.html;

import com.valvario.frame.Globals;
import com.valvario.frame.taglib.TagUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class BaseFieldTag extends TagSupport
{

	private static final long serialVersionUID = 3862740781534627193L;
	protected String type = null;
	protected boolean doReadonly = false;
	protected String property = null;
	protected String name = null;
	protected boolean readonly = false;

	@Override
	public int doStartTag() throws JspException
	{
		// With name set the lookup passes no scope; otherwise it reads the BEAN_KEY attribute in
		// request scope.
		Object value;
		if (this.name != null)
			value = TagUtils.getInstance().lookup(pageContext, this.name, this.property, null);
		else
			value = TagUtils.getInstance().lookup(pageContext, Globals.BEAN_KEY, this.property, "request");
		StringBuffer results = new StringBuffer("<input type=\"");
		results.append(this.type);
		results.append("\" name=\"");
		results.append(this.property);
		results.append("\" value=\"");
		// A null value leaves the value attribute empty.
		if (value != null)
			results.append(TagUtils.getInstance().filter(value.toString()));
		results.append("\"");
		if (this.doReadonly && this.readonly)
			results.append(" readonly");
		results.append(">");
		TagUtils.getInstance().write(pageContext, results.toString());
		// The tag's body is never evaluated.
		return SKIP_BODY;
	}

	@Override
	public void release()
	{
		// Resets property, name and readonly to their defaults before the container reuses the
		// instance.
		super.release();
		this.property = null;
		this.name = null;
		this.readonly = false;
	}

	public void setProperty(String property)
	{
		this.property = property;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setReadonly(boolean readonly)
	{
		this.readonly = readonly;
	}

}
