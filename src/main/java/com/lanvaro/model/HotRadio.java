/*
 * Title and two int type codes; the fields are public, so callers can bypass the getters and
 * setters, which add no checks.
 */
package com.lanvaro.model;

public class HotRadio {

	public String radioTitle;
	public int typeId;
	public int TargetType;

	public String getRadioTitle() {
		return radioTitle;
	}

	public void setRadioTitle(String radioTitle) {
		this.radioTitle = radioTitle;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public int getTargetType() {
		return TargetType;
	}

	public void setTargetType(int targetType) {
		TargetType = targetType;
	}

}
