/*
 * Shows the live download queue as a list and lets the user remove queued jobs. onCreate builds
 * the list once through initView, then keeps it current from two sources: a TimerTask every 500 ms
 * and a "refresh_downloadstatus" broadcast. Both post mRefreshView to mHandler, so refreshView
 * runs on the UI thread. refreshView rebuilds listViewItem in place from the application's
 * download queue and notifies the adapter that holds the same list. onDestroy undoes the setup: it
 * unregisters the receiver, releases the adapter, recycles bitmaps, cancels the timer and unbinds
 * drawables.
 */
package com.lanvaro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.DownloadJob2;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadManagerActivity extends NewCommonActivity {
	private ListView downloadListview;
	/**
	 * Backing rows shared with downloadAdapter, each a map keyed by the adapter's from-keys. The
	 * list object must stay the same, because refreshView clears and refills it rather than
	 * replacing it.
	 */
	private ArrayList<HashMap<String, Object>> listViewItem;
	private ShareDialogAdapter downloadAdapter;
	private TextView tv_title;
	private Handler mHandler;
	private Timer mTimer;
	private StatusTimer mStatusmer;

	/**
	 * Runs on the timer's background thread, so it only posts the refresh to mHandler instead of
	 * touching views.
	 */
	class StatusTimer extends TimerTask {
		@Override
		public void run() {
			mHandler.post(mRefreshView);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Bundle b = this.getIntent().getExtras();
		// The parent's onCreate reports whether it set up the downloading layout. On false, the
		// screen shows a toast and closes before any field below is initialized.
		boolean isCreated = super.onCreate(b, this,
				R.layout.downloading_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			downloadListview = (ListView) findViewById(R.id.lvDownloadManagerListView);
			listViewItem = new ArrayList<HashMap<String, Object>>();

			IntentFilter flushFilter = new IntentFilter(
					"refresh_downloadstatus");
			this.registerReceiver(mRefreshReceiver, flushFilter);

			tv_title = (TextView) this.findViewById(R.id.tv_midTitle);
			tv_title.setText("正在下载的音乐");

			mHandler = new Handler();
			// Daemon timer, so it does not keep the process alive; the first refresh fires
			// immediately, then every 500 ms until onDestroy cancels it.
			mTimer = new Timer(true);
			if (mTimer != null) {
				mStatusmer = new StatusTimer();
				mTimer.schedule(mStatusmer, 0, 500);
			}
			this.initView();
		}
	}
	/**
	 * Each cleanup step has its own try, so one failing step does not skip the later ones or
	 * super.onDestroy. For example, unregisterReceiver throws when onCreate bailed out before
	 * registering.
	 */
	@Override
	public void onDestroy() {
		try {
			ScreenManager.getActivities().remove(this);
		} catch (Exception ex) {
			LogUtil.d(this.getClass().getName(), "", ex);
		}

		try {
			unregisterReceiver(mRefreshReceiver);
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		try {
			if (downloadAdapter != null) {
				downloadAdapter.release();
				downloadAdapter = null;
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		try {
			if ((listViewItem != null) && (listViewItem.size() > 0)) {
				Bitmap bm;
				for (int i = 0; i < listViewItem.size(); i++) {
					// Only rows whose image is a Bitmap are recycled. Rows built in this class
					// hold a drawable id or a path string, so those are skipped.
					if (listViewItem.get(i).get("itemImage") instanceof Bitmap) {
						bm = (Bitmap) listViewItem.get(i).get("itemImage");
						bm.recycle();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}

		try {
			mTimer.cancel();
			LhbApplication.getInstance().unbindDrawables(findViewById(R.id.RootView));
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	/**
	 * Back closes this screen without animation only when more than one activity is tracked.
	 * Otherwise it returns false, so the key event is not consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			ScreenManager sm = ScreenManager.getScreenManager();
			if (sm.getActivities().size() > 1) {
				ScreenManager sm1 = ScreenManager.getScreenManager();
				sm1.getActivities().remove(this);
				this.finish();
				this.overridePendingTransition(0, 0);
				return true;
			}
		}
		return false;
	}

	/**
	 * Lets other components force a refresh at once instead of waiting for the next timer tick.
	 */
	BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("refresh_downloadstatus")) {
				mHandler.post(mRefreshView);
			}
		}
	};

	Runnable mRefreshView = new Runnable() {
		@Override
		public void run() {
			try {
				refreshView();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * For every row, cancels the job if its processing status is 1, then removes it from the
	 * queue. A failed cancel is ignored so the removal still happens, and the finally block
	 * refreshes the list even if the loop stops early.
	 */
	private void cancelAll() {
		try {
			for (int i = 0; i < listViewItem.size(); i++) {
				DownloadJob2 job = (DownloadJob2) listViewItem.get(i).get(
						"downLoad");
				try {
					if (job.getProcessingStatus() == 1) {
						job.cancel();
					}
				} catch (Exception ex) {
				}
				LhbApplication.getInstance().getDownloadInterface().removeInstantDownloadJob(job);
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		} finally {
			refreshView();
		}
	}

	public void onClickHome(View target) {
		LhbApplication.getInstance().finishActivity();
		this.finish();
		this.overridePendingTransition(0, 0);
	}

	/**
	 * Does nothing while downloadAdapter is null, which it stays when initView found an empty
	 * queue.
	 */
	private void refreshView() {
		try {
			if (downloadAdapter != null) {
				listViewItem.clear();
				ArrayList<DownloadJob2> jobs = LhbApplication.getInstance().getDownloadInterface().getInstantDownloadQueue();
				for (DownloadJob2 job : jobs) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					PlayListItem playListItem = job.getPlayListItem();
					String imageUrl = playListItem.getLocalImageUrl();
					// A null or empty path, a missing file, or a failure while checking all fall
					// back to the ic_radio drawable id; only an existing file's path string is
					// stored. Example: a path "/x/a.jpg" whose file does not exist gives ic_radio.
					if (imageUrl == null || imageUrl.length() == 0) {
						map.put("itemImage", R.drawable.ic_radio);
					} else {
						try {
							File f = new File(playListItem.getLocalImageUrl());
							if (f.exists()) {
								map.put("itemImage",
										playListItem.getLocalImageUrl());
							} else {
								map.put("itemImage", R.drawable.ic_radio);
							}
						} catch (Exception ep) {
							map.put("itemImage", R.drawable.ic_radio);
						}
					}
					map.put("songtitle", playListItem.getTitle());
					map.put("singer", playListItem.getCreator());
					map.put("progressbar", job.getProgress());
					// The job is stored under both "downLoad" and "id_delBtn"; onClickCancel
					// expects the clicked view's tag to be this job.
					map.put("downLoad", job);
					map.put("id_delBtn", job);
					listViewItem.add(map);
				}
				downloadAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Builds the first rows the same way refreshView does, then sets the adapter and click
	 * listener. The adapter is only created when the queue holds at least one job.
	 */
	private void initView() {
		try {
			ArrayList<DownloadJob2> jobs = LhbApplication.getInstance().getDownloadInterface().getInstantDownloadQueue();
			for (DownloadJob2 job : jobs) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				PlayListItem playListItem = job.getPlayListItem();
				String imageUrl = playListItem.getLocalImageUrl();
				if (imageUrl == null || imageUrl.length() == 0) {
					map.put("itemImage", R.drawable.ic_radio);
				} else {
					try {
						File f = new File(playListItem.getLocalImageUrl());
						if (f.exists()) {
							map.put("itemImage",
									playListItem.getLocalImageUrl());
						} else {
							map.put("itemImage", R.drawable.ic_radio);
						}
					} catch (Exception ep) {
						map.put("itemImage", R.drawable.ic_radio);
					}
				}
				map.put("songtitle", playListItem.getTitle());
				map.put("singer", playListItem.getCreator());
				map.put("progressbar", job.getProgress());
				map.put("downLoad", job);
				map.put("id_delBtn", job);
				listViewItem.add(map);
				downloadAdapter = new ShareDialogAdapter(this, listViewItem,
						R.layout.downloading_item, new String[] { "itemImage",
								"songtitle", "singer", "downLoad",
								"progressbar", "id_delBtn" }, new int[] {
								R.id.itemImage, R.id.itemDescription,
								R.id.singerName, R.id.downLoad,
								R.id.progressbar, R.id.id_delBtn },
						R.layout.downloading_item);
				downloadListview.setAdapter(downloadAdapter);
				downloadListview
						.setOnItemClickListener(new PlayListItemClickListener());
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	class PlayListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	}

	public void toCurrentPalylist(View v) {
	}

	public void toLabel(View v) {
	}


	/**
	 * Removes a job only when its processing status is not 1, then refreshes the list at once. A
	 * job with status 1 stays, and a toast says a downloading song cannot be cancelled.
	 */
	public void onClickCancel(View target) {
		try {
			DownloadJob2 job = (DownloadJob2) target.getTag();
			if (job.getProcessingStatus() != 1) {
				LhbApplication.getInstance().getDownloadInterface().removeInstantDownloadJob(job);
				refreshView();
			} else {
				Toast.makeText(this, "下载中的歌曲无法取消", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}
}
