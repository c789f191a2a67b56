package com.lanvaro.model;

/**
 * 附近分享的歌曲与分享人
 */
public class ShareItem {
	private PlayListItem item;
	private int sharerId;
	private String sharerTel;
	private String sharerName;
	private String sharerSex;
	private String userImg;
	private int radioId;
	private int distance;
	private String thirdPartyId;
	private int thirdPartyType;
	private int isThirdPartyLogin;
	private int vip;
	private String userSignature;

	public PlayListItem getItem() {
		return item;
	}

	public void setItem(PlayListItem item) {
		this.item = item;
	}

	public int getSharerId() {
		return sharerId;
	}

	public void setSharerId(int sharerId) {
		this.sharerId = sharerId;
	}

	public void setSharerTel(String sharerTel) {
		this.sharerTel = sharerTel;
	}

	public String getSharerName() {
		return sharerName;
	}

	public void setSharerName(String sharerName) {
		this.sharerName = sharerName;
	}

	public String getSharerSex() {
		return sharerSex;
	}

	public void setSharerSex(String sharerSex) {
		this.sharerSex = sharerSex;
	}

	public String getUserImg() {
		return userImg;
	}

	public void setUserImg(String userImg) {
		this.userImg = userImg;
	}

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setThirdPartyId(String thirdPartyId) {
		this.thirdPartyId = thirdPartyId;
	}

	public void setThirdPartyType(int thirdPartyType) {
		this.thirdPartyType = thirdPartyType;
	}

	public void setIsThirdPartyLogin(int isThirdPartyLogin) {
		this.isThirdPartyLogin = isThirdPartyLogin;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public void setUserSignature(String userSignature) {
		this.userSignature = userSignature;
	}
}
