/*
 * Tracks one upload of a PlayListItem: its index, type, byte counts, percentage progress and
 * status values, and the HttpMultipartPost task that does the work. start() builds a new task from
 * this job and executes it. setUploadedSize recomputes progress from the stored total, and the
 * notify methods pass start and end events to an optional UploadListener.
 */
package com.lanvaro.model;

import com.lanvaro.api.upload.HttpMultipartPost;
import com.lanvaro.api.upload.UploadListener;
import com.lanvaro.util.LogUtil;

public class UploadJob {
	/**
	 * Public, static and not final, so any code can change this value for every job.
	 */
	public static int UPLOADTYPE_UPLOAD = 1;
	private  boolean cancelFail;
	private int index;
	private int type;
	private boolean informed2Play = false;
	private HttpMultipartPost mUploadTask;
	private UploadListener mListener;
	private int sdErrorTimes = 0;
	private PlayListItem mPlaylistItem;
	private UploadRecord mUploadRecord;
	private int mProgress;
	private long mTotalSize;
	private long mUploadedSize;
	private short mProcessingStatus = 0; 
    private short mAction;
    /**上传速度 byte/sec  */
    private long mDownloadSpeed;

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
		this.mProcessingStatus = processingStatus;
	}

	public PlayListItem getPlayListItem() {
		return mPlaylistItem;
	}
	
	public UploadJob(int index, PlayListItem item, int type) {
		this.mPlaylistItem = item;
		this.index = index;
		this.type = type;
		LogUtil.d(this.getClass().getName(), "index: " + index);
	}

	public int getIndex() {
		return index;
	}
	
	public void setPlaylistEntry(int index, PlayListItem item) {
		this.mPlaylistItem = item;
		this.index = index;
		LogUtil.d(this.getClass().getName(), "index: " + index);
	}

	/**
	 * Each call creates a new task and drops the reference to any earlier one, so later pause()
	 * and cancel() calls reach only the newest task.
	 */
	public void start() {
		mUploadTask = new HttpMultipartPost(this);
		mUploadTask.execute();
	}
	
	public void pause() {
		if (mUploadTask != null) {
			mUploadTask.cancel(true);
		}
	}
	
	public void resume() {
		
	}

	/**
	 * Marks cancelFail only when a task exists; before start() this does nothing.
	 */
	public void cancel() {
		if (mUploadTask != null) {
			this.cancelFail = true;
			mUploadTask.isCancelled();
		}
	}
	
	public void setListener(UploadListener mListener) {
		this.mListener = mListener;
	}
	
	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int mProgress) {
		this.mProgress = mProgress;
	}

	/**
	 * Takes an int although the field is a long, so totals above Integer.MAX_VALUE cannot be set
	 * through this method.
	 */
	public void setTotalSize(int size){
		this.mTotalSize = size;
	}

	public long getTotalSize(){
		return this.mTotalSize;
	}
	
	public void setUploadedSize(long uploadedSize){
		this.mUploadedSize = uploadedSize;
		System.out.println("mUploadedSize=" + mUploadedSize);
		try
		{
			// Uses long arithmetic: 512000 bytes uploaded of 2048000 gives 512000*100/2048000 =
			// 25. If mTotalSize is still 0, the division throws, the empty catch swallows it, and
			// mProgress keeps its previous value.
			this.mProgress = (int)(this.mUploadedSize * 100 / this.mTotalSize);
			System.out.println("mProgress=" + mProgress + "%");
		}
		catch (Exception e)
		{
		}
	}
	
	public long getUploadedSize(){
		return this.mUploadedSize;
	}
	
	/**
	 * Without a listener the event is dropped, so setListener must be called before the events are
	 * expected.
	 */
	public void notifyUploadStarted() {
		if (mListener != null) {
			mListener.uploadStarted(this);
		}
	}
	
	public void notifyUploadEnded(String strResponse) {
		if (mListener != null) {
			mListener.uploadEnded(this, strResponse);
		}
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

	public void setAction(short mAction) {
		this.mAction = mAction;
	}

	public UploadRecord getmUploadRecord() {
		return mUploadRecord;
	}

	public void setmUploadRecord(UploadRecord mUploadRecord) {
		this.mUploadRecord = mUploadRecord;
	}
	
	
}
