/*
 * Wraps a java.util.logging logger of the given name, mapping debug to FINE and error to SEVERE.
 */
package com.jalrino.rbc.logger;

import java.util.logging.Level;

/**
 * 日志对象, 交给 java.util.logging 输出
 */
public class Logger {

	private java.util.logging.Logger logger;

	Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	/**
	 * Lets callers skip building debug messages that the FINE level setting would drop.
	 */
	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String msg) {
		logger.fine(msg);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void error(String msg) {
		logger.severe(msg);
	}

	public void error(String msg, Throwable e) {
		logger.log(Level.SEVERE, msg, e);
	}
}
