/*
 * Repeats its body once per element of a list, exposing each element as the String[] that
 * StringUtil.splitter makes of it with the separator. doStartTag finds the list, either in the
 * named scope attribute or as a property of the request bean under Globals.BEAN_KEY, and sets up
 * the first row. doAfterBody flushes each buffered body and sets up the next row until the list
 * runs out. The list and row counter are shared across these calls, and doEndTag resets them so a
 * reused instance starts over.
 */
package com.valvario.frame.taglib.ext;

import com.jalrino.rbc.util.StringUtil;
import com.valvario.frame.Globals;
import com.valvario.frame.taglib.TagUtils;

import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.beanutils.PropertyUtils;

public class ListRecordSetTag extends BodyTagSupport
{

	private static final long serialVersionUID = -7437710008361465605L;
	private List<?> lstResult = null;
	/**
	 * Index of the next element to expose; once a row is set, it equals that row's 1-based number,
	 * which is what indexId receives.
	 */
	private int count = 0;
	protected String seperator = "_";

	protected String id = null;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	protected String indexId = null;

	public String getIndexId()
	{
		return indexId;
	}

	public void setIndexId(String indexId)
	{
		this.indexId = indexId;
	}

	protected String name = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	protected String property = null;

	public String getProperty()
	{
		return property;
	}

	public void setProperty(String property)
	{
		this.property = property;
	}

	protected String scope = null;

	public String getScope()
	{
		return scope;
	}

	public void setScope(String scope)
	{
		this.scope = scope;
	}

	@Override
	public int doStartTag() throws JspException
	{
		try
		{

			// Null on each fresh use, since doEndTag clears it. A value that isn't a List, or a
			// non-String element, throws, and the outer catch turns that into SKIP_BODY.
			if (this.lstResult == null)
			{
				this.lstResult = (List<?>) TagUtils.getInstance().lookup(pageContext, name, scope);
				if (this.lstResult == null)
				{
					Object bean = pageContext.getRequest().getAttribute(Globals.BEAN_KEY);
					if (bean != null)
					{
						try
						{
							// Fallback when no scoped attribute exists; a missing or unreadable
							// property leaves the list null, so the body is skipped.
							this.lstResult = (List<?>) PropertyUtils.getProperty(bean, this.property);
						}
						catch (Exception e)
						{
						}
					}
				}
			}

			if (this.lstResult == null)
				return SKIP_BODY;
			else if (this.lstResult.size() <= this.count)
				return SKIP_BODY;
			else
			{
				pageContext.setAttribute(id, StringUtil.splitter((String) this.lstResult.get(this.count++), this.seperator));
				if (this.indexId != null)
					pageContext.setAttribute(indexId, new Integer(this.count));
				return EVAL_BODY_BUFFERED;
			}

		}
		catch (Exception e)
		{
			return SKIP_BODY;
		}

	}

	@Override
	public int doAfterBody() throws JspException
	{

		if (this.bodyContent != null)
		{

			TagUtils.getInstance().writePrevious(pageContext, bodyContent.getString());

			// Cleared so the next row's output doesn't repeat this row's.
			bodyContent.clearBody();

		}
		
		// lstResult is non-null here, because the body only runs after doStartTag found the list.
		if (lstResult.size() > this.count)
		{
			String s = (String) lstResult.get(this.count++);
			String[] ss = StringUtil.splitter(s, this.seperator);
			pageContext.setAttribute(id, ss);
			if (this.indexId != null)
				pageContext.setAttribute(indexId, new Integer(this.count));
			return EVAL_BODY_BUFFERED;

		}
		else
			return SKIP_BODY;

	}

	@Override
	public int doEndTag() throws JspException
	{
		this.lstResult = null;
		this.count = 0;
		return EVAL_PAGE;
	}

	@Override
	public void release()
	{
		if (this.lstResult != null)
			this.lstResult.clear();
		super.release();
		this.id = null;
		this.name = null;
		this.property = null;
		this.scope = null;
	}

	public String getSeperator()
	{
		return seperator;
	}

	public void setSeperator(String seperator)
	{
		this.seperator = seperator;
	}
}
