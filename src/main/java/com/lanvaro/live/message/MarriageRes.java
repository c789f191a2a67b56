/*
 * Reply to the marriage request; it only supplies its command code.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.MsgConstant;

public class MarriageRes extends BaseResponse {
	@Override
	public int getCommand() {
		return MsgConstant.MARRIAGE_RES_CMD;
	}
}
