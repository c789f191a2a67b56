/*
 * Runs two queues of download jobs kept by the application's download interface: a regular queue
 * and an instant queue. onStart chooses the queue from the intent action, and the matching start
 * method attaches that queue's listener to the first job and starts it. When a job ends, its
 * listener's finally block removes the job, starts the next one if any remains, and broadcasts a
 * status refresh, so each queue runs one job after another. Instant jobs also report success or
 * failure through mHandler, which shows a toast and broadcasts the track id.
 */
package com.lanvaro.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.api.download.DownloadListener2;
import com.lanvaro.model.DownloadJob2;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.util.LogUtil;

public class DownloadService2 extends Service {
    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the service's main
     * looper; it stays null until then, and the instant listener posts to it.
     */
    private Handler mHandler;

    /**
     * Holds this service so the anonymous Handler has a Context for its toasts.
     */
    private DownloadService2 mService;
    /**
     * Message codes that handleMessage switches on; each message carries the title in obj and the
     * track id in arg1.
     */
    private final int DOWNLOAD_FAIL = 277;
    private final int DOWNLOAD_SUCCESS = 276;
    /**
     * Listener for the regular queue; it enriches the item from local records on start and
     * advances the queue on end.
     */
    private DownloadListener2 mDownloadJobListener = new DownloadListener2() {
        public void downloadStarted(DownloadJob2 job) {
            try {
                int trackId = job.getPlayListItem().getTrackId();
                job.getPlayListItem().setDownloadFailed(false);
                // For any action other than 2, local paths and downloaded state are copied from
                // stored records; with action 2 the item keeps its own values.
                if (job.getAction() != 2) {
                    PlayListItem localPlayListItem = LhbApplication.getInstance().getDatabaseInterface().queryFromBuffer(trackId);
                    if (localPlayListItem != null) {
                        job.getPlayListItem().setLocalImageUrl(localPlayListItem.getLocalImageUrl());
                        job.getPlayListItem().setLocalLyricUrl(localPlayListItem.getLocalLyricUrl());
                        job.getPlayListItem().setLocalUrl(localPlayListItem.getLocalUrl());
                        job.getPlayListItem().setDownloaded(localPlayListItem.isDownloaded());
                        // A record counts as downloaded only if it is flagged so and its file
                        // exists; otherwise downloaded and prepared are both reset on the job's
                        // item.
                        if (!localPlayListItem.isFileExists() || !localPlayListItem.isDownloaded()) {
                            job.getPlayListItem().setDownloaded(false);
                            job.getPlayListItem().setPrepared(false);
                        }
                        LogUtil.d(getClass().getName(), "music " + job.getPlayListItem().getTitle() + " found in buffer index: " + job.getIndex());
                    }
                    // The favorites lookup runs after the buffer lookup, so when a track is in
                    // both, the favorites paths and state overwrite the buffer ones and the item
                    // is marked as from favorites.
                    PlayListItem itemFromFavorites = LhbApplication.getInstance().getDatabaseInterface().queryFromFavorites(trackId);
                    if (itemFromFavorites != null) {
                        job.getPlayListItem().setFromFav(true);
                        job.getPlayListItem().setLocalImageUrl(itemFromFavorites.getLocalImageUrl());
                        job.getPlayListItem().setLocalLyricUrl(itemFromFavorites.getLocalLyricUrl());
                        job.getPlayListItem().setLocalUrl(itemFromFavorites.getLocalUrl());
                        job.getPlayListItem().setDownloaded(itemFromFavorites.isDownloaded());
                        if (!itemFromFavorites.isFileExists() || !itemFromFavorites.isDownloaded()) {
                            job.getPlayListItem().setDownloaded(false);
                            job.getPlayListItem().setPrepared(false);
                        }
                        LogUtil.d(getClass().getName(), "music " + job.getPlayListItem().getTitle() + " found in favorite index: " + job.getIndex());
                    }
                }
                // Status 1 marks the job as running; downloadEnded sets it back to 0.
                job.setProcessingStatus((short) 1);
                return;
            } catch (Exception e) {
                // An exception is only logged, and the status is then left unchanged.
                LogUtil.e(getClass().getName(), "", e);
            }
        }

        public void downloadEnded(DownloadJob2 job, boolean downloadOk) {
            try {
                // The general buffer cleanup runs first, whatever the outcome.
                LhbApplication.getInstance().cleanBuffer(false);
                // Three outcomes: success needs no change here; a failure flagged by isCancelFail
                // unprepares the item and drops it from the buffer; any other failure marks the
                // item failed.
                if (downloadOk || job.isCancelFail()) {
                    if (!downloadOk) {
                        job.getPlayListItem().setPrepared(false);
                        LhbApplication.getInstance().cleanBuffer(job.getPlayListItem());
                    }
                } else {
                    LogUtil.d(getClass().getName(), "Set to download failed!");
                    job.getPlayListItem().setDownloadFailed(true);
                    if (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList() != null && (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().getSelectedTrack() != null)) {
                        // Identity comparison: the buffering timeout fires only when the failed
                        // item is the same object as the player's selected track.
                        if (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().getSelectedTrack() == job.getPlayListItem()) {
                            LhbApplication.getInstance().onBufferingTimeout();
                        }
                    }
                }
                job.setProcessingStatus((short) 0);
                return;
            } catch (Exception e) {
                LogUtil.e(getClass().getName(), "", e);
            } finally {
                // Runs after the return in try and after any exception, so the queue always
                // advances. Removal comes first so getFirstDownloadJob returns the next job: with
                // queue [A, B], A ends, is removed, and B is started.
                LhbApplication.getInstance().getDownloadInterface().removeDownloadJob(job);
                if (LhbApplication.getInstance().getDownloadInterface().getFirstDownloadJob() != null) {
                    startDownload();
                }
                Intent intent = new Intent(DOWNLOAD_COMPLETE);
                LhbApplication.getInstance().sendBroadcast(intent);
            }
        }
    };
    /**
     * Listener for the instant queue; unlike the regular one, it does no buffer or favorites
     * lookup on start.
     */
    private DownloadListener2 mInstantDownloadJobListener = new DownloadListener2() {
        public void downloadStarted(DownloadJob2 job) {
            try {
                int trackId = job.getPlayListItem().getTrackId();
                job.getPlayListItem().setDownloadFailed(false);
                job.setProcessingStatus((short) 1);
                return;
            } catch (Exception e) {
                LogUtil.e(getClass().getName(), "", e);
            }
        }

        public void downloadEnded(DownloadJob2 job, boolean downloadOk) {
            // Stays true only if a usable local file is found below.
            boolean result = true;
            Message message = null;
            try {
                // Both failure branches send DOWNLOAD_FAIL; only the isCancelFail branch also
                // unprepares the item and removes it from the buffer.
                if (downloadOk || job.isCancelFail()) {
                    if (!downloadOk) {
                        job.getPlayListItem().setPrepared(false);
                        LhbApplication.getInstance().cleanBuffer(job.getPlayListItem());
                        message = new Message();
                        message.what = DOWNLOAD_FAIL;
                        message.obj = job.getPlayListItem().getTitle();
                        message.arg1 = job.getPlayListItem().getTrackId();
                        mHandler.sendMessage(message);
                    }
                } else {
                    LogUtil.d(getClass().getName(), "Set to download failed!");
                    job.getPlayListItem().setDownloadFailed(true);
                    message = new Message();
                    message.what = DOWNLOAD_FAIL;
                    message.obj = job.getPlayListItem().getTitle();
                    message.arg1 = job.getPlayListItem().getTrackId();
                    mHandler.sendMessage(message);
                }
                // 是否成功下载?
                if (job.getPlayListItem().getLocalUrl() == null || job.getPlayListItem().getLocalUrl().length() == 0 ||
                        !job.getPlayListItem().isFileExists()  || job.getPlayListItem().getLocalUrl().endsWith(".cache")) {
                    // The file counts only if the local path is non-empty, exists and does not end
                    // in ".cache"; for example, a path ending ".cache" gives false even when
                    // downloadOk is true.
                    result = false;
                }

                // When downloadOk is true but the file check failed, neither a success nor a fail
                // message is sent.
                if (downloadOk && result) {
                    message = new Message();
                    message.what = DOWNLOAD_SUCCESS;
                    message.obj = job.getPlayListItem().getTitle();
                    message.arg1 = job.getPlayListItem().getTrackId();
                    mHandler.sendMessage(message);

                    job.getPlayListItem().setDownloaded(true);
                    job.getPlayListItem().setPrepared(true);
                    job.getPlayListItem().setDownloadFailed(false);
                    LhbApplication.getInstance().add2Favorites(job.getPlayListItem());
                    LhbApplication.getInstance().sendBroadcast(new Intent(
                            "android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                            Uri.parse("file://" + job.getPlayListItem().getLocalUrl())));

                    try {
                        // Blocks the calling thread for one second between the scan broadcast and
                        // reloading the local music list.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        LogUtil.d(getClass().getName(), "", ex);
                    }

                    //重新加载本地音乐列表
                    LhbApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(true);
                }

                job.setProcessingStatus((short) 0);
                return;
            } catch (Exception e) {
                LogUtil.e(getClass().getName(), "", e);
            } finally {
                // Advances the instant queue the same way the regular listener advances its own
                // queue.
                LhbApplication.getInstance().getDownloadInterface().removeInstantDownloadJob(job);
                if (LhbApplication.getInstance().getDownloadInterface().getFirstInstantDownloadJob() != null) {
                    startInstantDownload();
                }
                Intent intent = new Intent(DOWNLOAD_COMPLETE);
                LhbApplication.getInstance().sendBroadcast(intent);
            }
        }
    };

    public static final String ACTION_INSTANT_DOWNLOAD = "instant_download";
    public static final String ACTION_ADD_TO_DOWNLOAD = "add_to_download";
    public static final String EXTRA_PLAYLIST_ITEM = "playlist_item";

    /**
     * Broadcast after every job ends, in either queue and whatever the outcome.
     */
    private static final String DOWNLOAD_COMPLETE = "refresh_downloadstatus";

    /**
     * Returning null means the service cannot be bound and works only through start intents.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        LogUtil.i(getClass().getName(), "DownloadService.onCreate");
        mService = this;
        // Each message becomes a toast plus a broadcast, download_success or download_fail, with
        // the track id under "trackId".
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case DOWNLOAD_SUCCESS: {
                        Toast.makeText(mService, "《" + msg.obj + "》下载完毕!", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent("download_success");
                        intent.putExtra("trackId", msg.arg1);
                        LhbApplication.getInstance().sendBroadcast(intent);
                        break;
                    }
                    case DOWNLOAD_FAIL: {
                        Toast.makeText(mService, "《" + msg.obj + "》下载失败!", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent("download_fail");
                        i.putExtra("trackId", msg.arg1);
                        LhbApplication.getInstance().sendBroadcast(i);
                        break;
                    }
                }
            }
        };
    }

    /**
     * A null intent is ignored; any action other than the two handled ones does nothing beyond the
     * log line.
     */
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            String str = intent.getAction();
            LogUtil.d(getClass().getName(), "DownloadService.onStart - " + str);
            // This literal equals the value of ACTION_ADD_TO_DOWNLOAD.
            if ("add_to_download".equals(str)) {
                startDownload();
            } else if (ACTION_INSTANT_DOWNLOAD.equals(str)) {
                startInstantDownload();
            }
        }
    }

