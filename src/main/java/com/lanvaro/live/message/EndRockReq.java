/*
 * Carries the outcome of a finished rock PK as read from the wire: a result flag and score, the
 * top three gift senders with their flowers and experience, and the DJ's gains. It also holds the
 * local user's score, rank and gains, the top three scores, and an optional prize block.
 * decodeBody reads all of it in one fixed order after the base request's part, and no encodeBody
 * is defined here. The setters for the second and third sender IDs filter duplicates, but
 * decodeBody writes the fields directly and bypasses them.
 */
package com.lanvaro.live.message;

import com.lanvaro.live.message.base.MsgConstant;
import com.lanvaro.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * 石头PK结束
 */
public class EndRockReq extends NeedResRequest {
	/** 我的送花数 */
	private byte myFlower;
	/** 我的成长值 */
	private short myExperience;
	private int myRockScore;
	private int myScoreOrder;

	private int no1Score;
	private int no2Score;
	private int no3Score;
	/** 是否还有其他奖品 */
	private int[] userGiftLefts;
	private byte resultType;
	private int score;
	/** 送花用户 */
	private short no1LiveId;
	private byte flower1;
	private short experience1;
	private short no2LiveId;
	private byte flower2;
	private short experience2;
	private short no3LiveId;
	private byte flower3;
	private short experience3;

	/** dj的送花数 */
	private byte djFlower;
	/** dj的成长值 */
	private short djExperience;
	
	/** 如果有奖品userGiftLefts有值，该字段表示第一名的用户ID */
    private int userGiftNo1UserId;
    /** 第一名得分 */
    private int userGiftNo1Score;
    /** 我的分数 */
    private int userGiftMyScore;

	/**
	 * Null unless decodeBody saw a positive prize count; in that case it holds that many unsigned
	 * 16-bit values.
	 */
	public int[] getUserGiftLefts() {
		return userGiftLefts;
	}

	/**
	 * Set only when decodeBody reads a prize block; otherwise it is left as it was, which is 0 on
	 * a new object.
	 */
	public int getUserGiftNo1UserId() {
		return userGiftNo1UserId;
	}

	public int getUserGiftNo1Score() {
		return userGiftNo1Score;
	}

	public int getUserGiftMyScore() {
		return userGiftMyScore;
	}
	
	public byte getMyFlower() {
		return myFlower;
	}

	public void setMyFlower(byte myFlower) {
		this.myFlower = myFlower;
	}

	public short getMyExperience() {
		return myExperience;
	}

	public void setMyExperience(short myExperience) {
		this.myExperience = myExperience;
	}

	public int getMyRockScore() {
		return myRockScore;
	}

	public void setMyRockScore(int myRockScore) {
		this.myRockScore = myRockScore;
	}

	public int getMyScoreOrder() {
		return myScoreOrder;
	}

	public void setMyScoreOrder(int myScoreOrder) {
		this.myScoreOrder = myScoreOrder;
	}

	public int getNo1Score() {
		return no1Score;
	}

	public void setNo1Score(int no1Score) {
		this.no1Score = no1Score;
	}

	public int getNo2Score() {
		return no2Score;
	}

	public void setNo2Score(int no2Score) {
		this.no2Score = no2Score;
	}

	public int getNo3Score() {
		return no3Score;
	}

	public void setNo3Score(int no3Score) {
		this.no3Score = no3Score;
	}

	@Override
	public int getResendLimit() {
		return 5;
	}

	public byte getFlower1() {
		return flower1;
	}

	public void setFlower1(byte flower1) {
		this.flower1 = flower1;
	}

	public short getExperience1() {
		return experience1;
	}

	public void setExperience1(short experience1) {
		this.experience1 = experience1;
	}

	public byte getFlower2() {
		return flower2;
	}

	public void setFlower2(byte flower2) {
		this.flower2 = flower2;
	}

	public short getExperience2() {
		return experience2;
	}

	public void setExperience2(short experience2) {
		this.experience2 = experience2;
	}

	public byte getFlower3() {
		return flower3;
	}

	public void setFlower3(byte flower3) {
		this.flower3 = flower3;
	}

	public short getExperience3() {
		return experience3;
	}

