package com.jalrino.rbc.stub;

import com.jalrino.rbc.codec.PduCodecFactory;
import com.valvario.frame.session.SessionMsgBean;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * STAND-IN for the remote bean server. The real RBC server is another program, not this
 * product; this small replacement is used by the tests (in-process: start/stop) and can be
 * run alone with `mvn exec:java` (args: host port).
 * <pre>
 * 请求: Object[]{String method, Object bean}
 * 应答: Object[]{Integer code, bean}  code 0 成功, -4 没有该方法, -5 方法执行失败(此时不带bean)
 * SessionMsgBean 由内存中的session存储应答, 其它bean执行该bean自己的无参公共方法(方法名为空时执行 execute)
 * </pre>
 */
public class RbcStubServer extends IoHandlerAdapter {

	// sessionID -> (attributeKey -> 序列化的值)
	private final ConcurrentHashMap<String, Map<String, byte[]>> sessions = new ConcurrentHashMap<String, Map<String, byte[]>>();

	// sessionID -> maxInterval
	private final ConcurrentHashMap<String, Integer> intervals = new ConcurrentHashMap<String, Integer>();

	private NioSocketAcceptor acceptor;

	public static RbcStubServer start(String host, int port) throws IOException {
		RbcStubServer server = new RbcStubServer();
		server.acceptor = new NioSocketAcceptor();
		server.acceptor.setReuseAddress(true);
		server.acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PduCodecFactory()));
		server.acceptor.setHandler(server);
		server.acceptor.bind(new InetSocketAddress(host, port));
		return server;
	}

	public void stop() {
		acceptor.unbind();
		acceptor.dispose();
	}

	public void messageReceived(IoSession session, Object message) throws Exception {
		Object[] request = (Object[]) message;
		String method = (String) request[0];
		Object bean = request[1];
		if (method == null || method.length() == 0) {
			method = "execute";
		}

		int code;
		try {
			if (bean instanceof SessionMsgBean) {
				code = session((SessionMsgBean) bean, method);
			} else {
				bean.getClass().getMethod(method).invoke(bean);
				code = 0;
			}
		} catch (NoSuchMethodException e) {
			code = -4;
		} catch (Exception e) {
			code = -5;
		}

		session.write(new Object[] { Integer.valueOf(code), code == 0 ? bean : null });
	}

	// session管理
	private int session(SessionMsgBean bean, String method) {
		String id = bean.getSessionID();
		Map<String, byte[]> attrs = sessions.get(id);

		if ("findSession".equals(method)) {
			findSession(id);
		} else if ("setAttribute".equals(method)) {
			attrs = findSession(id);
			if (bean.getValue() == null) {
				attrs.remove(bean.getAttributeKey());
			} else {
				attrs.put(bean.getAttributeKey(), bean.getValue());
			}
		} else if ("getAttribute".equals(method)) {
			bean.setValue(attrs == null ? null : attrs.get(bean.getAttributeKey()));
		} else if ("removeAttribute".equals(method)) {
			if (attrs != null) {
				attrs.remove(bean.getAttributeKey());
			}
		} else if ("invalidate".equals(method)) {
			sessions.remove(id);
			intervals.remove(id);
		} else if ("setMaxInactiveInterval".equals(method)) {
			intervals.put(id, Integer.valueOf(bean.getMaxInterval()));
		} else {
			return -4;
		}
		return 0;
	}

	private Map<String, byte[]> findSession(String id) {
		Map<String, byte[]> attrs = sessions.get(id);
		if (attrs == null) {
			sessions.putIfAbsent(id, new ConcurrentHashMap<String, byte[]>());
			attrs = sessions.get(id);
		}
		return attrs;
	}

	public static void main(String[] args) throws Exception {
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		start(host, port);
		System.out.println("RbcStubServer (stand-in) listening on " + host + ":" + port);
	}
}
