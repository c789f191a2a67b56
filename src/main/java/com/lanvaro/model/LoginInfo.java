/*
 * Holds a login timestamp and a random value as strings, plus a list of Login entries.
 */
package com.lanvaro.model;

import java.util.ArrayList;

public class LoginInfo {
	
	private String timestamp4Login;//时间戳
	
	private String random4Login;//随机数

	/**
	 * Starts null, and getList returns the stored list itself, so changes made by callers show
	 * here.
	 */
	private ArrayList<Login> list;//登录账号类型集合
	
	public String getTimestamp4Login() {
		return timestamp4Login;
	}

	public void setTimestamp4Login(String timestamp4Login) {
		this.timestamp4Login = timestamp4Login;
	}

	public String getRandom4Login() {
		return random4Login;
	}

	public void setRandom4Login(String random4Login) {
		this.random4Login = random4Login;
	}

	public ArrayList<Login> getList() {
		return list;
	}

	public void setList(ArrayList<Login> list) {
		this.list = list;
	}
	
}
