package com.lanvaro.live.model;

/**
 * 直播中的一条评论与评论人
 */
public class CommentUser {
	private LiveUser user;
	private String comment;
	private byte msgType;

	public LiveUser getUser() {
		return user;
	}

	public void setUser(LiveUser user) {
		this.user = user;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public byte getMsgType() {
		return msgType;
	}

	public void setMsgType(byte msgType) {
		this.msgType = msgType;
	}
}
