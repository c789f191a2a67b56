/*
 * Carries a leave notice. Encoding writes the user id and a leave action after the base body.
 * Decoding instead reads a live id and then a byte-counted list of seated live ids, so the
 * outgoing and incoming layouts differ.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

public class LeaveNotice extends NeedResRequest {
	public static byte LEAVE_ACTION_AUD_END = 1;
	public static byte LEAVE_ACTION_DJ_END = 2;
	public static byte LEAVE_ACTION_DJ_TIMEUP = 3;
	public static byte LEAVE_ACTION_AUD_TIMEUP = 4;
	
	private byte action;
	private int userId;

    private short userLiveId;
    /**
     * Stays null unless the decoded count is positive.
     */
    private short[] sitAudLiveIds;
    
	public short[] getSitAudLiveIds() {
		return sitAudLiveIds;
	}

	public byte getAction() {
		return action;
	}

	public void setAction(byte action) {
		this.action = action;
	}

	public short getUserLiveId() {
		return userLiveId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setUserLiveId(short userLiveId) {
		this.userLiveId = userLiveId;
	}

	
	@Override
	protected void encodeBody(ByteBuffer buf) {
		super.encodeBody(buf);
		buf.putInt(this.userId);
		buf.put(this.action);
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
        this.userLiveId = buf.getShort();
        
		// The count is a signed byte, so a value of 0, or 128 and above (read as negative), skips
		// the loop and leaves the array null.
		int len = buf.get();
		if (len > 0) {
			this.sitAudLiveIds = new short[len];
			for (int i = 0; i < len; i++) {
				this.sitAudLiveIds[i] = buf.getShort();
			}
		}
	}

	@Override
	public int getCommand() {
		return MsgConstant.LEAVE_NOTICE;
	}
	
}
