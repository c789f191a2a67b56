/*
 * Shows a paged two-column grid of radio or user entries loaded from the app's API, with pull-down
 * to reload and pull-up to load more. onCreate reads target, params, title and fromGuide from the
 * intent and schedules init 50 ms later. init and showData start a GetVisitorThread, which calls
 * getPlayList off the UI thread, stores the page in listMap and posts setAdapterRunnable to
 * mHandler. That runnable merges listMap into mData, numbers the entries, builds or refreshes the
 * adapter and sizes the grid. The fields page, listMap, mData, adapter and isRemain are shared by
 * the worker thread, the UI thread and the refresh listener.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.QueryHomeRadioAdapter;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class QueryHomeRadioActivity extends NewCommonActivity {
	private Activity mContext;
	/**
	 * One-based page number. Pull-up stops once it passes 6, so at most pages 1 to 7 of pageSize
	 * entries each (140 entries) are shown.
	 */
	private int page =1;
	private TextView tvNoData;
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> listMap = new ArrayList<HashMap<String, Object>>();
	private GridView listView;
	private QueryHomeRadioAdapter adapter;
	private static MessageParser mParser;
	private int pageSize = 20;
	private TextView tv_title;
	/**
	 * 9 loads the radio list and opens the player on tap; any other value loads the user list, and
	 * 10 opens a profile on tap.
	 */
	private int target;
	private String params;
	/**
	 * Sent to the API as the list type; taken from the "Type" field of the params JSON, and 8
	 * marks a player launch as live from the index.
	 */
	private int type = 1;
	private ProgressBar loadDataProgressBar;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private String title = "推荐频道";
	/**
	 * Set by getPlayList: false when the API returns null or an empty page, which blocks further
	 * pull-ups. A failed request leaves it unchanged.
	 */
	private boolean isRemain = true;
	private boolean isFromGuide = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.common_activity);
		Intent intent0 = getIntent();
		Bundle bundle0 = intent0.getExtras();
		// The inherited overload installs the content layout and reports success; on failure a
		// toast is shown and the activity finishes.
		boolean extendSuccess = super.onCreate(bundle0, this,
				R.layout.query_home_radio_activity); 

		if (!extendSuccess) {
			Toast.makeText(QueryHomeRadioActivity.this, "出错了，请稍候再试！",
					Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			mContext = this;

			listView = (GridView) findViewById(R.id.lv_dynamic);
			loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
			loadDataProgressBar.setVisibility(View.VISIBLE);
			tvNoData = (TextView) findViewById(R.id.tvNoData);

			
			tv_title = (TextView) findViewById(R.id.tv_midTitle);

			
			Intent intent = this.getIntent();
			if(intent!=null){
				target = this.getIntent().getIntExtra("target", 0);
				if (intent.hasExtra("params")) {
					this.params = this.getIntent().getStringExtra("params");
				}
				if (intent.hasExtra("title")) {
					this.title = intent.getStringExtra("title");
				}if (intent.hasExtra("fromGuide")) {
					this.isFromGuide = true;
				}
			}
			
			
			// A missing or non-numeric "Type" is only logged, and type keeps its default of 1.
			if (params != null && !"".equals(params)) {
				try {
					JSONObject jsonObj = new JSONObject(params);

					type = Integer.valueOf(jsonObj.getString("Type"));
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
			}
			tv_title.setText(title);

			mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
			mPullRefreshScrollView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ScrollView> refreshView) {
							// Both lists are replaced with new objects, so the adapter is dropped
							// to force a new one bound to the new mData.
							adapter = null;
							isRemain = true;
							mData = new ArrayList<HashMap<String, Object>>();
							listMap = new ArrayList<HashMap<String, Object>>();
							page = 1;
							init();
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ScrollView> refreshView) {
							// onRefreshComplete is still called on an ignored pull so the refresh
							// indicator closes.
							if (page>6||!isRemain) {
								mPullRefreshScrollView
								.onRefreshComplete();
								return;
							}
							// Without an adapter, setAdapterRunnable builds a new one over the
							// existing mData and sets it on the grid, rather than notifying the
							// old one.
							adapter = null;
							page = page + 1;

							showData();
						}
					});

			mParser = MessageParser.getInstance(mContext);

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					init();
				}
			}, 50);

		}
	}

	/**
	 * Created with the activity on the UI thread, so posted runnables run there; handleMessage
	 * does nothing, and the handler is only used for post and postDelayed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	
	Runnable setAdapterRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// A first page replaces everything shown before, which is how a pull-down reload
				// clears old rows.
				if (page == 1) {
					if (mData != null) {
						mData.clear();
					}
				}

				// A failed later page is fetched again on the next pull-up.
				if (listMap == null && page > 1) {
					page = page - 1;
				}

				// Numbering continues from the current count: with 20 rows already shown, the next
				// page starts at "21.".
				if (listMap != null && listMap.size() > 0) {
					// running position label, zero-padded below 10 ("01.", "02.", ...)
					int oder = mData.size() + 1;
					for (int i = 0; i < listMap.size(); i++) {
						String order = "";
						if (oder < 10) {
							order = "0" + oder + ".";
						} else {
							order = oder + ".";
						}
						listMap.get(i).put("order", order);
						oder++;
					}
					mData.addAll(listMap);

				}

				/** 密度 */
				float density = QueryHomeRadioActivity.this.getResources().getDisplayMetrics().density;
				// Each cell is display width / 2.2 wide and 1.25 times that tall; for a 1080 px
				// display this gives 491 by 614 px. hSpace is 10 dp in pixels, for example 30 px
				// at density 3.
				int imageWidth =(int) Math.round(LhbApplication.getInstance().getDisplayWidth()/2.2);
				int imageHeight = (int) Math.round(imageWidth + imageWidth * 0.25);
				int hSpace = (int) (10 * density + 0.5f);
				if (adapter == null) {

					String[] from = { "bigImage", "title", "icon1", "value1",
							"online", "lock", "icon2", "value2" };
					int[] to = { R.id.iv_radio, R.id.tv_title, R.id.iv_icon1,
							R.id.tv_value1, R.id.iv_online, R.id.iv_lock,
							R.id.iv_icon2, R.id.tv_value2 };
					adapter = new QueryHomeRadioAdapter(mContext, mData,
							R.layout.query_home_radio_listitem, from, to,
							R.layout.query_home_radio_listitem,imageWidth,imageHeight);
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				listView.measure(0, 0); 
				// This local params is the grid's layout params, not the intent's params field.
				ViewGroup.LayoutParams params = listView.getLayoutParams(); 
				// Rows are half the entry count rounded; 21 entries give Math.round(10.5f) = 11
				// rows, so 11 × (614 + 30) = 7084 px at the sizes above.
				params.height =  Math.round(mData.size()/2.0f) * (imageHeight+hSpace);

				/** 列表项目点击事件 */
				listView.setOnItemClickListener(onItemClickListener);
				// The empty-state text replaces the grid only when no entries have been gathered
				// at all.
				loadDataProgressBar.setVisibility(View.GONE);
				if (mData != null && mData.size() == 0) {
					tvNoData.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					tvNoData.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				mPullRefreshScrollView.onRefreshComplete();
			} catch (Exception e) {
				// Any error while binding only hides the progress bar and is logged.
				loadDataProgressBar.setVisibility(View.GONE);
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}
	};

	/** 列表项目点击事件 */
	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				Intent intent = new Intent();
				// Ids are read as Integer from the row map and sent as strings.
				if (target == 10) {
					Integer userId = (Integer) map.get("userId");
					intent.setClass(QueryHomeRadioActivity.this,
							PersonInfoActivity_new.class);
					intent.putExtra("userId", userId + "");
				} else if (target == 9) {
					Integer radioId = (Integer) map.get("radioId");
					if (type==8) {
						intent.putExtra("isLiveFromIndex", true);
					}
					// When this check returns true, no screen is opened from here.
					if(LiveUtil.checkDJLiving(mContext,radioId)){
						return;
						
					}
					intent.setClass(QueryHomeRadioActivity.this, LhbPlayerActivity.class);
					intent.putExtra("radioId", radioId + "");
				}
				QueryHomeRadioActivity.this.startActivity(intent);
				// Passing 0 for both animations disables the transition.
				QueryHomeRadioActivity.this.overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}
	};

	/** 退出时一些处理操作 */
	@Override
	public void onDestroy() {
		try {
			// Lets the adapter free its resources before the activity is destroyed.
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

		super.onDestroy();
	}

	class GetVisitorThread extends Thread {
		@Override
		public void run() {
			// page is read when the thread runs, and listMap is written from this worker thread
			// before the result is handed to the UI thread.
			listMap = getPlayList(page, pageSize);
			mHandler.post(setAdapterRunnable);

		}
	}

	public void init() {
		// The old page list is cleared and replaced before a new fetch is started.
		if (listMap != null) {
			listMap.clear();
		}

		listMap = new ArrayList<HashMap<String, Object>>();
		showData();
	}

	/**
	 * 获取推荐电台列表
	 */
	private void showData() {
		GetVisitorThread gvt = new GetVisitorThread();
		gvt.start();
	}

	/**
	 * 获取推荐电台列表
	 */
	private ArrayList<HashMap<String, Object>> getPlayList(int page, int size) {
		try {
			ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
			int userId = LhbApplication.getInstance().getUserId();
			// target 9 queries radios and any other target queries users, with the same userId,
			// type, page and size.
			if (target==9) {
				result = LhbApplication.getInstance().getRadioApi().queryHomePRadioList(userId, type, page, size);
			}else{
				result = LhbApplication.getInstance().getRadioApi().queryHomeUserList(userId, type, page, size);
			}
			if (result == null||result.size()==0) {
				isRemain = false;
			}else{
				isRemain = true;
			}
			return result;
		} catch (LhbException e) {
			// Each error type gets its own handling: an API error toasts its description, an IO
			// error toasts a network message, and anything else is logged. All of them return
			// null, which setAdapterRunnable treats as a failed page.
			mHandler.post(new Runnable() {
				public void run() {
					ToastUtil.showMessage(QueryHomeRadioActivity.this,
							e.getDesc());
				}
			});
		} catch (IOException e1) {
			mHandler.post(new Runnable() {
				public void run() {
					ToastUtil.showMessage(QueryHomeRadioActivity.this,
							"你的网络不给力，请稍后再试！");
				}
			});
		} catch (Exception e1) {
			LogUtil.e(this.getClass().getName(), "", e1);
		}
		return null;

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When opened from the guide, Back opens the home tab of LhbTabActivity with the given
		// flags and finishes this screen instead of going back normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && isFromGuide) {
			Intent intent = new Intent();
			intent.setClass(this,LhbTabActivity.class);
			intent.putExtra("canPlay",false);
			intent.putExtra("tabType","homeTab");
			intent.putExtra("isClickable",false);
			intent.putExtra("hasPlayerBar",true);
			startActivity(intent);
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
