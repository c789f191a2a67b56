package com.lanvaro.douban;

/**
 * 豆瓣 OAuth2 的访问令牌
 */
public class AccessToken {

	private String accessToken;
	/** 有效期(秒) */
	private long expiresIn;

	public AccessToken(String accessToken, long expiresIn) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getExpiresIn() {
		return expiresIn;
	}
}
