package com.lanvaro.model;

/**
 * 网页跳转
 */
public class WebviewItem {
	private String target;
	private String title;
	private String url;

	public String getTarget() {
		return target;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
