package com.lanvaro.model;

/**
 * 用户行为反馈（收听、跳过、分享等）
 */
public class Feedback {
	private int userId;
	/** 1:删除 2:下一首 3:上一首 4:开始播放 6:分享 */
	private int action;
	private int radioId;
	private int trackId;
	private int playedTime;
	private int preRadioId;
	private int preTrackId;
	private int prePlayedTime;
	private String IMSI;
	private String cellID;
	private String phoneNum;
	private Location location;
	private String title;
	private String creator;
	private String imageUrl;
	private String bigImageUrl;
	private String source;
	private int sourceType;
	private String musicUrl;
	private String fullLocation;
	private boolean highQuality;
	private boolean hasLrc;
	private String distance;
	private String nick;
	private String thirdPartyId;
	private int thirdPartyType;
	private int isThirdPartyLogin;
	private String userSignature;
	private String sex;
	private int vip;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}

	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public int getPlayedTime() {
		return playedTime;
	}

	public void setPlayedTime(int playedTime) {
		this.playedTime = playedTime;
	}

	public int getPreRadioId() {
		return preRadioId;
	}

	public void setPreRadioId(int preRadioId) {
		this.preRadioId = preRadioId;
	}

	public int getPreTrackId() {
		return preTrackId;
	}

	public void setPreTrackId(int preTrackId) {
		this.preTrackId = preTrackId;
	}

	public int getPrePlayedTime() {
		return prePlayedTime;
	}

	public void setPrePlayedTime(int prePlayedTime) {
		this.prePlayedTime = prePlayedTime;
	}

	public String getIMSI() {
		return IMSI;
	}

	public void setIMSI(String IMSI) {
		this.IMSI = IMSI;
	}

	public String getCellID() {
		return cellID;
	}

	public void setCellID(String cellID) {
		this.cellID = cellID;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public Location getLocation() {
		return location;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public String getMusicUrl() {
		return musicUrl;
	}

	public void setMusicUrl(String musicUrl) {
		this.musicUrl = musicUrl;
	}

	public String getFullLocation() {
		return fullLocation;
	}

	public void setFullLocation(String fullLocation) {
		this.fullLocation = fullLocation;
	}

	public boolean isHighQuality() {
		return highQuality;
	}

	public void setHighQuality(boolean highQuality) {
		this.highQuality = highQuality;
	}

	public boolean isHasLrc() {
		return hasLrc;
	}

	public void setHasLrc(boolean hasLrc) {
		this.hasLrc = hasLrc;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getThirdPartyId() {
		return thirdPartyId;
	}

	public void setThirdPartyId(String thirdPartyId) {
		this.thirdPartyId = thirdPartyId;
	}

	public int getThirdPartyType() {
		return thirdPartyType;
	}

	public void setThirdPartyType(int thirdPartyType) {
		this.thirdPartyType = thirdPartyType;
	}

	public int getIsThirdPartyLogin() {
		return isThirdPartyLogin;
	}

	public void setIsThirdPartyLogin(int isThirdPartyLogin) {
		this.isThirdPartyLogin = isThirdPartyLogin;
	}

	public String getUserSignature() {
		return userSignature;
	}

	public void setUserSignature(String userSignature) {
		this.userSignature = userSignature;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}
}
