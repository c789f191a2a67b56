package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;

/**
 * 送礼物反馈
 */
public class GiftRes extends BaseResponse {

	@Override
	public int getCommand() {
		// Feedback for command 10.
		return -10;
	}
}
