/*
 * Shows a user's gifts in a pull-to-refresh list, loaded one page of 20 at a time. Each load runs
 * on a GetGiftsThread, which calls the user API with the signed-in user, the target user from the
 * intent, the gift type and the current page. Results are added to giftData on the main thread
 * through mHandler; empty results and errors roll page back and show a toast through
 * exceptionRunnable. Pulling down resets to page 1 with an empty list, and pulling up asks for the
 * next page.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的礼物
 */
public class MyGiftsActivity extends BaseFragmentActivity {
	private ListView lv_gift;
	private TextView tv_midTitle;
	private CommonAdapter adapter;
	private int tUserId;//指定用户的id
	private ArrayList<HashMap<String, Object>> giftData = null;
	private static final int PAGESIZE = 20;
	private int page = 1;

	/**
	 * Set on the worker thread just before exceptionRunnable is posted, which reads it on the main
	 * thread.
	 */
	private String excep = "";
	private Activity mActivity;
	private Handler mHandler; // UI主线程更新UI
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Defaults to 1; replaced by the "giftId" intent extra when that extra is present.
	 */
	private int type = 1;//礼物的类型
	/**
	 * 更新列表
	 */
	Runnable setAdapterRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// adapter is null on the first load and after each pull-down, so a new adapter is
				// built; otherwise the existing one is only refreshed.
				if (adapter == null) {
					adapter = new CommonAdapter(
							mActivity,
							giftData,
							R.layout.my_gifts_list_item,
							new String[] { "GiftName", "SmallImg",
									"HeadPortrait", "NickName", "SendTime" },
							new int[] { R.id.tv_giftName, R.id.iv_gift,
									R.id.iv_person, R.id.tv_name,
									R.id.tv_time }, R.layout.my_gifts_list_item);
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
	/**
	 * 错误提示
	 */
	Runnable exceptionRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), excep,
						Toast.LENGTH_SHORT).show();
				mPullToRefreshListView.onRefreshComplete();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base onCreate and initView, since initView looks up views
		// from it.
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
		super.onDestroy();
	}

	private void initView() {
		mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.mPullToRefreshListView);
		lv_gift = mPullToRefreshListView.getRefreshableView();
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("礼物");
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			if(intent.hasExtra("giftId")){
				type = intent.getIntExtra("giftId", 0);
			}
			// Falls back to 0 when the intent has no "tUserId" extra.
			tUserId = intent.getIntExtra("tUserId", 0);
		}
		mHandler = new Handler();
		giftData = new ArrayList<HashMap<String, Object>>();
		loadData(false);

	}

	private void viewAction() {
		
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				page = 1;
				giftData.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Clearing adapter makes the next successful load build a new adapter over the
				// emptied giftData.
				adapter = null;
				loadData(false);
				
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadData(true);
				
			}
			
		});
	}

	/**
	 * 加载数据
	 */
	public void loadData(boolean isNext) {
		try {
			if(isNext){
				// The page is advanced before the thread starts, so the request asks for the next
				// page.
				page++;
			}
			
			GetGiftsThread ggt = new GetGiftsThread();
			ggt.start();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 加载信息完成异步处理
	 */
	class GetGiftsThread extends Thread {

		@Override
		public void run() {
			try {
				int userId = LhbApplication.getInstance().getUserId();
				final ArrayList<HashMap<String, Object>> mData = LhbApplication
						.getInstance().getUserApi()
						.queryUserGifts(userId, tUserId, type, page, PAGESIZE);
				if (mData != null && mData.size() > 0) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// giftData is only changed on the main thread, inside this posted
							// task.
							giftData.addAll(mData);
							// Called directly rather than posted, because this task already runs
							// on the main thread.
							setAdapterRunnable.run();
						}
					});
				} else {
					// An empty result undoes the increment, e.g. a pull-up from page 3 asks for
					// page 4 and, if that page is empty, page returns to 3.
					page--;
					excep = "没有更多的数据";
					mHandler.post(exceptionRunnable);
				}
			} catch (LhbException e) {
				page--;
				excep = e.getDesc();
				LogUtil.d(getClass().getName(), "", e);
				mHandler.post(exceptionRunnable);
			} catch (IOException e) {
				page--;
				excep = "网络不给力，请稍后再试";
				LogUtil.d(getClass().getName(), "", e);
				mHandler.post(exceptionRunnable);
			} catch (Exception e) {
				page--;
				LogUtil.d(getClass().getName(), "", e);
				excep = "未知错误";
				mHandler.post(exceptionRunnable);
			}

		}
	}

}
