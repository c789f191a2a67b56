/*
 * Shows the users in the live engine's mic order as a list, and lets the host either hand over
 * hosting or start or end a line link with a tapped user. Which of the two a tap does comes from
 * the "type" extra. onCreate reads the extras, posts init() 50 ms later and registers a live
 * broadcast receiver. init() starts a GetVisitorThread, which asks the engine for users off the UI
 * thread. It then posts back to mHandler, swaps blackList and runs setAdapterRunnable to rebuild
 * the row maps in mData. Row positions index blackList directly, so blackList and the list rows
 * must stay in step.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LiveAudienceListActivity extends AbsListViewBaseActivity{
	/**
	 * Values for the type field; the "type" extra arrives as a string and is parsed to one of
	 * these ints in onCreate.
	 */
	public static int TYPE_GIVELIVE = 1;
	public static int TYPE_LINKLIVE = 2;
	/**
	 * Footer labels; initNextPageView compares its argument against NEXT_PAGE, ignoring case, to
	 * decide whether the footer gets a click listener.
	 */
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	private CommonAdapter adapter;
	private View nextPageView = null;
	/**
	 * setAdapterRunnable clears mData only when page is 1, so on later pages new rows are appended
	 * to the existing ones.
	 */
	private int page = 1;
	/**
	 * One map per row, keyed by the adapter's from-keys plus "userId"; the adapter holds this same
	 * list, so it is changed in place and followed by notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Latest users from the live engine; linkLive and giveLive read it by list position, so it is
	 * replaced on each load, not appended.
	 */
	private List<LiveUser> blackList = null;
	private int pageSize = 20;
	private int radioId;
	private String excep = "";
	private Activity mContext;
	private TextView tvNoData;
	private int type = TYPE_GIVELIVE;
	private ProgressBar loadDataProgressBar;
	private TextView tv_title;
	private ProgressDialog progressDialog;
	/**
	 * Created as a field of the activity, so its runnables run on the main thread; only what == -1
	 * has handling here, dismissing the progress dialog and toasting msg.obj.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String content = "";
			switch (msg.what) {
			case -1:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				content = msg.obj + "";
				ToastUtil.showMessage(mContext, content);
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Set by getPlayList to true when the engine returned a non-empty list; the footer click loads
	 * another page only while it is true.
	 */
	private boolean isRemain = false;
	
	private Runnable showException = new Runnable() {
		public void run() {
			try {
				ToastUtil.showMessage(LiveAudienceListActivity.this, excep);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#FF7F00"));

	/**
	 * Runs on the UI thread after each load and builds one row per user. Example: with type 2, a
	 * user whose isReqLine() is false but whose liveId equals the engine's real line live id gets
	 * the green link icon.
	 */
	Runnable setAdapterRunnable = new Runnable() {
		public void run() {
			try {
				if (page == 1 && mData != null) {
					mData.clear();
				}
				HashMap<String, Object> map = null;
				// Position of the user in this batch, captured by OnPortraitClickListener, which
				// later reads mData at that same position.
				int index = 0;
				if (blackList != null && blackList.size() > 0) {
					for (LiveUser user : blackList) {
						map = new HashMap<String, Object>();
						if (user.getPortraitUrl() != null && user.getPortraitUrl().length() > 0) {
							map.put("ivFriendImg", user.getPortraitUrl());
						} else {
							// A drawable resource id stands in for the image when the user has no
							// portrait URL.
							map.put("ivFriendImg", R.drawable.default_avatar_sml);
						}
						map.put("ivFriendImgClick", new OnPortraitClickListener(index));
						map.put("tvFriendName", user.getNick());
						map.put("userId", user.getUserId());
						if(type==TYPE_GIVELIVE){
							map.put("tvSigning", user.getReqMicMsg());
							if(user.isReqMic()){
								map.put("iv_requestmic", R.drawable.request_mic_tag);
							}
							else{
								map.put("iv_requestmic", "gone");
							}
						}else if(type==TYPE_LINKLIVE){
							map.put("tvSigning", user.getReqLineMsg());
							if(user.isReqLine()){
								map.put("iv_requestmic", R.drawable.ic_live_link_red);
							}else if(user.getLiveId()==LhbApplication.getInstance().getLiveEngine().getRealLineLiveId()){
								map.put("iv_requestmic", R.drawable.ic_live_link_green);
							}else{
								map.put("iv_requestmic", "gone");
							}
						}
						// Sex is joined to "" so the test works on its text form: "0" gives the
						// male icon, and any other value gives the female one.
						if ("0".equals(user.getSex() + "")) {
							map.put("sex", R.drawable.male);
						} else {
							map.put("sex", R.drawable.female);
						}
						mData.add(map);
						index++;
					}
				}
				// The adapter is built once over mData; the from-keys and view ids pair by index,
				// so both the image and its click listener bind to iv_radio.
				if (adapter == null) {
					adapter = new CommonAdapter(mContext, mData, R.layout.live_audience_list_item, new String[] { "ivFriendImg",
							"ivFriendImgClick", "tvFriendName", "tvSigning", "sex","iv_requestmic" }, new int[] { R.id.iv_radio, R.id.iv_radio,
							R.id.tv_nickName, R.id.tv_singing, R.id.iv_sex,R.id.iv_requestmic }, R.layout.live_audience_list_item);
					((ListView) listView).setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				((ListView) listView).setOnItemClickListener(onItemClickListener);
				loadDataProgressBar.setVisibility(View.GONE);
				// With no rows, the no-data text replaces the list.
				if (mData != null && mData.size() == 0) {
					tvNoData.setVisibility(View.VISIBLE);
					((ListView) listView).setVisibility(View.GONE);
				} else {
					tvNoData.setVisibility(View.GONE);
					((ListView) listView).setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// Hides the spinner on failure too, so it does not keep showing after a failed
				// rebuild.
				loadDataProgressBar.setVisibility(View.GONE);
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	Runnable NextPageView_Last = new Runnable() {
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	/**
	 * Inflates the footer once and removes it before adding it again, so the list never holds it
	 * twice; only the NEXT_PAGE label installs the click listener.
	 */
	private void initNextPageView(String strDesc) {
		try {
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
			} else {
				((ListView) listView).removeFooterView(nextPageView);
			}
			TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// With more data, it shows the querying label, moves to the next page and
						// loads; otherwise it posts the last-page label.
						if (isRemain) {
							TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);
							page++;
							getAndShowVisitor();
						} else {
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
			((ListView) listView).addFooterView(nextPageView);
		} catch (Exception e) {
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			if(type==TYPE_LINKLIVE){
				linkLive(position);
			}else{
				giveLive(position);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base class's three-argument onCreate, whose false result
		// makes the activity toast an error and finish.
		super.setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		boolean isCreated = super.onCreate(b, this, R.layout.live_audience_list_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}else{
			mContext = this;
			listView = (ListView) findViewById(R.id.lv_audienceList);
			loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
			loadDataProgressBar.setVisibility(View.VISIBLE);
			View v = findViewById(R.id.iv_back);
			if (v != null)
				v.setVisibility(View.GONE);
			tvNoData = (TextView) findViewById(R.id.tvNoData);
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			Intent intent = getIntent();
			if (intent != null) {
				try {
					// Extras arrive as strings; a value that fails to parse makes radioId 0, and
					// the same happens to type at the next block, which falls back to
					// TYPE_GIVELIVE.
					if (intent.hasExtra("radioId")){
						radioId = Integer.parseInt(i.getStringExtra("radioId"));
					}
				} catch (Exception e) {
					radioId = 0;
				}
				if (intent.getStringExtra("title") != null) {
					tv_title.setText(intent.getStringExtra("title"));
				}
				try {
					if (intent.hasExtra("type")){
						type = Integer.parseInt(i.getStringExtra("type"));
					}
				} catch (Exception e) {
					type = TYPE_GIVELIVE;
				}
			}
			
			// The first load is posted through mHandler with a 50 ms delay, not run inline.
			mHandler.postDelayed(new Runnable(){

				@Override
				public void run() {
					init();
				}}, 50);
			
			// The receiver is registered only on successful creation; onDestroy unregisters it
			// inside its own try, which also covers the early-finish path.
			IntentFilter filter = new IntentFilter();
			filter.addAction("gotMicRequest");
			filter.addAction("gotMicAcceptance");
			filter.addAction("getMicAcceptanceRes");
			registerReceiver(mLiveReceiver, filter);
		}

	}

	/**
	 * Starts each load from a fresh empty blackList; the receiver and the end-link dialog also
	 * call it to reload.
	 */
	public void init() {
		if (blackList != null)
			blackList.clear();
		blackList = new ArrayList<LiveUser>();
		getAndShowVisitor();
	}
	
	/**
	 * 在后台线程加载麦序用户列表
	 */
	private void getAndShowVisitor(){
		// Each call starts a new thread, which posts its result back to the UI thread.
		GetVisitorThread gvt = new GetVisitorThread();
		gvt.start();
	}

	/**
	 * Runs on the worker thread. An empty or null result sets isRemain false and posts the
	 * last-page footer; an exception is logged and gives null, which setAdapterRunnable treats as
	 * no users.
	 */
	private List<LiveUser> getPlayList(int page, int pageSize) {
		List<LiveUser> dyList = null;
		try {
			if(type==TYPE_LINKLIVE)
			dyList = LhbApplication.getInstance().getLiveEngine().getLiveUsersInMicOrder();
			else
				dyList = LhbApplication.getInstance().getLiveEngine().getLiveUsersInMicOrder();
			if(dyList!=null&&dyList.size()!=0){
				isRemain=true;
			}else{
				isRemain=false;
				mHandler.post(NextPageView_Last);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			dyList = null;
		}
		return dyList;
	}

	/**
	 * Opens the profile of the row at the captured position, passing its userId as a string.
	 */
	private class OnPortraitClickListener implements View.OnClickListener {
		private int position = 0;

		public OnPortraitClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			try {
				// The value was stored from getUserId, so it is cast to Integer; a failure is
				// caught and logged.
				int userId = (Integer) mData.get(position).get("userId");
				Intent intent = new Intent();
				intent.setClass(LiveAudienceListActivity.this, PersonInfoActivity_new.class);
				intent.putExtra("userId", userId + "");
				intent.putExtra("isClickable", true);
				intent.putExtra("tabType", "friendTab");
				startActivity(intent);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}
	/**
	 * Follows the user in the given row map on a background thread and reports the result to
	 * mHandler as a Message.
	 */
	class onItemClickFocus implements View.OnClickListener {
		private HashMap<String, Object> map;

		public onItemClickFocus(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(mContext);
					progressDialog.setMessage("正在执行操作...");
				}
				progressDialog.show();
				new Thread() {
					public void run() {
						Message msg = new Message();
						try {
							LhbApplication.getInstance().getUserApi().follow(LhbApplication.getInstance().getUserId(), (Integer) map.get("userId"));
							msg.what = 1;
							msg.obj = "关注成功";
							// Row index of the followed user, or -1 if the map is no longer in
							// mData.
							msg.arg1 = mData.indexOf(map);
						} catch (LhbException e) {
							msg.what = -1;
							msg.obj = "关注失败：" + e.getDesc();
						} catch (Exception e) {
							msg.what = -1;
							msg.obj = "关注失败!";
						} finally {
							// Sent from finally so that a message reaches mHandler whichever
							// branch ran.
							mHandler.sendMessage(msg);
						}
					};
				}.start();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}
	public Runnable showTip = new Runnable() {
		public void run() {
			ToastUtil.showMessage(LiveAudienceListActivity.this, errorMsg);
		}
	};
	/**
	 * Fetches on this thread and applies the result on the UI thread through mHandler.
	 */
	class GetVisitorThread extends Thread {
		@Override
		public void run() {
			final List<LiveUser> list = getPlayList(page, pageSize);
			mHandler.post(new Runnable() {
				public void run() {
					// The old list is cleared only when it is a different object, since clearing
					// the new list itself would empty the data just loaded.
					if (blackList != null && blackList != list)
						blackList.clear();
					blackList = list;
					setAdapterRunnable.run();
				}
			});
		}
	}

	public void goBack(View view) {
		if (mContext != null) {
			mContext.finish();
		}
	}
	@Override
	public void onDestroy() {
		try {
			// Portrait bitmaps are recycled and drawables have their callbacks cleared before the
			// adapter is released.
			if (mData != null && mData.size() > 0) {
				for (int i = 0; i < mData.size(); i++) {
					if (mData.get(i).get("ivFriendImg") instanceof Bitmap) {
						Bitmap bm = (Bitmap) mData.get(i).get("ivFriendImg");
						bm.recycle();
					} else if (mData.get(i).get("ivFriendImg") instanceof Drawable) {
						((Drawable) mData.get(i).get("ivFriendImg")).setCallback(null);
					}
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
				if (adapter != null) {
					adapter.release();
					adapter = null;
				}
				unregisterReceiver(mReceiver);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		// A separate try means mLiveReceiver is unregistered even if the cleanup above throws.
		try {
			unregisterReceiver(mLiveReceiver);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		super.onDestroy();
	}
	/**
	 * If the tapped user is the one linked now, it asks to end the link, then reloads. If some
	 * other link id is non-zero, it refuses, since only one link is allowed. Otherwise it asks,
	 * sends the link request, broadcasts "dealLineRequest" and closes.
	 */
	private void linkLive(final int position){
		try {
			if(blackList.get(position).getLiveId()==LhbApplication.getInstance().getLiveEngine().getRealLineLiveId()){
				new AlertDialog.Builder(ScreenManager.getScreenManager().getCurrentActivity()).setTitle("提示")
				.setMessage("您正在跟TA连线，要和TA断线么？").setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							LhbApplication.getInstance().getLiveEngine().endLineWithUser(blackList.get(position).getLiveId());
							LhbApplication.getInstance().liveDelegate.quitLine(blackList.get(position));
							init();
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}

					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}else{
				if(LhbApplication.getInstance().getLiveEngine().getLineLiveId()!=0){
					Toast.makeText(mContext, "只能跟一个人连线哦~", Toast.LENGTH_SHORT).show();
					return;
				}
				new AlertDialog.Builder(ScreenManager.getScreenManager().getCurrentActivity()).setTitle("提示")
				.setMessage("要和TA连线么？").setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							LhbApplication.getInstance().getLiveEngine().tryLineWithUser(blackList.get(position).getLiveId());
							Toast.makeText(mContext, "等待Ta答复", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent("dealLineRequest");
							sendBroadcast(intent);
							finish();
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}

					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
		
			
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}finally{
			// Whichever branch ran, the user's request-line flag is cleared, with the position
			// checked against the list size first.
			if (blackList != null && position < blackList.size())
				blackList.get(position).setReqLine(false);
		}
	}
	private void giveLive(final int position){
		try {
			// The dialog is built on ScreenManager's current activity; on confirm, the mic goes to
			// the chosen user's liveId and this screen closes.
			new AlertDialog.Builder(ScreenManager.getScreenManager().getCurrentActivity()).setTitle("提示")
			.setMessage("把主持权交给TA？").setCancelable(false)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						LhbApplication.getInstance().getLiveEngine().giveMic(blackList.get(position).getLiveId());
						Toast.makeText(mContext, "等待Ta接麦", Toast.LENGTH_SHORT).show();
						finish();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}

				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}
	private String errorMsg;
	/**
	 * A mic request reloads the list and marks the request as handled in the engine; either
	 * acceptance action closes this screen.
	 */
	BroadcastReceiver mLiveReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("gotMicRequest")) {
				init();
				LhbApplication.getInstance().getLiveEngine().setRequestMicNotProcessed(false);
			} else if (intent.getAction().equalsIgnoreCase("gotMicAcceptance")) {
				finish();
			}else if (intent.getAction().equalsIgnoreCase("getMicAcceptanceRes")) {
				finish();
			}
		}
	};
}
