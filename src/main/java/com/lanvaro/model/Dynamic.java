/*
 * Mutable record of one activity entry: the acting user's id, name, sex, portrait, vip level and
 * online state; the action's id, type, name, text, time and distance; and a group of to-prefixed
 * fields plus images for the content it points at. Every value has a getter and setter and nothing
 * is validated, so strings start null, ints 0 and flags false.
 */
package com.lanvaro.model;

public class Dynamic {
	private int userId;
	private String userName;
	private String sex;
	private String headProtrail;
	/**
	 * Kept as the string it was given; no date parsing happens here, and distance below is
	 * likewise stored as given.
	 */
	private String actionTime;
	private String actionDesc;// 动态描述
	private int actionId;// 动态Id
	private String actionName;
	private boolean isFollowed;// 用户是否已关注
	private int actionType;// 动态类型
	private boolean isOnline;// 是否在线
	private boolean isToMe;// 是@你
	private int vip;
	private String distance;//动态距离

	 private int toId;// / < 关联内容Id
	 private String toTitle;// / < 关联内容标题
	 private String toSunTitle;// /< 关联内容子标题
	 private int toType;// /< 关联内容类型
	 private String toImageUrl;// /< 关联内容图片
	 private String toUserSex;
	 private boolean toIsOnline;// / <是否在线
	 private String  propImg;
	 private String  toPropImg;
	 
	
	 
	 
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
	 * Both setIsFollowed and setFollowed write this same field, so either setter changes what this
	 * returns.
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
	/**
	 * Bean-style boolean accessors, so under JavaBeans naming the property is online; isToMe and
	 * setToMe follow the same pattern.
	 */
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
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	/**
	 * Same effect as setIsFollowed; the two are interchangeable.
	 */
	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}
	/**
	 * Defaults to 0 when never set, so a 0 here cannot be told apart from an unset link, and
	 * toType behaves the same way.
	 */
	public int getToId() {
		return toId;
	}
	public void setToId(int toId) {
		this.toId = toId;
	}
	public String getToTitle() {
		return toTitle;
	}
	public void setToTitle(String toTitle) {
		this.toTitle = toTitle;
	}
	public String getToSunTitle() {
		return toSunTitle;
	}
	public void setToSunTitle(String toSunTitle) {
		this.toSunTitle = toSunTitle;
	}
	public int getToType() {
		return toType;
	}
	public void setToType(int toType) {
		this.toType = toType;
	}
	public String getToImageUrl() {
		return toImageUrl;
	}
	public void setToImageUrl(String toImageUrl) {
		this.toImageUrl = toImageUrl;
	}
	public String getToUserSex() {
		return toUserSex;
	}
	public void setToUserSex(String toUserSex) {
		this.toUserSex = toUserSex;
	}
	/**
	 * Getter for toIsOnline, named by putting is in front of the field name.
	 */
	public boolean isToIsOnline() {
		return toIsOnline;
	}
	public void setToIsOnline(boolean toIsOnline) {
		this.toIsOnline = toIsOnline;
	}
	/**
	 * propImg and toPropImg are plain strings stored as given, with no URL checks.
	 */
	public String getPropImg() {
		return propImg;
	}
	public void setPropImg(String propImg) {
		this.propImg = propImg;
	}
	public String getToPropImg() {
		return toPropImg;
	}
	public void setToPropImg(String toPropImg) {
		this.toPropImg = toPropImg;
	}
	 
	 

	
}
