/*
 * Runs a countdown page where the user picks up to playerLimit players for a shake PK wager.
 * onCreate reads the optional "time" and "playerLimit" extras, registers a receiver for live-room
 * broadcasts and starts a worker thread that announces the wager to the live engine and fetches
 * players in weekly rock score order. The result is posted to the main thread, where showData
 * fills the list and starts a one-second Timer whose ticks return through mHandler, or showNodata
 * shows the empty view. Checkbox picks, the right-hand button and the automatic pick at zero all
 * lead to getReady, which sends the chosen live ids once.
 */
package com.lanvaro.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.live.message.EndRockPKReq;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @desc 摇一摇--选择摇一摇的选手（赌约）页面
 */
public class ShakePKSelectPlayerActivity extends NewCommonActivity {
	private ListView lvPlayerList;
	private TextView tvNodate, tvTimeLeft, tv_title, tv_rightOperation;
	
	private ShareDialogAdapter adapter;
	private ArrayList<LiveUser> playerList; // 主播列表
	/**
	 * Keyed by user id, so a player cannot be added twice; its size drives the title, the button
	 * label and the limit check.
	 */
	private HashMap<Integer, LiveUser> selectedPlayer = new HashMap<Integer, LiveUser>(); // 选择的选手列表
	/**
	 * One row map per player in playerList order, so index i in both lists is the same player;
	 * "cbSelectedChecked" holds the checkbox state the adapter shows.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private Timer timer;
	private ProgressDialog progressDialog;
	/**
	 * Decremented on the Timer thread and read by getReady to choose between opening the bet page
	 * and waiting.
	 */
	private int timeLeft = 20; // 初始20秒
	private int totalTime = 20; // 初始20秒
	/**
	 * Upper bound on selected players, replaced by the "playerLimit" extra when it parses.
	 */
	private int playerLimit = 1; // 选手数量限制

