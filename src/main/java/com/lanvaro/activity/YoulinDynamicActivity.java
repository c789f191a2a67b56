/*
 * Shows a pull-to-refresh feed of Dynamic entries for the current user. GetDataTask fetches page 1
 * in doInBackground through getPlayList, which chooses the all-users or the friends query from
 * dynamicType. onPostExecute hands the result to setData, which flattens each Dynamic into a map
 * in mData and builds a new YoulinDynamicAdapter over it. setData also switches between the list
 * and the no-data text. The first load is posted 200 ms after the view is created, and each pull
 * starts another task.
 */
package com.lanvaro.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.YoulinDynamicAdapter;
import com.lanvaro.model.Dynamic;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 优邻动态
 */
public class YoulinDynamicActivity extends BaseFragment{

	public Context mContext;
	public View view;
	private Handler mHandler = new Handler();
	private View nextPageView = null;
	private ArrayList<Dynamic> dynamicList = new ArrayList<Dynamic>();
	private int pageSize = 20;
	private PullToRefreshListView mPullRefreshListView;

	private ListView lv_dynamic;

	private YoulinDynamicAdapter adapter;

	private TextView tvNoData;
	private int dynamicType;
	private ProgressBar loadDataProgressBar;

	ForegroundColorSpan span1 = new ForegroundColorSpan(Color
			.parseColor("#FF7F00"));
	ForegroundColorSpan span2 = new ForegroundColorSpan(Color.GRAY);
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.mContext = this.getActivity();
		super.onCreate(savedInstanceState, this);
	}

	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = _inflater.inflate(R.layout.dynamic_inner, container, false);
		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_list_dynamic);

		loadDataProgressBar = (ProgressBar) view
				.findViewById(R.id.loadDataProgressBar);
		tvNoData = (TextView) view.findViewById(R.id.tvNoData);
		// The spinner stays visible until setData runs; setData hides it even when it fails.
		loadDataProgressBar.setVisibility(View.VISIBLE);
		// mData starts empty, so a recreated view shows only rows from its own loads.
		mData = new ArrayList<HashMap<String, Object>>();
		adapter = null;

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								mContext,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// A pull-to-refresh reloads from page 1; setData replaces the loaded rows
						// once that page arrives, and keeps them if it doesn't.
						page = 1;

						new GetDataTask().execute();
					}
				});

		// The adapter is set on the ListView inside the pull-to-refresh wrapper, not on the
		// wrapper itself.
		lv_dynamic = mPullRefreshListView.getRefreshableView();

		// The first load is posted 200 ms after the view is returned.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new GetDataTask().execute();
			}
		}, 200);

		return view;
	}

	@Override
	public void onDestroyView() {
		LhbApplication.getInstance().unbindDrawables(view);
		super.onDestroyView();
	}

	public void init() {
		new Thread() {
			@Override
			public void run() {
				try {
					if (dynamicList != null) {
						dynamicList = new ArrayList<Dynamic>();
					}
					page = 1;
					dynamicList = getPlayList(page, pageSize);
					mHandler.post(setAdapterRunnable);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}

			}
		}.start();
	}

	/**
	 * Runs on GetDataTask's background thread. A dynamicType of 3 queries every user's dynamics,
	 * and any other value queries only friends'. Any failure returns null, which setData treats as
	 * no new rows.
	 */
	private ArrayList<Dynamic> getPlayList(int page, int pageSize) {
		try {
			ArrayList<Dynamic> radioRecommendDataList = new ArrayList<Dynamic>();
			int userId = LhbApplication.getInstance().getUserId();
			if (dynamicType == 3) {
				radioRecommendDataList = LhbApplication.getInstance()
						.getUserApi().queryAllDynamic(userId, page, pageSize);
			}else{
				radioRecommendDataList = LhbApplication.getInstance()
						.getUserApi()
						.queryFriendDynamic(userId, page, pageSize);
			}
			return radioRecommendDataList;

		} catch (LhbException ex) {
			// Toasts are posted through mHandler rather than shown here, because this method runs
			// inside doInBackground.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showMessage(mContext, ex.getDesc());
				}
			});
		} catch (IOException e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showMessage(mContext, "你的网络不给力，请稍后再试！");
				}
			});
		} catch (Exception e) {
			// Other exceptions are only logged, with no toast.
			LogUtil.e(getClass().getName(), "", e);
		}

		return null;
	}

	/**
	 * Page 1 with a non-empty result replaces mData, and any other page appends to it. A null or
	 * empty result leaves mData unchanged, but the adapter is still rebuilt and the empty-state
	 * views refreshed.
	 */
	public void setData(ArrayList<Dynamic> dynamicList) {
		try {
			if (dynamicList != null && dynamicList.size() > 0) {
				if (page == 1 && mData != null) {
					mData = new ArrayList<HashMap<String, Object>>();
				}
				for (Dynamic d : dynamicList) {
					HashMap<String, Object> map = new HashMap<String, Object>();

					map.put("image", d.getToImageUrl());
					map.put("userImage", d.getHeadProtrail());
					map.put("nickName", d.getUserName());
					map.put("toId", d.getToId());
					map.put("title", d.getToTitle());
					map.put("subTitle", d.getToSunTitle());
					map.put("content", d.getActionDesc());
					map.put("typeName", d.getActionName());
					map.put("time", d.getActionTime());
					map.put("targetType", d.getActionType());
					map.put("userId", d.getUserId());
					map.put("distance", d.getDistance());
					map.put("toType", d.getToType());
					map.put("sex", d.getSex());
					map.put("toUserSex", d.getToUserSex());

					// The three booleans are stored as 1 or 0 for the adapter.
					if (d.getIsFollowed()) {
						map.put("isFollowed", 1);
					} else {
						map.put("isFollowed", 0);
					}
					if (d.isOnline()) {
						map.put("online", 1);
					} else {
						map.put("online", 0);
					}
					if (d.isToIsOnline()) {
						map.put("toOnline", 1);
					} else {
						map.put("toOnline", 0);
					}
					
					map.put("propImg", d.getPropImg());
					mData.add(map);
				}
			}
			// Each image is a third of the display width in both dimensions: a 720-wide display
			// gives 240 × 240.
			int height = LhbApplication.getInstance().getDisplayWidth() / 3;
			adapter = new YoulinDynamicAdapter(this.getActivity(), mData,
					height, height);
			lv_dynamic.setAdapter(adapter);

			loadDataProgressBar.setVisibility(View.GONE);
			// Empty mData shows tvNoData and hides the list; any other content does the reverse.
			if (mData != null && mData.size() == 0) {
				tvNoData.setVisibility(View.VISIBLE);
				mPullRefreshListView.setVisibility(View.GONE);
			} else {
				tvNoData.setVisibility(View.GONE);
				mPullRefreshListView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// On failure only the spinner is hidden, leaving the list and the no-data text as they
			// were.
			loadDataProgressBar.setVisibility(View.GONE);
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	Runnable setAdapterRunnable = new Runnable() {
		@Override
		public void run() {
		}
	};

	@Override
	public void onDestroy() {
		try {
			// The fragment is removed from ScreenManager's list, and its adapter is released
			// before the superclass tears down.
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		if (adapter != null) {
			adapter.release();
			adapter = null;
		}
		super.onDestroy();
	}

	private class GetDataTask extends
			AsyncTask<Void, Void, ArrayList<Dynamic>> {
		@Override
		protected ArrayList<Dynamic> doInBackground(Void... params) {
			// This always requests page 1, whatever the page field holds.
			return getPlayList(1, pageSize);
		}

		@Override
		protected void onPostExecute(ArrayList<Dynamic> dyList) {
			// setData catches its own exceptions, so onRefreshComplete below still resets the pull
			// header after a failed load.
			setData(dyList);
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(dyList);
		}

	}

	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";

	/**
	 * In setData, page decides whether rows replace mData (page 1) or append to it; a
	 * pull-to-refresh sets it back to 1.
	 */
	private int page = 1;

	/**
	 * These are the rows handed to the adapter, one map per Dynamic, replaced or extended by
	 * setData.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

}
