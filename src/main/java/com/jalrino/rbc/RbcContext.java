/*
 * Loads server groups from an XML config into a map keyed by group id, and builds one NIO
 * connector that every remote call shares. RemoteBeanCall reads both through the package-private
 * getters. A static default context can be set so callers need not pass one around. destory must
 * be called to release the connector.
 */
package com.jalrino.rbc;

import com.jalrino.rbc.codec.PduCodecFactory;
import com.jalrino.rbc.util.MathUtil;
import com.jalrino.rbc.util.xml.JXmlWapper;

import java.io.File;
import java.util.HashMap;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 远程调用上下文: rbc-groups.group 中的服务器组, 以及一个共用的连接器
 */
public class RbcContext {

	private static RbcContext defaultContext;

	private final HashMap<String, Group> groups = new HashMap<String, Group>();

	private final NioSocketConnector connector;

	// 一个服务器组
	static class Group {
		String host;
		int port;
		int timeout;
	}

	public RbcContext(String configFile) {
		JXmlWapper xml = JXmlWapper.parse(new File(configFile));
		if (xml != null) {
			// A missing or unparseable file yields no groups, but the connector is still built; a
			// repeated id replaces the earlier group.
			int count = xml.countXmlNodes("rbc-groups.group");
			for (int i = 0; i < count; i++) {
				JXmlWapper node = xml.getXmlNode("rbc-groups.group[" + i + "]");
				Group group = new Group();
				group.host = node.getStringValue("@host");
				group.port = MathUtil.toInt(node.getStringValue("@port"));
				// A missing or non-numeric timeout falls back to 5000 ms, while a bad port becomes
				// 0.
				group.timeout = MathUtil.toInt(node.getStringValue("@timeout"), 5000);
				groups.put(node.getStringValue("@id"), group);
			}
		}

		connector = new NioSocketConnector();
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PduCodecFactory()));
		// Needed for session.read() in RemoteBeanCall, which MINA refuses unless read operations
		// are enabled.
		connector.getSessionConfig().setUseReadOperation(true);
		// The handler does nothing because replies are taken from the ReadFuture instead.
		connector.setHandler(new IoHandlerAdapter());
	}

	Group getGroup(String groupID) {
		return groups.get(groupID);
	}

	NioSocketConnector getConnector() {
		return connector;
	}

	public void destory() {
		connector.dispose();
	}

	public static void setDefaultContext(RbcContext context) {
		defaultContext = context;
	}

	public static RbcContext getDefaultContext() {
		return defaultContext;
	}
}
