package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.MsgConstant;

/**
 * 石头PK结束通知反馈
 */
public class EndRockRes extends BaseResponse {

	@Override
	public int getCommand() {
		// Feedback for command 16.
		return MsgConstant.END_ROCK_RES_CMD;
	}
}
