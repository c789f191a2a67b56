/*
 * Pages through the gift list already held by LhbApplication, fifty entries at a time, instead of
 * querying a server. getData runs on the calling thread and appends the next slice to giftData,
 * then posts setAdapterRunnable, or posts a toast when no rows remain. If the held list is null or
 * empty, the list view is hidden and a no-data text is shown instead. Each pull from the end loads
 * the next slice, and a "gotMicReturn" broadcast closes the screen.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我收到的礼物
 * 
 * 
 */
public class MyLiveGiftActivity extends BaseFragmentActivity {
	private Activity mActivity;
	/** 上下滑动 */
	private PullToRefreshListView mPullToRefreshListView;
	private ListView lv_gift;
	private TextView tv_noData;
	private CommonAdapter adapter;
	private Handler mHandler;
	// 每页大小
	private static final int PAGESIZE = 50;
	private TextView tv_midTitle;
	private ArrayList<HashMap<String, Object>> giftData = null;
	private int page = 1;
	// 接口查询异常信息
	private String excep = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.my_gifts_activity);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		initView();
		initData();
		viewAction();
	}

	@Override
	protected void onDestroy() {
		try {
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		try {
			// Has its own try because unregisterReceiver throws if the receiver is not registered,
			// and super.onDestroy must still run.
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	private void initView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.mPullToRefreshListView);
		// Only the pull-up gesture is enabled, so every refresh loads the next slice.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		lv_gift = mPullToRefreshListView.getRefreshableView();
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("我收到的礼物");
		tv_noData = (TextView) findViewById(R.id.tv_noData);
		IntentFilter filter = new IntentFilter();
		filter.addAction("gotMicReturn");
		this.registerReceiver(mReceiver, filter);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		mHandler = new Handler();
		giftData = new ArrayList<HashMap<String, Object>>();
		loadData(false);
	}

	private void viewAction() {
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// loadData ignores its flag; the slice is chosen from the adapter's count and
				// page.
				loadData(true);
			}
		});
	}

	/**
	 * 加载礼物数据
	 */
	public void loadData(boolean isNext) {
		try {
			getData();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	// 从本地礼物列表中按页取数据
	private void getData() {
		try {
			int start = 0;
			ArrayList<HashMap<String, Object>> giftList = LhbApplication.getInstance().getGiftList();
			if (giftList != null && giftList.size() > 0) {
				if (adapter != null) {
					// Before the first adapter exists, start stays 0; after that, the slice begins
					// after the items the adapter reports.
					start = adapter.getCount();
				}
				// Example with 120 held gifts, if the adapter reports every appended row. The
				// first call takes 0 to 50 and the second takes 50 to 100. The third clamps end
				// from 150 to 120 and takes 100 to 120. A fourth gets an empty slice and shows the
				// no-more-data toast.
				int end = page * PAGESIZE;
				if (giftList.size() < start) {
					excep = "没有更多的数据";
					mHandler.post(exceptionRunnable);
				} else {
					if (giftList.size() < end) {
						end = giftList.size();
					}
					// When start equals the size, the slice is empty and the else branch below
					// handles it.
					List<HashMap<String, Object>> mData = giftList.subList(start, end);
					if (mData != null && mData.size() > 0) {
						giftData.addAll(mData);
						mHandler.post(setAdapterRunnable);
					} else {
						excep = "没有更多的数据";
						mHandler.post(exceptionRunnable);
					}
				}
				// page is recomputed from the appended row count rather than incremented, e.g. 120
				// rows give 120 / 50 + 1 = 3.
				page = giftData.size() / PAGESIZE + 1;
			} else {
				mPullToRefreshListView.setVisibility(View.GONE);
				tv_noData.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	// 设置数据并刷新
	Runnable setAdapterRunnable = new Runnable() {
		public void run() {
			try {
				if (adapter == null) {
					// Six keys map in order to six views; HeadPortrait and iv_avatar both target
					// the iv_person image.
					adapter = new CommonAdapter(mActivity, giftData, R.layout.my_gifts_list_item, new String[] { "GiftName",
							"SmallImg", "HeadPortrait", "NickName", "SendTime", "iv_avatar" }, new int[] {
											R.id.tv_giftName, R.id.iv_gift, R.id.iv_person, R.id.tv_name, R.id.tv_time,
											R.id.iv_person }, R.layout.my_gifts_list_item);
					lv_gift.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				mPullToRefreshListView.onRefreshComplete();

			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	// 处理异常提醒
	Runnable exceptionRunnable = new Runnable() {
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), excep, Toast.LENGTH_SHORT).show();
				mPullToRefreshListView.onRefreshComplete();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	// 收到gotMicReturn广播时关闭页面
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only this action, and the case-insensitive check repeats that test
			// before finishing.
			if (intent.getAction().equalsIgnoreCase("gotMicReturn")) {
				finish();
			}
		}
	};
}
