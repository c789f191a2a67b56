/*
 * Frames every message. encode writes a one-byte command, then the subclass body, into a fixed
 * 2048-byte buffer and flips it for reading. decode hands the buffer straight to the body decoder,
 * so the caller must already have consumed the command byte.
 */
package com.lanvaro.live.message.base;

import arch.messaging.IMessage;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class BaseMessage implements IMessage {
	
	protected abstract void encodeBody(ByteBuffer buf);
	
	protected abstract void decodeBody(ByteBuffer buf) throws Exception;
	 
	public static final int ENCODE_BUFFER_SIZE = 2048;

	public ByteBuffer encode() throws Exception {
		ByteBuffer buf = ByteBuffer.allocate(ENCODE_BUFFER_SIZE);
		// The int command is narrowed to one byte, so a negative reply code such as -0x18 goes out
		// as 0xE8.
		buf.put((byte)getCommand());
		encodeBody(buf);
		((Buffer)buf).flip();
		return buf;
	}
	
	public void decode(ByteBuffer buf) throws Exception {	
		decodeBody(buf);
	}

	public byte[] getEncodedData() throws Exception {
		return null;
	}

}
