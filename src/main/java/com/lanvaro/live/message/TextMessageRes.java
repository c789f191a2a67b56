package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;

/**
 * Adds no fields. Only its command code sets it apart.
 */
public class TextMessageRes extends BaseResponse {


	@Override
	public int getCommand() {
		return -0x03;
	}

}
