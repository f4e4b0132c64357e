/*
 * Sets BaseFieldTag up for a text input, with doReadonly on.
 */
package com.valvario.frame.taglib.html;

public class TextTag extends BaseFieldTag
{

	private static final long serialVersionUID = -1622734077734123362L;

	public TextTag()
	{
		type="text";
		this.doReadonly=true;
	}

}
