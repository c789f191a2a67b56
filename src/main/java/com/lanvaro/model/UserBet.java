package com.lanvaro.model;

/**
 * PK押注
 */
public class UserBet {
	private int userId;
	private String nickName;
	private String image;
	private short bet;
	private int betRadioId;

	public int getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public short getBet() {
		return bet;
	}

	public void setBet(short bet) {
		this.bet = bet;
	}

	public int getBetRadioId() {
		return betRadioId;
	}

	public void setBetRadioId(int betRadioId) {
		this.betRadioId = betRadioId;
	}
}
