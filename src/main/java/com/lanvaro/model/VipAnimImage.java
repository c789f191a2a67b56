/*
 * Holds one animation frame, an image URL and an integer delay, each stored as given with no
 * checks.
 */
package com.lanvaro.model;

public class VipAnimImage {
	private int delay;
	private String imageUrl;

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

}