    /**
     * Only the job that getProcessingDownloadJob returns is cancelled; any exception is logged at
     * debug level and not rethrown.
     */
    public void onDestroy() {
        super.onDestroy();
        try {
            DownloadJob2 job = LhbApplication.getInstance().getDownloadInterface().getProcessingDownloadJob();
            if (job != null) {
                LogUtil.i(getClass().getName(), "DownloadService.onDestroy remove jobs not finished");
                job.cancel();
            }
            LogUtil.i(getClass().getName(), "DownloadService.onDestroy");
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    /**
     * Does nothing on an empty queue. The started job stays in the queue until its downloadEnded
     * removes it.
     */
    public void startInstantDownload() {
        try {
            DownloadJob2 instantDownloadJob = LhbApplication.getInstance().getDownloadInterface().getFirstInstantDownloadJob();
            if (instantDownloadJob != null) {
                instantDownloadJob.setListener(this.mInstantDownloadJobListener);
                instantDownloadJob.start();
            }
        } catch (Exception e) {
            LogUtil.e(getClass().getName(), "", e);
        }
    }

    /**
     * Same as startInstantDownload but for the regular queue and its listener.
     */
    public void startDownload() {
        try {
            DownloadJob2 downloadJob = LhbApplication.getInstance().getDownloadInterface().getFirstDownloadJob();
            if (downloadJob != null) {
                downloadJob.setListener(mDownloadJobListener);
                downloadJob.start();
            }
        } catch (Exception e) {
            LogUtil.e(getClass().getName(), "", e);
        }
    }
}
