/*
 * Mutable record for one upload. It holds the item being sent, a total size and an uploaded size,
 * an upload id, a block size, a start point, a status and a result code, plus a few descriptive
 * fields. Each accessor reads or writes one field directly, so nothing keeps uploadedSize,
 * startPoint and totalSize consistent with each other.
 */
package com.lanvaro.model;

/**
 * @desc 上传记录
 */
public class UploadRecord {
	private PlayListItem playListItem;
	/**
	 * Declared long, like uploadedSize and startPoint, so sizes above Integer.MAX_VALUE
	 * (2147483647) fit; preBlkSize is only an int.
	 */
	private long totalSize;
	private long uploadedSize;
	private int isDone; // uploading,dataDone
	private String uploadId;
	private int preBlkSize;
	private long startPoint;
	private int result;
	private String dJSec;
	private int rightsType;
	private String filePostfix;
	private int uId;

	public PlayListItem getPlayListItem() {
		return playListItem;
	}

	public void setPlayListItem(PlayListItem playListItem) {
		this.playListItem = playListItem;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getUploadedSize() {
		return uploadedSize;
	}

	public void setUploadedSize(long uploadedSize) {
		this.uploadedSize = uploadedSize;
	}

	public int getIsDone() {
		return isDone;
	}

	public void setIsDone(int isDone) {
		this.isDone = isDone;
	}

	public String getUploadId() {
		return uploadId;
	}

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	public int getPreBlkSize() {
		return preBlkSize;
	}

	public void setPreBlkSize(int preBlkSize) {
		this.preBlkSize = preBlkSize;
	}

	public long getStartPoint() {
		return startPoint;
	}

	/**
	 * The parameter is named result, but this writes startPoint only; the result field is changed
	 * through setResult.
	 */
	public void setStartPoint(long result) {
		this.startPoint = result;
	}

	public int getResult() {
		return this.result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getdJSec() {
		return dJSec;
	}

	public void setdJSec(String dJSec) {
		this.dJSec = dJSec;
	}

	public int getRightsType() {
		return rightsType;
	}

	public void setRightsType(int rightsType) {
		this.rightsType = rightsType;
	}

	public String getFilePostfix() {
		return filePostfix;
	}

	public void setFilePostfix(String filePostfix) {
		this.filePostfix = filePostfix;
	}

	public int getuId() {
		return uId;
	}

	public void setuId(int uId) {
		this.uId = uId;
	}

}
