package com.lanvaro.live.message.base;

import java.nio.ByteBuffer;

/**
 * A response whose body starts with a one-byte result after the base fields. The result is read
 * signed, so 0xFF gives -1.
 */
public abstract class ByteResultRes extends BaseResponse {

	protected byte result;

	public byte getResult() {
		return result;
	}

	@Override
	protected void encodeBody(ByteBuffer buf) {
		super.encodeBody(buf);
		buf.put(result);
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		result = buf.get();
	}
}
