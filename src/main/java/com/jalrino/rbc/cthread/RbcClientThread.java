/*
 * Base class for periodic worker threads. A subclass implements thread_func, and run calls it
 * again and again with the stored RbcContext, sleeping threadInterval milliseconds between calls.
 * startThread sets the loop flag before starting the thread. stopThread clears the flag and
 * interrupts the thread, so a sleeping thread wakes up and the loop ends. The context, pool, ID
 * and index come only from setters, so set the context before startThread or thread_func receives
 * null.
 */
package com.jalrino.rbc.cthread;

import com.jalrino.rbc.RbcContext;
import com.jalrino.rbc.dbpool.JdbcPoolManager;
import com.jalrino.rbc.logger.Logger;
import com.jalrino.rbc.logger.LoggerFactory;
import com.jalrino.rbc.util.xml.JXmlWapper;

public abstract class RbcClientThread extends Thread {
	private static Logger logger = LoggerFactory.getLogger("rbc");
	private boolean threadFlag = false;
	/**
	 * Sleep between passes, in milliseconds; the default is one second.
	 */
	private long threadInterval = 1000;
	private String threadDesc;
	private String threadID;
	private int threadIdx;
	private JdbcPoolManager pool;
	private RbcContext context;

	public RbcContext getRbcContext() {
		return context;
	}
	public void setRbcContext(RbcContext context) {
		this.context = context;
	}	
	public String getThreadID() {
		return threadID;
	}
	public void setThreadID(String threadID) {
		this.threadID = threadID;
	}
	public String getThreadDesc() {
		return threadDesc;
	}
	public void setThreadDesc(String threadDesc) {
		this.threadDesc = threadDesc;
	}
	public long getThreadInterval() {
		return threadInterval;
	}
	public void setThreadInterval(long threadInterval) {
		this.threadInterval = threadInterval;
	}

	public void startThread() {
		this.threadFlag = true;
		start();
	}

	public void stopThread() {
		this.threadFlag = false;
		this.interrupt();
	}

	@Override
	public void run() {
		// The flag is checked only between passes, so a stop request made during thread_func lets
		// that call finish first.
		while (threadFlag) {
			try {
				thread_func(context);
			} catch (Exception e) {
				logger.error("线程执行出现异常 threadID=" + threadID, e);
			}
			try {
				sleep(threadInterval);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Optional configuration hook that does nothing by default.
	 */
	public void thread_init(JXmlWapper elmConfig){}
	public abstract void thread_func(RbcContext context);
	
	public int getThreadIdx() {
		return threadIdx;
	}

	public void setThreadIdx(int threadIdx) {
		this.threadIdx = threadIdx;
	}
	public void setJdbcPoolManager(JdbcPoolManager pool){
		this.pool = pool;
	}
	public JdbcPoolManager getJdbcPoolManager(){
		return this.pool;
	}
}
