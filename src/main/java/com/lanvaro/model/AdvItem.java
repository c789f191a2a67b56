package com.lanvaro.model;

import android.graphics.Bitmap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页广告
 */
public class AdvItem {
	/** 点击动作，5:附近的人在听 */
	private int actionType;
	private String imageUrl;
	private String localImageUrl;
	private String target;
	private int targetType;
	private String showUrl;
	private int width;
	private int height;
	private int userId;
	private String nickname;
	private String sex;
	private String headPortrait;
	private String localHeadPortrait;
	private int trackId;
	private String title;
	private int distance;
	private int radioId;
	private Bitmap bm;

	public AdvItem() {
	}

	/** 从 toJSONObject 存下的本地缓存还原 */
	public AdvItem(JSONObject obj) throws JSONException {
		actionType = obj.getInt("tType");
		imageUrl = obj.getString("content");
		target = obj.getString("target");
		targetType = obj.getInt("cType");
		showUrl = obj.optString("ShowUrl", null);
		width = obj.optInt("X");
		height = obj.optInt("Y");
	}

	/** 与服务器广告相同的字段名 tType、content、target、cType */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("tType", actionType);
		obj.put("content", imageUrl);
		obj.put("target", target);
		obj.put("cType", targetType);
		return obj;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setLocalImageUrl(String localImageUrl) {
		this.localImageUrl = localImageUrl;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}

	public String getShowUrl() {
		return showUrl;
	}

	public void setShowUrl(String showUrl) {
		this.showUrl = showUrl;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getHeadPortrait() {
		return headPortrait;
	}

	public void setHeadPortrait(String headPortrait) {
		this.headPortrait = headPortrait;
	}

	public void setLocalHeadPortrait(String localHeadPortrait) {
		this.localHeadPortrait = localHeadPortrait;
	}

	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}

	public Bitmap getBm() {
		return bm;
	}

	public void setBm(Bitmap bm) {
		this.bm = bm;
	}
}
