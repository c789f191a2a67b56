package com.lanvaro.live.message;

import com.lanvaro.live.message.base.ByteResultRes;
import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;

import java.nio.ByteBuffer;

/**
 * 投票反馈：result 非0时带说明文字
 */
public class VoteRes extends ByteResultRes {

	private String desc;

	public String getDesc() {
		return desc;
	}

	public int getCommand() {
		return MsgConstant.VOTE_RES_CMD;
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		if (0 != result) {
			desc = EncodeUtil.decodeByteLen_Str(buf);
		}
	}
}
