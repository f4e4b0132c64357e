/*
 * Frames each outgoing message as a 4-byte length followed by its Java-serialized bytes; the
 * message must be Serializable or writeObject throws.
 */
package com.jalrino.rbc.codec;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * PDU编码: 4字节长度 + 一个消息对象的Java序列化数据
 */
public class PduProtocolEncoder extends ProtocolEncoderAdapter {

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream oout = new ObjectOutputStream(bout);
		oout.writeObject(message);
		oout.close();
		byte[] data = bout.toByteArray();

		IoBuffer buf = IoBuffer.allocate(data.length + 4);
		buf.putInt(data.length);
		buf.put(data);
		// flip sets the limit so only the written bytes go out; for example, 120 serialized bytes
		// give a 124-byte frame starting with the int 120.
		buf.flip();
		out.write(buf);
	}
}
