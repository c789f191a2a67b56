/*
 * Serializable holder for one privilege record: its id and type, how many were sent, the sending
 * limit and the send time, with a plain getter and setter for each.
 */
package com.lanvaro.model;

import java.io.Serializable;

public class Privilege implements Serializable {

	/**
	 * Fixed version id, so serialized instances still read back after recompiling as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = -7060210544600464411L;
	/**权益id**/
	int privilegeId;
	/**权益类型**/
	int type;
	/**送出的条数**/
	int sendCount;
	/**限制送出的条数**/
	int limitCount;
	/**送出的时间**/
	long sendTime;
	
	/**权益id**/
	public int getPrivilegeId() {
		return privilegeId;
	}
	public void setPrivilegeId(int privilegeId) {
		this.privilegeId = privilegeId;
	}
	/**权益类型**/
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	/**送出的条数**/
	public int getSendCount() {
		return sendCount;
	}
	public void setSendCount(int sendCount) {
		this.sendCount = sendCount;
	}
	/**限制送出的条数**/
	public int getLimitCount() {
		return limitCount;
	}
	public void setLimitCount(int limitCount) {
		this.limitCount = limitCount;
	}
	/**送出的时间**/
	public long getSendTime() {
		return sendTime;
	}
	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}
}
