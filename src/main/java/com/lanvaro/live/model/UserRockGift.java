/*
 * Plain bean for one gift entry: id, display name, small image path and a count that
 * UserRockGiftInfo sums and overwrites.
 */
package com.lanvaro.live.model;

public class UserRockGift {
	private short giftId;
	private String giftName;
	private String smallImg;
	/**
	 * UserRockGiftInfo.getLeft adds up this value across all gifts, and updateUserRockGiftLefts
	 * replaces it.
	 */
	private int left;

	public short getGiftId() {
		return giftId;
	}

	public void setGiftId(short giftId) {
		this.giftId = giftId;
	}

	public String getGiftName() {
		return giftName;
	}

	public void setGiftName(String giftName) {
		this.giftName = giftName;
	}

	public String getSmallImg() {
		return smallImg;
	}

	public void setSmallImg(String smallImg) {
		this.smallImg = smallImg;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}
}
