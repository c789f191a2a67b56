/*
 * Describes one animated effect: a prop id, an action type, a URL, timing values, a background
 * colour and a list of frames. Accessors only store and return fields. The two static constants
 * list the action values, but nothing here enforces them.
 */
package com.lanvaro.model;

import java.util.ArrayList;

public class VipAnim {
	/**
	 * Candidate values for actionType. setActionType does not check against them, and because they
	 * are not final, any code can reassign them.
	 */
	public static int ACTION_ADD = 1;
	public static int ACTION_REMOVE = 2;
	// id
	private short propId;
	// 动化参数
	private int actionType;
	private String url;
	// last process time
	private long lpt;
	// millisecond
	private int duration;
	private String backgroundColor;
	// 图片个数
	private int picCount;
	/**
	 * Returned and stored by reference, so callers share the same list.
	 */
	private ArrayList<VipAnimImage> images;

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public short getPropId() {
		return propId;
	}

	public void setPropId(short propId) {
		this.propId = propId;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getLpt() {
		return lpt;
	}

	public void setLpt(long lpt) {
		this.lpt = lpt;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getPicCount() {
		return picCount;
	}

	public void setPicCount(int picCount) {
		this.picCount = picCount;
	}

	public ArrayList<VipAnimImage> getImages() {
		return images;
	}

	public void setImages(ArrayList<VipAnimImage> images) {
		this.images = images;
	}

}
