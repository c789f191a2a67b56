/*
 * Sends a query of one of three types. Only the one-live-user type appends the short set through
 * setmShort after the type byte.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

public class QueryReq extends NeedResRequest {
	/**
	 * These type codes are shared with QueryRes, which picks its decode layout from them.
	 */
	public static final byte SYNC_MUSIC_QUERY = 1;
	public static final byte SIT_AUDIENCE_QUERY = 2;
	public static final byte ONE_LIVEUSER_QUERY = 3;
	
	private byte type;
	private short mShort;

	public void setmShort(short mShort) {
		this.mShort = mShort;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	@Override
	public int getCommand() {
		return MsgConstant.QUERY_REQ_CMD;
	}
	
	@Override
	protected void encodeBody(ByteBuffer buf) {
		super.encodeBody(buf);
		buf.put(this.type);
		if(ONE_LIVEUSER_QUERY == this.type){
			buf.putShort(mShort);
		}
	}
	
	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		this.type = buf.get();
	}
}
