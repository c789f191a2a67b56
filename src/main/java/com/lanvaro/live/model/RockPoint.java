package com.lanvaro.live.model;

/**
 * A turning point of one axis: type 1 a peak, 2 a trough, with its value.
 */
public class RockPoint {

	private byte type;
	private short value;

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public short getValue() {
		return value;
	}

	public void setValue(short value) {
		this.value = value;
	}
}
