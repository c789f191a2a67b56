/*
 * Base for server replies. It replaces SequenceMsg's decoding so that only a one-byte sequence is
 * read, leaving liveId untouched by decoding; toString reports command, liveId and sequence.
 */
package com.lanvaro.live.message.base;

import arch.messaging.IResponse;

import java.nio.ByteBuffer;

public abstract class BaseResponse extends SequenceMsg implements IResponse {

	protected void decodeBody(ByteBuffer buf) throws Exception {
		this.sequence = buf.get();
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("response, cmd=").append(getCommand());
		s.append(", liveId=").append(this.liveId);
		s.append(", sequence=").append(this.sequence);
		return s.toString();
	}
	
}
