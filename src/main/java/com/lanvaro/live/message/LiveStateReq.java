/*
 * Request that carries one state byte. Encoding appends it after the base body and decoding reads
 * it back from the same position, so the two sides match.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

public class LiveStateReq extends NeedResRequest {
	private byte state;

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	@Override
	public int getCommand() {
		return MsgConstant.LIVE_STATE_REQ_CMD;
	}
	
	@Override
	protected void encodeBody(ByteBuffer buf) {
		super.encodeBody(buf);
		buf.put(this.state);
	}
	
	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		this.state = buf.get();
	}
}
