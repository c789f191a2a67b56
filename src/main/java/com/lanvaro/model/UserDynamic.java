/*
 * Plain record for one activity feed entry, holding the acting user's details, an action with id,
 * type, name, description and time, and details of a related radio. Accessors read and write
 * single fields with no checks. Two setters write the same follow flag.
 */
package com.lanvaro.model;

public class UserDynamic {
	private int userId;
	private boolean isOnline;
	private boolean isToMe;
	private String headProtrail;
	private String actionTime;
	/**
	 * Held as a String here, while User keeps sex as a byte; nothing in this class converts
	 * between them.
	 */
	private String sex;
	private String userName;
	private String actionName;
	private String actionDesc;
	/**
	 * Written by both setIsFollowed and setFollowed and read through getIsFollowed; the last
	 * setter called decides the value.
	 */
	private boolean isFollowed;
	private int radioId;
	private String radioProtail;
	private int radioHottop;
	/**
	 * An int, unlike radioDesc and radioProtail, which are Strings; the setter stores any int.
	 */
	private int radioTitle;
	private int vip;
	private String userSigning;
	private String radioDesc;
	/**
	 * A String here, while User stores distance as an int; any formatting happens outside this
	 * class.
	 */
	private String distance;
	private int actionId;
	private int actionType;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getHeadProtrail() {
		return headProtrail;
	}

	public void setHeadProtrail(String headProtrail) {
		this.headProtrail = headProtrail;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getActionDesc() {
		return actionDesc;
	}

	public void setActionDesc(String actionDesc) {
		this.actionDesc = actionDesc;
	}

	/**
	 * Uses a get prefix rather than is, unlike isOnline and isToMe below.
	 */
	public boolean getIsFollowed() {
		return isFollowed;
	}

	public void setIsFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getActionTime() {
		return actionTime;
	}

	public void setActionTime(String actionTime) {
		this.actionTime = actionTime;
	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isToMe() {
		return isToMe;
	}

	public void setToMe(boolean isToMe) {
		this.isToMe = isToMe;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}

	public String getRadioProtail() {
		return radioProtail;
	}

	public void setRadioProtail(String radioProtail) {
		this.radioProtail = radioProtail;
	}

	public int getRadioHottop() {
		return radioHottop;
	}

	public void setRadioHottop(int radioHottop) {
		this.radioHottop = radioHottop;
	}

	public int getRadioTitle() {
		return radioTitle;
	}

	public void setRadioTitle(int radioTitle) {
		this.radioTitle = radioTitle;
	}

	public String getRadioDesc() {
		return radioDesc;
	}

	public void setRadioDesc(String radioDesc) {
		this.radioDesc = radioDesc;
	}

	public String getUserSigning() {
		return userSigning;
	}

	public void setUserSigning(String userSigning) {
		this.userSigning = userSigning;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	/**
	 * Same effect as setIsFollowed; both write isFollowed.
	 */
	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}

}
