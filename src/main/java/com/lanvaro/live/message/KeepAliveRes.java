/*
 * Keep-alive response that, after the inherited result, decodes the audience count.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.ByteResultRes;
import com.lanvaro.live.message.base.MsgConstant;

import java.nio.ByteBuffer;

/**
 * 握手反馈
 */
public class KeepAliveRes extends ByteResultRes {
	/** short 用户人数 */
	private int audienceCount;

	public int getAudienceCount() {
		return audienceCount;
	}

	public void setAudienceCount(int audienceCount) {
		this.audienceCount = audienceCount;
	}

	public int getCommand() {
		return MsgConstant.KEEP_ALIVE_RES_CMD;
	}

	protected void decodeBody(ByteBuffer buff) throws Exception {
		super.decodeBody(buff);

		// The mask reads the two bytes as unsigned, so the count spans 0..65535 instead of turning
		// negative above 32767.
		audienceCount = buff.getShort() & 0xFFFF;
	}
}
