/*
 * Describes one entry in a radio list: a title, an image URL, highlight and flicker flags, a
 * destination string with its params, distance and hot-count text, live and VIP ints, and an
 * optional PKRadios value. The class only stores these values and derives or checks none of them.
 */
package com.lanvaro.model;

import java.io.Serializable;

public class RadioItem implements Serializable{

	private String imageUrl;
	private String title;
	private boolean isHighlight;
	private boolean isFlicker;
	private String destination;
	private String params;
	private int locationIcon;
	/**
	 * Kept as text rather than a number, so no formatting or unit conversion happens in this
	 * class.
	 */
	private String distance; // 距离
	private int hotIcon; // 上次取时间 >10 ? 0 ： 1
	private String hotCount; // "17"
	private boolean isSimple;
	private int isLive;
	private int vip;
	private PKRadios pkRadios;

	/**
	 * The accessors spell the type as PKRadios while the field is pkRadios, and the value stays
	 * null until a setter supplies one.
	 */
	public PKRadios getPKRadios() {
		return pkRadios;
	}

	public void setPKRadios(PKRadios pkRadios) {
		this.pkRadios = pkRadios;
	}

	/**
	 * Despite the is- prefix this returns the raw int flag, so callers compare it with a number
	 * instead of testing it as a boolean.
	 */
	public int isLive() {
		return isLive;
	}

	public void setLive(int isLive) {
		this.isLive = isLive;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isHighlight() {
		return isHighlight;
	}

	public void setHighlight(boolean isHighlight) {
		this.isHighlight = isHighlight;
	}

	public boolean isFlicker() {
		return isFlicker;
	}

	public void setFlicker(boolean isFlicker) {
		this.isFlicker = isFlicker;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public int getLocationIcon() {
		return locationIcon;
	}

	public void setLocationIcon(int locationIcon) {
		this.locationIcon = locationIcon;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getHotIcon() {
		return hotIcon;
	}

	public void setHotIcon(int hotIcon) {
		this.hotIcon = hotIcon;
	}

	public String getHotCount() {
		return hotCount;
	}

	public void setHotCount(String hotCount) {
		this.hotCount = hotCount;
	}

	public boolean isSimple() {
		return isSimple;
	}

	public void setSimple(boolean isSimple) {
		this.isSimple = isSimple;
	}
}
