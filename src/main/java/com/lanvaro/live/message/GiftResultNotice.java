/*
 * Decodes an incoming gift-effect notice as a result byte and a gift type, followed by data that
 * depends on the type. A surprise gift carries nothing more, a system gift carries a gift ID and
 * then a sender list, and every other type carries only the sender list. giftId and sitAudLiveIds
 * keep their earlier values whenever their part is absent.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * 礼物效果通知--> 惊喜效果
 */
public class GiftResultNotice extends NeedResRequest {

	/** short礼物id, Type为2时有 */
	private short giftId;
	/** 数组，送礼用户 */
	private short[] sitAudLiveIds;

	private byte result;
	/** 礼物类型1–送花；2–礼物；3–惊喜 */
	private byte type;

	@Override
	public int getCommand() {
		return MsgConstant.GIFT_RESULT_NOTICE;
	}

	public byte getResult() {
		return result;
	}

	public void setResult(byte result) {
		this.result = result;
	}

	/**
	 * 礼物id
	 * 
	 * @return short
	 */
	public short getGiftId() {
		return giftId;
	}

	/**
	 * 礼物id
	 * 
	 * @param giftId
	 */
	public void setGiftId(short giftId) {
		this.giftId = giftId;
	}

	/**
	 * 礼物类型：1–送花；2–礼物；3–惊喜
	 * @return FLOWER_GIFT,SYSTEM_GIFT,SURPRISE_GIFT
	 */
	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}
	
	/**
	 * @return short[] 送礼物用户ID集合
	 */
	public short[] getSitAudLiveIds() {
		return sitAudLiveIds;
	}

	@Override
	protected void decodeBody(ByteBuffer buff) throws Exception {
		super.decodeBody(buff);

		result = buff.get();

		type = buff.get();
		if (GiftReq.SURPRISE_GIFT != type) {
			if (GiftReq.SYSTEM_GIFT == type) {
				this.giftId = buff.getShort();
			}
			// The count is a signed byte, so 0 or raw values 128..255 leave sitAudLiveIds null; a
			// count of 3 reads three shorts.
			int c = buff.get();
			if (c > 0) {
				sitAudLiveIds = new short[c];

				for (int i = 0; i < c; i++) {
					sitAudLiveIds[i] = buff.getShort();
				}
			}
		}
	}
}
