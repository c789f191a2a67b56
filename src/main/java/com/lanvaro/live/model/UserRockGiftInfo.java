/*
 * Wraps a gift array with an untyped data payload and a note, and keeps the per-gift left counts.
 * updateUserRockGiftLefts writes the counts by position, and getLeft totals them.
 */
package com.lanvaro.live.model;

public class UserRockGiftInfo {
	private Object data;
	private String note;
	private UserRockGift[] gifts;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * Writes lefts[i] into gifts[i] and returns the sum of only the new values. For lefts {2,0,5}
	 * the result is 7. Requires gifts to be non-null and at least as long as lefts, or an
	 * exception is thrown. Gifts past lefts.length keep their old counts and are left out of the
	 * returned sum, so the result can differ from getLeft.
	 */
	public int updateUserRockGiftLefts(int[] lefts) {
		int left = 0;
		for (int i = 0; i < lefts.length; ++i) {
			gifts[i].setLeft(lefts[i]);
			left += lefts[i];
		}
		return left;
	}

	/**
	 * Totals left over every gift and returns 0 for an empty array; a null array or null element
	 * throws.
	 */
	public int getLeft() {
		int sum = 0;
		for (int i = 0; i < gifts.length; ++i) {
			sum = sum + gifts[i].getLeft();
		}
		return sum;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public UserRockGift[] getGifts() {
		return gifts;
	}

	public void setGifts(UserRockGift[] gifts) {
		this.gifts = gifts;
	}
}
