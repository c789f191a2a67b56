/*
 * Keeps two in-memory queues of DownloadJob2: a normal queue for play and buffer downloads, and an
 * instant queue for downloads of the download type. When a job is added and no job in its queue is
 * processing, DownloadService2 is started with "add_to_download" or "instant_download". Processing
 * status acts as a state marker: 0 is taken as waiting, 1 as processing, and the cancel methods
 * set 2. getFirst… methods pick the next waiting job, and remove… and cancel… methods take jobs
 * out of the lists. Every method catches and logs its own exceptions instead of throwing.
 */
package com.lanvaro.api.download;

import android.content.Context;
import android.content.Intent;

import com.lanvaro.model.DownloadJob2;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.service.DownloadService2;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 文件下载，采用队列方式下载
 * 可同时放入多个下载对象
 */
public class DownloaderImpl implements IDownloader{
	
	/**
	 * Used only to start DownloadService2.
	 */
	private Context mContext;
	
	/**
	 * Normal queue; job actions here are 0, 2 (paused play) or 3 (buffer).
	 */
	private ArrayList<DownloadJob2> mDownloadQueue;
	private ArrayList<DownloadJob2> mInstantDownloadQueue;
	
	public DownloaderImpl(Context context){
		mContext = context;
    	mDownloadQueue = new ArrayList<DownloadJob2>();
    	mInstantDownloadQueue = new ArrayList<DownloadJob2>();
	}
	
