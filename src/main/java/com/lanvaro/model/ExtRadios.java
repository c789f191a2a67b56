package com.lanvaro.model;

/**
 * Fields are package-private, so classes in com.lanvaro.model can set them without the setters.
 * Nothing is validated.
 */
public class ExtRadios {
	String imageUrl;
	String radioName;
	int radioType;
	int newFlag; // 是否是最新

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getRadioName() {
		return radioName;
	}

	public void setRadioName(String radioName) {
		this.radioName = radioName;
	}

	public int getRadioType() {
		return radioType;
	}

	public void setRadioType(int radioType) {
		this.radioType = radioType;
	}

	public int getNewFlag() {
		return newFlag;
	}

	public void setNewFlag(int newFlag) {
		this.newFlag = newFlag;
	}

}
