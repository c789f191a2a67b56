/*
 * Pairs an operation name with the object of type T it acts on, the time of the operation and an
 * extra string, with no logic beyond getting and setting them.
 */
package com.lanvaro.model;

import java.util.Date;

/**
 * 本地电台,收藏电台,关注电台 etc.
 * 
 * 要与远程同步操作的实体push到该list,进入队列
 */
public class SyncOperationRecord<T>
{
	private String operation;
	private T operatedObject;
	private Date operatedTime;
	/** 当前同步的对象, 使用UID */
	private String extra;

	public String getOperation()
	{
		return operation;
	}

	public void setOperation(String operation)
	{
		this.operation = operation;
	}

	public T getOperatedObject()
	{
		return operatedObject;
	}

	public void setOperatedObject(T operatedObject)
	{
		this.operatedObject = operatedObject;
	}

	/**
	 * Returns the stored Date itself, not a copy, so changing that Date changes the record.
	 */
	public Date getOperatedTime()
	{
		return operatedTime;
	}

	public void setOperatedTime(Date operatedTime)
	{
		this.operatedTime = operatedTime;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

}
