package com.lanvaro.douban;

/**
 * 豆瓣接口返回的错误(code/msg)，如 106 表示令牌过期
 */
public class DoubanException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;
	private String errorMsg;

	public DoubanException(int errorCode, String errorMsg) {
		super(errorCode + ": " + errorMsg);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
