/*
 * Shows a paged list of users fetched from either the friend API or the live-radio audience API,
 * drawing each one as a row with avatar, signature, latest action and a follow or chat button.
 * onCreate reads the intent extras and schedules init, which starts GetVisitorThread. That thread
 * calls getPlayList for the current page, stores the result in blackList and posts
 * setAdapterRunnable to mHandler, which turns each User into a HashMap row in mData and binds it
 * through CommonAdapter. The footer built by initNextPageView increments page and repeats the
 * fetch; page 1 replaces mData, while later pages append to it. Follow and blacklist actions run
 * on their own threads and report back to the main thread through mHandler messages or posted
 * Runnables.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.model.User;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 简单的好友列表显示页面
 * 
 */
public class SimpleFriendListActivity extends AbsListViewBaseActivity {

	/**
	 * Static parser obtained in onCreate and used by setAdapterRunnable to turn nicknames and
	 * signatures into display text; it is shared by every instance of this activity.
	 */
	private static MessageParser mParser;

	// 是否远程直播
	private boolean isFromLive = false;

	/** 设为黑名单对话框 */
	private ProgressDialog waitingDialog;

	/**
	 * Footer labels. initNextPageView compares its argument with NEXT_PAGE, ignoring case, to
	 * decide whether to attach the load-more listener, and QUERING_PAGE is shown while a request
	 * is in flight.
	 */
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";

	private TextView tvNoData;
	private ProgressBar loadDataProgressBar;

	// 话街播放id
	private int radioId;
	private TextView tv_title;
	/**
	 * type and tUserId come from intent extras and are passed to queryFriends; a type of 8 or 17
	 * also hides each row's ivMore view.
	 */
	private int type;
	private int tUserId;

	BroadcastReceiver mBReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	private Activity mContext;

	private View nextPageView = null;

	/**
	 * 1-based page index sent to the API; setAdapterRunnable clears mData when it is 1 and appends
	 * otherwise.
	 */
	private int page = 1;
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Result of the latest page request, written on a worker thread and read by setAdapterRunnable
	 * on the main thread; null means the request threw.
	 */
	private ArrayList<User> blackList = null;
	private int pageSize = 20;
	private String excep = "";// 异常
	private ProgressDialog progressDialog;
	private CommonAdapter adapter;

	/**
	 * Receives the outcome of onItemClickFocus. what 1 means the follow succeeded and arg1 holds
	 * the row's index in mData; what -1 means failure. Both cases dismiss the dialog and toast
	 * msg.obj.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// 操作成功
					mData.get(msg.arg1).put("followed", "聊天");
					mData.get(msg.arg1).put("chart", new onItemClickChart(mData.get(msg.arg1)));
					adapter.notifyDataSetChanged();
					ToastUtil.showMessage(mContext, msg.obj + "");
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
				break;
			case -1:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtil.showMessage(mContext, msg.obj + "");
				break;
			}
		}
	};

	/**
	 * isRemain is set by getPlayList and picks the footer label. isLoading is set by a footer
	 * click and cleared when setAdapterRunnable runs, so further clicks during a request are
	 * ignored.
	 */
	private boolean isRemain = false;// 是否还有下一页，true为有下一页
	private boolean isLoading = false;

