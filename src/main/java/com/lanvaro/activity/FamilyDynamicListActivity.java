/*
 * Shows a paged list of activity entries for one family, loaded on a background thread and drawn
 * into a ListView inside a pull-to-refresh scroll view. onCreate reads familyId and role from
 * string extras and wires pull-down (restart at page 1) and pull-up (next page) to init. init
 * appends 20 entries per page to dynamicList and posts showData, showNodata, showErrorMsg and
 * hideLoadingBar to mHandler. Each showData call rebuilds the adapter from every entry loaded so
 * far. Row and portrait clicks open other screens by entry type and role, and a "familyKickOut"
 * broadcast closes the screen.
 */
package com.lanvaro.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.Dynamic;
import com.lanvaro.model.Family;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;

import java.util.ArrayList;
import java.util.HashMap;

public class FamilyDynamicListActivity extends NewCommonActivity {
	private TextView tv_rightOperation,tv_title;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private TextView tvNodate;
	private ListView lvFamilyList;

	/**
	 * Row maps keyed by the names passed to ShareDialogAdapter; showData replaces this list on
	 * every display.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private ProgressBar pbLoading;

	private int familyId;
	private ShareDialogAdapter adapter;
	private ArrayList<Dynamic> dynamicList;
	private ProgressDialog progressDialog;
	/**
	 * Static, so it is shared by all instances and reassigned on each onCreate.
	 */
	private static MessageParser mParser;
	private int role;

