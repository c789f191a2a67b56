package com.lanvaro.model;

import java.util.ArrayList;

/**
 * 邀请人与被邀请人
 */
public class InviterList {
	private User inviter;
	private ArrayList<User> invitedList;
	private int size;
	private int maxLevel;

	public User getInviter() {
		return inviter;
	}

	public void setInviter(User inviter) {
		this.inviter = inviter;
	}

	public ArrayList<User> getInvitedList() {
		return invitedList;
	}

	public void setInvitedList(ArrayList<User> invitedList) {
		this.invitedList = invitedList;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}
}
