/*
 * Serializable holder for a list of messages; the copy constructor adds the other instance's
 * entries to a new list, so both lists share the same message objects.
 */
package com.valvario.frame.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActionMessages implements Serializable {

	private static final long serialVersionUID = -7938536735935113813L;

	/**
	 * 消息列表
	 */
	protected List<Object> messages = new ArrayList<Object>();

	public ActionMessages() {
	}

	public ActionMessages(ActionMessages messages) {
		this.messages.addAll(messages.messages);
	}

}
