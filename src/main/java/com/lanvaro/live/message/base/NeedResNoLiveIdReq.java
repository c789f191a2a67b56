/*
 * Base for requests that expect a reply but carry no live id. The body starts with a single
 * sequence byte, which toSendReq assigns before sending and which stays unchanged on resend, since
 * toResend does nothing.
 */
package com.lanvaro.live.message.base;

import arch.messaging.IRequest;

import java.nio.ByteBuffer;

public abstract class NeedResNoLiveIdReq extends BaseMessage implements IRequest {
	
	protected int sequence;
	
	// timeout 1s
	public int getTimeout() {
		return MsgConstant.DEFAULT_REQ_TIMEOUT;
	}
	
	public int getResendLimit() {
		return MsgConstant.DEFAULT_RESEND_LIMIT;
	}
	
	public void decode(ByteBuffer buf) throws Exception {	
		decodeBody(buf);
	}
	
	public int getSequence() {
		return this.sequence;
	}
	
	protected void encodeBody(ByteBuffer buf) {
		// Only the low 8 bits go out, so sequence 300 is sent as 44. decodeBody reads the byte
		// back signed, so 200 returns as -56.
		buf.put((byte)sequence);		
	}
	
	protected void decodeBody(ByteBuffer buf) throws Exception {
		this.sequence = buf.get();		
	}
	
	public boolean needResponse() {
		return true;
	}

	@Override
	public void toSendReq(int sequence) {
		this.sequence = sequence;		
	}

	@Override
	public void toResend() {
		
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("NRNLR, cmd=").append(this.getCommand());
		s.append(", seq=").append(this.sequence);		
		return s.toString();
	}
	
}