	public void setExperience3(short experience3) {
		this.experience3 = experience3;
	}

	public byte getDjFlower() {
		return djFlower;
	}

	public void setDjFlower(byte djFlower) {
		this.djFlower = djFlower;
	}

	public short getDjExperience() {
		return djExperience;
	}

	public void setDjExperience(short djExperience) {
		this.djExperience = djExperience;
	}

	public byte getResultType() {
		return resultType;
	}

	public void setResultType(byte resultType) {
		this.resultType = resultType;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public short getNo1LiveId() {
		return no1LiveId;
	}

	public void setNo1LiveId(short no1LiveId) {
		this.no1LiveId = no1LiveId;
	}

	public short getNo2LiveId() {
		return no2LiveId;
	}

	/**
	 * Stores 0 when the ID equals no1LiveId, so setNo1LiveId must be called first; e.g. with no1
	 * set to 12, setNo2LiveId(12) leaves no2 at 0.
	 */
	public void setNo2LiveId(short no2LiveId) {
		if (this.no1LiveId != no2LiveId) {
			this.no2LiveId = no2LiveId;
		} else {
			this.no2LiveId = 0;
		}
	}

	public short getNo3LiveId() {
		return no3LiveId;
	}

	/**
	 * Stores 0 when the ID matches either earlier slot, so set no1 and no2 first; e.g. with no1 =
	 * 5 and no2 = 9, setNo3LiveId(9) gives 0.
	 */
	public void setNo3LiveId(short no3LiveId) {
		if (this.no1LiveId != no3LiveId && this.no2LiveId != no3LiveId) {
		this.no3LiveId = no3LiveId;
		}else{
			this.no3LiveId = 0;
		}
	}

	/**
	 * Every field has a fixed width and position, so a missing or misplaced read shifts every
	 * value after it.
	 */
	protected void decodeBody(ByteBuffer buff) throws Exception {
		super.decodeBody(buff);

		// 结果标志
		resultType = buff.get();
		// 两字节 为得分
		score = ((int) buff.getShort() & 0xFFFF);
		// 前3名携带礼物：送花用户ID、数量、经验
		no1LiveId = buff.getShort();
		flower1 = buff.get();
		experience1 = buff.getShort();
		no2LiveId = buff.getShort();
		flower2 = buff.get();
		experience2 = buff.getShort();
		no3LiveId = buff.getShort();
		flower3 = buff.get();
		experience3 = buff.getShort();

		// dj获得的礼物
		djFlower = buff.get();
		djExperience = buff.getShort();

		// 自己的分数
		myRockScore = (int) buff.getShort();
		// Masking with 0xFFFF after the signed read makes the value unsigned, so FF FF becomes
		// 65535 rather than -1. The result score, own score and rank, top scores and prize values
		// all use this, while the live IDs, flowers and experience stay signed.
		myRockScore &= 0xFFFF;
		// 自己的名次
		myScoreOrder = (int) buff.getShort();
		myScoreOrder &= 0xFFFF;
		// 送出花数
		myFlower = buff.get();
		// 经验值
		myExperience = buff.getShort();

		// 前三名分数
		no1Score = buff.getShort();
		no1Score &= 0xFFFF;
		no2Score = buff.getShort();
		no2Score &= 0xFFFF;
		no3Score = buff.getShort();
		no3Score &= 0xFFFF;

		// The prize count is a signed byte, so 0 and raw values 128..255, which read as negative,
		// skip the block; userGiftLefts then stays null and the three userGift fields are
		// untouched. With c = 2 the block is two shorts, an int user ID, and two more shorts, 12
		// bytes in all.
		int c = buff.get();
		if (c > 0) {
			userGiftLefts = new int[c];
			for (int i = 0; i < c; i++) {
				userGiftLefts[i] = buff.getShort();
				userGiftLefts[i] &= 0xFFFF;
			}
			userGiftNo1UserId = buff.getInt();
			userGiftNo1Score = buff.getShort();
			userGiftNo1Score &= 0xFFFF;
			userGiftMyScore = buff.getShort();
			userGiftMyScore &= 0xFFFF;
		}
	}

	public int getCommand() {
		return MsgConstant.END_ROCK_REQ_CMD;
	}
}
