/*
 * Decodes an incoming start-rock message into fields that can only be read. decodeBody reads after
 * the superclass body in a fixed order: period, limit seconds, limit times, pk and his scores,
 * wait seconds, time from live start, the gift list, and finally the world score. Any change to
 * the sender's layout must be mirrored here.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;
import com.lanvaro.live.model.RockGift;

import java.nio.ByteBuffer;

public class StartRockReq extends NeedResRequest {

	private byte period;
	private short limitSecs;
	private byte limitTimes;
	private int worldScore;
	private int pkScore;
	private int hisScore;
	private byte waitSec;
	private int timeFromLiveStart;
	private RockGift[] gifts;

	public int getWorldScore() {
		return worldScore;
	}

	public int getTimeFromLiveStart() {
		return timeFromLiveStart;
	}

	public RockGift[] getGifts() {
		return gifts;
	}

	public void setGifts(RockGift[] gifts) {
		this.gifts = gifts;
	}

	public void setTimeFromLiveStart(int timeFromLiveStart) {
		this.timeFromLiveStart = timeFromLiveStart;
	}

	public byte getWaitSec() {
		return waitSec;
	}

	public void setWaitSec(byte waitSec) {
		this.waitSec = waitSec;
	}

	public short getLimitSecs() {
		return limitSecs;
	}

	public void setLimitSecs(short limitSecs) {
		this.limitSecs = limitSecs;
	}

	public byte getLimitTimes() {
		return limitTimes;
	}

	public void setLimitTimes(byte limitTimes) {
		this.limitTimes = limitTimes;
	}

	public int getHisScore() {
		return hisScore;
	}

	public int getPkScore() {
		return pkScore;
	}

	public byte getPeriod() {
		return period;
	}

	public void setPeriod(byte period) {
		this.period = period;
	}

	@Override
	public int getCommand() {
		return MsgConstant.START_ROCK_REQ_CMD;
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);

		period = buf.get();
		limitSecs = buf.getShort();
		limitTimes = buf.get();
		// Scores are 16-bit values read as unsigned, giving 0 to 65535.
		pkScore = buf.getShort() & 0xFFFF;
		hisScore = buf.getShort() & 0xFFFF;
		waitSec = buf.get();
		timeFromLiveStart = buf.getInt();

		// A count of zero or a negative signed byte means no base URL and no gift entries follow,
		// so the world score is read next and gifts stays null on a new object.
		int size = buf.get();
		if (size > 0) {
			gifts = new RockGift[size];
			String baseUrl = EncodeUtil.decodeByteLen_Str(buf);
			for (int i = 0; i < size; ++i) {
				RockGift gift = new RockGift();
				gift.setGiftId(buf.getShort());

				gift.setSmallImg(baseUrl + EncodeUtil.decodeByteLen_Str(buf));
				gifts[i] = gift;
			}
		}

		worldScore = buf.getShort() & 0xFFFF;
	}
}
