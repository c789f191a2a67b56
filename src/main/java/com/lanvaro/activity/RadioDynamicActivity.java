/*
 * Shows a paged list of user activity for one channel, identified by the radioId extra, and lets
 * the viewer follow or chat with each listed user. getDynamic opens a progress dialog and fetches
 * a page on a worker thread. The results come back through mHandler, which turns each User into a
 * row map in userData and binds it through CommonAdapter. A tap on the footer row loads the next
 * page. Follow taps call the server on a separate thread and switch that row's button to chat when
 * the call succeeds.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.model.User;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 频道动态
 */
public class RadioDynamicActivity extends BaseFragmentActivity {

	/**
	 * Backs the list adapter, with one map per row whose keys match the adapter's from-array. It
	 * is only ever appended to, so each page adds rows after the earlier ones, and the follow
	 * handler finds a row by its index here.
	 */
	private List<HashMap<String, Object>> userData = new ArrayList<HashMap<String, Object>>();
	private TextView tv_title;
	private ListView list_result;
	/**
	 * One-based page number sent to the server. The footer listener raises it before a fetch, and
	 * failed fetches lower it again, but never below 1.
	 */
	private int page = 1;
	private View nextPageView;
	private TextView tv_nextPage;
	private CommonAdapter userAdapter;
	private ProgressDialog progressDialog;
	private Activity mActivity;
	private MessageParser mParser;

	private int radioId;

	/**
	 * Written on the worker thread and read by ExceptionRunnable on the main thread, so it must be
	 * set before that runnable is posted.
	 */
	private String excMsg = "";
	private boolean isRemain;

	/**
	 * Footer texts for idle, loading and exhausted.
	 */
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";

	private ProgressDialog focusDialog;
	private ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#FF7F00"));

	private final static int GET_DYNAMIC = 1;
	private static final int FOCUS_FAIL = -1;
	private static final int FOCUS_SUCCESS = 4;

	/**
	 * Base drawable for VIP badges. A VIP level is added to this resource id, so level 2 shows the
	 * drawable whose id is two past this one.
	 */
	private int vipValue = R.drawable.upload_top_bar_bg;

