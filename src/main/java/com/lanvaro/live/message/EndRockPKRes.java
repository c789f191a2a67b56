package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;

/**
 * 石头PK结束通知反馈
 */
public class EndRockPKRes extends BaseResponse {

	@Override
	public int getCommand() {
		// Feedback for command 23.
		return -23;
	}
}