	/**
	 * Shows whatever excep holds when it runs, so the worker thread assigns excep before posting
	 * this.
	 */
	private Runnable showException = new Runnable() {
		@Override
		public void run() {
			try {
				ToastUtil.showMessage(SimpleFriendListActivity.this, excep);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * One span instance is reused on every row to colour the bracketed action-type prefix.
	 */
	ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#FF7F00"));

	Runnable setAdapterRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				isLoading = false;
				// On page 1 the old rows are dropped, so a reload replaces the list instead of
				// appending to it.
				if (page == 1 && mData != null) {
					mData.clear();
				}
				int vipValue = R.drawable.upload_top_bar_bg;
				if (blackList != null && blackList.size() > 0) {

					for (User entity : blackList) {
						HashMap<String, Object> map = new HashMap<String, Object>();

						if (entity.getUserAction() != null) {
							// 如果存在动态
							String t = "【" + entity.getUserAction().getTypeName() + "】";
							SpannableStringBuilder ss = new SpannableStringBuilder(t
									+ entity.getUserAction().getContent());
							ss.setSpan(span1, 0, t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							map.put("content", ss);
							map.put("time", entity.getUserAction().getActionTime());
							map.put("targetId", entity.getUserAction().getTargetId());
							map.put("targetType", entity.getUserAction().getType());
							map.put("targetOnClick", new ToRadioOrPersonInfo(map));
						} else {
							// Rows without an action get targetType -1, so ToRadioOrPersonInfo
							// does nothing when they are clicked.
							map.put("targetType", -1);
							map.put("targetId", -1);
							map.put("targetOnClick", new ToRadioOrPersonInfo(map));
							if (isFromLive) {
								map.put("content", entity.getJoinTime());
							} else {
								map.put("content", "没有动态哦~");
							}
							// Where a row has nothing to show, a visibility marker string is
							// stored under the key instead of content, as with time here and
							// ivMore, vip, online and propImg below.
							map.put("time", "[visibility:]gone");
						}
						if (type == 8 || type == 17) {
							map.put("ivMore", "gone");
						} else {
							map.put("ivMore", "visible");
						}
						if (entity.getImage() != null && entity.getImage().length() > 0) {
							map.put("ivFriendImg", entity.getImage());
						} else {
							// This key holds either an image URL string or a drawable resource id,
							// and onItemClickChart passes whichever it holds on as a string.
							map.put("ivFriendImg", R.drawable.default_avatar_sml);
						}
						map.put("tvFriendName", mParser.parseHtmlMessage(entity.getNickName()));
						if (entity.getSigning() == null || "".equals(entity.getSigning())) {
							map.put("tvSigning", "签名：TA什么也没写~~");
						} else {
							map.put("tvSigning", mParser.parseHtmlMessage("签名：" + entity.getSigning()));
						}
						map.put("userId", entity.getUserId());
						if (entity.getDistanceStr() == null || "".equals(entity.getDistanceStr())) {
							map.put("distance", "");
						} else {
							map.put("distance", "(" + entity.getDistanceStr() + ")");
						}
						// sex is compared as a string, so 0 selects the male icon and any other
						// value selects the female icon.
						if ("0".equals(entity.getSex() + "")) {
							map.put("sex", R.drawable.male);
						} else {
							map.put("sex", R.drawable.female);
						}
						if (entity.getVip() > 0) {
							// The stored value is the drawable id plus the vip level. For example,
							// vip 2 stores the id of upload_top_bar_bg plus 2.
							map.put("vip", entity.getVip() + vipValue);
						} else {
							map.put("vip", "gone");
						}

						// The signed-in user's own row hides both the button text and its
						// listener. Followed users get a chat button, and everyone else gets a
						// follow button.
						if (entity.getUserId() == LhbApplication.getInstance().getUserId()) {
							map.put("followed", "[visibility:]gone");
							map.put("chart", "[visibility:]gone");
						} else if (entity.isFollowed()) {
							map.put("followed", "聊天");
							map.put("chart", new onItemClickChart(map));
						} else {
							map.put("followed", "关注");
							map.put("chart", new onItemClickFocus(map));
						}
						if (entity.isOnline()) {
							map.put("online", R.drawable.online);
						} else {
							map.put("online", "gone");
						}
						if (entity.getEquipmentUrl() != null && (entity.getEquipmentUrl().length() > 0)) {
							map.put("propImg", entity.getEquipmentUrl());
						} else {
							map.put("propImg", "gone");
						}
						mData.add(map);
					}
				}

				// A failed request leaves blackList null, and stepping page back makes the next
				// footer click retry the same page. For example, clicking for page 3 fails, so
				// page returns to 2. isRemain keeps its earlier true value, so the footer shows
				// NEXT_PAGE, and the next click asks for page 3 again.
				if (blackList == null && page > 1) {
					page--;
				}
				// The footer is rebuilt after every load, so its text follows isRemain.
				initNextPageView(isRemain ? NEXT_PAGE : LAST_PAGE);
				// The adapter is created once over mData; later loads change mData in place and
				// only notify it.
				if (adapter == null) {
					adapter = new CommonAdapter(mContext, mData, R.layout.simple_friend_activity_item, new String[] {
							"chart", "content", "ivFriendImg", "tvFriendName", "distance", "tvSigning", "sex",
							"followed", "vip", "online", "time", "ivMore", "targetOnClick", "propImg" }, new int[] {
							R.id.tv_focus, R.id.tv_dynamic, R.id.iv_radio, R.id.tv_nickName, R.id.tv_distance,
							R.id.tv_singing, R.id.iv_sex, R.id.tv_focus, R.id.iv_vip, R.id.iv_online, R.id.tv_time,
							R.id.iv_more, R.id.rl_b, R.id.iv_car }, R.layout.simple_friend_activity_item);
					((ListView) listView).setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				((ListView) listView).setOnItemClickListener(onItemClickListener);
				loadDataProgressBar.setVisibility(View.GONE);
				// When mData has no rows, the no-data text takes the list's place.
				if ((mData != null) && (mData.size() == 0)) {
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

	/**
	 * Posted from worker threads and from the footer click to switch the footer to the last-page
	 * text on the main thread.
	 */
	Runnable NextPageView_Last = new Runnable() {

		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			try {

				// setAdapterRunnable stores userId as an Integer, and it is handed on as a string
				// extra.
				int userId = (Integer) ((HashMap<String, Object>) adapterView.getItemAtPosition(position))
						.get("userId");
				Intent intent = new Intent();
				intent.setClass(SimpleFriendListActivity.this, PersonInfoActivity_new.class);
				intent.putExtra("userId", userId + "");
				intent.putExtra("isClickable", true);
				intent.putExtra("tabType", "friendTab");
				startActivity(intent);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// If the base setup reports failure, the activity toasts and closes without touching any
		// views.
		boolean isCreated = super.onCreate(b, this, R.layout.simple_friend_list_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			mContext = this;
			listView = (ListView) findViewById(R.id.lv_dynamic);

			loadDataProgressBar = (ProgressBar) this.findViewById(R.id.loadDataProgressBar);
			loadDataProgressBar.setVisibility(View.VISIBLE);
			tvNoData = (TextView) this.findViewById(R.id.tvNoData);
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			type = getIntent().getIntExtra("type", 0);
			tUserId = getIntent().getIntExtra("tUserId", LhbApplication.getInstance().getUserId());
			if (getIntent().getStringExtra("title") != null) {
				tv_title.setText(getIntent().getStringExtra("title"));
			}
			Intent intent = getIntent();
			if (intent != null) {
				if (intent.hasExtra("radioId")) {
					radioId = intent.getIntExtra("radioId", 0);
				}

				if (intent.hasExtra("isFromLive")) {
					isFromLive = intent.getBooleanExtra("isFromLive", false);
				}
			}
			mParser = MessageParser.getInstance(mContext);

			IntentFilter filter = new IntentFilter("weibo_count");
			filter.addAction("refresh_personalradio_list");
			filter.addAction("refresh_black_list");
			registerReceiver(mBReceiver, filter);

			// The first load is posted to mHandler with a 50 ms delay, so it starts after onCreate
			// returns; init then does the network work on a background thread.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					init();

				}
			}, 50);
		}
	}

	/**
	 * Resets blackList and loads whatever page is current; page itself is not reset here.
	 */
	public void init() {
		if (blackList != null) {
			blackList.clear();
		}
		blackList = new ArrayList<User>();
		getAndShowVisitor();
	}

	private void getAndShowVisitor() {
		GetVisitorThread gvt = new GetVisitorThread();
		gvt.start();
	}

	/**
	 * The footer view is inflated once, then removed and added again on each call, so the list
	 * holds at most one copy. A listener is attached only for NEXT_PAGE. With LAST_PAGE the view
	 * keeps any earlier listener, whose isRemain-false branch just re-posts NextPageView_Last.
	 */
	private void initNextPageView(String strDesc) {
		try {
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
			} else {
				((ListView) listView).removeFooterView(nextPageView);
			}
			final TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if (isLoading) {
							return;
						}
						if (isRemain) {
							// 有下一页时
							TextView desc = (TextView) (nextPageView.findViewById(R.id.tvNextPageDesc));
							desc.setText(QUERING_PAGE);// 正在获取下一页
							// page is incremented before the fetch, and setAdapterRunnable steps
							// it back if the request returns null.
							page++;
							isLoading = true;
							getAndShowVisitor();
						} else {
							// 没有下一页时
							mHandler.post(NextPageView_Last);// 已经是最后一页了
						}
					}
				});
			}
			((ListView) listView).addFooterView(nextPageView);
		} catch (Exception e) {
		}
	}

	/**
	 * Chooses the audience API or the friend API by isFromLive and sets isRemain from whether the
	 * page has users. An empty page returns an empty list, while any exception returns null.
	 * LhbException and IOException post a toast to the main thread, and other exceptions are only
	 * logged.
	 */
	private ArrayList<User> getPlayList(int page, int pageSize) {
		try {
			ArrayList<User> arraylist = new ArrayList<User>();
			int userId = LhbApplication.getInstance().getUserId();
			if (isFromLive) {
				arraylist = LhbApplication.getInstance().getUserApi()
						.queryLRadioAudiences(userId, 2, radioId, page, pageSize);

			} else {
				arraylist = LhbApplication.getInstance().getFriendApi()
						.queryFriends(userId, tUserId, radioId, type, page, pageSize);
			}
			if (arraylist == null || arraylist.size() == 0) {
				isRemain = false;
				mHandler.post(NextPageView_Last);// 已经是最后一页了
			} else {
				isRemain = true;
			}
			return arraylist;
		} catch (LhbException e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showMessage(SimpleFriendListActivity.this, e.getDesc());
				}
			});
		} catch (IOException e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showMessage(SimpleFriendListActivity.this, "你的网络不给力，请稍后再试！");
				}
			});

		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}

		return null;
	}

	/**
	 * Posts setAdapterRunnable whether or not the fetch succeeded, so the progress bar is hidden
	 * and page is rolled back even after a failure.
	 */
	class GetVisitorThread extends Thread {

		@Override
		public void run() {
			if (blackList != null && blackList.size() > 0) {
				blackList.clear();
			}
			blackList = getPlayList(page, pageSize);
			mHandler.post(setAdapterRunnable);
		}
	}

	/**
	 * Loads a radio's recent visitors through queryResentVisitor. Unlike GetVisitorThread, it
	 * posts setAdapterRunnable only for a non-empty page, and it reports errors by setting excep
	 * and posting showException.
	 */
	class GetRadioVisitorThread extends Thread {

		@Override
		public void run() {
			try {
				blackList = LhbApplication.getInstance().getUserApi()
						.queryResentVisitor(LhbApplication.getInstance().getUserId(), page, pageSize, 2, radioId);
				if (blackList == null || blackList.size() == 0) {
					isRemain = false;
					mHandler.post(NextPageView_Last);// 已经是最后一页了
				} else {
					isRemain = true;
					mHandler.post(setAdapterRunnable);
				}
			} catch (IOException e) {
				LogUtil.d(this.getClass().getName(), "", e);
				excep = "网络不给力，请稍后再试";
				mHandler.post(showException);
			} catch (LhbException e) {
				LogUtil.d(this.getClass().getName(), "", e);
				excep = e.getDesc();
				mHandler.post(showException);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
				excep = "未知错误";
				mHandler.post(showException);
			}
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Unregisters the receiver that onCreate registered. Avatar bitmaps are then recycled
			// and drawables detached from their callbacks, and per-row errors are swallowed so
			// that one bad entry does not stop the loop.
			unregisterReceiver(mBReceiver);
			int size = 0;
			if (mData != null && (size = mData.size()) > 0) {
				for (int i = 0; i < size; i++) {
					try {
						if (mData.get(i).get("ivFriendImg") instanceof Bitmap) {
							Bitmap bm = (Bitmap) mData.get(i).get("ivFriendImg");
							bm.recycle();
						} else if (mData.get(i).get("ivFriendImg") instanceof Drawable) {
							((Drawable) mData.get(i).get("ivFriendImg")).setCallback(null);
						}
					} catch (Exception e) {
					}
				}
				// The adapter is released only inside the non-empty branch, so an empty mData
				// leaves it in place.
				if (adapter != null) {
					adapter.release();
					adapter = null;
				}
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	/**
	 * Finishes the activity; it takes a View so that it has the shape of a click handler.
	 */
	public void goBack(View view) {
		if (mContext != null) {
			mContext.finish();
		}
	}

	/**
	 * 关注
	 * 
	 */
	class onItemClickFocus implements View.OnClickListener {

		/**
		 * The row map is held by reference, so a later mData.indexOf can locate the row.
		 */
		private HashMap<String, Object> map;

		public onItemClickFocus(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View view) {
			try {
				// One lazily created dialog is shared by every follow click.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(mContext);
					progressDialog.setMessage("正在执行操作...");
				}
				progressDialog.show();
				new Thread() {
					@Override
					public void run() {
						Message msg = new Message();
						try {
							LhbApplication.getInstance().getUserApi()
									.follow(LhbApplication.getInstance().getUserId(), (Integer) map.get("userId"));
							msg.what = 1;
							msg.obj = "关注成功";
							// The index is looked up on the worker thread after the follow call
							// returns, and the handler updates that position in mData.
							msg.arg1 = mData.indexOf(map);
						} catch (LhbException e) {
							msg.what = -1;
							msg.obj = "关注失败：" + e.getDesc();
						} catch (Exception e) {
							msg.what = -1;
							msg.obj = "关注失败!";
						} finally {
							mHandler.sendMessage(msg);
						}
					}
				}.start();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}

	/**
	 * 跳转到聊天页面
	 * 
	 */
	class onItemClickChart implements View.OnClickListener {

		private HashMap<String, Object> map;

		public onItemClickChart(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View view) {
			try {
				Intent intent = new Intent();
				intent.setClass(mContext, ChartingActivity.class);
				// All extras are strings; sex carries the drawable id chosen in
				// setAdapterRunnable, and userImgUrl may carry a URL or a resource id.
				intent.putExtra("target", "" + (Integer) map.get("userId"));
				intent.putExtra("source", LhbApplication.getInstance().getUserId() + "");
				intent.putExtra("senderName", map.get("tvFriendName") + "");
				intent.putExtra("userImgUrl", map.get("ivFriendImg") + "");
				intent.putExtra("senderSigning", "");
				intent.putExtra("sex", map.get("sex") + "");
				startActivity(intent);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}

	/**
	 * 跳转到个人信息或者话街播放页面
	 * 
	 */
	class ToRadioOrPersonInfo implements View.OnClickListener {
		private HashMap<String, Object> map;

		public ToRadioOrPersonInfo(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View arg0) {
			try {
				Intent intent = new Intent();
				// A targetType of 1 opens the person page for targetId. A targetType of 2 opens
				// the player unless checkDJLiving returns true. Any other value, including -1,
				// navigates nowhere.
				if ((Integer) map.get("targetType") == 1) {
					intent.putExtra("userId", map.get("targetId") + "");
					intent.setClass(mContext, PersonInfoActivity_new.class);
				} else if ((Integer) map.get("targetType") == 2) {
					if (!LiveUtil.checkDJLiving(mContext, Integer.valueOf(map.get("targetId") + ""))) {
						intent.putExtra("radioId", map.get("targetId") + "");
						intent.setClass(mContext, LhbPlayerActivity.class);
					} else {
						return;
					}
				} else {
					return;
				}
				startActivity(intent);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Set by the FriendsOnClick worker and shown by showTip on the main thread.
	 */
	private String errorMsg;
	public Runnable showTip = new Runnable() {
		@Override
		public void run() {
			ToastUtil.showMessage(SimpleFriendListActivity.this, errorMsg);
		}
	};

	class FriendsOnClick implements View.OnClickListener {

		private HashMap<String, Object> map;

		public FriendsOnClick(HashMap<String, Object> m) {
			map = m;
		}

		@Override
		public void onClick(View view) {
			// Calls setIntoBlackList with flag 1. When it returns true, the first row equal to map
			// is removed from mData on the main thread. The finally block posts the dialog
			// dismissal after any success Runnable, so the row is gone before the dialog closes; a
			// false result only dismisses the dialog.
			errorMsg = "";
			if (waitingDialog == null) {
				waitingDialog = new ProgressDialog(SimpleFriendListActivity.this);
			}
			waitingDialog.setMessage("正在执行...");
			waitingDialog.show();
			new Thread() {
				public void run() {
					try {
						boolean f = LhbApplication.getInstance().getUserApi()
								.setIntoBlackList(LhbApplication.getInstance().getUserId(), (Integer) map.get("userId"), 1);
						if (f) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									try {
										mData.remove(map);
										if ((mData != null) && (mData.size() == 0)) {
											tvNoData.setVisibility(View.VISIBLE);
											((ListView) listView).setVisibility(View.GONE);
										}
										ToastUtil.showMessage(SimpleFriendListActivity.this, "取消操作成功");
										adapter.notifyDataSetChanged();
									} catch (Exception e) {
										LogUtil.d(this.getClass().getName(), "", e);
									}
								}
							});
						}
					} catch (LhbException e) {
						errorMsg = e.getDesc();
						mHandler.post(showTip);
					} catch (IOException e) {
						errorMsg = "你的网络不给力，请稍后再试！";
						mHandler.post(showTip);
					} catch (Exception e) {
						errorMsg = "未知错误";
						mHandler.post(showTip);
					} finally {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (waitingDialog != null && waitingDialog.isShowing()) {
									waitingDialog.dismiss();
								}
							}
						});
					}
				};
			}.start();
		}
	}
}
