/*
 * Mutable holder for a user id, two int type codes and three string values, read and written
 * through plain getters and setters; nothing is validated, so unset fields stay 0 or null.
 */
package com.lanvaro.model;

public class Account {
	private int userId;
	private int tpType;
	private String aToken;
	private String eTime;
	private String oId;
	private int bType;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getTpType() {
		return tpType;
	}

	public void setTpType(int tpType) {
		this.tpType = tpType;
	}

	public String getaToken() {
		return aToken;
	}

	public void setaToken(String aToken) {
		this.aToken = aToken;
	}

	public String geteTime() {
		return eTime;
	}

	public void seteTime(String eTime) {
		this.eTime = eTime;
	}

	public String getoId() {
		return oId;
	}

	public void setoId(String oId) {
		this.oId = oId;
	}

	public int getbType() {
		return bType;
	}

	public void setbType(int bType) {
		this.bType = bType;
	}

}