	private Handler mHandler = new Handler();
	private String errMsg;
	/**
	 * Set to false once a page comes back null or empty; a later pull-up then only ends the
	 * refresh animation.
	 */
	private boolean isRemain = true;
	/**
	 * One-based page number. Pull-up increments it before loading, and init rolls it back if that
	 * load fails.
	 */
	private int page = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent i = this.getIntent();
		Bundle b = i.getExtras();
		// When this returns false the screen finishes before any view lookup, listener wiring or
		// first load.
		boolean isCreated = super.onCreate(b, this,R.layout.family_dynamic_list_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		// familyId arrives as a string. A missing extra keeps the int default 0, and a non-numeric
		// one also ends at 0.
		try {
			if (i.hasExtra("familyId")) {
				familyId = Integer
						.parseInt(i.getStringExtra("familyId"));
			}
		} catch (Exception e1) {
			familyId = 0;
		}
		// A missing role extra keeps 0, while an unparseable one falls back to ROLE_MEMBER.
		try {
			if (i.hasExtra("role")) {
				role = Integer
						.parseInt(i.getStringExtra("role"));
			}
		} catch (Exception e1) {
			role = Family.ROLE_MEMBER;
		}
		mParser = MessageParser.getInstance(this);
		((ImageView) this.findViewById(R.id.iv_back)).setVisibility(View.GONE);
		tv_title=(TextView) this.findViewById(R.id.tv_midTitle);
		tvNodate = (TextView) this.findViewById(R.id.tvNodate);
		lvFamilyList = (ListView) this.findViewById(R.id.lvFamilyList);
		pbLoading = (ProgressBar) this.findViewById(R.id.pbLoading);
		 try {
			tv_title.setText("家族动态");
		} catch (Exception e) {
		}
		mPullRefreshScrollView = (PullToRefreshScrollView) FamilyDynamicListActivity.this
				.findViewById(R.id.pull_refresh_scrollview);

		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Clears all paging state so init starts again from page 1 with fresh
						// lists.
						adapter = null;
						isRemain = true;
						dynamicList = new ArrayList<Dynamic>();
						mData = new ArrayList<HashMap<String, Object>>();
						page = 1;
						init();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						if (!isRemain) {
							mPullRefreshScrollView.onRefreshComplete();
							return;
						}
						adapter = null;
						// Example: with pages 1 and 2 shown, this asks for page 3; if that load
						// throws, init sets page back to 2.
						page++;
						init();
					}
				});
		pbLoading.setVisibility(View.VISIBLE);
		init();
		IntentFilter filter = new IntentFilter();
		filter.addAction("familyKickOut");
		registerReceiver(mFamilyReceiver, filter);
	}
	BroadcastReceiver mFamilyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The filter registers only this action, so other intents never reach this
				// receiver.
				if (intent.getAction().equalsIgnoreCase("familyKickOut")) {
					FamilyDynamicListActivity.this.finish();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	@Override
	public void onDestroy() {
		try {
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		// the receiver is only registered when onCreate succeeded
		try {
			unregisterReceiver(mFamilyReceiver);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	/**
	 * mHandler is created when the activity is constructed, so the Runnables posted here run on
	 * that thread's looper, not on the worker thread.
	 */
	private void init() {
		new Thread() {
			@Override
			public void run() {
				try {
					// A page-1 load starts a new list, so a pull-down drops entries from earlier
					// pages.
					if (dynamicList == null || page == 1) {
						dynamicList = new ArrayList<Dynamic>();
					}
					ArrayList<Dynamic> tmpList = getData(page, 20);
					// A null or empty page means there is no more data. On page 1 this leaves the
					// list empty, and showNodata follows.
					if (tmpList != null && tmpList.size() > 0) {
						dynamicList.addAll(tmpList);
					} else {
						isRemain = false;
					}
					if (dynamicList == null || dynamicList.size() == 0) {
						mHandler.post(showNodata);
					} else {
						mHandler.post(showData);
					}
				} catch (LhbException e) {
					errMsg = e.getDesc();
					mHandler.post(showErrorMsg);
					if (page > 1) {
						page--;
						mHandler.post(showData);
					} else {
						mHandler.post(showNodata);
					}
				} catch (Exception e) {
					LogUtil.e("", "", e);
					if (page > 1) {
						page--;
						mHandler.post(showData);
					} else {
						mHandler.post(showNodata);
					}
				}  finally {
					// Posted on every path, including failures, so the spinner from onCreate
					// always goes away.
					mHandler.post(hideLoadingBar);
				}
			}
		}.start();
	}

	/**
	 * Asks the family API for one page of this family's entries on behalf of the current user.
	 */
	private ArrayList<Dynamic> getData(int page, int pageSize) throws Exception {
		ArrayList<Dynamic> list = LhbApplication
				.getInstance()
				.getFamilyApi()
				.queryFamilyDynamic(
						LhbApplication.getInstance().getUserId(), familyId,
						page, pageSize);
		return list;
	}

	Runnable showData = new Runnable() {
		@Override
		public void run() {
			try {
				tvNodate.setVisibility(View.GONE);
				lvFamilyList.setVisibility(View.VISIBLE);
				mPullRefreshScrollView.onRefreshComplete();
				// Built in dynamicList order, so list position i matches dynamicList index i,
				// which OnItemClick relies on.
				mData = new ArrayList<HashMap<String, Object>>();
				if (dynamicList != null && dynamicList.size() > 0) {
					Dynamic d = null;
					for (int i = 0; i < dynamicList.size(); i++) {
						d = dynamicList.get(i);
						HashMap<String, Object> map = new HashMap<String, Object>();

						map.put("ivActionImage", d.getHeadProtrail());
						// Only join and quit entries with a positive userId get a portrait
						// listener; other rows carry no value under that key.
						if (d.getUserId() > 0&& (d.getToType() == Family.DYNAMIC_MEMBERJOIN||d.getToType() == Family.DYNAMIC_MEMBERQUIT)) {
							map.put("ivActionImageClick",new OnPortraitListener(d.getUserId()));
						}
						map.put("tvActionTime", d.getActionTime());
						map.put("tvActionName",
								mParser.parseHtmlMessage(d.getActionName()));
						map.put("tvActionDesc",
								mParser.parseHtmlMessage(d.getActionDesc()));
						// The more marker is shown exactly for the three types that OnItemClick
						// acts on.
						if (d.getToType() == Family.DYNAMIC_ADDALBUM
								|| d.getToType() == Family.DYNAMIC_MEMBERAPPLY
								|| d.getToType() == Family.DYNAMIC_MEMBERJOIN) {
							map.put("iv_more", "visible");
						} else {
							map.put("iv_more", "gone");
						}
						mData.add(map);
					}
					// The image view id appears twice: once for the portrait data and once for the
					// click listener.
					adapter = new ShareDialogAdapter(FamilyDynamicListActivity.this, mData, 
							R.layout.family_dynamic_item,
							new String[] { "ivActionImage","ivActionImageClick","tvActionTime", "tvActionName",
									"tvActionDesc","iv_more" }, new int[] { R.id.ivActionImage,R.id.ivActionImage, R.id.tvActionTime,
									R.id.tvActionName, R.id.tvActionDesc,R.id.iv_more },R.layout.family_dynamic_item	);

					lvFamilyList.setAdapter(adapter);
					// 使listview高度受控制
					View viewItem = FamilyDynamicListActivity.this.adapter.getView(
							0, null, lvFamilyList);
					// The list sits inside a scroll view, so its height is set by hand from the
					// first row's measured height. Example: 20 rows of 100 px with a 1 px divider
					// give 20 × 101 = 2020 px.
					viewItem.measure(0, 0); // 计算子项View 的宽高
					lvFamilyList.measure(0, 0);
					ViewGroup.LayoutParams lp = lvFamilyList.getLayoutParams();
					int h = Math.round(mData.size()
							* (viewItem.getMeasuredHeight() + lvFamilyList
									.getDividerHeight()));
					lp.height = h;
					lvFamilyList.setOnItemClickListener(new OnItemClick());
				}
			} catch (Exception e) {
				// Any failure while building rows falls back to the empty state.
				mHandler.post(showNodata);
			}
		}
	};

	Runnable showNodata = new Runnable() {
		@Override
		public void run() {
			mPullRefreshScrollView.onRefreshComplete();
			tvNodate.setVisibility(View.VISIBLE);
			lvFamilyList.setVisibility(View.GONE);
		}
	};
	Runnable hideLoadingBar = new Runnable() {
		@Override
		public void run() {
			pbLoading.setVisibility(View.GONE);
		}
	};
	Runnable showErrorMsg = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(FamilyDynamicListActivity.this, errMsg, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Opens the album for album entries and the member list (passing role) for join entries. For
	 * apply entries it opens the approval screen only for admins and owners; other roles get no
	 * reaction.
	 */
	class OnItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// An out-of-range position throws here and is caught below, which switches the
				// screen to the empty state.
				if (dynamicList != null && dynamicList.get(position) != null) {
					if (dynamicList.get(position).getToType() == Family.DYNAMIC_ADDALBUM) {
						Intent intent = new Intent();
						intent.putExtra("familyId", familyId+"");
						intent.setClass(FamilyDynamicListActivity.this,
								FamilyAlbumActivity.class);
						FamilyDynamicListActivity.this.startActivity(intent);
					} else if (dynamicList.get(position).getToType() == Family.DYNAMIC_MEMBERAPPLY) {
						if (role == Family.ROLE_ADMIN
								|| role == Family.ROLE_OWNER) {
							Intent intent = new Intent();
							intent.putExtra("familyId", familyId+"");
							intent.setClass(FamilyDynamicListActivity.this,
									FamilyMemberApprovalActivity.class);
							FamilyDynamicListActivity.this
									.startActivity(intent);
						}
					} else if (dynamicList.get(position).getToType() == Family.DYNAMIC_MEMBERJOIN) {
						Intent intent = new Intent();
						intent.putExtra("familyId", familyId+"");
						intent.putExtra("role", role+"");
						intent.setClass(FamilyDynamicListActivity.this,
								FamilyMemberListActivity.class);
						FamilyDynamicListActivity.this.startActivity(intent);
					}
				}
			} catch (Exception e) {
				mHandler.post(showNodata);
			}
		}
	}
	/**
	 * Opens the profile screen for the user id captured when the row was built, passed as a string
	 * extra.
	 */
	class OnPortraitListener implements View.OnClickListener {
		private int userId; 
		
		public OnPortraitListener(int userId) {
			this.userId = userId ;
		}
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.setClass(FamilyDynamicListActivity.this,PersonInfoActivity_new.class);
				intent.putExtra("userId", "" + userId);
				FamilyDynamicListActivity.this.startActivity(intent);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	}

}
