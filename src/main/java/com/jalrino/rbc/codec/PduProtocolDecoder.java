/*
 * Decodes a byte stream into message objects. Each frame is a four-byte length followed by that
 * many bytes of Java serialized data. The decoder waits until a whole frame has arrived before
 * reading it. Every class named in the frame must match ACCEPT_CLASSES before it is resolved, so a
 * frame naming any other class fails with an exception and produces no object.
 */
package com.jalrino.rbc.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.regex.Pattern;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * PDU解码: 等到一个完整的帧(4字节长度 + 数据)到达后, 反序列化出一个消息对象
 */
public class PduProtocolDecoder extends CumulativeProtocolDecoder {

	// 一个帧的数据最大长度 (1M)
	private static final int MAX_FRAME_LENGTH = 1024 * 1024;

	// 只反序列化这些类及其数组: 基本类型数组, java.lang/java.util/java.math中的类, JDK(java/javax/sun/com.sun/jdk)以外的类(应用的bean)
	private static final Pattern ACCEPT_CLASSES = Pattern.compile("\\[+[ZBCSIJFD]|(\\[+L)?(java\\.(lang|util|math)\\.[^.]+|(?!(java|javax|sun|com\\.sun|jdk)\\.)[^\\[].*)");

	/**
	 * Returning false keeps the buffered bytes so the cumulative decoder can append more and call
	 * again. Returning true after one frame is consumed makes it call again for any further frame
	 * already in the buffer.
	 */
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		// The check needs the 4-byte prefix and the whole body to be present, and it does not move
		// the position; a prefix above MAX_FRAME_LENGTH makes MINA throw instead.
		if (!in.prefixedDataAvailable(4, MAX_FRAME_LENGTH)) {
			return false;
		}
		// getInt consumes the prefix, so the array is exactly one frame body: a prefix of 16 gives
		// a 16-byte array, and get then moves past it.
		byte[] data = new byte[in.getInt()];
		in.get(data);

		ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(data)) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// This is called for every class descriptor in the stream, including array forms
				// such as "[I" or "[Ljava.lang.String;", which is why the pattern has array
				// branches.
				if (!ACCEPT_CLASSES.matcher(desc.getName()).matches()) {
					throw new InvalidClassException(desc.getName(), "不接受反序列化的类");
				}
				return super.resolveClass(desc);
			}
		};
		try {
			// Only one object is read per frame; malformed data or a refused class throws here,
			// and the stream is still closed before the exception leaves doDecode.
			out.write(oin.readObject());
		} finally {
			oin.close();
		}
		return true;
	}
}
