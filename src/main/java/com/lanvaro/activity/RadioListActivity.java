package com.lanvaro.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.RadioListAdapter;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists radios for one user or one category, 20 per page. Pull-to-refresh reloads from page 1, and
 * a footer view loads each following page.
 */
public class RadioListActivity extends AbsListViewBaseActivity {


	static final int						MENU_MANUAL_REFRESH			= 0;
	static final int						MENU_DISABLE_SCROLL			= 1;
	static final int						MENU_SET_MODE				= 2;
	static final int						MENU_DEMO					= 3;

	private TextView tv_addRadio;
	private TextView tv_midTitle;
	private RadioListAdapter adapter;
	private View nextPageView = null;
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";

	private int page = 1;
	private ArrayList<HashMap<String,Object>> mData = new ArrayList<HashMap<String,Object>>();
	private ArrayList<RadioInfo> radioList = new ArrayList<RadioInfo>();
	private int pageSize = 20;
	private boolean isRemain = false;
	private PullToRefreshListView mPullRefreshListView;
	private Handler mHandler;
	private int radioType;
	private int tUserId;
	private TextView tvNoData;
	private ProgressBar loadDataProgressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate takes the inner layout. If it reports failure, the activity finishes
		// before any view is looked up.
		this.setContentView(R.layout.common_activity);
		Bundle b = this.getIntent().getExtras();
		boolean isCreated = super.onCreate(b, this, R.layout.radio_list_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		mHandler = new Handler();
		tvNoData = (TextView)findViewById(R.id.tvErrorMsg);
		loadDataProgressBar = (ProgressBar)findViewById(R.id.loadDataProgressBar);
		loadDataProgressBar.setVisibility(View.VISIBLE);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								  | DateUtils.FORMAT_SHOW_DATE
								  | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Do work to refresh the list here.
				page = 1;
				// A fresh data list and a null adapter make the next onPostExecute build a new
				// adapter, instead of appending page 1 to the old rows.
				mData = new ArrayList<HashMap<String,Object>>();
				adapter = null;
				new GetDataTask().execute();
			}
		});
		listView = mPullRefreshListView.getRefreshableView();
		tv_midTitle = (TextView) this.findViewById(R.id.tv_midTitle);
		tv_addRadio = (TextView)this.findViewById(R.id.tv_rightOperation);
		tv_addRadio.setText("新建频道");
		int tvWidth = tv_addRadio.getLayoutParams().width;
		// Widens the button by half, e.g. 100 becomes 150.
		tv_addRadio.getLayoutParams().width =tvWidth/2+tvWidth;
		tv_addRadio.setVisibility(View.VISIBLE);
		tv_addRadio.setOnClickListener(newAddRadiolistener);
		Intent in=this.getIntent();
		if (in.getExtras().containsKey("title")) {
			tv_midTitle.setText(in.getStringExtra("title"));
		}
		if (in.getExtras().containsKey("type")) {
			radioType = in.getIntExtra("type", 0); 
		}
		if (in.getExtras().containsKey("tUserId")) {
			tUserId = in.getIntExtra("tUserId", 0); 
		}
		// tUserId stays 0 when the extra is absent. The create-radio button only shows when the
		// listed user is the logged-in user.
		if(tUserId != LhbApplication.getInstance().getUserId()) {
			tv_addRadio.setVisibility(View.GONE);
		}
		// Posted to the main looper, so the first load starts 100 ms after onCreate has returned.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				new GetDataTask().execute();
			}
		}, 100);
		viewAction();
	}

	@Override
    public void onDestroy() {
    	// Exceptions from release are only logged, so super.onDestroy still runs.
    	try {
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
    	super.onDestroy();
    }
	
	/**
	 * Runs on the main thread. It appends the rows from radioList to mData under the keys the
	 * adapter and the click handler read. An empty first page hides the list and shows the no-data
	 * text.
	 */
	Runnable setAdapterRunnable = new Runnable() {
		public void run() {
			if (radioList != null && radioList.size() > 0) {
				for (RadioInfo ri:radioList) {
					HashMap<String,Object> map = new HashMap<String, Object>();
					map.put("radioImage", ri.getSmallImageUrl());
					map.put("creatorImage", ri.getCreatorImage());
					map.put("radioId", ri.getRadioId());
					map.put("radio", ri);
					mData.add(map);
				}
			}
			else if (page == 1 
					&& (radioList == null || radioList.size() == 0)) {
				((ListView)listView).setVisibility(View.GONE);
				
				tvNoData.setText("这个DJ还木有任何公开的频道！");
				tvNoData.setVisibility(View.VISIBLE);
			}
			//刷新下一页的状态
			if (isRemain) {
				initNextPageView(NEXT_PAGE);
			}
			if (adapter == null) {
				// Image width is 40% of the display, e.g. 1080 gives 432.
				int imgWidth = (int)(LhbApplication.getInstance().getDisplayWidth() * 0.4);
				adapter = new RadioListAdapter(RadioListActivity.this, mData, imgWidth, radioType);
				((ListView)listView).setAdapter(adapter);
			}
			else {
				//更新下
				adapter.notifyDataSetChanged();
			}
			
			loadDataProgressBar.setVisibility(View.GONE);
		}
	};

	/**
	 * Posted from worker threads to switch the footer to the last-page text.
	 */
	Runnable NextPageView_Last = new Runnable () {
		
		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	/**
	 * Reloads page 1 off the main thread, then hands the rows to setAdapterRunnable.
	 */
	public void init() {
		loadDataProgressBar.setVisibility(View.VISIBLE);
		
		new Thread() {
			public void run() {
				try {
					if (radioList != null )  {
						radioList.clear();
					}
					page = 1;
					radioList = getPlayList(page, pageSize);
					mHandler.post(setAdapterRunnable);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		}.start();
	}
	
	private void viewAction() {
		
		
		((ListView)listView).setOnItemClickListener(onItemClickListener);
		
	}

	/**
	 * The footer is inflated once and removed before it is re-added, so the list never holds two
	 * copies. Any exception here is swallowed.
	 */
	private void initNextPageView(String strDesc) {
		try {
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
			}
			else {
				((ListView)listView).removeFooterView(nextPageView);
			}
			TextView desc = (TextView)nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			// Only the next-page text gets a click listener.
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				//正常状态，有下一页需要load
				nextPageView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// isRemain is true only when the previous fetch returned at least one row.
						if (isRemain) {
							TextView desc = (TextView)nextPageView.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);
							// No second fetch starts until the footer is rebuilt.
							nextPageView.setOnClickListener(null);
							final ArrayList<HashMap<String,Object>> data = mData;
							final int nextPage = page + 1;
							new Thread() {
								public void run() {
										// The page number is advanced on the main thread, and
										// only after the fetch has succeeded.
										final ArrayList<RadioInfo> list = getPlayList(nextPage, pageSize);
										mHandler.post(new Runnable() {
											public void run() {
												// A refresh since the tap has replaced mData.
												if (data != mData) {
													return;
												}
												if (list == null && isRemain) {
													initNextPageView(NEXT_PAGE);
													return;
												}
												page = nextPage;
												radioList = list;
												setAdapterRunnable.run();
											}
										});
								}
							}.start();
						}
						else {
							mHandler.post(NextPageView_Last);
						}
					}
				});
				
			}
			((ListView)listView).addFooterView(nextPageView);
		} catch (Exception e) {
			
		}
	}

	

	
	//获取频道列表
	private ArrayList<RadioInfo> getPlayList(int page, int pageSize) {
		// radioType 2 fetches favourites, 0 and 1 fetch the user's radios, and any other value is
		// passed on as a category. Type 0 results are also stored in the application. Returns null
		// after any failure.
		try {
			ArrayList<RadioInfo> list = new ArrayList<RadioInfo>();
			int userId = LhbApplication.getInstance().getUserId();
			if (radioType == 2) {
				list = LhbApplication.getInstance().getPersonalRadioApi().queryFavListByUser(userId, tUserId, page, pageSize);
			}
			else if (radioType==0 || radioType==1) {
				list = LhbApplication.getInstance().getPersonalRadioApi().queryRadioListByUser(userId, tUserId, page, pageSize);
				//保存我的频道列表
				if (radioType==0) {
					LhbApplication.getInstance().setPersonalRadioList(list);
				}
			}
			else {
				list = LhbApplication.getInstance().getPersonalRadioApi().queryRadioList(userId, radioType, page, pageSize);
			}
			
			// A null or empty page ends paging and switches the footer to the last-page text.
			if (list == null || list.size() == 0) {
				isRemain = false;
				mHandler.post(NextPageView_Last);
				return list;
			}
			isRemain = true;
			return list;
		} catch (LhbException e) {
				// This runs on a worker thread, so the toast is posted to the handler.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						ToastUtil.showMessage(RadioListActivity.this, e.getDesc());
					}
				});
		} 
		catch (IOException e) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						ToastUtil.showMessage(RadioListActivity.this, "你的网络不给力，请稍后再试！");
					}
				});
		}catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return null;
	}
	
	/**
	 * Used for the first load and for pull-to-refresh. It fetches the current page in the
	 * background.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<RadioInfo>> {

		@Override
		protected ArrayList<RadioInfo> doInBackground(Void... params) {
			try {
				ArrayList<RadioInfo> list = new ArrayList<RadioInfo>();
				int userId = LhbApplication.getInstance().getUserId();
				if (radioType == 2) {
					list = LhbApplication.getInstance().getPersonalRadioApi().queryFavListByUser(userId, tUserId, page, pageSize);
				}
				else if (radioType==0 || radioType==1) {
					list = LhbApplication.getInstance().getPersonalRadioApi().queryRadioListByUser(userId, tUserId, page, pageSize);
					//保存我的频道列表
					if (radioType==0) {
						LhbApplication.getInstance().setPersonalRadioList(list);
					}
				}
				else {
					list = LhbApplication.getInstance().getPersonalRadioApi().queryRadioList(userId, radioType, page, pageSize);
				}
				return list;
			} catch (LhbException e) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							ToastUtil.showMessage(RadioListActivity.this, e.getDesc());
						}
					});
			} 
			catch (IOException e) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							ToastUtil.showMessage(RadioListActivity.this, "你的网络不给力，请稍后再试！");
						}
					});
			}catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
			
			// After an exception, no rows are returned.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<RadioInfo> result) {
			
			// Runs on the main thread.
			if (result != null && result.size() > 0) {
				for (RadioInfo ri:result) {
					HashMap<String,Object> map = new HashMap<String, Object>();
					map.put("radioImage", ri.getSmallImageUrl());
					map.put("creatorImage", ri.getCreatorImage());
					map.put("radioId", ri.getRadioId());
					map.put("radio", ri);
					mData.add(map);
				}
			}
			else if (page == 1 
					&& (result == null || result.size() == 0)) {
				mPullRefreshListView.setVisibility(View.GONE);
				tvNoData.setVisibility(View.VISIBLE);
				String tips;
				// Types 2 and 8 get their own empty-state message.
				if (radioType == 2)
					tips="还没有收藏频道？赶快收藏喜欢的频道吧！";
				else if (radioType == 8)
					tips = "没听过频道？去找个喜欢的听听吧";
				else
					tips="木有频道！";
				tvNoData.setText(tips);
				loadDataProgressBar.setVisibility(View.GONE);
			}
			//刷新下一页的状态
			if (result == null || result.size() == 0) {
				isRemain = false;
				mHandler.post(NextPageView_Last);
			}
			else {
				isRemain = true;
				initNextPageView(NEXT_PAGE);
			}
			if (adapter == null) {
				int imgWidth = (int)(LhbApplication.getInstance().getDisplayWidth() * 0.4);
				adapter = new RadioListAdapter(RadioListActivity.this, mData, imgWidth, radioType);
				((ListView)listView).setAdapter(adapter);
				loadDataProgressBar.setVisibility(View.GONE);
			}
			else {
				//更新下
				adapter.notifyDataSetChanged();
			}
			// Ends the pull-to-refresh indicator on every result, empty or not.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// The item is one of the maps built from RadioInfo. radioId must be an Integer, or
				// the cast throws and the click is only logged.
				HashMap<String,Object> dimap = (HashMap<String,Object>)parent.getAdapter().getItem(position);
				int radioId = (Integer)dimap.get("radioId");
				// The player opens only when checkDJLiving returns false. The id goes in as a
				// string extra.
				if(!LiveUtil.checkDJLiving(RadioListActivity.this, radioId)){
					Intent i = new Intent();
					i.setClass(RadioListActivity.this, LhbPlayerActivity.class);
					i.putExtra("radioId", radioId+"");
					RadioListActivity.this.startActivity(i);
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};   
	private View.OnClickListener newAddRadiolistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				Intent in = new Intent(RadioListActivity.this,ChannelEditActivity.class);
				RadioListActivity.this.startActivity(in);
				// Zero resources turn off the transition animation.
				RadioListActivity.this.overridePendingTransition(0,0);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

		

	
	};
		
}
