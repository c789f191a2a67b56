/*
 * Shows a paged list of PK pairings between two radio channels, fetched from the game API and
 * drawn in a ListView inside a pull-to-refresh scroll view. Pull-down restarts at page 1 and
 * pull-up asks for the next page; both go through init, which fetches 20 items on a worker thread
 * and posts the result to the main thread. There, pages are merged into radioList and either
 * showData rebuilds the adapter or showNodata shows the empty text. The listGen counter lets
 * results from loads started before the latest pull-down be discarded.
 */
package com.lanvaro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.dialog.ShakePKResultDialog;
import com.lanvaro.live.message.EndRockPKReq;
import com.lanvaro.model.PKRadios;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class QueryHomePKRadioListActivity extends NewCommonActivity {

	private TextView tvNodate, tv_title;
	private ListView lvRadioList;
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private Handler mHandler = new Handler();
	private PullToRefreshScrollView mPullRefreshScrollView;
	/**
	 * Cleared when a page comes back null or empty; after that, pull-up only ends the refresh
	 * animation.
	 */
	private boolean isRemain = true;
	/**
	 * Page of the most recent request, starting at 1.
	 */
	private int page = 1;
	/**
	 * Incremented on each pull-down; every load captures it so its callback can tell whether it is
	 * stale.
	 */
	private int listGen = 0;
	private ArrayList<PKRadios> radioList;
	private ShareDialogAdapter adapter;
	private ShakePKResultDialog resultDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// The base class inflates the content layout and returns false on failure, in which case
		// the screen closes after a toast.
		boolean isCreated = super.onCreate(b, this, R.layout.query_home_shakepk_list_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		} else {

			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			tvNodate = (TextView) findViewById(R.id.tvNodate);
			lvRadioList = (ListView) findViewById(R.id.lvRadioList);
			try {
				tv_title.setText("摇摇PK");
			} catch (Exception e) {
			}
			mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
			mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
					// Paging state is reset and the generation bumped before page 1 is requested
					// again.
					adapter = null;
					isRemain = true;
					listGen++;
					radioList = new ArrayList<PKRadios>();
					mData = new ArrayList<HashMap<String, Object>>();
					page = 1;
					init();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
					// Pull-ups advance page from 1 up to 7; with page at 7, the next pull-up only
					// completes the refresh, so at most 140 items load.
					if (page > 6 || !isRemain) {
						mPullRefreshScrollView.onRefreshComplete();
					} else {
						adapter = null;
						// Incremented before init so that init captures the new page number.
						page++;
						init();
					}
				}

			});
			init();

		}
	}

	@Override
	public void onDestroy() {
		// Errors are logged so that super.onDestroy still runs.
		try {
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
			if (resultDialog != null && resultDialog.isShowing()) {
				resultDialog.dismiss();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	private void init() {
		// Page and generation are copied before the thread starts, so later pulls cannot change
		// which page this load requested or its staleness check.
		final int loadPage = page;
		final int loadGen = listGen;
		new Thread() {
			public void run() {
				try {
					final ArrayList<PKRadios> tmpList = getData(loadPage, 20);
					// The fetch runs off the main thread, so list and view changes are posted
					// through mHandler.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Results of loads started before the latest pull-down are dropped.
							if (loadGen != listGen) {
								return;
							}
							// Page 1 replaces the list rather than appending to it, so reloading
							// page 1 does not duplicate rows.
							if (radioList == null || loadPage == 1) {
								radioList = new ArrayList<PKRadios>();
							}
							if (tmpList != null && tmpList.size() > 0) {
								radioList.addAll(tmpList);
							} else {
								isRemain = false;
							}
							// An empty later page still leads to showData when earlier pages
							// exist, and showData redraws the whole list.
							if (radioList.size() == 0) {
								showNodata.run();
							} else {
								showData.run();
							}
						}
					});
				} catch (Exception e) {
					LogUtil.e("", "", e);
					// If the fetch throws, the empty view is shown, unless the load is stale.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (loadGen == listGen) {
								showNodata.run();
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Uses the current user id; exceptions propagate to the catch in init.
	 */
	private ArrayList<PKRadios> getData(int page, int pageSize) throws Exception {
		return LhbApplication.getInstance().getGameApi()
				.queryTopPKList(LhbApplication.getInstance().getUserId(), page, pageSize);
	}

	Runnable showData = new Runnable() {
		@Override
		public void run() {
			try {
				tvNodate.setVisibility(View.GONE);
				lvRadioList.setVisibility(View.VISIBLE);
				mPullRefreshScrollView.onRefreshComplete();
				// Rows are rebuilt from the whole of radioList each time, so the adapter covers
				// every loaded page.
				mData = new ArrayList<HashMap<String, Object>>();
				if (radioList != null && radioList.size() > 0) {
					for (int i = 0; i < radioList.size(); i++) {
						PKRadios r = radioList.get(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivRadioImage1", r.getRadio1().getImage());
						map.put("tvRadioName1", r.getRadio1().getTitle());
						map.put("ivRadioImage2", r.getRadio2().getImage());
						map.put("tvRadioName2", r.getRadio2().getTitle());
						map.put("tvStartTime", "开始：" + r.getStartTime());
						map.put("tvPKInfo", r.getPlayerNum() + "人PK");
						// Finished pairings get the KO logo and no image click handlers. Open
						// pairings get the VS logo and one handler per channel image; both click
						// keys bind to the same views as the images.
						if (r.isFinished()) {
							map.put("ivVSLogo", R.drawable.shakepk_ko);
						} else {
							map.put("ivVSLogo", R.drawable.shakepk_vs);
							map.put("ivRadioImage1Click", new OnLiveRadioClickListener(r.getRadio1().getRadioId()));
							map.put("ivRadioImage2Click", new OnLiveRadioClickListener(r.getRadio2().getRadioId()));
						}
						mData.add(map);
					}
					adapter = new ShareDialogAdapter(QueryHomePKRadioListActivity.this, mData,
							R.layout.query_home_shakepk_list_item,
							new String[] { "ivRadioImage1", "tvRadioName1", "ivRadioImage2", "tvRadioName2",
									"tvStartTime", "tvPKInfo", "ivVSLogo", "ivRadioImage1Click", "ivRadioImage2Click" },
							new int[] { R.id.ivRadioImage1, R.id.tvRadioName1, R.id.ivRadioImage2, R.id.tvRadioName2,
									R.id.tvStartTime, R.id.tvPKInfo, R.id.ivVSLogo, R.id.ivRadioImage1,
									R.id.ivRadioImage2 },
							R.layout.query_home_shakepk_list_item);
					lvRadioList.setAdapter(adapter);
					// Size the list from one measured row so all rows fit inside the scroll view
					View viewItem = adapter.getView(0, null, lvRadioList);
					// Height comes from one measured row: for example, 10 rows of 80 px with 1 px
					// dividers give 810 px. Rows taller than the first would be cut off.
					viewItem.measure(0, 0);
					lvRadioList.measure(0, 0);
					ViewGroup.LayoutParams lp = lvRadioList.getLayoutParams();
					lp.height = Math.round(mData.size() * (viewItem.getMeasuredHeight() + lvRadioList.getDividerHeight()));
					lvRadioList.setOnItemClickListener(onClickListener);
					return;
				}
			} catch (Exception e) {
				// Any failure while building rows falls back to the empty view, posted to run
				// later.
				mHandler.post(showNodata);
			}
		}
	};

	Runnable showNodata = new Runnable() {
		@Override
		public void run() {
			tvNodate.setVisibility(View.VISIBLE);
			lvRadioList.setVisibility(View.GONE);
			mPullRefreshScrollView.onRefreshComplete();
		}
	};

	AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// Position indexes radioList directly, because mData was built in the same order.
				if (radioList.get(position).isFinished()) {
					if (resultDialog != null && resultDialog.isShowing()) {
						resultDialog.dismiss();
					}
					EndRockPKReq req = new EndRockPKReq();
					// Radio1 is always reported as the winner and radio2 as the loser.
					req.setWinnerRadioId(radioList.get(position).getRadio1().getRadioId());
					req.setWinnerRadioImage(radioList.get(position).getRadio1().getImage());
					req.setWinnerRadioName(radioList.get(position).getRadio1().getTitle());
					req.setWinnerScore(radioList.get(position).getRadio1().getScore());
					req.setLoserRadioId(radioList.get(position).getRadio2().getRadioId());
					req.setLoserRadioImage(radioList.get(position).getRadio2().getImage());
					req.setLoserRadioName(radioList.get(position).getRadio2().getTitle());
					req.setLoserScore(radioList.get(position).getRadio2().getScore());
					req.setDesc(radioList.get(position).getDesc());
					req.setUserLiveId((short) -1);
					resultDialog = new ShakePKResultDialog(QueryHomePKRadioListActivity.this, req);
					resultDialog.show();
				} else {
					Toast.makeText(QueryHomePKRadioListActivity.this, "请点击直播频道图，选择加入的频道", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Holds the channel id captured when the row was built, and opens the player for that channel,
	 * passing the id as a string.
	 */
	class OnLiveRadioClickListener implements View.OnClickListener {
		private int radioId;

		public OnLiveRadioClickListener(int radioId) {
			this.radioId = radioId;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("isLiveFromIndex", true);
			intent.putExtra("radioId", radioId + "");
			intent.setClass(QueryHomePKRadioListActivity.this, LhbPlayerActivity.class);
			startActivity(intent);
		}

	}
}
