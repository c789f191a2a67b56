package com.lanvaro.model;

import java.io.Serializable;

/**
 * 用户的最新动态
 */
public class UserAction implements Serializable {
	private static final long serialVersionUID = 1L;
	private int targetId;
	private int type;
	private String typeName;
	private String content;
	private String actionTime;

	public int getTargetId() {
		return targetId;
	}

	public void setTargetId(int targetId) {
		this.targetId = targetId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getActionTime() {
		return actionTime;
	}

	public void setActionTime(String actionTime) {
		this.actionTime = actionTime;
	}
}
