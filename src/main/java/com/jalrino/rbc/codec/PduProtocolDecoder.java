package com.jalrino.rbc.codec;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * PDU解码: 等到一个完整的帧(4字节长度 + 数据)到达后, 反序列化出一个消息对象
 */
public class PduProtocolDecoder extends CumulativeProtocolDecoder {

	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		if (!in.prefixedDataAvailable(4)) {
			return false;
		}
		byte[] data = new byte[in.getInt()];
		in.get(data);

		ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			out.write(oin.readObject());
		} finally {
			oin.close();
		}
		return true;
	}
}
