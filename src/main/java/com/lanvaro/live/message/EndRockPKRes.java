/*
 * Response message that only returns its command constant, inheriting all encoding and decoding
 * from BaseResponse.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.MsgConstant;

/**
 * 石头PK结束通知反馈
 */
public class EndRockPKRes extends BaseResponse {

	@Override
	public int getCommand() {
		return MsgConstant.END_ROCKPK_RES_CMD;
	}
}
