/*
 * Shows the members of one family as a paged list, loading each page of 20 on a background thread
 * and posting Runnables to mHandler to update the views on the UI thread. memberList gathers the
 * fetched User objects, and showData rebuilds mData, one HashMap per row keyed for CommonAdapter,
 * from it on every refresh. Pull-down reloads from page one and pull-up loads the next page.
 * Owners and admins get per-row controls to change a member's role or remove them, other rows
 * offer follow or chat, and a "familyKickOut" broadcast closes the screen.
 */
package com.lanvaro.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.model.Family;
import com.lanvaro.model.User;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class FamilyMemberListActivity extends  NewCommonActivity{
	private ListView lvFamilyList;
	private CommonAdapter adapter;
	/**
	 * Row maps for the adapter, replaced on each showData run; the row click listeners hold
	 * references to these same map objects.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private PullToRefreshScrollView mPullRefreshScrollView;
	private TextView tv_title;
	private Dialog alertDialog;
	private TextView tv_rightOperation;
	private ProgressDialog progressDialog;
	
	/**
	 * Role of the viewing user in this family, read from the "role" extra; it decides whether each
	 * row shows the role and kick controls.
	 */
	private int familyRole;
	private static MessageParser mParser ;
	private int familyId;
	private ProgressBar pbLoading;
	
	/**
	 * Users fetched so far across all pages; OnSetRoleListener and OnKickOutListener index into it
	 * by row position.
	 */
	private ArrayList<User> memberList;
	private String errMsg;
	/**
	 * Cleared once a page comes back null or empty, after which pull-up only ends the refresh
	 * animation.
	 */
	private boolean isRemain = true;
	/**
	 * One-based page number, requested with a page size of 20.
	 */
	private int page = 1;
	private TextView tvNodate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.common_activity);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// When the base setup reports failure, a toast is shown and the activity finishes without
		// loading anything.
		boolean created = super.onCreate(bundle, this, R.layout.family_member_list_activity);
		if (!created) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			try {
				// A missing extra leaves familyId at its default of 0, and a non-numeric value
				// also falls back to 0 through the catch.
				if (intent.hasExtra("familyId")) {
					familyId = Integer.parseInt(intent
							.getStringExtra("familyId"));
				}
			} catch (Exception e) {
				familyId = 0;
			}
			
			try {
				// A missing extra leaves familyRole at 0, while a non-numeric value sets
				// ROLE_GUEST.
				if (intent.hasExtra("role")) {
					familyRole = Integer.parseInt(intent
							.getStringExtra("role"));
				}
			} catch (Exception e) {
				familyRole = Family.ROLE_GUEST ;
			}
			
			mParser =  MessageParser.getInstance(this);
			
			ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
			iv_back.setVisibility(View.GONE);
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			tvNodate = (TextView) this.findViewById(R.id.tvNodate);
			lvFamilyList = (ListView) this.findViewById(R.id.lvFamilyList);
			pbLoading = (ProgressBar) this.findViewById(R.id.pbLoading);
			try {
				tv_title.setText("家族成员");
			} catch (Exception e) {

			}
			
			mPullRefreshScrollView = (PullToRefreshScrollView) this.findViewById(R.id.pull_refresh_scrollview);
			mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ScrollView> refreshView) {
					// 刷新数据
					adapter = null;
					// Resets every piece of paging state so that init fetches page 1 into a fresh
					// list.
					isRemain = true;
					memberList = new ArrayList<User>();
					mData = new ArrayList<HashMap<String, Object>>();
					page = 1;
					init();
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ScrollView> refreshView) {
					
					if (!isRemain) {
						mPullRefreshScrollView.onRefreshComplete();
					} else {
						adapter = null;
						// The page is advanced before loading; init steps it back if that load
						// fails.
						page++;
						init() ;
					}
				}
			});
			
			pbLoading.setVisibility(View.VISIBLE) ;
			this.init() ;
			IntentFilter filter = new IntentFilter() ;
			filter.addAction("familyKickOut") ;
			// Registered only on the successful path and unregistered in onDestroy.
			this.registerReceiver(mFamilyReceiver, filter) ;
		}
	}
	
	/**
	 * Receives results from onItemClickFocus: what 1 is a successful follow with the row index in
	 * arg1, and what -1 is a failure; obj carries the toast text in both cases.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Switches the followed row to chat in place without refetching. An arg1 of -1
					// makes get throw, and that exception is only logged.
					mData.get(msg.arg1).put("followed", "聊天");
					mData.get(msg.arg1).put("chart", new onItemClickChart(mData.get(msg.arg1)));
					adapter.notifyDataSetChanged();
					ToastUtil.showMessage(FamilyMemberListActivity.this, msg.obj+"");
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
				break;
			
			case -1:
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtil.showMessage(FamilyMemberListActivity.this, msg.obj+"");
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onDestroy() {
		try {
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
			
			if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			this.unregisterReceiver(mFamilyReceiver);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}
	

	/**
	 * Fetches the current page off the UI thread and posts exactly one of showData or showNodata,
	 * except on a server error, where showErrorMsg is posted first.
	 */
	private void init() {
		new Thread() {
			public void run() {
				try {
					
					// Page 1 always starts a new list, so a pull-down replaces rather than
					// appends.
					if(memberList == null || page == 1) {
						memberList = new ArrayList<User>();
					}
					ArrayList<User> tmpList = getData(page, 20);
					if (tmpList != null && tmpList.size() > 0) {
						memberList.addAll(tmpList);
					} else {
						isRemain = false;
					}

					// Reached after an empty page too: if earlier pages loaded rows, showData
					// still runs; only a list with no users at all shows the empty view.
					if (memberList == null || memberList.size() == 0) {
						mHandler.post(showNodata);
						return;
					}

					mHandler.post(showData);
				} catch (LhbException e) {
					errMsg = e.getDesc();
					// On a server error the message toast is queued before the rows or the empty
					// view.
					mHandler.post(showErrorMsg);
					// A failed later page rolls the counter back so the next pull-up asks for the
					// same page again, and the rows already loaded stay on screen. For example, a
					// failed page 3 sets page back to 2.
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
				} finally {
					// Hides the initial progress bar whatever the outcome.
					mHandler.post(hideLoadingBar) ;
				}
			}
		}.start();
	}
	
	/**
	 * Queries the server as the logged-in user for members of familyId.
	 */
	private ArrayList<User> getData(int page,int pageSize) throws Exception {
		return LhbApplication.getInstance().getFamilyApi().queryFamilyMember(LhbApplication.getInstance().getUserId(), familyId, page, pageSize) ;
	}

	
	
	//显示数据
	Runnable showData = new Runnable() {
		@Override
		public void run() {
			try {
				tvNodate.setVisibility(View.GONE) ;
				lvFamilyList.setVisibility(View.VISIBLE) ;
				mPullRefreshScrollView.onRefreshComplete() ;
				mData = new ArrayList<HashMap<String, Object>>();
				if(memberList != null && memberList.size() > 0) {
					 // Base drawable id; a VIP level is added to it to pick the badge.
					 int vipValue = R.drawable.upload_top_bar_bg;
					for(int i=0; i<memberList.size(); i++) {
						User user = memberList.get(i) ;
						HashMap<String, Object> map = new HashMap<String, Object>();
						// The avatar value is either an image URL String or the int id of the
						// default drawable.
						if (user.getImage() != null && user.getImage().length() > 0) {
							map.put("ivFriendImg", user.getImage());
						} else {
							map.put("ivFriendImg", R.drawable.default_avatar_sml);
						}
						// The listener reads userId from this same map when clicked.
						map.put("ivFriendImgClick", new OnPortraitListener(
								map));
						map.put("tvTitle", user.getUserName());
						map.put("tvFriendName",mParser.parseHtmlMessage(user.getNickName()));
						if (user.getSigning() != null
								&& !"".equals(user.getSigning())) {
							map.put("tvSigning", mParser.parseHtmlMessage("签名："
									+ user.getSigning()));
						} else {
							map.put("tvSigning", "签名：TA什么也没写~~");
						}
						map.put("userId", user.getUserId());
						if (user.getDistanceStr() != null && !"".equals(user.getDistanceStr())) {
							map.put("distance", "(" + user.getDistanceStr() + ")");
						} else {
							map.put("distance", "");
						}
						// The sex value is compared as text, so "0" gives the male icon and any
						// other value gives the female icon.
						if ("0".equals(user.getSex() + "")) {
							map.put("sex", R.drawable.male);
						} else {
							map.put("sex", R.drawable.female);
						}
						
						if (user.getVip() > 0) {
							// For example, VIP level 2 stores the drawable id two above
							// upload_top_bar_bg, and level 0 stores "gone".
							map.put("vip", user.getVip() + vipValue);
						} else {
							map.put("vip", "gone");
						}
						
						// The viewer's own row gets the same marker string for both the follow
						// text and its click value, so it has neither follow nor chat.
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

						if (user.getEquipmentUrl() != null
								&& user.getEquipmentUrl().length() > 0) {
							map.put("propImg", user.getEquipmentUrl());
						} else {
							map.put("propImg", "gone");
						}
						
						// Controls appear only for an owner or admin viewer, and never on the
						// owner's row. Only an owner can toggle a member between admin and member;
						// an admin viewer gets the kick action alone.
						if ((familyRole == Family.ROLE_OWNER || familyRole == Family.ROLE_ADMIN) && user.getFamilyRole() != Family.ROLE_OWNER) {
							map.put("rl_b", "visible");
							if (familyRole == Family.ROLE_OWNER) {
								if (user.getFamilyRole() == Family.ROLE_ADMIN) {
									map.put("tv_setAdmin", "设为族人");
								} else {
									map.put("tv_setAdmin", "设为长老");
								}
								// Index i matches the memberList position because mData is built
								// in the same order.
								map.put("tv_setAdminClick", new OnSetRoleListener(i));
							} else {
								map.put("tv_setAdmin", "[visibility:]invisible");
								map.put("tv_setAdminClick", "[visibility:]invisible");
							}
							
							map.put("tv_kickOutClick", new OnKickOutListener(i));
						} else {
							map.put("rl_b", "gone");
						}
						mData.add(map);
					}
					// Keys and view ids pair up by position: "chart" and "followed" both target
					// tv_focus as click handler and text, the two avatar keys target iv_radio, and
					// the two setAdmin keys target tv_setAdmin.
					adapter = new CommonAdapter(
							FamilyMemberListActivity.this, mData,
							R.layout.family_member_list_item, new String[] {
									"chart", "tvTitle", "ivFriendImg" ,
									"ivFriendImgClick" , "tvFriendName",
									"distance", "tvSigning", "sex",
									 "followed", "vip",
									 "online",
									"propImg", "rl_b", 
									 "tv_setAdmin", 
									 "tv_setAdminClick", "tv_kickOutClick"
							}, new int[] { R.id.tv_focus, R.id.tv_title,
									R.id.iv_radio, 
									R.id.iv_radio,
									R.id.tv_nickName,
									R.id.tv_distance, R.id.tv_singing,
									R.id.iv_sex,
									 R.id.tv_focus,
									R.id.iv_vip, 
									 R.id.iv_online,
									R.id.iv_car, 
									 R.id.rl_b, 
									 R.id.tv_setAdmin, 
									 R.id.tv_setAdmin, 
									 R.id.tv_kickOut
							}, R.layout.family_member_list_item);
					
					lvFamilyList.setAdapter(adapter);
					
					// 设置listviews高度
					View view = adapter.getView(0, null, lvFamilyList);
					view.measure(0, 0);
					 int height = view.getMeasuredHeight() ;

					if (adapter.getCount() > 1) {
						View view2 = adapter.getView(1, null, lvFamilyList);
						view2.measure(0, 0);
						if (view2.getMeasuredHeight() > height) {
							height = view2.getMeasuredHeight() ;
						}
					}
					
					lvFamilyList.measure(0, 0);
					ViewGroup.LayoutParams lp = lvFamilyList.getLayoutParams();
					float itemViewHeight = (float) lvFamilyList.getDividerHeight() + (float) (height);
					float listViewHeight = (float) mData.size() * itemViewHeight;
					lp.height = Math.round(listViewHeight);
					
				}
			} catch (Exception e) {
				//显示暂无内容
				mHandler.post(showNodata) ;
			}
			
		}
	};
	
	//显示暂无内容
	Runnable showNodata = new Runnable() {
		@Override
		public void run() {
			// Ends the pull-to-refresh animation before swapping in the empty-state text.
			mPullRefreshScrollView.onRefreshComplete() ;
			tvNodate.setVisibility(View.VISIBLE) ;
			lvFamilyList.setVisibility(View.GONE) ;
		}
	};
	
	//显示错误信息
	Runnable showErrorMsg = new Runnable() {
		@Override
		public void run() {
			// errMsg is a shared field that worker threads set just before posting this Runnable.
			Toast.makeText(FamilyMemberListActivity.this, errMsg, Toast.LENGTH_SHORT).show() ;
		}
	};
	
	//隐藏进度条
	Runnable hideLoadingBar = new Runnable() {
		@Override
		public void run() {
			pbLoading.setVisibility(View.GONE) ;
		}
	};
	
	/**
	 * Opens the profile screen for the row's userId, passed as a String extra.
	 */
	class OnPortraitListener implements OnClickListener {
		private HashMap<String, Object> map;

		public OnPortraitListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				int userId = (Integer) map.get("userId");
				Intent intent = new Intent();
				intent.setClass(FamilyMemberListActivity.this, PersonInfoActivity_new.class);
				intent.putExtra("userId", userId + "");
				FamilyMemberListActivity.this.startActivity(intent);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Toggles the member at pos between admin and ordinary member on the server, then rebuilds the
	 * rows from memberList.
	 */
	class OnSetRoleListener implements OnClickListener {
		private int pos;

		public OnSetRoleListener(int position) {
			this.pos = position;
		}

		@Override
		public void onClick(View v) {
			new Thread() {
				@Override
				public void run() {
					try {
						int role = 0 ;
						// An admin becomes a member; any other role is promoted to admin.
						if (memberList.get(pos).getFamilyRole() == Family.ROLE_ADMIN) {
							role = Family.ROLE_MEMBER ;
						} else {
							role = Family.ROLE_ADMIN ;
						}
						
						int res = LhbApplication.getInstance().getFamilyApi().setMemberRole(LhbApplication.getInstance().getUserId(), memberList.get(pos).getUserId(), familyId, role) ;
						// A non-negative result counts as success; the local User is updated so
						// showData reflects the new role without a refetch.
						if (res >= 0) {
							memberList.get(pos).setFamilyRole(role) ;
							mHandler.post(showData) ;
						} else {
							errMsg = "操作失败，请稍候再试" ;
							mHandler.post(showErrorMsg) ;
						}
						
					} catch (LhbException e) {
						errMsg = e.getDesc() ;
						mHandler.post(showErrorMsg) ;
					} catch (Exception e) {
						errMsg = "操作失败，请稍候再试" ;
						mHandler.post(showErrorMsg) ;
					}
					
				}
			}.start() ;
		}
	};
	
	
	/**
	 * Asks for confirmation, then removes the member at pos from the family.
	 */
	class OnKickOutListener implements OnClickListener {
		private int pos;

		public OnKickOutListener(int position) {
			this.pos = position;
		}

		@Override
		public void onClick(View v) {
			// Skips the click while a dialog is already showing, so repeated taps open only one
			// dialog.
			if (alertDialog == null || !alertDialog.isShowing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FamilyMemberListActivity.this);
				builder.setTitle("提示");
				builder.setMessage("确认将用户'" + memberList.get(pos).getNickName()+ "'踢出家族？");
				builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread() {
							public void run() {
								try {
									// Removal is done by setting the member's role to ROLE_GUEST.
									int res = LhbApplication.getInstance().getFamilyApi().setMemberRole(LhbApplication.getInstance().getUserId(), memberList.get(pos).getUserId(), familyId, Family.ROLE_GUEST) ;
									if (res >= 0) {
										// Positions after pos shift down by one; showData rebuilds
										// every listener with the new indices. The
										// "refreshFamilyInfo" broadcast tells any registered
										// receiver that membership changed.
										memberList.remove(pos) ;
										mHandler.post(showData) ;
										FamilyMemberListActivity.this.sendBroadcast(new Intent("refreshFamilyInfo")) ;
									} else {
										errMsg = "踢人失败，请稍候再试" ;
										mHandler.post(showErrorMsg) ;
									}
								} catch (LhbException e) {
									errMsg = e.getDesc() ;
									mHandler.post(showErrorMsg) ;
								} catch (Exception e) {
									errMsg = "踢人失败，请稍候再试" ;
									mHandler.post(showErrorMsg) ;
								}
							}
						}.start();
					}
				});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				alertDialog = builder.create();
				alertDialog.show();
			}

		}
	};
	
	
	/**
	 * Opens ChartingActivity for the row's user, passing ids, display name, avatar and sex as
	 * String extras, with no transition animation.
	 */
	class onItemClickChart implements OnClickListener{
		private HashMap<String,Object> map ;
		
		public onItemClickChart(HashMap<String,Object> map) {
			this.map = map ;
		}
		
		@Override
		public void onClick(View v) {
			try{
				Intent intent = new Intent();
				intent.setClass(FamilyMemberListActivity.this, ChartingActivity.class);
				intent.putExtra("target", (Integer)map.get("userId") + "");
				intent.putExtra("source", LhbApplication.getInstance().getUserId() + "");
				intent.putExtra("senderName", map.get("tvFriendName") + "");
				intent.putExtra("userImgUrl", map.get("ivFriendImg") + "");
				intent.putExtra("senderSigning", "");
				intent.putExtra("sex", map.get("sex") + "");
				FamilyMemberListActivity.this.startActivity(intent);
				FamilyMemberListActivity.this.overridePendingTransition(0, 0);
			}catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}
	
	/**
	 * Follows the row's user on a background thread while a progress dialog is shown, and reports
	 * the result to mHandler.
	 */
	class onItemClickFocus implements OnClickListener{
		private HashMap<String,Object> map ;
			
		public onItemClickFocus (HashMap<String,Object> map) {
			this.map = map ;
		}
			
		@Override
		public void onClick(View v){
			try{
				if(progressDialog == null){
					// Created once and reused on later follow clicks.
					progressDialog = new ProgressDialog(FamilyMemberListActivity.this);
					progressDialog.setMessage("正在执行操作...");
				}
				progressDialog.show();
				new Thread() {
					@Override
					public void run() {
						Message msg = new Message();
						try {
							LhbApplication.getInstance().getUserApi().follow(LhbApplication.getInstance().getUserId(), (Integer)map.get("userId"));
							msg.what = 1;
							msg.obj= "关注成功";
							// The row index is looked up when the call returns; if mData has been
							// rebuilt since, the map is no longer in it and the index is -1.
							msg.arg1 = mData.indexOf(map) ;
						} catch (LhbException e) {
							msg.what = -1;
							msg.obj= "关注失败：" + e.getDesc();
						}catch (Exception e){
							msg.what = -1;
							msg.obj= "关注失败!";
						}finally{
							// Sent from finally so the handler always dismisses the progress
							// dialog, on success or failure.
							mHandler.sendMessage(msg);
						}
			
					};
				}.start();
			}catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}
	
	/**
	 * Finishes this screen when the viewing user has been kicked out of the family.
	 */
	BroadcastReceiver mFamilyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase("familyKickOut")) {
					//被踢出家族
					FamilyMemberListActivity.this.finish() ;
				}
			} catch (Exception e) {
				LogUtil.e("", "", e) ;
			}
		}
	} ;
}
