package com.lanvaro.model;

/**
 * 启动画面
 */
public class WelcomeImage {
	private String backGroundColor;
	private String foreGroundImage;
	private String startTime;
	private String endTime;

	public String getBackGroundColor() {
		return backGroundColor;
	}

	public void setBackGroundColor(String backGroundColor) {
		this.backGroundColor = backGroundColor;
	}

	public String getForeGroundImage() {
		return foreGroundImage;
	}

	public void setForeGroundImage(String foreGroundImage) {
		this.foreGroundImage = foreGroundImage;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
