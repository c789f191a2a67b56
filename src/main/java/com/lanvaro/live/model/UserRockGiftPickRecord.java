package com.lanvaro.live.model;

/**
 * One pick record of the rock gifts: the user and the score picked.
 */
public class UserRockGiftPickRecord {

	private int userId;
	private short score;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public short getScore() {
		return score;
	}

	public void setScore(short score) {
		this.score = score;
	}
}
