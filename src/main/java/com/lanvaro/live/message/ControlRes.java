/*
 * Control response carrying only the inherited byte result under its command code.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.ByteResultRes;
import com.lanvaro.live.message.base.MsgConstant;

public class ControlRes extends ByteResultRes{

	@Override
	public int getCommand() {
		return MsgConstant.CONTROL_RES_CMD;
	}
}
