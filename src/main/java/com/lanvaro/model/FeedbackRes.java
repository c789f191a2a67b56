/*
 * Holds two flags and an int addExp; the fields are package-private, so classes in this package
 * can also write them directly.
 */
package com.lanvaro.model;

public class FeedbackRes {

	boolean hasMessage;
	boolean result;
	int addExp;

	public int getAddExp() {
		return addExp;
	}

	public void setAddExp(int addExp) {
		this.addExp = addExp;
	}

	public boolean getResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public boolean isHasMessage() {
		return hasMessage;
	}

	public void setHasMessage(boolean hasMessage) {
		this.hasMessage = hasMessage;
	}

}
