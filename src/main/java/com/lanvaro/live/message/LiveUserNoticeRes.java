/*
 * Reply to the live-user notice; it carries only the base response and its command code.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.MsgConstant;

public class LiveUserNoticeRes extends BaseResponse {

	@Override
	public int getCommand() {
		return MsgConstant.LIVEUSER_NOTICE_RES_CMD;
	}
}