	@Override
	public DownloadJob2 getProcessingInstantDownloadJob() {
		try {
			for (Iterator<DownloadJob2> iterator = mInstantDownloadQueue.iterator(); iterator.hasNext();) {
				DownloadJob2 downloadJob = iterator.next();
				if (downloadJob.getProcessingStatus() == 1) {
					return downloadJob;
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return null;
	}
	
	/**
	 * 取消所有即时下载
	 */
	public void cancelAllInstance(){
		LogUtil.d(getClass().getName(),"cancel all instance download ");
		try {
			// Looked up before the queue is cleared, so the running job can still be cancelled and
			// its favourite flags reset.
			DownloadJob2 currJob = getProcessingInstantDownloadJob();
			mInstantDownloadQueue.clear();
			if(currJob!=null){
				currJob.setProcessingStatus((short) 2);
				currJob.cancel();
				currJob.getPlayListItem().setSet2Fav(false);
				currJob.getPlayListItem().setFromFav(false);
				mInstantDownloadQueue.remove(currJob);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}
	}
	
	/**
	 * 取消当前下载，并移除队列中除第一个以外的任务
	 */
	public void cancelAll(){
		LogUtil.d(getClass().getName(),"cancel all download ");
		try {
			// Example: [A processing, B, C, D] loses A, then indices 2 and 1 are removed, leaving
			// [B].
			DownloadJob2 currJob = getProcessingDownloadJob();
			if(currJob!=null){
				currJob.setProcessingStatus((short) 2);
				currJob.cancel();
				mDownloadQueue.remove(currJob);
			}
			if(mDownloadQueue.size()>0){
				if(mDownloadQueue.size()>1){
					// 从后往前删除，避免下标移动而漏删
					for (int i = mDownloadQueue.size() - 1; i >= 1; i--) {
						mDownloadQueue.remove(i);
					}
				}
				
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}
	}
	
	public void cancelCurrent(){
		LogUtil.d(getClass().getName(),"cancel current download ");
		try {
			// With no processing job the dereference throws, the exception is logged, and the
			// queue stays unchanged.
			DownloadJob2 currJob = getProcessingDownloadJob();
			currJob.setProcessingStatus((short) 2);
			currJob.cancel();
			mDownloadQueue.remove(currJob);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}
	}
	
	public void removeDownloadJob(DownloadJob2 job){
		try {
			mDownloadQueue.remove(job);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}
	}

	
	public void addToDownloadQueue(short action, PlayListItem item){
		LogUtil.d(getClass().getName(),"add to download queue: "+item.getTitle()+" "+item);
		// The failure flag is cleared even when the item is then skipped as already downloaded or
		// duplicated.
		item.setDownloadFailed(false);
		// Any action other than 3 becomes 0; for example, 2 passed in becomes 0 and is set back to
		// 2 below only if the item is paused.
		if(action != 3){
			action = 0; //默认播放的下载
		}
		try {
			//重复下载，直接返回
			if(item.isDownloaded() && item.isFileExists()){
				LogUtil.d(getClass().getName(),"the track has been downloaded: "+item.getTitle()+" "+item);
				return;
			}
			for (int i = 0; i < mDownloadQueue.size(); i++) {
				// Duplicates are matched by object identity and action, so the same item can be
				// queued once as a play job and once as a buffer job.
				if(mDownloadQueue.get(i).getPlayListItem() == item && mDownloadQueue.get(i).getAction()==action){
					LogUtil.d(getClass().getName(),"add to download queue failed: duplicated track "+item);
					return;
				}
			}
			DownloadJob2 downloadJob = null;
			if(action == 3){
				downloadJob = new DownloadJob2(0,item,DownloadJob2.DOWNLOADTYPE_BUFFER);
			}else{
				downloadJob = new DownloadJob2(0,item,DownloadJob2.DOWNLOADTYPE_PLAY);
			}
			
			downloadJob.setAction(action);
			if(item.isPaused() && action == 0){
				downloadJob.setAction((short) 2);
			}
			// The job is queued before the check, so a running service can pick it up; a new
			// service is started only when no job has status 1.
			mDownloadQueue.add(downloadJob);
			DownloadJob2 currJob = getProcessingDownloadJob();
			if(currJob!=null){ //已经有服务在下载了
				LogUtil.d(getClass().getName(),"there is a download being processing: "+getProcessingDownloadJob().getPlayListItem().getTitle()+" "+item);
				return;
			}
			mContext.startService(new Intent(mContext,DownloadService2.class).setAction("add_to_download"));
			LogUtil.d(getClass().getName(),"Start a new download service " +" " + item);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}
	}
	
	public DownloadJob2 getFirstDownloadJob() {
		// The first pass prefers waiting play jobs (action 0 or 2) over buffer jobs. With [X
		// action 3, Y action 0], both waiting, Y is returned; the second pass takes any waiting
		// job.
		try {
			for (Iterator iterator = mDownloadQueue.iterator(); iterator.hasNext();) {
				DownloadJob2 downloadJob = (DownloadJob2) iterator.next();
				if(downloadJob.getAction()==0 || downloadJob.getAction()==2){
					if(downloadJob.getProcessingStatus() == 0){
						return downloadJob;
					}
				}
			}
			
			for (Iterator iterator = mDownloadQueue.iterator(); iterator.hasNext();) {
				DownloadJob2 downloadJob = (DownloadJob2) iterator.next();
				if(downloadJob.getProcessingStatus() == 0){
					return downloadJob;
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}
		return null;
	}
	
	@Override
	public DownloadJob2 getProcessingDownloadJob() {
		try {
			for (Iterator iterator = mDownloadQueue.iterator(); iterator.hasNext();) {
				DownloadJob2 downloadJob = (DownloadJob2) iterator.next();
				if(downloadJob.getProcessingStatus() == 1){
					return downloadJob;
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}
		return null;
	}

	@Override
	public void addToInstantDownloadQueue(PlayListItem item) {
		LogUtil.d(getClass().getName(),"add to instant download queue: "+item.getTitle()+" "+item);
		try {
			boolean isBufferItem = false;
			// A local URL ending in ".cache" marks a buffered file.
			if(item.getLocalUrl()!=null && item.getLocalUrl().endsWith(".cache")){
				isBufferItem = true;
			}
			//重复下载，直接返回
			if(item.isDownloaded() && item.isFileExists() && isBufferItem){
				LogUtil.d(getClass().getName(),"the track has been downloaded: "+item.getTitle()+" "+item);
				return;
			}
			for (int i = 0; i < mInstantDownloadQueue.size(); i++) {
				// In this queue, duplicates are matched by identity alone, whatever their action.
				if(mInstantDownloadQueue.get(i).getPlayListItem() == item ){
					LogUtil.d(getClass().getName(),"add to instant download queue failed: duplicated track "+item);
					return;
				}
			}
			DownloadJob2 downloadJob = new DownloadJob2(0,item,DownloadJob2.DOWNLOADTYPE_DOWNLOAD);
			downloadJob.setAction((short) 0);
			mInstantDownloadQueue.add(downloadJob);
			DownloadJob2 currJob = getProcessingInstantDownloadJob();
			if(currJob!=null){ //已经有服务在下载了
				LogUtil.d(getClass().getName(),"there is a instant download being processing: "+getProcessingInstantDownloadJob().getPlayListItem().getTitle()+" "+item);
				return;
			}
			mContext.startService(new Intent(mContext,DownloadService2.class).setAction("instant_download"));
			LogUtil.d(getClass().getName(),"Start a new instant download service " +" " + item);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}
	}
	
	public ArrayList<DownloadJob2> getInstantDownloadQueue(){
		// Returns the live list itself, so changes made by callers change the queue.
		return mInstantDownloadQueue;
	}
	
	@Override
	public DownloadJob2 getFirstInstantDownloadJob() {
		try {
			// Only the head is checked: if it is not waiting, null is returned even when later
			// jobs are waiting.
			if(mInstantDownloadQueue.size()>0 && mInstantDownloadQueue.get(0).getProcessingStatus() == 0){
				return mInstantDownloadQueue.get(0);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}
		return null;
	}
	
	@Override
	public void removeInstantDownloadJob(DownloadJob2 job) {
		try {
			mInstantDownloadQueue.remove(job);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}
	}
}
