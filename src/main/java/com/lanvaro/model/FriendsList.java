package com.lanvaro.model;

import java.util.ArrayList;

/**
 * 好友列表的一页
 */
public class FriendsList {
	/** 总人数，只有第一页有 */
	private int totalSize;
	private ArrayList<Friend> friendList;

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public ArrayList<Friend> getFriendList() {
		return friendList;
	}

	public void setFriendList(ArrayList<Friend> friendList) {
		this.friendList = friendList;
	}
}
