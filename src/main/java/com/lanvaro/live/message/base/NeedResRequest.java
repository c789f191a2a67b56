/*
 * Base for requests that expect a reply and carry a live id. Encoding keeps SequenceMsg's sequence
 * byte plus liveId short, while decoding reads only the sequence byte and leaves the rest to
 * subclasses such as VoteReq and RockPKBaseRequest.
 */
package com.lanvaro.live.message.base;

import arch.messaging.IRequest;

import java.nio.ByteBuffer;

public abstract class NeedResRequest extends SequenceMsg implements IRequest {
	
	public int getTimeout() {
		return MsgConstant.DEFAULT_REQ_TIMEOUT;
	}

	public int getResendLimit() {	
		return MsgConstant.DEFAULT_RESEND_LIMIT;
	}

	/**
	 * Stores the sequence assigned for this send; it goes out as one byte in the next encode.
	 */
	public void toSendReq(int sequence) {
		this.sequence = sequence;		
	}

	protected void decodeBody(ByteBuffer buf) throws Exception {
		this.sequence = buf.get();		
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("NRR, cmd=").append(this.getCommand());
		s.append(", lId=").append(this.liveId);
		s.append(", seq=").append(this.sequence);
		return s.toString();
	}
	
}
