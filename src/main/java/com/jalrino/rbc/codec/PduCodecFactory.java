/*
 * Gives MINA's codec filter the PDU encoder and decoder, both built once in the constructor and
 * returned by the getters without looking at the session argument.
 */
package com.jalrino.rbc.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 *
 * ProtocolCodecFactory for PDU. The same PduProtocolEncoder and
 * PduProtocolDecoder instances are returned for every session.
 * 
 *
 */
public class PduCodecFactory implements ProtocolCodecFactory {

	private final PduProtocolEncoder encoder;

	private final PduProtocolDecoder decoder;

	public PduCodecFactory() {
		// Uses the calling thread's context class loader through the two-argument constructor.
		this(Thread.currentThread().getContextClassLoader());
	}

	public PduCodecFactory(ClassLoader classLoader) {
		encoder = new PduProtocolEncoder();
		decoder = new PduProtocolDecoder();
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

}
