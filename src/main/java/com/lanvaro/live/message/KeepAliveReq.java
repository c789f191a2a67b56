/*
 * Keep-alive request whose body, after the base part, is a single flag byte with the top bit
 * marking Wi-Fi; resends are capped at 5.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * 握手请求
 */
public class KeepAliveReq extends NeedResRequest {
	// 标志字节最高位：使用wifi为1，其它为0
	private boolean isWifi;

	public void setWifi(boolean isWifi) {
		this.isWifi = isWifi;
	}

	protected void encodeBody(ByteBuffer buff) {
		super.encodeBody(buff);
		// 0x80 sets only the top bit and is stored as the byte -128; every other bit is always 0.
		byte flag = (byte) ((isWifi) ? 0x80 : 0);
		buff.put(flag);
	}

	public int getCommand() {
		return MsgConstant.KEEP_ALIVE_CMD;
	}

	@Override
	public int getResendLimit() {
		return 5;
	}
}
