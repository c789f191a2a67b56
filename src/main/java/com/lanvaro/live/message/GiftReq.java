package com.lanvaro.live.message;

import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * 送礼物请求
 */
public class GiftReq extends NeedResRequest {
	/** 送花 */
	public static final byte FLOWER_GIFT = 1;
	/** 送礼物（系统） */
	public static final byte SYSTEM_GIFT = 2;
	/** 送惊喜 */
	public static final byte SURPRISE_GIFT = 3;
	public static final byte ROCKPK_GIFT = 4;

	/** short 用户liveId */
	private short userLiveId;
	/** short礼物id, type = FLOWER_GIFT 时，则没有 */
	private short giftId;
	/** 礼物类型  */
	private byte type;
	/** 数组，观众liveid */
	private short[] sitAudLiveIds;

	/**
	 * 
	 * @return 观众liveId数组
	 */
	public short[] getSitAudLiveIds() {
		return sitAudLiveIds;
	}

	/**
	 * 用户liveId
	 * 
	 * @return short
	 */
	public short getUserLiveId() {
		return userLiveId;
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
	 * 设置用户liveId
	 * 
	 * @param userLiveId
	 */
	public void setUserLiveId(short userLiveId) {
		this.userLiveId = userLiveId;
	}

	/** 
	 * 礼物类型：1–送花；2–礼物；3–惊喜 
	 * @return FLOWER_GIFT,SYSTEM_GIFT,SURPRISE_GIFT
	 */
	public byte getType() {
		return type;
	}

	/**
	 * 礼物类型：1–送花；2–礼物；3–惊喜 
	 * @param type
	 */
	public void setType(byte type) {
		this.type = type;
	}
	
	@Override
	protected void encodeBody(ByteBuffer buff) {
		super.encodeBody(buff);
		
		//  Type:
		//  1–送花；
		//  2–礼物；
		//  3–惊喜
		buff.put(type);
		
		// giftId is omitted only for FLOWER_GIFT, so every other type, including ROCKPK_GIFT,
		// writes it.
		if (FLOWER_GIFT != type) {
			buff.putShort(giftId);
		}
	}

	@Override
	protected void decodeBody(ByteBuffer buff) throws Exception {
		super.decodeBody(buff);

		// Decoded bodies start with userLiveId and end with an audience list, neither of which
		// encodeBody writes.
		this.userLiveId = buff.getShort();
		
		type = buff.get();
		if (FLOWER_GIFT != type) {
			this.giftId = buff.getShort();
		}

		// The count is a signed byte; zero, or 128 or more, leaves sitAudLiveIds null.
		int c = buff.get();
		if(c > 0){
			sitAudLiveIds = new short[c];
			
			for(int i = 0; i < c; i++){
				sitAudLiveIds[i] = buff.getShort();
			}
		}
	}

	/**
	 * 请求命令
	 * 
	 * @return int
	 */
	public int getCommand() {
		// Command 10; GiftRes answers with -10.
		return MsgConstant.GIFT_CMD;
	}
}
