package com.lanvaro.model;

/**
 * 荣誉
 */
public class Honour {
	private int honourId;
	private String honourTitle;
	private String imageUrl;
	private String desc;
	private int state;
	private String honourTime;

	public int getHonourId() {
		return honourId;
	}

	public void setHonourId(int honourId) {
		this.honourId = honourId;
	}

	public String getHonourTitle() {
		return honourTitle;
	}

	public void setHonourTitle(String honourTitle) {
		this.honourTitle = honourTitle;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getHonourTime() {
		return honourTime;
	}

	public void setHonourTime(String honourTime) {
		this.honourTime = honourTime;
	}
}
