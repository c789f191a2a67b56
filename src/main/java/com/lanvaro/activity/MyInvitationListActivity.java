/*
 * Shows the current user's inviter and a paged list of the users they invited, for the id passed
 * as "tuid". onCreate wires the views and posts init, which starts a worker thread that calls
 * getPlayList for the current page. The worker then posts setAdapterRunnable to mHandler, which
 * merges the result into mData, rebuilds the footer and resizes the list. Paging state lives in
 * page, isRemain and currentPosition, shared between the worker thread, the footer click and the
 * UI runnables. A "refresh_invite_state" broadcast resets that state and reloads from page 1.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.model.InviterList;
import com.lanvaro.model.User;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MyInvitationListActivity extends AbsListViewBaseActivity {
	/**
	 * Footer labels; initNextPageView compares its argument to NEXT_PAGE to decide whether to
	 * attach the paging click listener.
	 */
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	// 列表底部的“下一页”视图
	private View nextPageView = null;
	/**
	 * 1-based page number sent to queryUserInviter; on page 1 mData is cleared before rows are
	 * added.
	 */
	private int page = 1;
	private Activity mContext;
	private TextView tv_title;

	/**
	 * Row maps for the invited list; the adapter holds this same list, and every change to it in
	 * this class happens on the main thread followed by notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds at most one row, the inviter, rebuilt by showInviter.
	 */
	private ArrayList<HashMap<String, Object>> mInviterData = new ArrayList<HashMap<String, Object>>();//topInviter

	/**
	 * Rows requested per page.
	 */
	private int pageSize = 20;
	private static MessageParser mParser;
	private ProgressDialog progressDialog, waitingDialog;
	/**
	 * Index in mData to scroll to after a load; the footer click sets it to the row count before
	 * fetching, so the first new row gets selected, while 0 moves focus to tvInviter instead.
	 */
	private int currentPosition = 0;
	private CommonAdapter adapter;
	private CommonAdapter inviterAdapter;

	private String excep = "";
	private ListView inviter;
	private int tuid;

	/**
	 * Created with the activity on the main thread, so its messages and posted runnables run on
	 * the UI thread; what -1 reports a failed follow, what 1 a successful one with arg1 as the row
	 * index.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 处理错误
			case -1:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtil.showMessage(mContext, msg.obj + "");
				break;
			// 关注成功
			case 1:
				// On success the row's button switches to the chat label and onItemClickChart; if
				// the row is no longer in mData, arg1 is -1, get throws and the catch only logs
				// it.
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					mData.get(msg.arg1).put("followed", "聊天");
					mData.get(msg.arg1).put("chart", new onItemClickChart(mData.get(msg.arg1)));
					adapter.notifyDataSetChanged();
					ToastUtil.showMessage(mContext, msg.obj + "");
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				break;
			}
			super.handleMessage(msg);

		}
	};
	private ProgressBar loadDataProgressBar;// 正在加载数据

	private boolean isRemain = false;// 是否有下一页数据

	private Runnable showException = new Runnable() {
		public void run() {
			try {
				ToastUtil.showMessage(MyInvitationListActivity.this, excep);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base layout is set before the base onCreate, which receives the extras, this
		// activity and the page layout; a false return aborts with a toast and finish.
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		boolean isCreated = super.onCreate(b, this, R.layout.my_invitation_list_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			mContext = this;
			listView = (ListView) findViewById(R.id.lv_invitedList);
			inviter = (ListView) findViewById(R.id.lv_inviter);
			loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
			try {
				loadDataProgressBar.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
			llNoData = (LinearLayout) findViewById(R.id.llNoData);
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			tvInvitedCount = (TextView) findViewById(R.id.tvInvitedCount);
			tvSetInviter = (TextView) findViewById(R.id.tvSetInviter);
			tvNoInviter = (TextView) findViewById(R.id.tvNoInviter);
			tvInviter = (TextView) findViewById(R.id.tvInviter);
			Intent intent = getIntent();
			if (intent != null) {
				if (intent.hasExtra("title"))
					tv_title.setText(getIntent().getStringExtra("title"));
				// tuid stays 0 when the extra is absent and is passed as is to queryUserInviter.
				if(intent.hasExtra("tuid")){
					tuid=intent.getIntExtra("tuid", 0);
				}
			}
			mParser = MessageParser.getInstance(mContext);
			// Broadcasts with this action trigger a full reload through mBReceiver; the receiver
			// is unregistered in onDestroy.
			IntentFilter filter = new IntentFilter("refresh_invite_state");
			registerReceiver(mBReceiver, filter);
			// The first load is deferred by 50 ms through mHandler rather than run inline.
			mHandler.postDelayed(new Runnable(){
				public void run() {
					init();
				}
			}, 50);
			
		}
	}

	public void init() {
		// Replaces the previous result with an empty InviterList before fetching; the worker
		// thread then overwrites it with the fetched list, or with null on failure.
		if(ilist!=null)ilist=null;
		 ilist=new InviterList();
		getAndShowVisitor();

	}

	private BroadcastReceiver mBReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Resetting inviterShowed makes the next load redraw the inviter section as well as
			// the list.
			if(action.equalsIgnoreCase("refresh_invite_state")){
				page=1;
				isRemain = false;
				inviterShowed=false;
				init();
			}
		}
	};
	
	/**
	 * Latest page result, written by GetVisitorThread and read on the main thread by
	 * setAdapterRunnable and showInviter.
	 */
	private InviterList ilist;

	private TextView tvInvitedCount;
	private LinearLayout llNoData;
	private TextView tvSetInviter;
	private TextView tvNoInviter;

	private TextView tvInviter;

	/**
	 * 获取访客并显示
	 */

	private void getAndShowVisitor() {
		// Each call starts a new thread; nothing cancels an earlier one.
		GetVisitorThread gvt = new GetVisitorThread();
		gvt.start();
	}

	class GetVisitorThread extends Thread {
		public void run() {
			// Runs the blocking network query off the UI thread; views are only touched after
			// posting back to mHandler.
			ilist = getPlayList(page, pageSize);
			mHandler.post(setAdapterRunnable);
		}
	}

	private void initNextPageView(String strDesc) {
		try {
			// The footer is inflated once and reused; removing it before addFooterView keeps a
			// single footer on the list.
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
			} else {
				((ListView) listView).removeFooterView(nextPageView);
			}
			TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			// Only the NEXT_PAGE label attaches a listener, but one attached earlier stays on the
			// reused view under the other labels; with isRemain false it just re-posts the
			// last-page footer.
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (isRemain) {
							// E.g. with 20 rows loaded, currentPosition becomes 20 and page goes
							// from 1 to 2, so after the load the list selects the first row of
							// page 2.
							currentPosition = mData.size();
							TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);
							page++;
							getAndShowVisitor();
						} else
							mHandler.post(NextPageView_Last);
					}
				});
			}
			((ListView) listView).addFooterView(nextPageView);
		} catch (Exception e) {
		}
	}

	/**
	 * Orange colour applied to the bracketed action type at the start of each row's content text.
	 */
	ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#FF7F00"));
	/**
	 * Set by showInviter after a pass without exceptions, so the inviter section is built once per
	 * load cycle; an exception leaves it false and the next load tries again.
	 */
	boolean inviterShowed=false;
	Runnable setAdapterRunnable = new Runnable() {
		public void run() {
			try {
				if(!inviterShowed)showInviter();
				// A first-page load replaces the rows; later pages append to them.
				if (page == 1 && mData != null)
					mData.clear();
				// A null result (failed request or no list returned) steps page back, so the next
				// footer click asks for the same page again; e.g. page 3 fails, page becomes 2, a
				// click requests 3 again.
				if (ilist != null)
					tvInvitedCount.setText("("+ilist.getSize()+")");
				else if (page > 1)
					page--;
				if (ilist!=null&&ilist.getSize()>0) {
					for(User user:ilist.getInvitedList()){
					HashMap<String, Object> map = getUserMap(user);
					mData.add(map);}
				} 
				// Every finished load resets the footer, to LAST_PAGE once a page came back empty.
				initNextPageView(isRemain ? NEXT_PAGE : LAST_PAGE);
				// Both adapters bind the same fifteen map keys to view ids, position by position;
				// "chart" and "followed" both bind to tv_focus.
				if (adapter == null) {
					adapter = new CommonAdapter(mContext, mData, R.layout.simple_friend_activity_item, new String[] { "tvExp",
							"chart", "tvPersonalLevel", "ivFriendImg", "tvFriendName", "distance", "iv_level_type", "sex",
							"followed", "vip", "online", "time", "ivMore", "targetOnClick", "propImg" }, new int[] { R.id.tvExp, R.id.tv_focus, R.id.tvPersonalLevel,
							R.id.iv_radio, R.id.tv_nickName, R.id.tv_distance, R.id.iv_level_type, R.id.iv_sex, R.id.tv_focus, R.id.iv_vip,
							R.id.iv_online, R.id.tv_time, R.id.iv_more, R.id.rl_b, R.id.iv_car }, R.layout.my_invitation_item);
					((ListView) listView).setAdapter(adapter);
				} else
					adapter.notifyDataSetChanged();
				// The list height is set explicitly from measured sizes rather than left to the
				// layout.
				ViewGroup.LayoutParams param = listView.getLayoutParams();

				int itemhight = 0;
				int devideHeight = 0;
				// Divider allowance of 8 dp per row, rounded up to whole pixels; e.g. density 1.5
				// gives 12 px, so 30 rows add 360 px.
				devideHeight = (int) Math.ceil(8 * MyInvitationListActivity.this.getResources().getDisplayMetrics().density) * mData.size();
				// Only the first row is measured and its height is used for every row; with no
				// rows the item height stays 0.
				if (adapter.getCount() > 0) {
					View listItem = adapter.getView(0, null, listView);
					listItem.measure(0, 0);
					itemhight = listItem.getMeasuredHeight();
				}
				nextPageView.measure(0, 0);
				int nextHeight = nextPageView.getMeasuredHeight();

				// E.g. 20 rows of 150 px at density 2 (16 px divider each) with a 100 px footer
				// give 3000 + 320 + 100 = 3420 px.
				param.height = mData.size() * itemhight + devideHeight + nextHeight;
				listView.setLayoutParams(param);

				if (currentPosition > 0) {
					int selectIndex = currentPosition;
					listView.setSelection(selectIndex);
				}else{
					tvInviter.setFocusable(true);
					tvInviter.setFocusableInTouchMode(true);
					tvInviter.requestFocus();
					tvInviter.setSelected(true);
				}
				((ListView) listView).setOnItemClickListener(onItemClickListener);
				loadDataProgressBar.setVisibility(View.GONE);
				// An empty result hides the list and shows llNoData instead.
				if (mData != null && mData.size() == 0) {
					llNoData.setVisibility(View.VISIBLE);
					((ListView) listView).setVisibility(View.GONE);
				} else {
					llNoData.setVisibility(View.GONE);
					((ListView) listView).setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				loadDataProgressBar.setVisibility(View.GONE);
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	};

	private void showInviter() {
		try{
		// With an inviter, it appears as a one-row list using the same row layout and click
		// listener as the invited list.
		if (ilist!=null&&ilist.getInviter() != null) {
			HashMap<String, Object> map = getUserMap(ilist.getInviter());
			mInviterData.clear();
			mInviterData.add(map);
			if (inviterAdapter == null) {
				inviterAdapter = new CommonAdapter(mContext, mInviterData, R.layout.simple_friend_activity_item, new String[] { "tvExp",
						"chart", "tvPersonalLevel", "ivFriendImg", "tvFriendName", "distance", "iv_level_type", "sex",
						"followed", "vip", "online", "time", "ivMore", "targetOnClick", "propImg" }, new int[] { R.id.tvExp, R.id.tv_focus, R.id.tvPersonalLevel,
						R.id.iv_radio, R.id.tv_nickName, R.id.tv_distance, R.id.iv_level_type, R.id.iv_sex, R.id.tv_focus, R.id.iv_vip,
						R.id.iv_online, R.id.tv_time, R.id.iv_more, R.id.rl_b, R.id.iv_car }, R.layout.my_invitation_item);
				inviter.setAdapter(inviterAdapter);
			} else
				inviterAdapter.notifyDataSetChanged();
			inviter.setOnItemClickListener(onItemClickListener);
			tvSetInviter.setVisibility(View.GONE);
			inviter.setVisibility(View.VISIBLE);
			tvNoInviter.setVisibility(View.GONE);
		} else {
			// Without an inviter, a current-user level above ilist.getMaxLevel() shows
			// tvNoInviter; otherwise tvSetInviter opens the inviter picker. A null ilist makes
			// this line throw, and the catch leaves inviterShowed false.
			if(LhbApplication.getInstance().getCurrentUser().getLevel()>ilist.getMaxLevel()){
				tvNoInviter.setVisibility(View.VISIBLE);
				tvSetInviter.setVisibility(View.GONE);
				inviter.setVisibility(View.GONE);}
			else {
				tvNoInviter.setVisibility(View.GONE);
				tvSetInviter.setVisibility(View.VISIBLE);				
				inviter.setVisibility(View.GONE);
				tvSetInviter.setClickable(true);
				tvSetInviter.setOnClickListener(setInviter);
			}
		}
		inviterShowed=true;
		
		}catch(Exception e){LogUtil.e(getClass().getName(), "", e);}
	}
	
	/**
	 * Opens InviterUserListActivity with no transition animation.
	 */
	public View.OnClickListener setInviter=new View.OnClickListener(){
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MyInvitationListActivity.this, InviterUserListActivity.class);
			startActivity(intent);
			MyInvitationListActivity.this.overridePendingTransition(0, 0);
		}
	};

	/**
	 * Posted from the worker thread and the footer click so the footer is rebuilt on the main
	 * thread.
	 */
	Runnable NextPageView_Last = new Runnable() {
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	/**
	 * Shared by both lists; the clicked row's map supplies the userId passed as a string to
	 * PersonInfoActivity_new.
	 */
	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				HashMap<String, Object> selectMap = (HashMap<String, Object>) parent.getItemAtPosition(position);
				int userId = (Integer) selectMap.get("userId");
				Intent intent = new Intent();
				intent.setClass(MyInvitationListActivity.this, PersonInfoActivity_new.class);
				intent.putExtra("userId", "" + userId);
				intent.putExtra("isClickable", true);
				intent.putExtra("tabType", "friendTab");
				startActivity(intent);
				MyInvitationListActivity.this.overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	};

	/**
	 * 获取列表的数据
	 */
	private InviterList getPlayList(int page, int pageSize) {
		try {
			int userId = LhbApplication.getInstance().getUserId();
			// Runs on GetVisitorThread; the raw list is returned, or null after any exception has
			// been reported.
			InviterList list = LhbApplication.getInstance().getUserApi().queryUserInviter(userId, tuid, page, pageSize);
			// isRemain is judged from this page alone: a non-empty page allows one more request,
			// so the end is found only when a later page comes back empty. E.g. 45 rows at 20 per
			// page: pages 1 to 3 set true, page 4 returns empty and sets false.
			if (list == null || list.getInvitedList() == null || list.getInvitedList().size() == 0) {
				isRemain = false;
				mHandler.post(NextPageView_Last);

			} else {
				isRemain = true;
			}
			return list;
		} catch (LhbException e) {
			// Toasts must run on the main thread, so error messages are posted to mHandler; the
			// exception's description is shown as given.
			mHandler.post(new Runnable() {
				public void run() {
					ToastUtil.showMessage(MyInvitationListActivity.this, e.getDesc());
				}
			});
		} catch (IOException e) {
			mHandler.post(new Runnable() {
				public void run() {
					ToastUtil.showMessage(MyInvitationListActivity.this,"你的网络不给力，请稍后再试！");
				}
			});
		}catch(Exception e) {
			LogUtil.e(getClass().getName(), "",e);
		}
		// Reached after a caught error; setAdapterRunnable treats the null as a failed page.
		return null;
	}

	/**
	 * Builds one row map keyed as the adapters expect; some keys get string markers such as "gone"
	 * or "[visibility:]gone" instead of content, and click keys get listener objects.
	 */
	private HashMap<String, Object> getUserMap(User user) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// A user action yields coloured content, its time and its target; without one, targetType
		// -1 makes ToRadioOrPersonInfo do nothing.
		if (user.getUserAction() != null) {
			String actionName = "【" + user.getUserAction().getTypeName() + "】";
			SpannableStringBuilder ss = new SpannableStringBuilder(actionName + user.getUserAction().getContent());
			ss.setSpan(span1, 0, actionName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			map.put("content", ss);
			map.put("time", user.getUserAction().getActionTime());
			map.put("targetId", user.getUserAction().getTargetId());
			map.put("targetType", user.getUserAction().getType());
			map.put("targetOnClick", new ToRadioOrPersonInfo(map));
		} else {
			map.put("targetType", -1);
			map.put("targetId", -1);
			map.put("targetOnClick", new ToRadioOrPersonInfo(map));
			map.put("time", "[visibility:]gone");
		}
		map.put("ivMore", "gone");
		// A missing or empty image URL falls back to the small default avatar resource.
		if (user.getImage() != null && user.getImage().length() > 0) {
			map.put("ivFriendImg", user.getImage());
		} else {
			map.put("ivFriendImg", R.drawable.default_avatar_sml);
		}
		map.put("tvFriendName", mParser.parseHtmlMessage(user.getNickName()));
		map.put("tvPersonalLevel", "lv" + user.getLevel());
		try {
			if (user.getGradeLevel() > 0) {
				// The grade badge is the drawable whose resource id lies gradeLevel past
				// person_info_upload_icon; e.g. grade 3 uses the id three above it. The vip badge
				// below is picked by the same id arithmetic.
				map.put("iv_level_type", BitmapFactory.decodeResource(getResources(), R.drawable.person_info_upload_icon + user.getGradeLevel()));
			} else {
				map.put("iv_level_type", BitmapFactory.decodeResource(getResources(), R.drawable.person_level01));
			}
		} catch (OutOfMemoryError e) {
			System.gc();
			LogUtil.d(getClass().getName(), "",e);
		}
		map.put("userId", user.getUserId());
		if (user.getDistanceStr() != null && !"".equals(user.getDistanceStr())) {
			map.put("distance", "(" + user.getDistanceStr() + ")");
		} else {
			map.put("distance", "");
		}
		// Sex 0 maps to the male icon and any other value to the female icon.
		if ("0".equals(user.getSex() + "")) {
			map.put("sex", R.drawable.male);
		} else {
			map.put("sex", R.drawable.female);
		}
		if (user.getVip() > 0) {
			map.put("vip", R.drawable.upload_top_bar_bg + user.getVip());
		} else {
			map.put("vip", "gone");
		}
		// The user's own row gets no follow or chat button; followed users get the chat label with
		// onItemClickChart, others the follow label with onItemClickFocus.
		if (user.getUserId() == LhbApplication.getInstance().getUserId()) {
			map.put("followed", "[visibility:]gone");
			map.put("chart", "[visibility:]gone");
		} else if (user.isFollowed()) {
			map.put("followed", "聊天");
			map.put("chart", new onItemClickChart(map));
		} else {
			map.put("followed", "关注");
			map.put("chart", new onItemClickFocus(map));
		}
		if (user.isOnline()) {
			map.put("online", R.drawable.online);
		} else {
			map.put("online", "gone");
		}
		if (user.getEquipmentUrl() != null && user.getEquipmentUrl().length() > 0) {
			map.put("propImg", user.getEquipmentUrl());
		} else {
			map.put("propImg", "gone");
		}
		map.put("tvExp", "经验值:" + user.getExp());
		return map;
	}

	@Override
	public void onDestroy() {
		try {
			// Unregisters the refresh receiver, then recycles Bitmap avatars and clears Drawable
			// callbacks in mData; the adapters are released only when mData holds rows.
			unregisterReceiver(mBReceiver);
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
				if(adapter!=null){adapter.release();adapter=null;}
				if(inviterAdapter!=null){inviterAdapter.release();inviterAdapter=null;}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}
		super.onDestroy();
	}

	/**
	 * mContext is only set once onCreate succeeds, so this does nothing before that.
	 */
	public void goBack(View view) {
		if (mContext != null)
			mContext.finish();
	}

	/**
	 * Adds the row's user to the black list with flag 1 on a worker thread; on success the row is
	 * removed from mData on the main thread and the empty view shown if none remain.
	 */
	class FriendsOnClick implements View.OnClickListener {
		private HashMap<String, Object> map;

		public FriendsOnClick(HashMap<String, Object> m) {
			map = m;
		}

		public void onClick(View v) {
			// errorMsg is cleared here, set on the worker thread on failure and read by showTip on
			// the main thread.
			errorMsg = "";
			if (waitingDialog == null)
				waitingDialog = new ProgressDialog(MyInvitationListActivity.this);
			waitingDialog.setMessage("正在执行...");
			waitingDialog.show();

			new Thread() {
				public void run() {
					try {
						boolean f = LhbApplication.getInstance().getUserApi()
								.setIntoBlackList(LhbApplication.getInstance().getUserId(), (Integer) map.get("userId"), 1);
						if (f) {
							mHandler.post(new Runnable() {
								public void run() {
									try {
										mData.remove(map);
										if (mData != null && mData.size() == 0) {
											llNoData.setVisibility(View.VISIBLE);
											((ListView) listView).setVisibility(View.GONE);
										}
										ToastUtil.showMessage(MyInvitationListActivity.this, "取消操作成功");
										adapter.notifyDataSetChanged();
									} catch (Exception e) {
										LogUtil.d(getClass().getName(),"",e);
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
						// The dialog is dismissed on the main thread whether the call succeeded,
						// failed or returned false.
						mHandler.post(new Runnable() {
							public void run() {
								if (waitingDialog != null && waitingDialog.isShowing()) {
									waitingDialog.dismiss();
								}
							}
						});
					}
				}
			}.start();
		}
	}

	public Runnable showTip = new Runnable() {
		public void run() {
			ToastUtil.showMessage(MyInvitationListActivity.this, errorMsg);
		}
	};

	private String errorMsg;

	/**
	 * Opens ChartingActivity for the row's user; every extra is sent as a string, so "sex" carries
	 * the drawable resource id that getUserMap stored.
	 */
	class onItemClickChart implements View.OnClickListener {
		private HashMap<String, Object> map;

		public onItemClickChart(HashMap<String, Object> map) {
			this.map = map;
		}

		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.setClass(mContext, ChartingActivity.class);
				intent.putExtra("target", "" + (Integer) map.get("userId"));
				intent.putExtra("source", "" + LhbApplication.getInstance().getUserId());
				intent.putExtra("senderName", "" + map.get("tvFriendName"));
				intent.putExtra("userImgUrl", "" + map.get("ivFriendImg"));
				intent.putExtra("senderSigning", "");
				intent.putExtra("sex", "" + map.get("sex"));
				MyInvitationListActivity.this.startActivity(intent);
				MyInvitationListActivity.this.overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	}

	class onItemClickFocus implements View.OnClickListener {

		private HashMap<String, Object> map;

		public onItemClickFocus(HashMap<String, Object> map) {
			this.map = map;
		}

		public void onClick(View v) {
			try {

				// The progress dialog is created once and reused by every follow click; the
				// handler dismisses it when the result arrives.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(mContext);
					progressDialog.setMessage("正在执行操作...");
				}
				progressDialog.show();
				new Thread() {
					public void run() {
						// The message is filled on the worker thread and only delivered from the
						// posted runnable; dispatchMessage calls handleMessage directly instead of
						// queueing it again.
						Message msg = new Message();
						try {
							LhbApplication.getInstance().getUserApi()
									.follow(LhbApplication.getInstance().getUserId(), (Integer) map.get("userId"));
							msg.what = 1;
							msg.obj = "关注成功";
							// The row index is looked up on the main thread after the follow
							// call returns; the handler uses it to update that row in mData.

						} catch (LhbException e) {
							msg.what = -1;
							msg.obj = "关注失败：" + e.getDesc();
						} catch (Exception e) {
							msg.what = -1;
							msg.obj = "关注失败!";
						} finally {
							mHandler.post(new Runnable() {
								public void run() {
									if (msg.what == 1)
										msg.arg1 = mData.indexOf(map);
									mHandler.dispatchMessage(msg);
								}
							});
						}
					}
				}.start();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	}

	/**
	 * Routes a row's action target: type 1 opens a profile, type 2 opens the player unless
	 * LiveUtil.checkDJLiving returns true, and any other type does nothing.
	 */
	class ToRadioOrPersonInfo implements View.OnClickListener {
		private HashMap<String, Object> map;

		public ToRadioOrPersonInfo(HashMap<String, Object> map) {
			this.map = map;
		}

		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				if ((Integer) map.get("targetType") == 1) {
					intent.putExtra("userId", "" + map.get("targetId"));
					intent.setClass(mContext, PersonInfoActivity_new.class);
				} else if ((Integer) map.get("targetType") == 2) {
					if (LiveUtil.checkDJLiving(mContext, Integer.valueOf("" + map.get("targetId"))))
						return;
					intent.putExtra("radioId", "" + map.get("targetId"));
					intent.setClass(mContext, LhbPlayerActivity.class);
				} else {
					return;
				}
				startActivity(intent);
				MyInvitationListActivity.this.overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	}
}
