/*
 * Tests the periodic client thread through a subclass that counts its runs and records the context
 * and pool it sees. The first test checks that runs follow the set interval, receive the
 * configured context and pool, and stop on request. The second checks that a task which throws
 * still waits its interval between runs.
 */
package com.jalrino.rbc.cthread;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalrino.rbc.RbcContext;
import com.jalrino.rbc.dbpool.JdbcPoolManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RbcClientThreadTest {

	static class Worker extends RbcClientThread {
		final AtomicInteger calls = new AtomicInteger();
		/**
		 * Volatile because the worker thread writes these fields and the test thread reads them.
		 */
		volatile Object context, pool;
		public void thread_func(RbcContext context) {
			this.context = context;
			pool = getJdbcPoolManager();
			calls.incrementAndGet();
		}
	}

	@Test
	public void runsEveryIntervalUntilStopped() throws Exception {
		RbcContext ctx = new RbcContext("none.xml");
		JdbcPoolManager pool = new JdbcPoolManager("none.xml");
		Worker w = new Worker();
		w.setRbcContext(ctx);
		w.setJdbcPoolManager(pool);
		w.setThreadInterval(50);
		long t0 = System.currentTimeMillis();
		w.startThread();
		// Polls for at most 3 s until three runs have happened.
		while (w.calls.get() < 3 && System.currentTimeMillis() - t0 < 3000) {
			Thread.sleep(5);
		}
		long took = System.currentTimeMillis() - t0;
		// the third call comes after two intervals, well before the default 1000 ms
		assertTrue("took " + took, w.calls.get() >= 3 && took >= 90 && took < 1000);
		assertSame(ctx, w.context);
		assertSame(pool, w.pool);
		w.stopThread();
		w.join(1000);
		assertFalse(w.isAlive());
		ctx.destory();
	}

	@Test
	public void failingTaskStillWaitsItsInterval() throws Exception {
		Worker w = new Worker() {
			public void thread_func(RbcContext context) {
				calls.incrementAndGet();
				throw new IllegalStateException("task fails");
			}
		};
		w.setThreadInterval(50);
		w.startThread();
		// 200 ms at a 50 ms interval allows about four runs; the limit of 6 leaves margin, while a
		// loop that did not wait would run far more often.
		Thread.sleep(200);
		w.stopThread();
		w.join(1000);
		assertTrue("calls " + w.calls.get(), w.calls.get() <= 6);
	}
}
