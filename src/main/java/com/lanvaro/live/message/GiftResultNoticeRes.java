/*
 * Acknowledgement for the gift result notice that supplies only its command code and inherits the
 * rest from BaseResponse.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.MsgConstant;

/**
 * 礼物通知反馈
 */
public class GiftResultNoticeRes extends BaseResponse {

	@Override
	public int getCommand() {
		return MsgConstant.GIFT_RESULT_NOTICE_RES;
	}
}
