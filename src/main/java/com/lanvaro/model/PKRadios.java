package com.lanvaro.model;

import java.io.Serializable;

/**
 * 一场PK的两个频道
 */
public class PKRadios implements Serializable {
	private static final long serialVersionUID = 1L;
	private PKRadio radio1;
	private PKRadio radio2;
	private int playerNum;
	private String startTime;
	private boolean finished;
	private int flower;
	private String desc;

	public PKRadio getRadio1() {
		return radio1;
	}

	public void setRadio1(PKRadio radio1) {
		this.radio1 = radio1;
	}

	public PKRadio getRadio2() {
		return radio2;
	}

	public void setRadio2(PKRadio radio2) {
		this.radio2 = radio2;
	}

	public int getPlayerNum() {
		return playerNum;
	}

	public void setPlayerNum(int playerNum) {
		this.playerNum = playerNum;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setFlower(int flower) {
		this.flower = flower;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
