/*
 * Returns a fresh wrapper per call; wrappers with the same name share one java.util.logging
 * logger.
 */
package com.jalrino.rbc.logger;

public class LoggerFactory {

	public static Logger getLogger(String name) {
		return new Logger(name);
	}
}
