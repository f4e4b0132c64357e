/*
 * Holds error messages, reusing all of ActionMessages; the copy constructor passes its source to
 * the parent.
 */
package com.valvario.frame.core;

import java.io.Serializable;

public class ActionErrors extends ActionMessages implements Serializable {

	private static final long serialVersionUID = 6306949405748982626L;

	public ActionErrors() {
	}

	public ActionErrors(ActionErrors messages) {
		super(messages);
	}

}
