/*
 * Adds a source live id, read right after the sequence byte. Encoding still uses SequenceMsg's
 * header, which writes liveId rather than srcLiveId.
 */
package com.lanvaro.live.message.base;

import java.nio.ByteBuffer;

public abstract class RockPKBaseRequest extends NeedResRequest {

	protected short srcLiveId;
	
	public short getSrcLiveId() {
		return srcLiveId;
	}

	public void setSrcLiveId(short srcLiveId) {
		this.srcLiveId = srcLiveId;
	}
	
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		this.srcLiveId = buf.getShort();
	}
}
