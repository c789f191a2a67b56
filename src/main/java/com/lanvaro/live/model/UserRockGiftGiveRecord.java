package com.lanvaro.live.model;

/**
 * One give record of the rock gifts: by gift (action 3) or by user (action 7).
 */
public class UserRockGiftGiveRecord {

	private short giftId;
	private int userId;
	private int score;
	private short fee;
	private int left;

	public short getGiftId() {
		return giftId;
	}

	public void setGiftId(short giftId) {
		this.giftId = giftId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public short getFee() {
		return fee;
	}

	public void setFee(short fee) {
		this.fee = fee;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}
}
