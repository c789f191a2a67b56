/*
 * Response to a gift request that only supplies its command code, with everything else inherited
 * from BaseResponse.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.MsgConstant;

/**
 * 送礼物反馈
 */
public class GiftRes extends BaseResponse {

	@Override
	public int getCommand() {
		return MsgConstant.GIFT_CMD_RES;
	}
}
