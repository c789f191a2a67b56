/*
 * Keeps an in-memory queue of instant upload jobs for playlist tracks and lets callers add, look
 * up, remove and cancel them. addToInstantUploadQueue rejects a track already queued (matched by
 * track id), writes the upload record through the application's database interface, and only when
 * that write reports success appends a new job and, if asked, starts UploadService with the
 * "instant_upload" action. The job being worked on is found by scanning for processing status 1,
 * not by its position, so it can differ from the first job. Most methods catch and log exceptions
 * instead of throwing them.
 */
package com.lanvaro.api.upload;

import android.content.Context;
import android.content.Intent;

import com.lanvaro.LhbApplication;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.UploadJob;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.service.UploadService;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;

public class UploaderImpl implements IUploader {

    private Context                mContext;
    /**
     * Jobs in the order they were added; getInstantUploadQueue hands out this same list object, so
     * changes made through it change this queue too.
     */
    private ArrayList<UploadJob>   mInstantUploadJobQueue;

    public UploaderImpl(Context context) {
        mContext = context;
        mInstantUploadJobQueue = new ArrayList<UploadJob>();
    }

    @Override
    public void cancelAllInstance() {
        LogUtil.d(getClass().getName(), "cancel all instance upload ");
        try {
            // The first job is taken before clear() so it can still be cancelled after the list is
            // emptied; it is the job at index 0, not necessarily the one with processing status 1.
            UploadJob currJob = this.getFirstInstantUploadJob();
            this.mInstantUploadJobQueue.clear();
            if (currJob != null) {
                currJob.cancel();
                this.mInstantUploadJobQueue.remove(currJob);
            }
        } catch (Exception e) {
            LogUtil.e(this.getClass().getName(), "", e);
        }

    }

    @Override
    public void cancelAll() {
        LogUtil.d(getClass().getName(), "cancel all upload ");
        try {
            // Only the job marked as processing is cancelled; jobs still waiting are removed from
            // the list without being cancelled.
            UploadJob currJob = getProcessingInstantUploadJob();
            if (currJob != null) {
                currJob.cancel();
                this.mInstantUploadJobQueue.remove(currJob);
            }

            if (this.mInstantUploadJobQueue.size() > 0) {
                int i = 0;
                // removing at index 0 shifts the rest down, so the index stays fixed
                while (i < mInstantUploadJobQueue.size()) {
                    this.mInstantUploadJobQueue.remove(i);
                }
            }
        } catch (Exception e) {
            // Clearing here means that if a step above fails part way, the queue still ends up
            // empty.
            this.mInstantUploadJobQueue.clear();
            LogUtil.e(this.getClass().getName(), "", e);
        }

    }

    @Override
    public void cancelCurrent() {
        LogUtil.d(getClass().getName(), "cancel current upload ");
        try {
            // With no processing job this is null, so cancel() throws a NullPointerException that
            // the catch below logs, and the queue stays unchanged.
            UploadJob currJob = getProcessingInstantUploadJob();
            currJob.cancel();
            this.mInstantUploadJobQueue.remove(currJob);
        } catch (Exception e) {
            LogUtil.e(this.getClass().getName(), "", e);
        }
    }

    public void removeuploadJob(UploadJob job) {
        try {
            this.mInstantUploadJobQueue.remove(job);

        } catch (Exception e) {
            LogUtil.e(this.getClass().getName(), "", e);
        }
    }

    @Override
    public boolean addToInstantUploadQueue(PlayListItem item, UploadRecord ur,
            boolean start) {
        LogUtil.d(getClass().getName(), "add to instant upload queue: "
                + item.getTitle() + " " + item);
        boolean result = false;

        try {
            // Duplicate check by track id; on a match it returns false before anything is written
            // to the database.
            for (int i = 0; i < mInstantUploadJobQueue.size(); i++) {
                if (mInstantUploadJobQueue.get(i).getPlayListItem()
                        .getTrackId() == item.getTrackId()) {
                    LogUtil.d(
                            getClass().getName(),
                            "add to instant upload queue failed: duplicated track "
                                    + item);
                    return result;
                }
            }
            // The record is saved first; if updateUploadRecord returns false, no job is queued and
            // the method returns false.
            if (LhbApplication.getInstance().getDatabaseInterface()
                    .updateUploadRecord(ur)) {
                UploadJob uploadJob = new UploadJob(0, item,
                        UploadJob.UPLOADTYPE_UPLOAD);
                uploadJob.setAction((short) 0);
                uploadJob.setmUploadRecord(ur);
                mInstantUploadJobQueue.add(uploadJob);
                // This only logs; the new job is queued behind the running one either way.
                if (getProcessingInstantUploadJob() != null) {
                    LogUtil.d(
                            getClass().getName(),
                            "there is a instant upload being processing: "
                                    + getProcessingInstantUploadJob()
                                            .getPlayListItem().getTitle() + " "
                                    + item);
                }
                // With start false, the job just waits in the list; the log line below is written
                // in both cases.
                if (start) {
                    Intent intent = new Intent(mContext, UploadService.class);
                    intent.setAction("instant_upload");
                    mContext.startService(intent);
                }
                LogUtil.d(getClass().getName(), "Start a new instant upload service  "
                        + item);
                result = true;

            }

        } catch (Exception e) {
            LogUtil.e(this.getClass().getName(), "", e);
            // An exception thrown after the add still gives false, even though the job stays in
            // the queue.
            result = false;
        }
        return result;
    }

    @Override
    public ArrayList<UploadJob> getInstantUploadQueue() {
        return mInstantUploadJobQueue;
    }

    @Override
    public UploadJob getFirstInstantUploadJob() {
        try {
            // An empty queue gives null.
            if (mInstantUploadJobQueue.size() > 0) {
                return mInstantUploadJobQueue.get(0);
            }

        } catch (Exception e) {
            LogUtil.e(this.getClass().getName(), "", e);
        }
        return null;
    }

    @Override
    public UploadJob getProcessingInstantUploadJob() {
        try {
            for (UploadJob job : mInstantUploadJobQueue) {
                // status 1 marks the job currently being uploaded
                if (job.getProcessingStatus() == 1) {
                    return job;
                }
            }
        } catch (Exception e) {
            LogUtil.e(this.getClass().getName(), "", e);
        }
        return null;
    }

    @Override
    public void removeInstantUploadJob(UploadJob job) {
        try {
            this.mInstantUploadJobQueue.remove(job);
        } catch (Exception e) {
            LogUtil.e(this.getClass().getName(), "", e);
        }
    }

    @Override
    public void removeInstantUploadJob(PlayListItem playListItem) {
        try {
            if (mInstantUploadJobQueue != null
                    && mInstantUploadJobQueue.size() > 0) {
                // The break is needed: removing from the list inside a for-each loop would make
                // the next iteration throw ConcurrentModificationException, so only the first job
                // with a matching track id is removed.
                for (UploadJob job : mInstantUploadJobQueue) {
                    if (job.getPlayListItem().getTrackId() == playListItem
                            .getTrackId()) {
                        this.mInstantUploadJobQueue.remove(job);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(this.getClass().getName(), "", e);
        }
    }
}
