package com.lanvaro.model;

/**
 * 个人任务
 */
public class MyTast {
	/** 图标资源编号 */
	private String image;
	private String title;
	private String desc;
	private String detail;
	/** 完成时间 */
	private String time;
	/** 是否完成 */
	private boolean status;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
