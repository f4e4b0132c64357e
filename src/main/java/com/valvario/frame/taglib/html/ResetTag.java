/*
 * Renders a reset-type input through SubmitTag with Reset as its default value; the name is just
 * property, through the overridden prepareName.
 */
package com.valvario.frame.taglib.html;

import javax.servlet.jsp.JspException;

public class ResetTag extends SubmitTag
{

	private static final long serialVersionUID = -2349947166802775058L;

	@Override
	protected String getElementOpen()
	{
		return "<input type=\"reset\"";
	}

	@Override
	protected String prepareName() throws JspException
	{

		return this.property;

	}

	@Override
	protected String getDefaultValue()
	{
		return "Reset";
	}

}
