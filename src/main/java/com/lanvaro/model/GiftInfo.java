/*
 * Mutable record of one gift: id, name, price, award score, a description and three image strings,
 * each with a getter and setter and no validation.
 */
package com.lanvaro.model;

public class GiftInfo {
	/**
	 * A short, so ids range from -32768 to 32767, and callers holding an int must cast, which
	 * wraps larger values.
	 */
	private short giftId;
	private String giftName;
	private String smallImg;
	private int price;
	private int awardScore;
	/**
	 * These three fields are capitalized, so their setters assign without this.
	 */
	private String Description;
	private String BigImg;
	private String IconImg;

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

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getAwardScore() {
		return awardScore;
	}

	public void setAwardScore(int awardScore) {
		this.awardScore = awardScore;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getBigImg() {
		return BigImg;
	}

	public void setBigImg(String bigImg) {
		BigImg = bigImg;
	}

	public String getIconImg() {
		return IconImg;
	}

	public void setIconImg(String iconImg) {
		IconImg = iconImg;
	}

}
