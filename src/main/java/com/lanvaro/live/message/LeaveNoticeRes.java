/*
 * Response to the leave notice, adding only its command code to the byte-result base.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.ByteResultRes;
import com.lanvaro.live.message.base.MsgConstant;

public class LeaveNoticeRes extends ByteResultRes{


	@Override
	public int getCommand() {
		return MsgConstant.LEAVE_NOTICE_RES;
	}
	
}
