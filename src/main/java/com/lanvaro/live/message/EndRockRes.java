package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;

/**
 * 石头PK结束通知反馈
 */
public class EndRockRes extends BaseResponse {

	@Override
	public int getCommand() {
		// Feedback for command 16.
		return -16;
	}
}
