package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;

/**
 * 客户端发消息 用于处理情感表情，炫酷特效，PK请求等特殊状态
 */
public class ExtTextMessageRes extends BaseResponse {

	/**
	 * 取得命令
	 */
	public int getCommand() {
		// Feedback for command 11.
		return -11;
	}
}
