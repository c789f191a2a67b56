/*
 * Declares the instant upload queue for PlayListItems with their UploadRecords: adding a track
 * (optionally starting it), reading the queue and its jobs, removing one by job or by item, and
 * three cancel operations covering the current upload or all unfinished ones.
 */
package com.lanvaro.api.upload;

import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.UploadJob;
import com.lanvaro.model.UploadRecord;

import java.util.ArrayList;

/**
 * 上传队列接口
 *
 */
public interface IUploader {
    /**
     * 增加一首曲目到即时上传队列
     *
     * @param playListItem
     * @param mUploadRecord
     * @param start
     */
    boolean addToInstantUploadQueue(PlayListItem playListItem, UploadRecord mUploadRecord, boolean start);

    /**
     * 获取即时上传队列
     */
    ArrayList<UploadJob> getInstantUploadQueue();

    /**
     * 获取正在处理上传的即时队列的第一项
     */
    UploadJob getProcessingInstantUploadJob();

    /**
     * 获取即时上传的第一条曲目
     */
    UploadJob getFirstInstantUploadJob();

    /**
     * 移除一首曲目
     *
     * @param job
     */
    void removeInstantUploadJob(UploadJob job);

    void removeInstantUploadJob(PlayListItem Item);

    /**
     * 主动取消当前上传
     */
    void cancelCurrent();

    /**
     * 静默取消所有未完成上传（包括当前上传与未开始上传）
     */
    void cancelAllInstance();

    /**
     * 主动取消所有未完成上传（包括当前上传与未开始上传）
     */
    void cancelAll();
}
