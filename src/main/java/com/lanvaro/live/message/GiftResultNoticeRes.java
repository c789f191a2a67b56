package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;

/**
 * 礼物通知反馈
 */
public class GiftResultNoticeRes extends BaseResponse {

	@Override
	public int getCommand() {
		// Feedback for command 12.
		return -12;
	}
}
