/*
 * Shows a message in a JavaScript alert when one is available. The message attribute names a
 * request attribute; when that is empty, the same name is read as a property of the bean under
 * Globals.BEAN_KEY. Nothing is written if both are empty.
 */
package com.valvario.frame.taglib.html;

import com.valvario.frame.Globals;
import com.valvario.frame.taglib.TagUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class PromptTag extends TagSupport
{

	private static final long serialVersionUID = 7307985112303430435L;
	private String message;

	@Override
	public int doStartTag() throws JspException
	{
		String s = (String) this.pageContext.getRequest().getAttribute(message);
		if (s == null || s.length() == 0)
			s = (String) TagUtils.getInstance().lookup(pageContext, Globals.BEAN_KEY, message, null);
		if (s != null && s.length() > 0)
		{
			StringBuffer results = new StringBuffer("<script language=\"JavaScript\">\r\n");
			results.append("alert('");
			results.append(escapeScriptString(s));
			results.append("');\r\n");
			results.append("</script>\r\n");
			TagUtils.getInstance().write(pageContext, results.toString());
		}
		return SKIP_BODY;
	}

	// keeps the message inside the single-quoted script string literal
	private static String escapeScriptString(String s)
	{
		// Backslashes are doubled first so the escapes added after them aren't doubled again. For
		// example, it's becomes it\'s, and < becomes \x3C so the message can't close the script
		// element.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3C");
	}

	@Override
	public int doEndTag() throws JspException
	{

		return EVAL_PAGE;
	}

	@Override
	public void release()
	{
		super.release();
		this.message = null;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

}
