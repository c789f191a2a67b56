/*
 * Lists feed entries in a pull-to-refresh list, paging through the user API. Loading starts 50 ms
 * after onCreate and again on each pull, both through GetDataTask, which fetches page 1. Later
 * pages come from the footer click and are fetched on a plain thread. Fetched Dynamic objects land
 * in dynamicList, and setAdapterRunnable copies them into mData maps on the main thread,
 * restarting mData on page 1 and appending otherwise. The isRemain flag, set by getPlayList,
 * decides whether the footer fetches more or shows LAST_PAGE.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.YoulinDynamicAdapter;
import com.lanvaro.model.Dynamic;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PersoninfoDynamicActivity extends AbsListViewBaseActivity {

	private int tUserId;
	private int dynamicType;
	private Activity mActivity;
	private PullToRefreshListView mPullRefreshListView;
	private Handler mHandler = new Handler();
	private ArrayList<HashMap<String, Object>> mData;
	private ArrayList<Dynamic> dynamicList;
	private YoulinDynamicAdapter youlinAdapter;
	private TextView tvNoData;
	private ProgressBar loadDataProgressBar;
	/**
	 * These are the footer labels; initNextPageView compares its argument against NEXT_PAGE to
	 * decide whether to attach the click handler.
	 */
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	private View nextPageView = null;
	/**
	 * This is the last page merged into mData; it only advances when a footer fetch returns a
	 * non-null list.
	 */
	private int page = 1;
	private int pageSize = 20;
	private boolean isRemain = false;
	private TextView tv_title;
	
	public PersoninfoDynamicActivity() {
		mData = new ArrayList<HashMap<String, Object>>();
		dynamicList = new ArrayList<Dynamic>();
	}

	/**
	 * Always runs on the main thread, either posted through mHandler or called from a runnable
	 * posted there.
	 */
	Runnable setAdapterRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (dynamicList != null && dynamicList.size() > 0) {
					// A null or empty dynamicList skips this whole block, so mData keeps its rows
					// and the empty check below still runs.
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
						if (d.getIsFollowed())
							map.put("isFollowed", 1);
						else
							map.put("isFollowed", 0);
						if (d.isOnline())
							map.put("online", 1);
						else
							map.put("online", 0);

						if (d.isToIsOnline())
							map.put("toOnline", 1);
						else
							map.put("toOnline", 0);
						map.put("propImg", d.getPropImg());

						mData.add(map);
					}
				}

				// Both size arguments are a third of the display width, e.g. 1080 px gives 360.
				int height = LhbApplication.getInstance().getDisplayWidth()
						/ 3;

				// Only type 1 gets the footer, and each run sets its label back to NEXT_PAGE.
				if (dynamicType == 1)
					initNextPageView(NEXT_PAGE);
				// A refresh nulls youlinAdapter, so the next run builds a new adapter over the new
				// mData instead of notifying one bound to the old list.
				if (youlinAdapter == null) {
					youlinAdapter = new YoulinDynamicAdapter(
							PersoninfoDynamicActivity.this, mData, height, height);
					((ListView) listView).setAdapter(youlinAdapter);
				} else
					youlinAdapter.notifyDataSetChanged();

				loadDataProgressBar.setVisibility(View.GONE);
				// The no-data text replaces the list only when mData ends up empty.
				if (mData != null && mData.size() == 0) {
					tvNoData.setVisibility(View.VISIBLE);
					((ListView) listView).setVisibility(View.GONE);
				} else {
					tvNoData.setVisibility(View.GONE);
					((ListView) listView).setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				loadDataProgressBar.setVisibility(View.GONE);
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}
	};

	Runnable NextPageView_Last = new Runnable() {
		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mActivity = this;
		Bundle b = this.getIntent().getExtras();
		setContentView(R.layout.common_activity);
		// The base class inflates dynamic_action_activity into the common layout and reports
		// failure, in which case an error toast is shown and the activity closes.
		boolean isCreated = super.onCreate(b, this,
				R.layout.dynamic_action_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_list_dynamic);
			listView = mPullRefreshListView.getRefreshableView();
			loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
			tvNoData = (TextView) findViewById(R.id.tvNoData);
			loadDataProgressBar.setVisibility(View.VISIBLE);
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			tv_title.setText("动态");

			Intent intent = getIntent();
			// Each extra is read only if present, so tUserId and dynamicType otherwise stay 0.
			if (intent.getExtras() != null
					&& intent.getExtras().containsKey("tUserId"))
				tUserId = intent.getIntExtra("tUserId", 0);
			if (intent.getExtras() != null
					&& intent.getExtras().containsKey("dynamicType"))
				dynamicType = intent.getIntExtra("dynamicType", 0);
			if (intent.getExtras() != null
					&& intent.getExtras().containsKey("title"))
				tv_title.setText(intent.getStringExtra("title"));

			// Set a listener to be invoked when the list should be refreshed.
			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// Do work to refresh the list here.
							String label = DateUtils.formatDateTime(mActivity,
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							// A pull restarts from page 1 with fresh lists and no adapter, so rows
							// from earlier pages are dropped; type 3 pages hold 30 entries instead
							// of 20.
							page = 1;

							if (dynamicType == 3)
								pageSize = 30;

							mData = new ArrayList<HashMap<String, Object>>();
							dynamicList = new ArrayList<Dynamic>();
							youlinAdapter = null;
							new GetDataTask().execute();

						}
					});
			// The first load is deferred 50 ms through the handler rather than started directly
			// inside onCreate.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (dynamicType == 3)
						pageSize = 30;

					new GetDataTask().execute();
				}
			}, 50);

		}

	}

	private void initNextPageView(String strDesc) {
		try {
			// The footer view is inflated once, then removed before being re-added, so the list
			// carries at most one copy.
			if (nextPageView == null) {

				nextPageView = this.getLayoutInflater().inflate(
						R.layout.nextpage_item, null);

			} else {
				((ListView) listView).removeFooterView(nextPageView);
			}
			TextView desc = (TextView) nextPageView
					.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// isRemain is true only if the last fetch returned rows; otherwise the
						// click just switches the label to LAST_PAGE.
						if (isRemain) {
							TextView desc = (TextView) nextPageView
									.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);

							// Capturing mData's identity and the next page number here lets the
							// returned result be checked against any refresh that happened
							// meanwhile.
							final ArrayList<HashMap<String, Object>> rows = mData;
							final int nextPage = page + 1;
							new Thread() {
								@Override
								public void run() {
									final ArrayList<Dynamic> result = getPlayList(nextPage, pageSize);
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											// A pull-to-refresh since the click replaced mData, so this page is dropped.
											if (rows != mData)
												return;
											if (result != null)
												page = nextPage;
											// A null result from a failed fetch still clears
											// dynamicList, so the merge adds nothing and page
											// stays where it was.
											dynamicList = result;
											setAdapterRunnable.run();
										}
									});
								}

							}.start();
						} else {
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
			((ListView) listView).addFooterView(nextPageView);
		} catch (Exception e1) {
		}

	}

	/**
	 * Uses the per-user query for type 1 and the all-entries query otherwise, setting isRemain as
	 * a side effect on the calling thread.
	 */
	private ArrayList<Dynamic> getPlayList(int page, int pageSize) {
		try {
			ArrayList<Dynamic> list = new ArrayList<Dynamic>();

			int userId = LhbApplication.getInstance().getUserId();
			if (dynamicType == 1)
				list = LhbApplication.getInstance().getUserApi()
						.queryDynamicByUserId(userId, tUserId, page, pageSize);
			else
				list = LhbApplication.getInstance().getUserApi()
						.queryAllDynamic(userId, page, pageSize);
			// An empty or null page marks the end: isRemain goes false and the footer is told to
			// show LAST_PAGE.
			if (list == null || list.size() == 0) {
				isRemain = false;
				mHandler.post(NextPageView_Last);
			} else
				isRemain = true;
			return list;
		} catch (LhbException e) {
			// Errors are reported through toasts posted to the main thread, and the method then
			// returns null.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showMessage(PersoninfoDynamicActivity.this, e.getDesc());
				}
			});

		} catch (IOException e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showMessage(PersoninfoDynamicActivity.this, "你的网络不给力，请稍后再试！");
				}
			});

		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class GetDataTask extends
			AsyncTask<Void, Void, ArrayList<Dynamic>> {

		@Override
		protected ArrayList<Dynamic> doInBackground(Void... params) {

			// Always fetches page 1, since this task serves the first load and each refresh while
			// later pages go through the footer click.
			return getPlayList(1, pageSize);
		}

		@Override
		protected void onPostExecute(ArrayList<Dynamic> dyList) {

			dynamicList = dyList;

			// Posting defers the merge to a later main-thread turn, after onRefreshComplete below
			// has already run.
			mHandler.post(setAdapterRunnable);
			// Call onRefreshComplete when the list has been
			// refreshed.
			mPullRefreshListView.onRefreshComplete();

			super.onPostExecute(dyList);
		}
	}

}
