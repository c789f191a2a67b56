/*
 * Defines two download queues, instant and normal. Each queue has an add method, a lookup for the
 * next waiting job and for the processing job, and a remove method, and the interface also offers
 * ways to cancel all or current downloads.
 */
package com.lanvaro.api.download;

import com.lanvaro.model.DownloadJob2;
import com.lanvaro.model.PlayListItem;

import java.util.ArrayList;

/**
 * 下载接口
 */
public interface IDownloader {
	 
	 void addToInstantDownloadQueue(PlayListItem item);
	 ArrayList<DownloadJob2> getInstantDownloadQueue();
	 DownloadJob2 getFirstInstantDownloadJob();
	 void removeInstantDownloadJob(DownloadJob2 job);
	 DownloadJob2 getProcessingInstantDownloadJob();
	
	 /**
	  * Action 3 queues a buffer download; any other value is treated as a play download.
	  */
	 void addToDownloadQueue(short action,PlayListItem item);
	 DownloadJob2 getFirstDownloadJob();
	 DownloadJob2 getProcessingDownloadJob();
	 void removeDownloadJob(DownloadJob2 job);
	 
	 /** 取消全部即时下载 */
	 void cancelAllInstance();
	 /** 取消全部一般下载 */
	 void cancelAll();
	 
	 /** 取消当前下载 */
	 void cancelCurrent();
}
