/*
 * Response to a mic-exchange request that carries, after the inherited result, a state byte and,
 * only when the result is non-zero, an optional live ID followed by a description.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.ByteResultRes;
import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;

import java.nio.ByteBuffer;

/**
 * 申请换入反馈
 */
public class ExchangeMicRes extends ByteResultRes {
	/** byte 状态 */
	private byte state;
	/** string8 result非0时，说明文字 */
	private String desc;
	/** short 用户liveId */
	private short userLiveId;
	
	public short getUserLiveId() {
		return userLiveId;
	}

	public String getDesc() {
		return desc;
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public int getCommand() {
		return MsgConstant.EXCHANGE_MIC_RES_CMD;
	}

	/**
	 * 编码
	 */
	protected void encodeBody(ByteBuffer buff) {
		super.encodeBody(buff);

		buff.put(state);
	}

	/**
	 * 解码
	 */
	protected void decodeBody(ByteBuffer buff) throws Exception {
		super.decodeBody(buff);

		state = buff.get();
		// With result 0 nothing follows the state, so desc and userLiveId stay unset; a live ID
		// comes before the text only for the start state.
		if(0 != result){
			if(ExchangeMicReq.EXCHANGE_MIC_START == state){
				userLiveId = buff.getShort();
			}
			desc = EncodeUtil.decodeByteLen_Str(buff);
		}
	}
}
