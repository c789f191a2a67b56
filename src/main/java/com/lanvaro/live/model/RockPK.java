/*
 * Holds the state of one rock PK between a master and a challenger, each a RadioInfo. It also
 * keeps a title, timing values, a player count, state and role codes, and per-side scores and
 * bets. Every method is a plain accessor with no checks or derived values, so callers keep the two
 * sides' scores and bets consistent themselves.
 */
package com.lanvaro.live.model;

import com.lanvaro.model.RadioInfo;

public class RockPK {

	private int pkId;	//pk id
	/**
	 * pktime is an int while pkStartTime and createTime are longs; nothing here relates or
	 * converts the three values.
	 */
	private int pktime;
	private String pkTitle;	//标题
	private RadioInfo master;	//房主
	private RadioInfo challenger;	//对手
	/**
	 * A signed byte, so counts above 127 wrap negative when cast in; for example, (byte)200 reads
	 * back as -56.
	 */
	private byte flowers;
	private long pkStartTime;
	private short playernum; //pk房间当前人数
	/**
	 * Raw byte codes with no constants or checks in this class; any value is stored as given.
	 */
	private byte state;
	private byte userRole;
	private long createTime ;//创建时间
	private int masterScore;//注：房主当前分数
	private int challengerScore;//注：对手当前分数
	private int masterBets;//注：房主当前下注数
	private int challengerBets;//注：对手当前下注数

	public int getPkId() {
		return pkId;
	}

	public void setPkId(int pkId) {
		this.pkId = pkId;
	}

	public long getPkStartTime() {
		return pkStartTime;
	}

	public void setPkStartTime(long pkStartTime) {
		this.pkStartTime = pkStartTime;
	}

	public int getPktime() {
		return pktime;
	}

	public void setPktime(int pktime) {
		this.pktime = pktime;
	}

	public String getPkTitle() {
		return pkTitle;
	}

	public void setPkTitle(String pkTitle) {
		this.pkTitle = pkTitle;
	}

	public RadioInfo getMaster() {
		return master;
	}

	/**
	 * Stores the reference itself, so later changes to the passed RadioInfo show through
	 * getMaster; setChallenger works the same way.
	 */
	public void setMaster(RadioInfo master) {
		this.master = master;
	}

	public RadioInfo getChallenger() {
		return challenger;
	}

	public void setChallenger(RadioInfo challenger) {
		this.challenger = challenger;
	}

	public byte getFlowers() {
		return flowers;
	}

	public void setFlowers(byte flowers) {
		this.flowers = flowers;
	}

	public short getPlayernum() {
		return playernum;
	}

	public void setPlayernum(short playernum) {
		this.playernum = playernum;
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public byte getUserRole() {
		return userRole;
	}

	public void setUserRole(byte userRole) {
		this.userRole = userRole;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
	public int getMasterBets() {
		return masterBets;
	}

	public void setMasterBets(int masterBets) {
		this.masterBets = masterBets;
	}
	
	public int getChallengerBets() {
		return challengerBets;
	}

	public void setChallengerBets(int challengerBets) {
		this.challengerBets = challengerBets;
	}
	
	public int getMasterScore() {
		return masterScore;
	}

	public void setMasterScore(int masterScore) {
		this.masterScore = masterScore;
	}
	
	public int getChallengerScore() {
		return challengerScore;
	}

	public void setChallengerScore(int challengerScore) {
		this.challengerScore = challengerScore;
	}

}