	/**
	 * Created during construction on the main thread, so every message and runnable posted here
	 * runs on the UI thread. Each message first closes the loading dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			closeProgressDialog();
			switch (msg.what) {
			case GET_DYNAMIC:
				try {
					ArrayList<User> users = (ArrayList<User>) msg.obj;
					handleUserSearch(users);
					// hideListView only hides the footer, so it is re-added if absent; otherwise
					// it is shown again and reset from the loading text.
					if (list_result.getFooterViewsCount() <= 0) {
						list_result.addFooterView(nextPageView);
					} else {
						nextPageView.setVisibility(View.VISIBLE);
						tv_nextPage.setText(NEXT_PAGE);
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				break;
			case FOCUS_SUCCESS:
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (focusDialog != null && focusDialog.isShowing()) {
						focusDialog.dismiss();
					}
		 			// The followed row becomes a chat button. The map in userData is changed in
		 			// place and the adapter is then told to redraw.
		 			userData.get(msg.arg1).put("followed", "聊天");
		 			userData
					.get(msg.arg1)
					.put("chart",new	onItemClickChart(userData.get(msg.arg1)));
					userAdapter.notifyDataSetChanged();
					ToastUtil.showMessage(mActivity, "" + msg.obj);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				break;
			case FOCUS_FAIL:
				if (focusDialog != null && focusDialog.isShowing()) {
					focusDialog.dismiss();
				}
				ToastUtil.showMessage(mActivity, "" + msg.obj);
				break;
			}
		}
	};

	private OnClickListener back_lisener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mActivity.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base class setup runs, and views are looked up only after
		// both.
		setContentView(R.layout.radio_dynamic_activity);
		super.onCreate(savedInstanceState,this);
		mActivity = this;

		mParser =  MessageParser.getInstance(this);

		initView();

		initData();

		viewAction();

	}
	

	@Override
	public void onDestroy() {
		try {
			if (userAdapter != null) {
				// Releases the adapter and clears the field before the base teardown; an exception
				// here is only logged.
				userAdapter.release();
				userAdapter = null;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();
	}
	

	private void initView() {
		tv_title = (TextView) findViewById(R.id.tv_midTitle);
		tv_title.setText("频道动态");
		list_result = (ListView) findViewById(R.id.list_result);

		nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item,
				null);
		tv_nextPage = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
		// The footer is added here, before handleUserSearch first calls setAdapter.
		list_result.addFooterView(nextPageView);
	}

	private void initData() {
		// 获取传递参数
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("radioId")) {
			// Without the extra, radioId stays 0 and that value is still queried.
			radioId = intent.getIntExtra("radioId", 0);
		}
		getDynamic();
	}

	private void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void showProgressDialog() {
		// The dialog is created once and reused; Back can cancel it without stopping the fetch
		// thread.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("操作中，请稍侯...");
			progressDialog.setCancelable(true);// 设置是否可以通过点击Back键取消
		}
		progressDialog.show();
	}


	private void viewAction() {
		nextPageView.setOnClickListener(nextPage_listener);
	}

	private OnClickListener nextPage_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			tv_nextPage.setText(QUERING_PAGE);
			// Every tap starts a new fetch thread for the raised page number.
			page++;
			getDynamic();
		}
	};

	/**
	 * Runs on the worker thread and asks for 20 entries of the current page. Success goes to the
	 * handler as GET_DYNAMIC, and an empty page or any failure posts ExceptionRunnable with excMsg
	 * set.
	 */
	private void doUserSearch() {
		try {
			ArrayList<User> userList = LhbApplication.getInstance().getRadioApi()
					.QueryActionsByRadioId(LhbApplication.getInstance().getUserId(), radioId, page, 20);
			if (userList == null || userList.size() == 0) {
				isRemain = false;
				excMsg = "没有更多的数据了";
				mHandler.post(ExceptionRunnable);
			} else {
				isRemain = true;
				Message msg = new Message();
				msg.what = GET_DYNAMIC;
				msg.obj = userList;
				mHandler.sendMessage(msg);
			}
		} catch (LhbException e) {
			// Rolling back lets the next tap retry the same page. From page 2 a tap asks for 3; if
			// that fails, page returns to 2 and the next tap asks for 3 again.
			if (page > 1) page--;
			excMsg = "失败:" + e.getDesc();
			mHandler.post(ExceptionRunnable);
		} catch (IOException e) {
			LhbApplication.getInstance().informNetworkFail(
					"network_fail_simple");
			if (page > 1) page--;
			excMsg = "网络连接有问题";
			mHandler.post(ExceptionRunnable);
			LogUtil.e(getClass().getName(), "", e);
		} catch (Exception e) {
			if (page > 1) page--;
			excMsg = "未知错误";
			mHandler.post(ExceptionRunnable);
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	Runnable ExceptionRunnable = new Runnable() {
		public void run() {
			closeProgressDialog();
			ToastUtil.showMessage(mActivity, excMsg);
			// If no rows were ever loaded, the list is hidden; otherwise the footer reports the
			// last page.
			if (userData == null || userData.size() <= 0) {
				hideListView();
			} else {
				setLastPage();
			}
		}
	};

	private void setLastPage() {
		tv_nextPage.setText(LAST_PAGE);
	}

	private void hideListView() {
		list_result.setVisibility(View.GONE);
		nextPageView.setVisibility(View.GONE);
	}

	/**
	 * Builds one row map per user and appends it to userData. Missing fields get placeholder text
	 * or marker strings instead of values. The first page creates and sets the adapter, later
	 * pages only notify it, and any exception is logged and ends the loop early.
	 */
	private void handleUserSearch(ArrayList<User> users) {
		try {
			if (users != null && users.size() > 0) {
				for (User user : users) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					
					if(user.getUserAction()!=null&&user.getUserAction().getContent()!=null&&!"".equals(user.getUserAction().getContent())){
						// A null, empty or blank content falls back to the placeholder text.
						map.put("content", mParser.parseHtmlMessage(user.getUserAction().getContent()));
					}else{
						map.put("content", "没有动态哦~");
					}
					if(user.getUserAction()!=null&&user.getUserAction().getActionTime()!=null&&!"".equals(user.getUserAction().getActionTime())){
						map.put("time", user.getUserAction().getActionTime());
					}else{
						map.put("time", "[visibility:]gone");
					}
					if (user.getImage() != null && user.getImage().length() > 0) {
						map.put("ivFriendImg", user.getImage());
					} else {
						// The sex is compared as a string, so "0" picks the male icon below and
						// any other value, including null, picks the female one.
						if ("0".equals(user.getSex()+"")) {
							map.put("ivFriendImg",
									R.drawable.default_avatar_sml);
						} else{
							map.put("ivFriendImg",
									R.drawable.default_avatar_sml);
						}
					}
					// Bound to the same image view as ivFriendImg, so tapping the avatar opens the
					// profile.
					map.put("ivAvatar", new AvatarClickListener(map));
					map.put("iv_more", "gone");
					String distance = user.getDistanceStr();
					if (distance == null || "".equals(distance)) {
						map.put("tvFriendName",
								mParser.parseHtmlMessage(user.getNickName()));
					} else {
						// A distance of "1km" gives the name "Nick(1km)" before HTML parsing.
						distance = "(" + distance + ")";
						map.put("tvFriendName",
								mParser.parseHtmlMessage(user.getNickName()
										+ distance));
					}
					if (user.getSigning() == null
							|| user.getSigning().trim().equals("")) {
						map.put("tv_singing", "签名：TA什么也没写~~");
					} else {
						map.put("tv_singing",
								"签名：" + mParser.parseHtmlMessage(user.getSigning()));
					}
					map.put("userId", user.getUserId());
					if("0".equals(user.getSex()+"")){
						map.put("sex", R.drawable.male);
					}else{
						map.put("sex", R.drawable.female);
					}
					
					if (user.getVip() > 0) {
						map.put("vip", vipValue + user.getVip());
					} else {
						map.put("vip", "gone");
					}
					
					// The viewer's own row hides the button. Rows already followed get a chat
					// listener, and the rest get a follow listener.
					if(user.getUserId()==LhbApplication.getInstance().getUserId()){
						map.put("followed", "[visibility:]gone");
						map.put("chart",new	onItemClickChart(map));
					}else{
						if(user.isFollowed()){//已关注
							map.put("followed", "聊天");
							map.put("chart",new	onItemClickChart(map));
						}else{
							map.put("followed", "关注");
							map.put("chart", new onItemClickFocus(map));
						}
					}
					if(user.isOnline()){
						map.put("online", R.drawable.online);
					}else{
						map.put("online", "gone");
					}
					if (user.getEquipmentUrl() != null && user.getEquipmentUrl().length() > 0) {
						map.put("propImg", user.getEquipmentUrl());
					} else {
						map.put("propImg", "gone");
					}
					userData.add(map);
				}
			}
			// Page 1 builds the adapter over the same userData list, so later pages only need a
			// change notification. The key and view arrays are matched by position, and tv_focus
			// receives both the button text and its click listener.
			if (page <= 1) {

				userAdapter = new CommonAdapter(mActivity, userData,
						R.layout.simple_friend_activity_item,
						new String[] { "content", "ivFriendImg","tvFriendName", "sex",
								"vip", "online","chart","ivAvatar","followed",
								"tv_singing","iv_more","time","propImg"}, new int[] { R.id.tv_dynamic,
								R.id.iv_radio, R.id.tv_nickName, R.id.iv_sex, R.id.iv_vip,
								R.id.iv_online,R.id.tv_focus,R.id.iv_radio,R.id.tv_focus,
								R.id.tv_singing,R.id.iv_more,R.id.tv_time,R.id.iv_car},
						R.layout.simple_friend_activity_item);
				list_result.setAdapter(userAdapter);
			} else {
				userAdapter.notifyDataSetChanged();
			}
			list_result.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	
	

	
	/**
	 * Each listener keeps the row map it was built with. The follow call runs off the UI thread,
	 * and the finally block sends the result message even when the call throws, so the dialog is
	 * always dismissed.
	 */
	class onItemClickFocus implements OnClickListener {
		private HashMap<String, Object> map;

		public onItemClickFocus(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				if (focusDialog == null) {
					focusDialog = new ProgressDialog(mActivity);
					focusDialog.setMessage("正在执行操作...");
				}
				focusDialog.show();

				new Thread() {
					public void run() {
						Message msg = new Message();
						try {
							LhbApplication
									.getInstance()
									.getUserApi()
									.follow(LhbApplication.getInstance().getUserId(),
											(Integer) map.get("userId"));
							msg.what = FOCUS_SUCCESS;
							msg.obj = "关注成功";
							// indexOf compares maps by content and gives the first equal row in
							// userData.
							msg.arg1 = userData.indexOf(map);
						} catch (LhbException e) {
							msg.what = FOCUS_FAIL;
							msg.obj = "关注失败：" + e.getDesc();
						} catch (Exception e) {
							msg.what = FOCUS_FAIL;
							msg.obj = "关注失败!";
						} finally {
							mHandler.sendMessage(msg);
						}
					}
				}.start();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}
	
	class AvatarClickListener implements OnClickListener {
		private HashMap<String, Object> map;

		public AvatarClickListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				// The user id is passed as a string.
				intent.putExtra("userId", "" + map.get("userId"));
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}
	
	class onItemClickChart implements OnClickListener {
		private HashMap<String, Object> map;

		public onItemClickChart(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {

				Intent intent = new Intent();
				intent.setClass(mActivity, ChartingActivity.class);
				// All extras are strings. The image extra is either a URL or a drawable id
				// converted to text, and the name is the parsed HTML result turned into a string.
				intent.putExtra("target", (Integer) map.get("userId") + "");
				intent.putExtra("source", LhbApplication.getInstance().getUserId()	 + "");
				intent.putExtra("senderName", map.get("tvFriendName") + "");
				intent.putExtra("userImgUrl", map.get("ivFriendImg") + "");
				intent.putExtra("senderSigning", "");
				intent.putExtra("sex", "" + map.get("sex"));
				startActivity(intent);
				// Zero resource ids turn off the switch animation.
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}
	
	class GetDynamicThread extends Thread {
		@Override
		public void run() {
			try {
				doUserSearch();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}
	
	/**
	 * The dialog is shown on the calling UI thread before the worker starts, so the first handler
	 * message closes it.
	 */
	private void getDynamic(){
		showProgressDialog();
		GetDynamicThread gdt = new GetDynamicThread();
		gdt.start();
	}

}
