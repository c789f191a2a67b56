/*
 * Tracks one PlayListItem's download. start wraps this job in a DownloadTask2 and executes it,
 * while progress, sizes, speed and status are written through setters and read back through
 * getters. notifyDownloadStarted and notifyDownloadEnded forward to the optional
 * DownloadListener2, then reset progress to 0 or set it to 100. Cancellation acts on the task
 * created by the latest start.
 */
package com.lanvaro.model;

import com.lanvaro.api.download.DownloadListener2;
import com.lanvaro.api.download.DownloadTask2;
import com.lanvaro.util.LogUtil;

public class DownloadJob2 {

	/**
	 * Codes for the constructor's type argument, returned by getDownloadType; they are public
	 * static and not final, so any code can reassign them.
	 */
	public static int DOWNLOADTYPE_PLAY = 0;
	public static int DOWNLOADTYPE_DOWNLOAD = 1;
	public static int DOWNLOADTYPE_BUFFER = 2;

	private int index;
	private PlayListItem mPlaylistItem;
	private DownloadTask2 mDownloadTask;
	private DownloadListener2 mListener;
	private int mProgress;
	private int mTotalSize;
	private int mDownloadedSize;

	private short mProcessingStatus;
	private int sdErrorTimes;
	private boolean informed2Play = false;
	private boolean cancelFail;
	private int type;
	private long mDownloadSpeed;

	private short mAction;

	/**
	 * Status, SD error count and progress start at zero, and no task exists until start is called.
	 */
	public DownloadJob2(int index, PlayListItem item, int type) {
		super();
		sdErrorTimes = 0;
		mProcessingStatus = 0;
		mPlaylistItem = item;
		this.index = index;
		this.type = type;
		LogUtil.d(this.getClass().getName(), "index: " + index);
		mProgress = 0;
	}

	public int getSdErrorTimes() {
		return sdErrorTimes;
	}

	public void setSdErrorTimes(int sdErrorTimes) {
		this.sdErrorTimes = sdErrorTimes;
	}

	public int getDownloadType() {
		return type;
	}

	public short getProcessingStatus() {
		return mProcessingStatus;
	}

	public void setProcessingStatus(short processingStatus) {
		mProcessingStatus = processingStatus;
	}

	public PlayListItem getPlayListItem() {
		return mPlaylistItem;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Replaces only the item and index; progress, sizes and any running task are left as they are.
	 */
	public void setPlaylistEntry(int index, PlayListItem item) {
		mPlaylistItem = item;
		this.index = index;
		LogUtil.d(this.getClass().getName(), "index: " + index);
	}

	public void start() {
		// Each call builds a new task around this job and executes it, overwriting the previous
		// task reference.
		mDownloadTask = new DownloadTask2(this);
		mDownloadTask.execute();
	}

	public void pause() {
	}

	public void resume() {
	}

	public boolean isCancelled() {
		// True before start has run, because there is no task yet; after that the task's isStopped
		// decides.
		return mDownloadTask != null ? mDownloadTask.isStopped() : true;
	}

	public void cancel() {
		if (mDownloadTask != null) {
			// Set before the task's cancel call and never cleared here, so it stays true once
			// cancel has been called after start.
			cancelFail = true;
			mDownloadTask.cancel();
		}
	}

	public void setListener(DownloadListener2 listener) {
		mListener = listener;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		mProgress = progress;
	}

	public void setTotalSize(int totalSize) {
		mTotalSize = totalSize;
	}

	public int getTotalSize() {
		return mTotalSize;
	}

	/**
	 * Percent done, e.g. 512 of 2048 gives 25. The product is long arithmetic, so large sizes
	 * do not wrap. A zero total throws ArithmeticException, which is swallowed
	 * and leaves progress unchanged.
	 */
	public void setDownloadedSize(int downloadedSize) {
		mDownloadedSize = downloadedSize;
		try {
			mProgress = (int) ((mDownloadedSize * 100L) / mTotalSize);
		} catch (Exception e) {
		}
	}

	public int getDownloadedSize() {
		return mDownloadedSize;
	}

	public void notifyDownloadStarted() {
		if (mListener != null) {
			// The listener sees the progress left from before, because the reset to 0 happens
			// after the callback.
			mListener.downloadStarted(this);
		}
		mProgress = 0;
	}

	public void notifyDownloadEnded(Boolean result) {
		if (mListener != null) {
			mListener.downloadEnded(this, result);
		}
		// Set to 100 after the callback whatever result says, including false.
		mProgress = 100;
	}

	public long getMDownloadSpeed() {
		return mDownloadSpeed;
	}

	public void setMDownloadSpeed(long downloadSpeed) {
		this.mDownloadSpeed = downloadSpeed;
	}

	public boolean isCancelFail() {
		return cancelFail;
	}

	public boolean isInformed2Play() {
		return informed2Play;
	}

	public void setInformed2Play(boolean informed2Play) {
		this.informed2Play = informed2Play;
	}

	public short getAction() {
		return mAction;
	}

	public void setAction(short action) {
		mAction = action;
	}
}
