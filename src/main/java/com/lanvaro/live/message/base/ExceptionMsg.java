/*
 * Server error reply, decoded as the sequence byte, an id byte, the command byte of the message
 * that failed, and a one-byte-length description. It has no body encoder of its own, so encoding
 * falls back to SequenceMsg's sequence and liveId header.
 */
package com.lanvaro.live.message.base;

import java.nio.ByteBuffer;

public class ExceptionMsg extends BaseResponse {
	private byte id;
	private byte originalCmd;
	private String desc;
	
	public byte getOriginalCmd() {
		return originalCmd;
	}
	
	public void setOriginalCmd(byte originalCmd) {
		this.originalCmd = originalCmd;
	}
	
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getCommand() {
		return MsgConstant.ECEPTION_MSG;
	}
	
	protected void decodeBody(ByteBuffer buf) throws Exception {		
		super.decodeBody(buf);
		this.id = buf.get();
		this.originalCmd = buf.get();
		this.desc = EncodeUtil.decodeByteLen_Str(buf);	
	}

	public byte getId() {
		return id;
	}
}
