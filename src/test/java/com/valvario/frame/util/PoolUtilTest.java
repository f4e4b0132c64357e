/*
 * Tests PoolUtil with EchoService instances: it hands out distinct services up to its limit, a
 * call at the limit waits until one is returned, clearPool leaves it usable, and an unloadable
 * class name, empty included, makes initPool return false.
 */
package com.valvario.frame.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valvario.frame.http.serv.IService;
import com.valvario.frame.http.system.EchoService;

import org.junit.Test;

public class PoolUtilTest {

	@Test(timeout = 3000)
	public void handsOutGrowsToMaxThenWaitsForAReturnedOne() {
		final PoolUtil pool = new PoolUtil(EchoService.class.getName(), 1, 2, 2);
		assertTrue(pool.initPool());
		final IService a = pool.getService();
		IService b = pool.getService();
		assertNotNull(a);
		assertNotNull(b);
		assertNotSame(a, b);
		new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				pool.setService(a);
			}
		}.start();
		// Both services are out, so this call waits until the thread returns a after 100 ms and
		// then gets that same instance; the 3 s timeout fails the test if it never comes.
		assertSame(a, pool.getService());
	}

	@Test(timeout = 3000)
	public void clearPoolLeavesThePoolUsable() {
		PoolUtil pool = new PoolUtil(EchoService.class.getName(), 1, 1, 1);
		assertTrue(pool.initPool());
		assertNotNull(pool.getService());
		pool.clearPool();
		assertNotNull(pool.getService());
	}

	@Test
	public void aClassThatCannotBeLoadedFailsInit() {
		assertFalse(new PoolUtil("no.such.Service", 1, 2, 1).initPool());
		assertFalse(new PoolUtil("", 1, 2, 1).initPool());
	}
}
