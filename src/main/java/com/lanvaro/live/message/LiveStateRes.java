/*
 * Response to the live state request; it adds only its command code.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.MsgConstant;

public class LiveStateRes extends BaseResponse {

	@Override
	public int getCommand() {
		return MsgConstant.LIVE_STATE_RES_CMD;
	}
	
}
