/*
 * Shows the gift categories of the user whose id arrives in the "tUserId" extra, in a
 * pull-to-refresh grid. Each load starts a worker thread that queries the user API with the
 * signed-in user's id and that target id. The worker appends the rows to giftData and posts a
 * Runnable through mHandler, so the adapter is built or refreshed on the main thread. Errors
 * become a message in excep, which another posted Runnable shows as a toast. Tapping a cell opens
 * MyGiftsActivity for that gift and the same target user.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的礼物分类
 * 
 * 
 */
public class MyGiftsCategoryActivity extends BaseFragmentActivity {
	private Activity mActivity;
	/** 上下滑动 */
	private PullToRefreshGridView mPullToRefreshGridView;
	private GridView gv_gift;
	private CommonAdapter adapter;
	private Handler mHandler;
	private TextView tv_midTitle;
	private ArrayList<HashMap<String, Object>> giftData = null;
	// 接口查询异常信息
	private String excep = "";
	private int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.gift_category_activity);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		// initData must follow initView, because the first query's posted Runnables call
		// onRefreshComplete on the pull view and set the adapter on the grid.
		initView();
		initData();
		viewAction();
	}

	@Override
	protected void onDestroy() {
		// Errors from releasing the adapter are only logged, so super.onDestroy still runs.
		try {
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	private void initView() {
		mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.mPullToRefreshGridView);
		gv_gift = mPullToRefreshGridView.getRefreshableView();
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("礼物");
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Falls back to 0 when the extra is absent; the value goes both to the category query and
		// on to MyGiftsActivity.
		userId = getIntent().getIntExtra("tUserId", 0);
		mHandler = new Handler();
		giftData = new ArrayList<HashMap<String, Object>>();
		loadData(false);
	}

	private void viewAction() {
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// The old list is emptied and the adapter notified before both are dropped, so the
				// grid shows no stale cells; with adapter null, the next successful load builds a
				// new adapter over the new list.
				giftData.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				giftData = new ArrayList<HashMap<String, Object>>();
				adapter = null;
				// loadData does not read its flag, so a refresh reruns the same full query.
				loadData(true);
			}
		});

		gv_gift.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// 跳转到单个礼物页面
					int giftId = (Integer) ((HashMap<String, Object>) parent.getItemAtPosition(position)).get("GiftId");
					Intent intent = new Intent();
					intent.putExtra("giftId", giftId);
					intent.putExtra("tUserId", userId);
					intent.setClass(mActivity, MyGiftsActivity.class);
					startActivity(intent);
					mActivity.overridePendingTransition(0, 0);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
					Toast.makeText(getApplicationContext(), "未知错误", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * 加载礼物数据
	 */
	public void loadData(boolean isNext) {
		try {
			GetGiftsThread giftThread = new GetGiftsThread();
			giftThread.start();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	// 查询礼物
	class GetGiftsThread extends Thread {

		@Override
		public void run() {
			try {
				// Runs on the worker thread, so every view update from here is posted to mHandler.
				ArrayList<HashMap<String, Object>> mData = LhbApplication.getInstance().getUserApi().queryGiftCategory(LhbApplication.getInstance().getUserId(), userId);
				if (mData != null && mData.size() > 0) {
					giftData.addAll(mData);
					mHandler.post(setAdapterRunnable);
				} else {
					// A null or empty reply is shown as a no-more-data message rather than
					// clearing the grid.
					excep = "没有更多的数据";
					mHandler.post(exceptionRunnable);
				}
			} catch (LhbException e) {
				excep = e.getDesc();
				LogUtil.d(getClass().getName(), "", e);
				mHandler.post(exceptionRunnable);
			} catch (IOException e) {
				excep = "网络不给力，请稍后再试";
				LogUtil.d(getClass().getName(), "", e);
				mHandler.post(exceptionRunnable);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
				excep = "未知错误";
				mHandler.post(exceptionRunnable);
			}
		}
	}

	// 设置数据并刷新
	Runnable setAdapterRunnable = new Runnable() {
		public void run() {
			try {
				if (adapter == null) {
					// GiftName, SmallImg and GiftCount map in order to the name text, image and
					// count views of each cell.
					adapter = new CommonAdapter(mActivity, giftData, R.layout.gift_category_item, new String[] { "GiftName", "SmallImg", "GiftCount" }, new int[] { R.id.tv_giftName, R.id.iv_gift, R.id.tv_giftCount },
							R.layout.gift_category_item);
					gv_gift.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				// Ends the pull indicator; exceptionRunnable does the same, so it stops after a
				// failure as well as after a success.
				mPullToRefreshGridView.onRefreshComplete();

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
				mPullToRefreshGridView.onRefreshComplete();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

}
