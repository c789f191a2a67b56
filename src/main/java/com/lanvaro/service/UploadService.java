/*
 * Runs the app's instant-upload queue as a started Android service, one job at a time. An intent
 * with the instant-upload action starts the head job of the queue kept by the application's upload
 * interface. The listener reads the server's JSON result, updates and saves that job's upload
 * record, and, after success or failure, drops the job and starts the next head. Outcomes go to a
 * Handler made in onCreate, which shows a toast and sends a broadcast. onDestroy cancels the
 * current head job.
 */
package com.lanvaro.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.api.upload.UploadListener;
import com.lanvaro.model.UploadJob;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.util.LogUtil;

import org.json.JSONObject;

public class UploadService extends Service {

	public static final String ACTION_INSTANT_UPLOAD = "instant_upload";
	public static final String EXTRA_PLAYLIST_ITEM = "playlist_item";
	/**
	 * Set to this service in onCreate and used as the Toast context inside the handler.
	 */
	private UploadService mService;
	/**
	 * Message codes that the handler switches on to pick the toast and the broadcast.
	 */
	private final int UPLOAD_SUCCESS = 0x114;
	private final int UPLOAD_FAIL = 0x115;
	private final int UPLOAD_PAUSE = 0x116;
	private Handler mHandler;
	/**
	 * Attached to each job by startUpload, so every job's end result comes back here.
	 */
	public UploadListener mInstantUploadJobListener = new UploadListener() {

		// The record updated in each branch comes from the current queue head, not from uploadJob,
		// so this relies on the ended job still being the head. A null or empty result is treated
		// as a failure.
		public void uploadEnded(UploadJob uploadJob, String strResult) {
			try {
				Message msg = new Message();
				if (strResult == null || strResult.equals("")) {
					msg.what = UPLOAD_FAIL;
					msg.obj = "上传失败";
					UploadRecord ur = LhbApplication.getInstance()
							.getUploadInterface().getFirstInstantUploadJob()
							.getmUploadRecord();
					ur.setIsDone(-1);
					ur.setUploadedSize(uploadJob.getUploadedSize());
					// The job is removed before the head is checked again, so the check finds the
					// next job and the chain carries on.
					LhbApplication.getInstance().getUploadInterface()
							.getInstantUploadQueue().remove(uploadJob);
					LhbApplication.getInstance().getDatabaseInterface()
							.updateUploadRecord(ur);
					if (LhbApplication.getInstance().getUploadInterface()
							.getFirstInstantUploadJob() != null) {
						startUpload();
					}

				} else {
					JSONObject jsonObject = new JSONObject(strResult);

					// 上传完成
					if (jsonObject.getInt("state") == 3) {
						msg.what = UPLOAD_SUCCESS;
						// 上传成功一首音频文件
						Bundle b = new Bundle();
						b.putString("msgTip", "<"
								+ uploadJob.getPlayListItem().getTitle() + ">"
								+ "上传成功");

						UploadRecord ur = LhbApplication.getInstance()
								.getUploadInterface().getFirstInstantUploadJob()
								.getmUploadRecord();
						ur.setIsDone(1);
						ur.setUploadedSize(uploadJob.getUploadedSize());
						// The trackId is copied to both the job's item and the record's item only
						// when it is present and above zero. Only then is the item added to the
						// bundle as "pi".
						if (!jsonObject.isNull("trackId")
								&& jsonObject.getInt("trackId") > 0) {
							uploadJob.getPlayListItem().setTrackId(
									jsonObject.getInt("trackId"));
							ur.getPlayListItem().setTrackId(
									jsonObject.getInt("trackId"));
							ur.getPlayListItem().setRightType(
									ur.getRightsType());
							System.out.println("上传成功返回来的trackId="
									+ jsonObject.getInt("trackId"));
							b.putSerializable("pi",
									uploadJob.getPlayListItem());
						}

						msg.obj = b;
						LhbApplication.getInstance().getUploadInterface()
								.getInstantUploadQueue().remove(uploadJob);
						LhbApplication.getInstance().getDatabaseInterface()
								.updateUploadRecord(ur);
						if (LhbApplication.getInstance().getUploadInterface()
								.getFirstInstantUploadJob() != null) {
							startUpload();
						}

						// 上传暂停
					} else if (jsonObject.getInt("state") == 2) {
						String str = "未知错误";
						if (!jsonObject.isNull("exDesc")
								&& !jsonObject.getString("exDesc").equals("")) {
							str = jsonObject.getString("exDesc");
						}

						msg.what = UPLOAD_PAUSE;
						msg.obj = "<" + uploadJob.getPlayListItem().getTitle()
								+ ">" + "上传暂停:" + str;
						System.out.println("上传暂停:" + strResult);
						UploadRecord ur = LhbApplication.getInstance()
								.getUploadInterface().getFirstInstantUploadJob()
								.getmUploadRecord();
						ur.setUploadedSize(uploadJob.getUploadedSize());
						ur.setIsDone(0);
						LhbApplication.getInstance().getDatabaseInterface()
								.updateUploadRecord(ur);

						// 上传错误
					} else if (jsonObject.getInt("state") == 0) {
						String str = "未知错误";
						if (!jsonObject.isNull("exDesc")
								&& !jsonObject.getString("exDesc").equals("")) {
							str = jsonObject.getString("exDesc");
						}

						msg.what = UPLOAD_FAIL;
						msg.obj = str;

						UploadRecord ur = LhbApplication.getInstance()
								.getUploadInterface().getFirstInstantUploadJob()
								.getmUploadRecord();
						ur.setIsDone(-1);
						ur.setUploadedSize(uploadJob.getUploadedSize());
						LhbApplication.getInstance().getUploadInterface()
								.getInstantUploadQueue().remove(uploadJob);
						LhbApplication.getInstance().getDatabaseInterface()
								.updateUploadRecord(ur);
						if (LhbApplication.getInstance().getUploadInterface()
								.getFirstInstantUploadJob() != null) {
							startUpload();
						}

					}
				}
				// Sent from the callback's thread. The handler shows toasts and sends broadcasts
				// on the thread that created it in onCreate.
				mHandler.sendMessage(msg);
			} catch (Exception ex) {
				LogUtil.e(this.getClass().getName(), "", ex);
			}
		}

		// Status 1 marks the job as uploading.
		public void uploadStarted(UploadJob uploadJob) {
			try {
				// mark the job as uploading
				uploadJob.setProcessingStatus((short) 1);

			} catch (Exception ex) {
				LogUtil.e(this.getClass().getName(), "", ex);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported. The service is driven only through start intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.i(this.getClass().getName(), "DownloadService.onCreate");
		mService = this;
		// Created in onCreate, so the listener must not report a result before the service has
		// been created.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPLOAD_SUCCESS:
					Bundle b = (Bundle) msg.obj;
					Intent intent1 = new Intent("upload_adio_complete");
					if (b != null && b.getString("msgTip") != null) {
						Toast.makeText(mService, b.getString("msgTip"), Toast.LENGTH_SHORT).show();
					}

					// 传递PlayListItem参数
					if (b != null && b.getSerializable("pi") != null) {
						intent1.putExtra("pi", b.getSerializable("pi"));
					}
					// Sent even when the bundle holds no "pi", so receivers must allow the extra
					// to be missing.
					UploadService.this.sendBroadcast(intent1);
					break;
				case UPLOAD_FAIL:
					Toast.makeText(mService, msg.obj + "", Toast.LENGTH_SHORT).show();
					UploadService.this.sendBroadcast(new Intent(
							"upload_adio_failed"));
					break;
				case UPLOAD_PAUSE:
					Toast.makeText(mService, msg.obj + "", Toast.LENGTH_SHORT).show();
					UploadService.this.sendBroadcast(new Intent(
							"upload_adio_pause"));
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			String action = intent.getAction();
			LogUtil.d(this.getClass().getName(), "UploadService.onStart - " + action);
			// Only the instant-upload action starts work. Other actions are logged and ignored.
			if (action.equals(UploadService.ACTION_INSTANT_UPLOAD)) {
				startUpload();
			}
		}
	}

	/**
	 * Only the head job is cancelled. Any jobs queued behind it stay in the queue.
	 */
	public void onDestroy() {
		super.onDestroy();
		try {
			UploadJob currentJob = LhbApplication.getInstance()
					.getUploadInterface().getFirstInstantUploadJob();
			if (currentJob != null) {
				LogUtil.i(this.getClass().getName(),
						"DownloadService.onDestroy remove jobs not finished");
				currentJob.cancel();
			}
			LogUtil.i(this.getClass().getName(), "DownloadService.onDestroy");
		} catch (Exception ex) {
			LogUtil.d(this.getClass().getName(), "", ex);
		}
	}

	/**
	 * Starts only the queue head. The jobs after it are started one by one from uploadEnded as
	 * each one finishes or fails.
	 */
	public void startUpload() {
		try {
			UploadJob uploadJob = LhbApplication.getInstance()
					.getUploadInterface().getFirstInstantUploadJob();
			if (uploadJob != null) {
				uploadJob.setListener(mInstantUploadJobListener);
				uploadJob.start();
			}
		} catch (Exception ex) {
			LogUtil.e(this.getClass().getName(), "", ex);
		}
	}

}
