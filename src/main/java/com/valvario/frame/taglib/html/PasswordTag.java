/*
 * Sets BaseFieldTag up for a password input, with doReadonly on.
 */
package com.valvario.frame.taglib.html;

public class PasswordTag extends BaseFieldTag
{

	private static final long serialVersionUID = 7772889645957683725L;

	public PasswordTag()
	{
		this.type = "password";
		this.doReadonly = true;
	}

}
