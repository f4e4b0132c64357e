/*
 * Sends a method name and a bean to a configured server group and copies the reply back into the
 * same bean. RemoteCall resolves the group from the context and connects with the shared
 * connector. It then writes an Object[] request, waits for one reply within the group timeout and
 * closes the session. setRbcContext and setGroupID must be called before any call.
 */
package com.jalrino.rbc;

import com.jalrino.rbc.logger.Logger;
import com.jalrino.rbc.logger.LoggerFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.session.IoSession;

/**
 * 远程Bean调用: 把方法名和bean发给组的服务器, 等待应答, 把应答bean的属性复制回来
 * <pre>
 * 返回 0 成功
 *     -1 没有上下文或组不存在
 *     -2 连接不上
 *     -3 超时内没有应答(发送失败, 连接断开, 应答无法处理)
 *     其它 服务器返回的代码
 * </pre>
 */
public class RemoteBeanCall<T> {

	private static Logger logger = LoggerFactory.getLogger("rbc");

	private RbcContext context;

	private String groupID;

	public void setRbcContext(RbcContext context) {
		this.context = context;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public int RemoteCall(T bean) {
		return RemoteCall(bean, null);
	}

	public int RemoteCall(T bean, String methodName) {
		// A missing context is treated like an unknown group, so both give -1.
		RbcContext.Group group = context == null ? null : context.getGroup(groupID);
		if (group == null) {
			logger.error("远程调用组不存在 group=" + groupID);
			return -1;
		}

		// rc is raised step by step so an exception reports the stage reached: -2 while
		// connecting, -3 once connected.
		int rc = -2;
		IoSession session = null;
		try {
			ConnectFuture cf = context.getConnector().connect(new InetSocketAddress(group.host, group.port));
			// A connect that does not finish in time is cancelled so it cannot complete later
			// unattended.
			if (!await(cf, group.timeout) || !cf.isConnected()) {
				cf.cancel();
				logger.error("连接失败 " + group.host + ":" + group.port);
				return rc;
			}
			session = cf.getSession();

			rc = -3;
			session.write(new Object[] { methodName, bean });
			ReadFuture rf = session.read();
			if (!await(rf, group.timeout) || !rf.isRead()) {
				logger.error("没有应答 " + group.host + ":" + group.port + " method=" + methodName);
				return rc;
			}

			// 应答: Object[]{Integer code, bean}
			Object[] answer = (Object[]) rf.getMessage();
			int code = ((Integer) answer[0]).intValue();
			if (code == 0) {
				// Only a zero code copies the reply's properties into the caller's bean; on other
				// codes the bean is left as it was sent.
				PropertyUtils.copyProperties(bean, answer[1]);
			}
			rc = code;
		} catch (Exception e) {
			logger.error("远程调用失败 group=" + groupID + " method=" + methodName, e);
		} finally {
			if (session != null) {
				// Each call opens and closes its own session, whatever the outcome.
				session.closeNow();
			}
		}
		return rc;
	}

	// 等待future完成, 最多timeout毫秒 (MINA的await在超时临界时会多等一轮)
	private static boolean await(IoFuture future, long timeout) {
		// A latch released by the completion listener bounds the wait to timeout milliseconds; an
		// interrupt restores the thread flag and counts as not done.
		final CountDownLatch done = new CountDownLatch(1);
		future.addListener(new IoFutureListener<IoFuture>() {
			public void operationComplete(IoFuture f) {
				done.countDown();
			}
		});
		try {
			return done.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
