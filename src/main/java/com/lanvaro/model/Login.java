package com.lanvaro.model;

/**
 * 第三方登录方式
 */
public class Login {
	private String logoUrl;
	private String title;
	private String targetUrl;

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
}
