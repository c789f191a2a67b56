/*
 * Checked exception carrying a numeric id and a description, both set by its single constructor
 * and changeable through setters.
 */
package com.lanvaro;

public class LhbException extends Exception {
	private int exceptionId;
	private String desc;

	public int getExceptionId() {
		return exceptionId;
	}

	public void setExceptionId(int exceptionId) {
		this.exceptionId = exceptionId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public LhbException(int exceptionId, String desc) {
		this.exceptionId = exceptionId;
		this.desc = desc;
	}
}
