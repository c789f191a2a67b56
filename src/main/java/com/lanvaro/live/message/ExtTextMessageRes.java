/*
 * Response type for the special text message; its only code here returns the command constant, and
 * it inherits everything else from BaseResponse.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.MsgConstant;

/**
 * 客户端发消息 用于处理情感表情，炫酷特效，PK请求等特殊状态
 */
public class ExtTextMessageRes extends BaseResponse {

	/**
	 * 取得命令
	 */
	public int getCommand() {
		return MsgConstant.EXT_TEXTMSG_RES_CMD;
	}
}
