package com.lanvaro.model;

import java.io.Serializable;

/**
 * PK中的频道
 */
public class PKRadio implements Serializable {
	private static final long serialVersionUID = 1L;
	private int radioId;
	private String title;
	private String image;
	/** 赌注 */
	private int bet;
	private int score;
	private int flowerLimit;
	/** 参与人数要求 */
	private int playerLimit;
	private String winRate;
	private String screen;
	private boolean inPK;

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getBet() {
		return bet;
	}

	public void setBet(int bet) {
		this.bet = bet;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setFlowerLimit(int flowerLimit) {
		this.flowerLimit = flowerLimit;
	}

	public int getPlayerLimit() {
		return playerLimit;
	}

	public void setPlayerLimit(int playerLimit) {
		this.playerLimit = playerLimit;
	}

	public String getWinRate() {
		return winRate;
	}

	public void setWinRate(String winRate) {
		this.winRate = winRate;
	}

	public String getScreen() {
		return screen;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}

	public boolean isInPK() {
		return inPK;
	}

	public void setInPK(boolean inPK) {
		this.inPK = inPK;
	}
}
