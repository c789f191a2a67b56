/*
 * Decodes the server's reply to a start-live request into fields exposed by getters. decodeBody
 * reads strictly in sequence, and three optional sections depend on values read earlier in the
 * same message. The rock block depends on bit 4 of the status byte, the delegate live id on bit 3,
 * and the line live id on the low three bits of a trailing byte. Nothing in the message is tagged,
 * so the sender and this reader must agree on this order exactly.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.BaseResponse;
import com.lanvaro.live.message.base.EncodeUtil;
import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.model.RockGift;

import java.nio.ByteBuffer;

public class StartLiveRes extends BaseResponse {

	private byte result;
	private boolean isInDelegate, isInRock;
	private short djLiveId, deleDjLiveId, lineLiveId;
	// game being played, e.g. GAME_ROCK_PK
	private byte playingGame;
	public static byte GAME_ROCK_PK = 2;
	private int audienceCount;
	private int timePassed;
	private int playingMusicId;
	private String playingMusicTitle;
	// only for rock
	private byte rockCollectPeriod;
	private short rockLimitSecs;
	private int rockPkScore;
	private int rockHisScore;
	private int rockWorldScore;
	private int rockStartTime;
	private RockGift[] gifts;
	private byte liveState;
	private byte action2DJ;

	public short getLineLiveId() {
		return lineLiveId;
	}

	public void setLineLiveId(short lineLiveId) {
		this.lineLiveId = lineLiveId;
	}
	
	public byte getPlayingGame() {
		return playingGame;
	}

	public void setPlayingGame(byte playingGame) {
		this.playingGame = playingGame;
	}

	// inDelegate
	public short getDeleDjLiveId() {
		return deleDjLiveId;
	}

	public boolean isInDelegate() {
		return isInDelegate;
	}

	// rock 相关

	public RockGift[] getGifts() {
		return gifts;
	}

	public byte getRockCollectPeriod() {
		return rockCollectPeriod;
	}

	public short getRockLimitSecs() {
		return rockLimitSecs;
	}


	public int getRockPkScore() {
		return rockPkScore;
	}

	public int getRockHisScore() {
		return rockHisScore;
	}

	public int getRockWorldScore() {
		return rockWorldScore;
	}
	
	public int getRockStartTime() {
		return rockStartTime;
	}

	public void setRockHisScore(int rockHisScore) {
		this.rockHisScore = rockHisScore;
	}

	// 直播状态
	public byte getLiveState() {
		return liveState;
	}

	public void setLiveState(byte liveState) {
		this.liveState = liveState;
	}

	public void setRockCollectPeriod(byte rockCollectPeriod) {
		this.rockCollectPeriod = rockCollectPeriod;
	}

	public void setRockLimitSecs(short rockLimitSecs) {
		this.rockLimitSecs = rockLimitSecs;
	}


	public void setRockPkScore(short rockPkScore) {
		this.rockPkScore = rockPkScore;
	}

	public void setRockStartTime(int rockStartTime) {
		this.rockStartTime = rockStartTime;
	}

	public boolean isInRock() {
		return isInRock;
	}

	public void setInRock(boolean isInRock) {
		this.isInRock = isInRock;
	}

	public int getTimePassed() {
		return timePassed;
	}

	public void setTimePassed(int timePassed) {
		this.timePassed = timePassed;
	}

	public byte getAction2DJ() {
		return action2DJ;
	}

	public void setAction2DJ(byte action2dj) {
		action2DJ = action2dj;
	}

	public int getPlayingMusicId() {
		return playingMusicId;
	}

	public void setPlayingMusicId(int playingMusicId) {
		this.playingMusicId = playingMusicId;
	}

	public String getPlayingMusicTitle() {
		return playingMusicTitle;
	}

	public void setPlayingMusicTitle(String playingMusicTitle) {
		this.playingMusicTitle = playingMusicTitle;
	}

	public short getDjLiveId() {
		return djLiveId;
	}

	public void setDjLiveId(short djLiveId) {
		this.djLiveId = djLiveId;
	}

	public int getAudienceCount() {
		return audienceCount;
	}

	public void setAudienceCount(int audienceCount) {
		this.audienceCount = audienceCount;
	}

	public byte getResult() {
		return result;
	}

	public void setResult(byte result) {
		this.result = result;
	}

	@Override
	protected void decodeBody(ByteBuffer buf) throws Exception {
		super.decodeBody(buf);
		// buf.get() sign-extends, so a byte with the high bit set is negative and is kept whole as
		// result. The flag fields then keep their current values (false and 0 on a new object),
		// which also skips the rock and delegate sections.
		int i = buf.get();
		if (i < 0) {
			result = (byte) i;
		} else {
			// For a non-negative byte, bits 0-2 are the result, bit 3 the delegate flag, bit 4 the
			// rock flag and bits 5-6 the live state; for example 0x39 gives result 1, both flags
			// true and liveState 1.
			result = (byte) (i & 0x07);
			isInDelegate = (i & 1 << 3) != 0;
			isInRock = (i & 1 << 4) != 0;
			liveState = (byte) (i >> 5);
		}

		// Writes the inherited liveId field. The audience count that follows is masked to read as
		// unsigned, so 0xFFFF becomes 65535 rather than -1.
		liveId = buf.getShort();
		audienceCount = buf.getShort() & 0xFFFF;
		timePassed = buf.getInt();
		djLiveId = buf.getShort();
		playingMusicId = buf.getInt();
		playingMusicTitle = EncodeUtil.decodeByteLen_Str(buf);
		if (isInRock) {
			rockCollectPeriod = buf.get();
			rockLimitSecs = buf.getShort();
			rockPkScore = buf.getShort() & 0xFFFF;
			rockStartTime = buf.getInt();

			rockHisScore = buf.getShort() & 0xFFFF;
			rockWorldScore = buf.getShort() & 0xFFFF;

			// The gift count is a signed byte, so 0 or any byte from 0x80 up reads as no gifts,
			// and then no base URL string is read either. In that case gifts keeps its prior
			// value, which is null on a new object.
			int size = buf.get();
			if (size > 0) {
				gifts = new RockGift[size];
				// One shared prefix is read once and prepended to each gift's image suffix.
				String baseUrl = EncodeUtil.decodeByteLen_Str(buf);
				for (int i2 = 0; i2 < size; ++i2) {
					RockGift gift = new RockGift();
					gift.setGiftId(buf.getShort());
					gift.setSmallImg(baseUrl
							+ EncodeUtil.decodeByteLen_Str(buf));
					gifts[i2] = gift;
				}
			}
		}
		
		if (isInDelegate) {
			deleDjLiveId = buf.getShort();
		}
		
		playingGame = buf.get();
		// Only the low three bits of the line status byte are tested; any nonzero value means a
		// line live id short follows.
		int lineStatus = buf.get() & 0x07;
		if (lineStatus > 0) {
			lineLiveId = buf.getShort();
		}
	}

	@Override
	public int getCommand() {
		return MsgConstant.START_LIVE_RES_CMD;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append(super.toString());
		str.append(", result=").append(result);
		str.append(", audCount=").append(audienceCount);
		str.append(", timePassed=").append(timePassed);
		return str.toString();
	}

	

}
