/*
 * Extends the rock report with a time-left integer, which is appended after the parent body on
 * encode and added to the text form. The class also has its own command code.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.MsgConstant;

import java.nio.ByteBuffer;

public class ReportRockPKReq extends ReportRockReq {
	int timeLeft = 0;
	@Override
	protected void encodeBody(ByteBuffer buf) {
		super.encodeBody(buf);
		buf.putInt(timeLeft);
	}
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append(";timeLeft=").append(timeLeft);
		return sb.toString();
	}
	public int getTimeLeft() {
		return timeLeft;
	}
	public void setTimeLeft(int timeLeft) {
		this.timeLeft = timeLeft;
	}

	@Override
	public int getCommand() {
		return MsgConstant.REPORT_ROCKPK_REQ_CMD;
	}
}
