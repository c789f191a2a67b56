package com.lanvaro.model;

/**
 * 搜索关键词
 */
public class Keyword {
	private String keyword;
	private String displayName;
	private int rate;
	/** 在文件中的行号 */
	private int keywordIndex;

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getKeywordIndex() {
		return keywordIndex;
	}

	public void setKeywordIndex(int keywordIndex) {
		this.keywordIndex = keywordIndex;
	}
}
