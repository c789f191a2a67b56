package com.lanvaro.model;

import java.io.Serializable;

/**
 * 消息：私信、系统、家族、点歌等
 */
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 本地数据库中的编号 */
	private int messageId;
	/** 服务器消息编号 */
	private String msgId;
	private int sender;
	private String senderNick;
	private String senderSex;
	private String senderHeadPortrait;
	private String senderSignature;
	private int receiver;
	private String receiverNick;
	private String content;
	/** yyyy-MM-dd HH:mm:ss */
	private String sendTime;
	/** 0:私信、16:家族消息 */
	private int msgType;
	private int noticType;
	/** 扩展内容 */
	private String extended;
	private boolean read;
	/** 会话中的未读数 */
	private int unReadNum;
	private int familyId;
	private String phoneNum;
	private String title;
	private String creater;
	private int trackId;
	private int flowers;
	private int eggs;
	private int userScore;

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getSender() {
		return sender;
	}

	public void setSender(int sender) {
		this.sender = sender;
	}

	public String getSenderNick() {
		return senderNick;
	}

	public void setSenderNick(String senderNick) {
		this.senderNick = senderNick;
	}

	public String getSenderSex() {
		return senderSex;
	}

	public void setSenderSex(String senderSex) {
		this.senderSex = senderSex;
	}

	public String getSenderHeadPortrait() {
		return senderHeadPortrait;
	}

	public void setSenderHeadPortrait(String senderHeadPortrait) {
		this.senderHeadPortrait = senderHeadPortrait;
	}

	public void setSenderSignature(String senderSignature) {
		this.senderSignature = senderSignature;
	}

	public int getReceiver() {
		return receiver;
	}

	public void setReceiver(int receiver) {
		this.receiver = receiver;
	}

	public String getReceiverNick() {
		return receiverNick;
	}

	public void setReceiverNick(String receiverNick) {
		this.receiverNick = receiverNick;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setNoticType(int noticType) {
		this.noticType = noticType;
	}

	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public int getUnReadNum() {
		return unReadNum;
	}

	public void setUnReadNum(int unReadNum) {
		this.unReadNum = unReadNum;
	}

	public int getFamilyId() {
		return familyId;
	}

	public void setFamilyId(int familyId) {
		this.familyId = familyId;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCreater(String creater) {
		this.creater = creater;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public int getFlowers() {
		return flowers;
	}

	public void setFlowers(int flowers) {
		this.flowers = flowers;
	}

	public int getEggs() {
		return eggs;
	}

	public void setEggs(int eggs) {
		this.eggs = eggs;
	}

	public int getUserScore() {
		return userScore;
	}

	public void setUserScore(int userScore) {
		this.userScore = userScore;
	}
}
