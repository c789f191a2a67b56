/*
 * Rock-gift request whose action byte selects both what encodeBody writes and what decodeBody
 * expects. When encoding, a payload follows the action byte only for add, give detail, give record
 * and query pick; the other actions send the action byte alone. When decoding, only the score info
 * action carries a payload.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

public class UserRockGiftReq extends NeedResRequest {


	public static final byte USER_ROCK_GIFT_QUERY_GIFTS = 0x01;
	public static final byte USER_ROCK_GIFT_ADD = 0x02;
	public static final byte USER_ROCK_GIFT_QUERY_GIVE = 0x03;
	public static final byte USER_ROCK_GIFT_GIVE_DETAIL = 0x04;
	public static final byte USER_ROCK_GIFT_QUERY_PICK = 0x05;
	public static final byte USER_ROCK_GIFT_SCORE_INFO = 0x06;
	public static final byte USER_ROCK_GIFT_GIVE_RECORD = 0x07;
	public static final byte USER_ROCK_GIFT_ROUND_TOP = 0x08;

	private byte action;
	private short giftId;
	private int addScore;
	private short minScore;
	private short maxScore;

	// different usage in different action.
	private short shortPram;
	
	private int[] leftScores;
	private String note;
	public void setShortPram(short shortPram) {
		this.shortPram = shortPram;
	}

	public void setAction(byte action) {
		this.action = action;
	}

	public byte getAction() {
		return action;
	}

	public int[] getLeftScores() {
		return leftScores;
	}

	public String getNote() {
		return note;
	}

	public void setAddScore(int addScore) {
		this.addScore = addScore;
	}

	public void setMinScore(short minScore) {
		this.minScore = minScore;
	}

	public void setMaxScore(short maxScore) {
		this.maxScore = maxScore;
	}

	public void setGiftId(short giftId) {
		this.giftId = giftId;
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		action = buf.get();
		if (USER_ROCK_GIFT_SCORE_INFO == action) {
			// A count of zero or below leaves leftScores null, but the note string is still read
			// afterwards.
			int size = buf.get();
			if (size > 0) {
				leftScores = new int[size];
				for (int i = 0; i < size; ++i) {
					leftScores[i] = buf.getShort() & 0xFFFF;
				}
			}
			note = EncodeUtil.decodeByteLen_Str(buf);
		}
	}

	@Override
	protected void encodeBody(ByteBuffer buf) {
		super.encodeBody(buf);
		buf.put(action);
		if (USER_ROCK_GIFT_ADD == action) {
			buf.putShort(giftId);
			// addScore is narrowed to a short, so values beyond 32767 wrap; for example 40000 is
			// sent as -25536.
			buf.putShort((short) addScore);
			buf.putShort(minScore);
			buf.putShort(maxScore);
		} else if (USER_ROCK_GIFT_GIVE_DETAIL == action) {
			buf.putShort(shortPram);
		} else if (USER_ROCK_GIFT_GIVE_RECORD == action) {
			buf.putShort(giftId);
		} else if (USER_ROCK_GIFT_QUERY_PICK == action) {
			buf.putShort(giftId);
			buf.putShort(shortPram);
		}
	}

	@Override
	public int getCommand() {
		return MsgConstant.USER_ROCK_GIFT_REQ_CMD;
	}

}
