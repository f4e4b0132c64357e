/*
 * Renders a button-type input through SubmitTag's logic, with Click as its default value.
 */
package com.valvario.frame.taglib.html;

public class ButtonTag extends SubmitTag
{

	private static final long serialVersionUID = 6845200521241699805L;

	@Override
	protected String getElementOpen()
	{
		return "<input type=\"button\"";
	}

	@Override
	protected String getDefaultValue()
	{
		return "Click";
	}

}
