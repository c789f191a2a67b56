/*
 * Base for fire-and-forget requests, whose body is just the two-byte liveId after the command
 * byte, with no sequence. Timeout, resend limit and sequence all report zero, and toSendReq
 * ignores the number it is given. decodeBody reads nothing, leaving subclasses to read their own
 * fields.
 */
package com.lanvaro.live.message.base;

import arch.messaging.IRequest;

import java.nio.ByteBuffer;

/**
 * 客户端至服务端，Request消息无需回复。
 */
public abstract class NoNeedResRequest extends BaseMessage implements IRequest {
	
	protected short liveId;
	
	public void decode(ByteBuffer buf) throws Exception {		
		decodeBody(buf);
	}

	protected void encodeBody(ByteBuffer buf){
		buf.putShort(liveId);		
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		
	}	
	
	/** 发送超时时间 */
	@Override
	public int getTimeout() {
		return 0;
	}

	/** 发送后若超时未收到相应则重发几次 */
	@Override
	public int getResendLimit() {
		return 0;
	}

	@Override
	public int getSequence() {
		return 0;
	}

	@Override
	public void toSendReq(int sequence) {
		
	}

	@Override
	public void toResend() {
		
	}
	
	public short getLiveId() {
		return liveId;
	}

	public void setLiveId(short liveId) {
		this.liveId = liveId;
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("NNRR, cmd=").append(this.getCommand());
		s.append(",lId=").append(this.liveId);
		return s.toString();
	}

}
