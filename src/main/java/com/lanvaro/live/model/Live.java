/*
 * Carries the configuration of one live session as a mutable bean: ids, a description, audience
 * and time limits, a server address with two ports, a welcome text, two rock values, and rock and
 * message thresholds. Every method reads or writes one field, and nothing is validated or derived.
 * Numbers read as zero and strings as null until a caller sets them.
 */
package com.lanvaro.live.model;

public class Live {
	
	/**
	 * A long here, while LiveUser keeps liveId as a short, so an id copied into LiveUser must lie
	 * within -32768 to 32767 or it wraps.
	 */
	private long liveId;
	private int djUserId;
	private String desc;
	private int audienceLimit;
	private int radioId;
	/**
	 * Both ports are plain ints with no range check; any value, including ones outside 0 to 65535,
	 * is stored as given.
	 */
	private int serverPort;
	private int linePort;
	private String serverAddr;
	private int liveLimitSecs;
	
	private String propWelcome;	//欢迎语
	
	/**
	 * Stored with an m prefix but exposed as getRockHis/setRockHis and getRockWeek/setRockWeek, so
	 * bean tools see the properties rockHis and rockWeek.
	 */
	private int   mRockHis;
	private int   mRockWeek;
	
	
	
	private int minRockSecond;
	private int minRockAudiences;
	private int msgInterval;
	private int msgLength;
	private int msgTotalTimes;
	private int msgStartSec;
	
	
	public String getPropWelcome() {
		return propWelcome;
	}

	public void setPropWelcome(String propWelcome) {
		this.propWelcome = propWelcome;
	}

	public int getRockHis() {
		return mRockHis;
	}

	public void setRockHis(int rockHis) {
		mRockHis = rockHis;
	}

	public int getRockWeek() {
		return mRockWeek;
	}

	public void setRockWeek(int rockWeek) {
		mRockWeek = rockWeek;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getAudienceLimit() {
		return audienceLimit;
	}

	public void setAudienceLimit(int audienceLimit) {
		this.audienceLimit = audienceLimit;
	}

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}

	public int getDjUserId() {
		return djUserId;
	}

	public void setDjUserId(int djUserId) {
		this.djUserId = djUserId;
	}

	public int getLinePort() {
		return linePort;
	}

	public void setLinePort(int linePort) {
		this.linePort = linePort;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getServerAddr() {
		return serverAddr;
	}

	public void setServerAddr(String serverAddr) {
		this.serverAddr = serverAddr;
	}

	public int getLiveLimitSecs() {
		return liveLimitSecs;
	}

	public void setLiveLimitSecs(int liveLimitSecs) {
		this.liveLimitSecs = liveLimitSecs;
	}

	public long getLiveId() {
		return liveId;
	}

	public void setLiveId(long liveId) {
		this.liveId = liveId;
	}

	public int getMsgInterval() {
		return msgInterval;
	}

	public void setMsgInterval(int msgInterval) {
		this.msgInterval = msgInterval;
	}

	public int getMsgLength() {
		return msgLength;
	}

	public void setMsgLength(int msgLength) {
		this.msgLength = msgLength;
	}

	public int getMsgTotalTimes() {
		return msgTotalTimes;
	}

	public void setMsgTotalTimes(int msgTotalTimes) {
		this.msgTotalTimes = msgTotalTimes;
	}

	public int getMsgStartSec() {
		return msgStartSec;
	}

	public void setMsgStartSec(int msgStartSec) {
		this.msgStartSec = msgStartSec;
	}

	public int getMinRockSecond() {
		return minRockSecond;
	}

	public void setMinRockSecond(int minRockSecond) {
		this.minRockSecond = minRockSecond;
	}

	public int getMinRockAudiences() {
		return minRockAudiences;
	}

	public void setMinRockAudiences(int minRockAudiences) {
		this.minRockAudiences = minRockAudiences;
	}
}
