/*
 * Plain data holder for an upload check: a playlist, several integer counts and limits, and one
 * string. It has only getters and setters with no validation, so any value, including null or a
 * negative number, is stored as given.
 */
package com.lanvaro.model;

/**
 * @desc 上传电台核对信息
 */
public class UploadListMode {
	/**
	 * Held by reference: getPlaylist returns this same object, so changes made through it are seen
	 * by every holder of this instance.
	 */
	private PlayList playlist;
	private int totalNum;
	private int duraLimit;
	private String dJSec;
	private int sizeLimit;
	private int limit;

	public PlayList getPlaylist() {
		return playlist;
	}

	public void setPlaylist(PlayList playlist) {
		this.playlist = playlist;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public int getDuraLimit() {
		return duraLimit;
	}

	public void setDuraLimit(int duraLimit) {
		this.duraLimit = duraLimit;
	}

	public String getdJSec() {
		return dJSec;
	}

	public void setdJSec(String dJSec) {
		this.dJSec = dJSec;
	}

	public int getSizeLimit() {
		return sizeLimit;
	}

	public void setSizeLimit(int sizeLimit) {
		this.sizeLimit = sizeLimit;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

}
