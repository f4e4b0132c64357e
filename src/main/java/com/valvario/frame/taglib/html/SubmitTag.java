/*
 * Renders a submit input element for a JSP tag, escaping the configured value or writing a default
 * label. Subclasses can change the element start, the name and the default through the three
 * protected hooks.
 */
package com.valvario.frame.taglib.html;

import com.valvario.frame.taglib.TagUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class SubmitTag extends TagSupport
{

	private static final long serialVersionUID = -4215386210968742275L;
	protected String property = null;
	protected String value = null;

	@Override
	public int doStartTag() throws JspException
	{
		StringBuffer results = new StringBuffer(getElementOpen());
		String name = prepareName();
		// The name attribute is left out entirely when no property is set.
		if (name != null)
		{
			results.append(" name=\"");
			results.append(name);
			results.append("\"");
		}
		results.append(" value=\"");
		if (this.value != null)
			results.append(TagUtils.getInstance().filter(this.value));
		else
			results.append(getDefaultValue());
		results.append("\">");
		TagUtils.getInstance().write(pageContext, results.toString());
		// The tag has no body to evaluate.
		return SKIP_BODY;
	}

	protected String getElementOpen()
	{
		return "<input type=\"submit\"";
	}

	protected String prepareName() throws JspException
	{
		return this.property;
	}

	protected String getDefaultValue()
	{
		return "Submit";
	}

	@Override
	public void release()
	{
		// Resetting the attributes lets the container reuse the handler without carrying values
		// into its next use.
		super.release();
		this.property = null;
		this.value = null;
	}

	public void setProperty(String property)
	{
		this.property = property;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

}