	private static final int UPDATE_TIMELEFT = 1;
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views that the Timer
	 * thread must not.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				switch (msg.what) {
				case UPDATE_TIMELEFT:
					tvTimeLeft.setText("" + msg.arg1);
					// At zero the free slots are filled with the first unselected rows in list
					// order; with limit 3 and only row 1 picked, left is 2 and rows 0 and 2 are
					// added. getReady then sees timeLeft at 0 and shows the waiting dialog instead
					// of opening the bet page.
					if (msg.arg1 <= 0) {
						int left = playerLimit - selectedPlayer.size();
						// 自动选择N位主播
						for (int i = 0; i < mData.size() && left > 0; i++) {
							if (!selectedPlayer.containsKey(mData.get(i).get(
									"userId"))) {
								selectedPlayer.put(playerList.get(i).getUserId(),
										playerList.get(i));
								mData.get(i).put("cbSelectedChecked", true);
								adapter.notifyDataSetChanged();
								left--;
							}
							if (left == 0) {
								break;
							}
						}
						// 延迟10秒钟还没有完成赌约创建
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									if (progressDialog != null
											&& progressDialog.isShowing()) {
										Toast.makeText(
												ShakePKSelectPlayerActivity.this,
												"等待超时了，请稍候再尝试", Toast.LENGTH_SHORT)
												.show();
										progressDialog.dismiss();
										ShakePKSelectPlayerActivity.this
												.finish();
									}
								} catch (Exception e) {
								}
							}
						}, 1000 * 10);
						getReady();
					}
					break;
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * Keeps getReady to a single request even when the button and the countdown both reach it.
	 */
	private boolean isSendReady = false; // 标志是否已经发送用户进入赌约创建状态的请求
	/**
	 * Set only by showNodata; it lets the back key close the page.
	 */
	private boolean isNodata = false; // 标志是否显示了无数据页面
	
	/**
	 * 选手多选框处理监听器
	 */
	private class onPlayerCheckedListener implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Row index into playerList, fixed when the row map is built.
		 */
		private int pos;

		public onPlayerCheckedListener(int pos) {
			this.pos = pos;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			try {
				if (selectedPlayer == null) {
					selectedPlayer = new HashMap<Integer, LiveUser>();
				}
				// At the limit a new check is undone with a toast; unchecking calls this listener
				// again with false, which removes an id that is not in the map, so the map is
				// unchanged.
				if (isChecked && playerLimit == selectedPlayer.size()) {
					if (!selectedPlayer.containsKey(playerList.get(pos).getUserId())) {
						Toast.makeText(ShakePKSelectPlayerActivity.this, "选择的选手数已经达到上限！", Toast.LENGTH_SHORT).show();
						buttonView.setChecked(false);
					}
				} else {
					if (isChecked) {
						selectedPlayer.put(playerList.get(pos).getUserId(), playerList.get(pos));
					} else {
						selectedPlayer.remove(Integer.valueOf(playerList.get(pos).getUserId()));
					}
					// The label reads "完成" exactly when the limit is reached, matching the branch
					// the button click takes.
					tv_title.setText("选择" + selectedPlayer.size() + "人");
					if (playerLimit == selectedPlayer.size()) {
						tv_rightOperation.setText("完成");
					} else {
						tv_rightOperation.setText("自动");
					}
				}
			} catch (Exception e) {
				// Unchecks the box so the row does not show a pick that was not recorded.
				buttonView.setChecked(false);
				LogUtil.e("", "", e);
			}
		}
	}

	/**
	 * 显示选手列表并启动倒计时
	 */
	Runnable showData = new Runnable() {
		@Override
		public void run() {
			try {
				tvNodate.setVisibility(View.GONE);
				lvPlayerList.setVisibility(View.VISIBLE);
				mData = new ArrayList<HashMap<String, Object>>();
				if (playerList != null && playerList.size() > 0) {
					for (int i = 0; i < playerList.size(); i++) {
						LiveUser user = playerList.get(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivPlayerImage", user.getPortraitUrl());
						map.put("tvPlayerName", user.getNick());
						map.put("tvPlayerWeekHis", user.getWeekRockBest()); // 本周最高分
						map.put("tvPlayerHis", user.getHisRockBest()); // 历史最高分
						map.put("cbSelected", new onPlayerCheckedListener(i));
						map.put("cbSelectedChecked", false);
						map.put("userId", user.getUserId());
						mData.add(map);
					}
					
					// Keys and view ids pair by position; "cbSelected" and "cbSelectedChecked" are
					// both bound to R.id.cbSelected, one with the listener and one with the
					// checked state.
					adapter = new ShareDialogAdapter(ShakePKSelectPlayerActivity.this,
							mData, R.layout.shakepk_selectplayer_item,
							new String[] { "ivPlayerImage", "tvPlayerName", "tvPlayerWeekHis", "tvPlayerHis", "cbSelected", "cbSelectedChecked" },
							new int[] { R.id.ivPlayerImage, R.id.tvPlayerName, R.id.tvPlayerWeekHis, R.id.tvPlayerHis, R.id.cbSelected, R.id.cbSelected },
							R.layout.shakepk_selectplayer_item);
					lvPlayerList.setAdapter(adapter);
					// The first row is measured and the list is sized to rows × (row height + 1),
					// so five 80 px rows give 405 px.
					View v = adapter.getView(0, null, lvPlayerList);
					v.measure(0, 0);
					lvPlayerList.measure(0, 0);
					ViewGroup.LayoutParams lp = lvPlayerList.getLayoutParams();
					lp.height = mData.size() * (v.getMeasuredHeight() + 1);
				}
				
				// The null check keeps a repeated showData from starting a second countdown.
				if (timer == null) {
					// 启动倒计时
					timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							// With a "time" of 5 the messages carry 4, 3, 2, 1, 0; the timer
							// cancels after sending 0, so the automatic pick is triggered once.
							timeLeft = timeLeft - 1;
							Message message = new Message();
							message.what = UPDATE_TIMELEFT;
							message.arg1 = timeLeft;
							mHandler.sendMessage(message);
							if (timeLeft <= 0) {
								timer.cancel();
							}
						}
					}, 1000, 1000);
				}
			} catch (Exception e) {
				// Any failure while building the list falls back to the empty view.
				mHandler.post(showNodata);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base onCreate overload, which receives the extras and the
		// inner layout; when it returns false the page shows a toast and closes.
		setContentView(R.layout.common_activity);
		Intent i = this.getIntent();
		Bundle bundle = i.getExtras();
		boolean isCreated = super.onCreate(bundle, this,
				R.layout.shakepk_selectplayer_activity);

		if (!isCreated) {
			Toast.makeText(ShakePKSelectPlayerActivity.this,
					"出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			try {
				if (i.hasExtra("time")) {
					// A missing extra keeps the defaults; a missing or non-numeric string makes
					// parseInt throw, and the catch restores 20 seconds here and a limit of 1
					// below.
					timeLeft = Integer.parseInt(i.getStringExtra("time"));
					totalTime = Integer.parseInt(i.getStringExtra("time"));
				}
			} catch (Exception e) {
				timeLeft = 20;
				totalTime = 20;
			}
			try {
				if (i.hasExtra("playerLimit")) {
					playerLimit = Integer.parseInt(i.getStringExtra("playerLimit"));
				}
			} catch (Exception e) {
				playerLimit = 1;
			}

			((ImageView) findViewById(R.id.iv_back)).setVisibility(View.GONE);
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			tvNodate = (TextView) findViewById(R.id.tvNodate);
			tvTimeLeft = (TextView) findViewById(R.id.tvTimeLeft);
			tvTimeLeft.setText(timeLeft + "");
			lvPlayerList = (ListView) findViewById(R.id.lvPlayerList);
			tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
			tv_rightOperation.setVisibility(View.VISIBLE);
			tv_rightOperation.setText("自动");
			tv_rightOperation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (mData == null || mData.size() == 0) {
							return;
						}
						// While fewer than playerLimit are chosen and unselected rows remain, a
						// click auto-fills in list order; otherwise it calls getReady. With 2
						// rows, a limit of 3 and both chosen, size equals the row count, so
						// getReady sends 2 ids.
						if (selectedPlayer == null || (playerLimit != selectedPlayer.size() && selectedPlayer.size() < mData.size())) {
							int left = playerLimit - selectedPlayer.size();
							// 自动选择N位主播
							for (int i = 0; i < mData.size(); i++) {
								if (!selectedPlayer.containsKey(mData.get(i).get(
										"userId"))) {
									selectedPlayer.put(playerList.get(i).getUserId(),
											playerList.get(i));
									mData.get(i).put("cbSelectedChecked", true);
									adapter.notifyDataSetChanged();
									left--;
								}
								// If the limit exceeds the row count, left never reaches 0 and the
								// loop ends at the last row.
								if (left == 0) {
									break;
								}
							}
							tv_rightOperation.setText("完成");
						} else {
							getReady();
						}
					} catch (Exception e) {
						LogUtil.e("", "", e);
					}
				}
			});

			try {
				tv_title.setText("选择0人");
			} catch (Exception e) {
			}

			/* 注册系列广播接收器 */
			IntentFilter f = new IntentFilter();
			f.addAction("gotMicAcceptance");
			f.addAction("getMicAcceptanceRes");
			f.addAction("leaveTheLive");
			f.addAction("leaveTheCurrentLive");
			f.addAction("gotBroadcastRockPKRes");
			f.addAction("gotP2PRockPKRes");
			f.addAction("startRockPK");
			f.addAction("endRockPK");
			// Registered only on the success path; the unregister in onDestroy sits in a try, so
			// failing to unregister is only logged.
			this.registerReceiver(mLiveReceiver, f);
			
			// Called after every view is found, because the posted showData and showNodata
			// runnables use those views.
			queryPlayerData();
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Stops further ticks from posting to mHandler after the page is gone.
			if (timer != null) {
				timer.cancel();
			}
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			unregisterReceiver(mLiveReceiver);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	/**
	 * 屏蔽返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Skipping super.onKeyDown keeps back from closing the page. Unless the empty view is
			// shown, it closes only through getReady, the wait timeout or one of the registered broadcasts.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !isNodata) {
				return false;
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 收到直播间及赌约相关广播时关闭本页面
	 */
	BroadcastReceiver mLiveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Each handled action closes the page; "endRockPK" first shows the description
				// parsed from the "req" extra.
				if (intent.getAction().equalsIgnoreCase("gotMicAcceptance")) { // 收到别人的上麦请求
					finish();
				} else if (intent.getAction().equalsIgnoreCase(
						"getMicAcceptanceRes")) { // 回复自己的上麦请求
					finish();
				} else if (intent.getAction().equalsIgnoreCase("leaveTheCurrentLive")) { // 离开当前直播间
					finish();
				} else if (intent.getAction().equalsIgnoreCase("leaveTheLive")) { // 离开当前直播间
					finish();
				} else if (intent.getAction().equalsIgnoreCase("startRockPK")) {	// 赌约开始
					finish();
				} else if (intent.getAction().equalsIgnoreCase("endRockPK")) {	// 赌约结束
					String reqStr = intent.getStringExtra("req");
					EndRockPKReq req = EndRockPKReq.toObject(reqStr);
					Toast.makeText(ShakePKSelectPlayerActivity.this, req.getDesc(), Toast.LENGTH_SHORT).show();
					finish();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	private void queryPlayerData() {
		// Engine calls run on this worker thread; playerList is assigned here and is read on the
		// main thread only after the post.
		new Thread() {
			@Override
			public void run() {
				try {
					// 发送消息通知服务器用户准备进行赌约开设
					LhbApplication.getInstance().getLiveEngine().sendRockPKDJPrepareReq();
					// 查询主播列表
					playerList = (ArrayList<LiveUser>) LhbApplication.getInstance().getLiveEngine().getLiveUsersInWeekRockScoreOrder();
					if (playerList == null || playerList.size() == 0) {
						mHandler.post(showNodata);
					} else {
						mHandler.post(showData);
					}
				} catch (Exception e) {
					LogUtil.e("", "", e);
					mHandler.post(showNodata);
				}
			}
		}.start();
	}
	
	/**
	 * 发送选手准备请求
	 */
	private void getReady() {
		try {
			if (!isSendReady && selectedPlayer != null && selectedPlayer.size() > 0) {
				// Holds the short live ids, not the user keys, in HashMap iteration order rather
				// than the order the players were picked.
				short[] ids = new short[selectedPlayer.size()];
				int i = 0;
				for (Integer userId : selectedPlayer.keySet()) {
					ids[i] = selectedPlayer.get(userId).getLiveId();
					i++;
				}
				
				LhbApplication.getInstance().getLiveEngine().sendRockPKGetreadyReq(ids);
				isSendReady = true;
				// Before the countdown ends, the remaining seconds go to ShakePKBetActivity as the
				// string extra "time" and this page closes. At zero a non-cancelable dialog is
				// shown and reused on later calls, and the delayed check in mHandler ends the
				// wait.
				if (timeLeft > 0) {
					Intent intent = new Intent();
					intent.putExtra("time", timeLeft + "");
					intent.setClass(ShakePKSelectPlayerActivity.this, ShakePKBetActivity.class);
					startActivity(intent);
					finish();
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (progressDialog == null) {
									progressDialog = new ProgressDialog(ShakePKSelectPlayerActivity.this);
									progressDialog.setMessage("请等待选手及观众下注...");
									progressDialog.setCancelable(false);
									progressDialog.show();
								} else {
									progressDialog.show();
								}
							} catch (Exception e) {
							}
						}
					});
				}
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	
	Runnable showNodata = new Runnable() {
		@Override
		public void run() {
			// Setting the flag first lets the back key work once the empty view is visible.
			isNodata = true;
			tvNodate.setVisibility(View.VISIBLE);
			lvPlayerList.setVisibility(View.GONE);
		}
	};
}
