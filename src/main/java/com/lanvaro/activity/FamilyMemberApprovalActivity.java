/*
 * Shows a paged list of pending applications to join one family and lets the viewer approve or
 * reject each applicant. onCreate reads the family id from the intent, wires pull-to-refresh and
 * starts init(), which fetches a page on a background thread into memberList under mLoadLock, then
 * posts showData or showNodata to the main-thread Handler. showData rebuilds the row maps from
 * memberList and reads mApprovalData, so rows already decided here keep their result label. The
 * approve and reject listeners call the family API on their own threads, edit their row map in
 * place, record the decision, broadcast "refreshFamilyInfo" and post refreshData. A
 * "familyKickOut" broadcast closes the screen.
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

import java.util.ArrayList;
import java.util.HashMap;

public class FamilyMemberApprovalActivity extends NewCommonActivity
{
	private TextView tv_title;
	private TextView tv_rightOperation;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ListView lvFamilyList;
	private TextView tvNodate;
	private CommonAdapter adapter;

	private ProgressBar pbLoading;
	private ProgressDialog progressDialog;
	/**
	 * Row maps bound by CommonAdapter; showData replaces the whole list on every rebuild instead
	 * of appending.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Maps userId to the decision made on this screen; it is never cleared on refresh, so a
	 * reloaded row still shows its approved or rejected label instead of the buttons.
	 */
	private HashMap<Integer, Integer> mApprovalData = new HashMap<Integer, Integer>();
	/**
	 * Holds every page loaded so far; the loader thread writes it under mLoadLock and showData
	 * reads it on the main thread.
	 */
	private ArrayList<User> memberList;
	/**
	 * Makes the copy, fetch and assign steps in init() run one load at a time, so overlapping
	 * pulls can't interleave their page lists.
	 */
	private final Object mLoadLock = new Object();
	
	private Handler mHandler = new Handler();

	private static MessageParser mParser;

	/**
	 * Values stored in mApprovalData; a user with no entry there is treated as undecided.
	 */
	private static int STATE_NOTPROCESSED = 0;
	private static int STATE_APPROVED = 1;
	private static int STATE_REJECTED = 2;

	private int familyId;

	/**
	 * Set false once a page comes back empty; pull-up then only ends the refresh animation, and
	 * pull-down sets it back to true.
	 */
	private boolean isRemain = true;

	/**
	 * One-based page number; init() asks for 20 users per page.
	 */
	private int page = 1;

	Runnable showData = new Runnable()
	{
		public void run()
		{
			try
			{
				tvNodate.setVisibility(View.GONE);
				lvFamilyList.setVisibility(View.VISIBLE);
				mPullRefreshScrollView.onRefreshComplete();

				mData = new ArrayList<HashMap<String, Object>>();

				if (memberList != null && memberList.size() > 0)
				{
					// The vip icon id is this drawable id plus the user's vip level, so level 1
					// maps to the resource id just after it.
					int vipValue = R.drawable.upload_top_bar_bg;
					for (int i = 0; i < memberList.size(); i++)
					{
						User user = memberList.get(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("userId", user.getUserId());
						if (user.getImage() != null && user.getImage().length() > 0)
						{
							map.put("ivFriendImg", user.getImage());
						} else
						{
							map.put("ivFriendImg", R.drawable.default_avatar_sml);
						}
						// The listeners keep the row map itself so a later click can change this
						// row's visibility entries in place.
						map.put("ivFriendImgClick", new OnPortraitListener(map));
						map.put("tvFriendName", mParser.parseHtmlMessage(user.getNickName()));
						if (user.getSigning() != null && !"".equals(user.getSigning()))
						{
							map.put("tvSigning", mParser.parseHtmlMessage("签名：" + user.getSigning()));
						} else
						{
							map.put("tvSigning", "签名：TA什么也没写~~");
						}
						map.put("userId", user.getUserId());
						if (user.getDistanceStr() != null && !"".equals(user.getDistanceStr()))
						{
							map.put("distance", "(" + user.getDistanceStr() + ")");
						} else
						{
							map.put("distance", "");
						}
						// getSex() is compared as text: "0" selects the male icon and anything
						// else, including "null", selects the female one.
						if ("0".equals(user.getSex() + ""))
						{
							map.put("sex", R.drawable.male);
						} else
						{
							map.put("sex", R.drawable.female);
						}
						if (user.getVip() > 0)
						{
							map.put("vip", user.getVip() + vipValue);
						} else
						{
							map.put("vip", "gone");
						}
						// By default the action area rl_b shows and both result labels are hidden;
						// a recorded decision below swaps that.
						map.put("rl_b", "visible");
						map.put("tv_approved", "[visibility:]gone");
						map.put("tv_rejected", "[visibility:]gone");
						if (mApprovalData.containsKey(user.getUserId()))
						{
							int state = mApprovalData.get(user.getUserId());
							if (state == STATE_APPROVED)
							{
								map.put("rl_b", "gone");
								map.put("tv_approved", "[visibility:]visible");
								map.put("tv_rejected", "[visibility:]gone");
							} else if (state == STATE_REJECTED)
							{
								map.put("rl_b", "gone");
								map.put("tv_approved", "[visibility:]gone");
								map.put("tv_rejected", "[visibility:]visible");
							}
						}

						map.put("tv_approve", new OnApproveListener(map));
						map.put("tv_reject", new OnRejectListener(map));
						
						if (user.isOnline())
						{
							map.put("online", R.drawable.online);
						} else
						{
							map.put("online", "gone");
						}
						if (user.getEquipmentUrl() != null && user.getEquipmentUrl().length() > 0)
						{
							map.put("propImg", user.getEquipmentUrl());
						} else
						{
							map.put("propImg", "gone");
						}
						mData.add(map);
					}

					// The key and id arrays are matched by position, so a new key needs its view
					// id at the same index.
					adapter = new CommonAdapter(
							FamilyMemberApprovalActivity.this,
							mData,
							R.layout.family_member_approval_item,
							new String[] { "chart", "ivFriendImg", "ivFriendImgClick", "tvFriendName", "distance", "tvSigning", "sex", "followed", "vip", "online", "propImg", "rl_b", "tv_approved", "tv_rejected", "tv_approve", "tv_reject" },
							new int[] { R.id.tv_focus, R.id.iv_radio, R.id.iv_radio, R.id.tv_nickName, R.id.tv_distance, R.id.tv_singing, R.id.iv_sex, R.id.tv_focus, R.id.iv_vip, R.id.iv_online, R.id.iv_car, R.id.rl_b, R.id.tv_approved, R.id.tv_rejected,
									R.id.tv_approve, R.id.tv_reject },
							R.layout.family_member_approval_item);
					lvFamilyList.setAdapter(adapter);
					
					// 计算listView的高度
					View viewItem = adapter.getView(0, null, lvFamilyList);
					viewItem.measure(0, 0);
					lvFamilyList.measure(0, 0);
					ViewGroup.LayoutParams lp = lvFamilyList.getLayoutParams();
					lp.height = Math.round(mData.size() * (viewItem.getMeasuredHeight() + lvFamilyList.getDividerHeight()));
				}
			} catch (Exception e)
			{
				// Any failure while building or measuring the rows falls back to the empty view.
				mHandler.post(showNodata);
			}
		}
	};
	
	/**
	 * Shared by all background threads; if two set it before the toast runs, both toasts show the
	 * last message.
	 */
	private String textMsg = "";
	Runnable showTextMsg = new Runnable()
	{
		public void run()
		{
			Toast.makeText(FamilyMemberApprovalActivity.this, textMsg, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Redraws rows after a listener edited their maps; the empty catch covers adapter being null
	 * while a pull is reloading.
	 */
	Runnable refreshData = new Runnable()
	{
		public void run()
		{
			try
			{
				adapter.notifyDataSetChanged();
			} catch (Exception e)
			{
			}
		}
	};

	Runnable showNodata = new Runnable()
	{
		public void run()
		{
			mPullRefreshScrollView.onRefreshComplete();
			tvNodate.setVisibility(View.VISIBLE);
			lvFamilyList.setVisibility(View.GONE);
		}
	};
	/**
	 * Posted from init()'s finally block, so it runs after showData, showNodata or the error toast
	 * on every load.
	 */
	Runnable hideLoadingBar = new Runnable()
	{
		public void run()
		{
			pbLoading.setVisibility(View.GONE);
			mPullRefreshScrollView.onRefreshComplete();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// On false the screen shows a toast and finishes before any view, listener or receiver is
		// set up.
		boolean isCreated = super.onCreate(b, this, R.layout.family_member_approval_activity);
		if (!isCreated)
		{
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		} else
		{
			try
			{
				// A missing extra leaves familyId at 0, and a value that is not a number also sets
				// it to 0.
				if (i.hasExtra("familyId"))
					familyId = Integer.parseInt(i.getStringExtra("familyId"));
			} catch (Exception e)
			{
				familyId = 0;
			}
			mParser = MessageParser.getInstance(this);
			((ImageView) this.findViewById(R.id.iv_back)).setVisibility(View.GONE);
			tv_title = (TextView) this.findViewById(R.id.tv_midTitle);
			pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
			tvNodate = (TextView) findViewById(R.id.tvNodate);
			lvFamilyList = (ListView) findViewById(R.id.lvFamilyList);

			try
			{
				tv_title.setText("审核入族申请");
			} catch (Exception e)
			{
			}
			mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
			mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>()
			{
				// 刷新
				public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView)
				{
					// Resets paging and the member list so init() starts again from page 1.
					adapter = null;
					isRemain = true;
					memberList = new ArrayList<User>();
					mData = new ArrayList<HashMap<String, Object>>();
					page = 1;
					init();
				}

				// 加载
				public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView)
				{
					// No later pages remain, so no request is made.
					if (!isRemain)
					{
						mPullRefreshScrollView.onRefreshComplete();
						return;
					}
					adapter = null;
					// The page number goes up before init() runs, because init() reads it when it
					// starts.
					page += 1;
					init();
				}
			});

			pbLoading.setVisibility(View.VISIBLE);
			init();

			IntentFilter filter = new IntentFilter();
			filter.addAction("familyKickOut");
			registerReceiver(mFamilyReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Releases the adapter and closes any open dialog; failures are only logged so the
		// receiver is still unregistered.
		try
		{
			if (adapter != null)
			{
				adapter.release();
				adapter = null;
			}
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		} catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
		// the receiver is only registered when onCreate succeeded
		try
		{
			unregisterReceiver(mFamilyReceiver);
		} catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	private void init()
	{
		// Captured so this thread keeps working on the page number of this call even if another
		// pull changes page meanwhile.
		final int curPage = page;
		new Thread()
		{
			public void run()
			{
				try
				{
					ArrayList<User> list;
					synchronized (mLoadLock)
					{
						// Works on a copy so the list showData may be reading is never changed;
						// page 1 starts from an empty list.
						list = memberList == null ? null : new ArrayList<User>(memberList);
						if (list == null || curPage == 1)
						{
							list = new ArrayList<User>();
						}
						ArrayList<User> tmpList = getData(curPage, 20);
						if (tmpList != null && tmpList.size() > 0)
						{
							list.addAll(tmpList);
						} else
						{
							// An empty or null page leaves the accumulated list unchanged and
							// stops further pull-up loads.
							isRemain = false;
						}
						memberList = list;
					}
					// The list is empty only when nothing has loaded at all, for example page 1
					// returned no applicants.
					if (list.size() == 0)
					{
						mHandler.post(showNodata);
						return;
					}
					mHandler.post(showData);

				} catch (LhbException ce)
				{
					// Rolls page back one step, unless another call has already changed it, so the
					// next pull-up retries the failed page; page 3 failing sets page to 2, and the
					// next pull-up asks for 3 again.
					if (curPage > 1 && page == curPage)
						page = curPage - 1;
					textMsg = ce.getDesc();
					mHandler.post(showTextMsg);
					return;
				} catch (Exception e)
				{
					if (curPage > 1 && page == curPage)
						page = curPage - 1;
					textMsg = "接口错误，请稍候再试";
					mHandler.post(showTextMsg);
					return;
				} finally
				{
					mHandler.post(hideLoadingBar);
				}
			}
		}.start();
	}

	private ArrayList<User> getData(int page, int pageSize) throws Exception
	{
		// Asks for applicants to familyId as the signed-in user, one page at a time; API errors
		// surface as LhbException, whose text init() shows.
		return LhbApplication.getInstance().getFamilyApi().queryFamilyMemberApply(LhbApplication.getInstance().getUserId(), familyId, page, pageSize);
	}

	class OnApproveListener implements View.OnClickListener
	{
		private HashMap<String, Object> map;

		public OnApproveListener(HashMap<String, Object> map)
		{
			this.map = map;
		}

		@Override
		public void onClick(View v)
		{
			try
			{
				new Thread()
				{
					public void run()
					{
						try
						{
							int userId = (Integer) map.get("userId");
							// A result of 0 or more counts as success; a negative result only
							// shows the retry toast.
							int res = LhbApplication.getInstance().getFamilyApi().setMemberRole(LhbApplication.getInstance().getUserId(), userId, familyId, Family.ACTION_APPROVE);
							if (res >= 0)
							{
								// The row map is changed directly and the decision is stored in
								// mApprovalData, so both the current rows and a later rebuild show
								// the approved label.
								map.put("rl_b", "gone");
								map.put("tv_approved", "[visibility:]visible");
								map.put("tv_rejected", "[visibility:]gone");
								mApprovalData.put(userId, STATE_APPROVED);
								// Lets other screens reload the family's data after a member is
								// added.
								sendBroadcast(new Intent("refreshFamilyInfo"));
							} else {
								textMsg = "未知错误，请重试";
								mHandler.post(showTextMsg);
							}
						} catch (LhbException ce)
						{
							textMsg = ce.getDesc();
							mHandler.post(showTextMsg);
							return;
						} catch (Exception e)
						{
							textMsg = "未知错误，请重试";
							mHandler.post(showTextMsg);
							return;
						} finally {
							// The finally block runs even after the returns in the catch blocks,
							// so the rows are always redrawn.
							mHandler.post(refreshData);
						}
					}
				}.start();
			} catch (Exception e)
			{
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}
	
	/**
	 * Works the same way as OnApproveListener but sends ACTION_REJECT and records STATE_REJECTED.
	 */
	class OnRejectListener implements View.OnClickListener
	{
		private HashMap<String, Object> map;

		public OnRejectListener(HashMap<String, Object> map)
		{
			this.map = map;
		}

		@Override
		public void onClick(View v)
		{
			try
			{
				new Thread()
				{
					public void run()
					{
						try
						{
							int userId = (Integer) map.get("userId");
							int res = LhbApplication.getInstance().getFamilyApi().setMemberRole(LhbApplication.getInstance().getUserId(), userId, familyId, Family.ACTION_REJECT);
							if (res >= 0)
							{
								map.put("rl_b", "gone");
								map.put("tv_approved", "[visibility:]gone");
								map.put("tv_rejected", "[visibility:]visible");
								mApprovalData.put(userId, STATE_REJECTED);
								sendBroadcast(new Intent("refreshFamilyInfo"));
							} else {
								textMsg = "未知错误，请重试";
								mHandler.post(showTextMsg);
							}
						} catch (LhbException ce)
						{
							textMsg = ce.getDesc();
							mHandler.post(showTextMsg);
							return;
						} catch (Exception e)
						{
							textMsg = "未知错误，请重试";
							mHandler.post(showTextMsg);
							return;
						} finally {
							mHandler.post(refreshData);
						}
					}
				}.start();
			} catch (Exception e)
			{
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Opens the applicant's profile, passing the user id as a string extra.
	 */
	class OnPortraitListener implements View.OnClickListener
	{
		private HashMap<String, Object> map;

		public OnPortraitListener(HashMap<String, Object> map)
		{
			this.map = map;
		}

		@Override
		public void onClick(View v)
		{
			try
			{
				int userId = (Integer) map.get("userId");
				Intent intent = new Intent();
				intent.setClass(FamilyMemberApprovalActivity.this, PersonInfoActivity_new.class);
				intent.putExtra("userId", userId + "");
				startActivity(intent);
			} catch (Exception e)
			{
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Registered in onCreate for "familyKickOut" and finishes this screen when that broadcast
	 * arrives.
	 */
	BroadcastReceiver mFamilyReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				if (intent.getAction().equalsIgnoreCase("familyKickOut"))
				{
					finish();
				}
			} catch (Exception e)
			{
				LogUtil.e("", "", e);
			}
		}
	};

}
