/*
 * Holds one gift's short id, a small-image string and an untyped image object that callers must
 * cast back to whatever type they stored.
 */
package com.lanvaro.live.model;

public class RockGift {

	private short giftId;
	private Object image;
	private String smallImg;

	public Object getImage() {
		return image;
	}

	public void setImage(Object image) {
		this.image = image;
	}
	public short getGiftId() {
		return giftId;
	}
	public void setGiftId(short giftId) {
		this.giftId = giftId;
	}
	public String getSmallImg() {
		return smallImg;
	}
	public void setSmallImg(String smallImg) {
		this.smallImg = smallImg;
	}
	
	
}
