package com.lanvaro.douban;

/**
 * 广播附件里的一个媒体，如 type "image" 和图片地址 src
 */
public class DoubanShuoMediaObj {

	private String type;
	private String src;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}
}
