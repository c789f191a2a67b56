package com.lanvaro.model;

import java.util.ArrayList;

/**
 * 荣誉列表的一页
 */
public class HonourList {
	private int totalNum;
	private ArrayList<Honour> honourList;

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public ArrayList<Honour> getHonourList() {
		return honourList;
	}

	public void setHonourList(ArrayList<Honour> honourList) {
		this.honourList = honourList;
	}
}
