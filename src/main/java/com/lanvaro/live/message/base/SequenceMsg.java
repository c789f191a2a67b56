/*
 * Shared three-byte header for messages tagged with a sequence and a live id: a signed sequence
 * byte followed by the liveId short. Only the low 8 bits of the int sequence travel on the wire.
 * toSendRes copies a given sequence into the message so that the next encode sends it.
 */
package com.lanvaro.live.message.base;

import java.nio.ByteBuffer;

public abstract class SequenceMsg extends BaseMessage {
	
	protected int sequence;
	protected short liveId;
	
	public void decode(ByteBuffer buf) throws Exception {
		decodeBody(buf);
	}
	
	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public short getLiveId() {
		return liveId;
	}

	public void setLiveId(short liveId) {
		this.liveId = liveId;
	}

	protected void encodeBody(ByteBuffer buf) {
		buf.put((byte)this.sequence);
		buf.putShort(this.liveId);
	}
	
	protected void decodeBody(ByteBuffer buf) throws Exception {
		this.sequence = buf.get();
		this.liveId = buf.getShort();
	}
	
	public void toSendRes(int seq) {
		this.sequence = seq;
	}
	
	public void toResend() {
	}
	
	
}
