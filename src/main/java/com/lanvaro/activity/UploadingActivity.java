/*
 * Lists uploads still in progress as one map per upload record. Records come from the
 * application's in-memory list or, when that is empty, from the database, and each one is also
 * added to the application's instant upload queue. A receiver on the host activity rebuilds the
 * rows on progress or failure, drops the head row on completion, and marks the head row paused on
 * pause.
 */
package com.lanvaro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.UploadingAdapter;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 正在上传列表
 * 
 */
public class UploadingActivity extends BaseFragment {

	private ListView lv_playlist;
	private UploadingAdapter adapter;
	/**
	 * Row data shared with the adapter. Keys include tvTrackNo, progress, processing (1 running, 0
	 * paused) and pi, and row 0 is treated as the head of the queue.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

	/**
	 * 上传状态变化广播接收器
	 */
	public BroadcastReceiver bReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase(
						"upload_adio_progress")
						|| intent.getAction().equalsIgnoreCase(
								"upload_adio_failed")) {
					// Progress and failure rebuild every row from the stored records, so mData is
					// cleared first to avoid duplicate rows.
					if (mData != null)
						mData.clear();
					getLocalUploadRecord();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if (intent.getAction().equalsIgnoreCase(
						"upload_adio_complete")) {
					if (mData.size() > 0) {
						// Completion drops the head row and marks the next one as running, without
						// reloading records.
						mData.remove(0);
					}
					if (mData.size() > 0) {
						mData.get(0).put("processing", 1);// 有任务进入了上传，继续将任务列表中的第一个记录标记为“正在上传”
					}
					adapter.notifyDataSetChanged();
				} else if (intent.getAction().equalsIgnoreCase(
						"upload_adio_pause")) {
					// 将任务列表中的第一个记录标记为“已暂停”
					if (mData.size() > 0) {
						mData.get(0).put("processing", 0);
					}
					// 重新设置背景等信息
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter("upload_adio_progress");
		filter.addAction("upload_adio_failed");
		filter.addAction("upload_adio_complete");
		filter.addAction("upload_adio_pause");
		getActivity().registerReceiver(bReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.uploaded_playlist, container,
				false);
		lv_playlist = (ListView) view.findViewById(R.id.lv_playlist);

		getLocalUploadRecord();

		return view;
	}

	public void init() {

	}

	/**
	 * 初始化本地上传记录
	 */
	public void getLocalUploadRecord() {

		try {

			ArrayList<UploadRecord> ur;
			// 如果全局变量中已经有了上传记录，则使用全局变量
			// 如果全局变量中没有找到，则从数据库查询
			if (LhbApplication.getInstance().getUploadRecordList() != null
					&& LhbApplication.getInstance().getUploadRecordList().size() > 0) {
				ur = LhbApplication.getInstance().getUploadRecordList();
			} else {
				ur = LhbApplication.getInstance().getDatabaseInterface()
						.queryUploadRecord();
			}
			if (ur != null && ur.size() > 0) {
				int i = 0;

				// Not reset per record: once one record matches the processing job, that record
				// and every later one are queued with true.
				boolean isProcessing = false;
				for (UploadRecord u : ur) {
					i++;
					PlayListItem pi = u.getPlayListItem();
					HashMap<String, Object> map = new HashMap<String, Object>();
					// Numbers are zero-padded to two digits: the 3rd record gives "03" and the
					// 12th gives "12".
					if (i <= 9) {
						map.put("tvTrackNo", "0" + i);
					} else {
						map.put("tvTrackNo", i + "");
					}
					map.put("tvTrackTitle", pi.getTitle());
					map.put("tvTrackCreator", pi.getCreator());
					map.put("trackId", pi.getTrackId());
					map.put("uId", u.getuId());
					// Percent uploaded, truncated toward zero: 512 of 2048 gives 25, and 2047 of
					// 2048 gives 99.
					int progress = (int) (u.getUploadedSize() * 100 / u
							.getTotalSize());
					map.put("progress", progress);
					if (LhbApplication.getInstance().getUploadInterface().getProcessingInstantUploadJob() != null
							&& LhbApplication.getInstance().getUploadInterface().getProcessingInstantUploadJob()
							.getPlayListItem().getTrackId() == pi
							.getTrackId()) {
						map.put("processing", 1);
						isProcessing = true;
					} else {
						map.put("processing", 0);
					}
					map.put("pi", pi);
					mData.add(map);

					LhbApplication.getInstance().getUploadInterface()
							.addToInstantUploadQueue(pi, u, isProcessing);
				}
				// The adapter is created once, and its creation broadcasts reset_uploading_number
				// so the host screen refreshes its uploading count. Later calls only notify the
				// existing adapter.
				if (adapter == null) {
					adapter = new UploadingAdapter(getActivity(), mData);
					lv_playlist.setAdapter(adapter);
					getActivity().sendBroadcast(
							new Intent("reset_uploading_number"));
				} else {
					adapter.notifyDataSetChanged();
				}

			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		} finally {
			// The in-memory record list is emptied even after an error, so the next call reads
			// from the database.
			if (LhbApplication.getInstance().getUploadRecordList() != null)
				LhbApplication.getInstance().getUploadRecordList().clear();
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering comes first so no broadcast arrives after the adapter is nulled. The
		// adapter's mStatusmer is then cancelled and the adapter released.
		getActivity().unregisterReceiver(bReceiver);
		super.onDestroy();
		if (adapter != null && adapter.mStatusmer != null) {
			adapter.mStatusmer.cancel();
			adapter.release();
			adapter = null;
		}
	}

}
