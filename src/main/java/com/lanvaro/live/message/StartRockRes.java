/*
 * Decodes the reply to a start-rock request after the superclass body. Its layout resembles the
 * request's, but it reads hisScore before pkScore and appends limitInterval, worldScore and
 * rockTimes after the gift list. The reads must stay in this exact order.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.ByteResultRes;
import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.model.RockGift;

import java.nio.ByteBuffer;

public class StartRockRes extends ByteResultRes {

	private byte period;
	private short limitSecs;
	private byte limitTimes;
	private int pkScore;
	private int hisScore;
	private int worldScore;
	private byte waitSec;
	private short limitInterval;
	private int timeFromLiveStart;
	private RockGift[] gifts;
	private byte rockTimes;

	public byte getRockTimes() {
		return rockTimes;
	}

	public int getTimeFromLiveStart() {
		return timeFromLiveStart;
	}

	public int getWorldScore() {
		return worldScore;
	}

	public short getLimitInterval() {
		return limitInterval;
	}

	public RockGift[] getGifts() {
		return gifts;
	}

	public byte getWaitSec() {
		return waitSec;
	}

	public byte getPeriod() {
		return period;
	}

	public short getLimitSecs() {
		return limitSecs;
	}

	public byte getLimitTimes() {
		return limitTimes;
	}

	public int getHisScore() {
		return hisScore;
	}

	public int getPkScore() {
		return pkScore;
	}

	@Override
	public int getCommand() {
		return MsgConstant.START_ROCK_RES_CMD;
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		period = buf.get();
		limitSecs = buf.getShort();
		limitTimes = buf.get();
		// Scores are masked to unsigned 16-bit values, 0 to 65535.
		hisScore = buf.getShort() & 0x0FFFF;
		pkScore = buf.getShort() & 0x0FFFF;
		waitSec = buf.get();
		timeFromLiveStart = buf.getInt();

		// A count of zero or below (a byte of 0x80 or above) skips the base URL and the gift
		// entries, so limitInterval is read directly after timeFromLiveStart.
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

		limitInterval = buf.getShort();
		worldScore = buf.getShort() & 0x0FFFF;
		rockTimes = buf.get();

	}
}
