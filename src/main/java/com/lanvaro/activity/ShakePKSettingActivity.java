/*
 * Shows the settings screen for a shake PK challenge: the host picks a required audience size and
 * a bet, then sends the challenge either as a broadcast or to one channel picked from a grid. Each
 * change to the size or bet starts a new background channel query through queryRadioData. Its
 * result is posted back to mHandler, and the showData or showNodata runnable then rebuilds the
 * grid on the UI thread. Grid taps and the broadcast radio button share pkRadioId, pkScreen and
 * mData. The registered receiver closes the screen when a PK request is accepted, a PK starts, the
 * mic is accepted, or the host leaves the live session.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/****
 * 摇一摇：PK设置
 */
public class ShakePKSettingActivity extends NewCommonActivity {
	private TextView tv_rightOperation;
	private TextView tv_title;
	
	/**
	 * One map per channel row, keyed by the adapter's from-keys plus "radioId". Its "ivImageCover"
	 * value of "visible" or "gone" marks which row is highlighted as the chosen target.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private GridView gvRadioList;
	
	private TextView tvNodate;
	private TextView tvPeopleNum1;
	private TextView tvPeopleNum2;
	private TextView tvPeopleNum3;
	private TextView tvPeopleNum4;
	private TextView tvBet1;
	private TextView tvBet2;
	private TextView tvBet3;
	private TextView tvBet4;
	private RadioButton rbPKBroadcast;
	
	/**
	 * Latest query result, index-aligned with mData, so a grid position can be used directly to
	 * read the matching RadioInfo.
	 */
	private ArrayList<RadioInfo> radioList;
	/**
	 * Incremented by every query; a result whose sequence number no longer matches this value is
	 * stale and is dropped.
	 */
	private int querySeq = 0;
	
	private ShareDialogAdapter adapter;
	private Handler mHandler = new Handler();
	
	/**
	 * Kept as fields so onDestroy can dismiss whichever input dialog is still open.
	 */
	private Dialog inputPeopleNumDialog;
	private Dialog inputFlowerNumDialog;
	
	/**
	 * These defaults match the first people button (1) and the first bet button (100), so the
	 * opening query agrees with the preselected choices.
	 */
	private int peopleLimit = 1;
	private int ledouBet = 100;
	
	/**
	 * -1 means no channel is chosen. It is set only by a grid tap, together with pkScreen, so a
	 * value of 0 or more means pkScreen is non-null.
	 */
	private int pkRadioId = -1;
	private String pkScreen;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The shared frame layout is set here, and the parent's onCreate receives the page layout
		// id and the launch extras. A false return means the parent could not set the page up, so
		// the activity shows an error toast and closes.
		setContentView(R.layout.common_activity);
		Intent lastIntent = getIntent();
		Bundle lastData = lastIntent.getExtras();
		boolean result = super.onCreate(lastData, this,
				R.layout.shakepk_setting_activity);
		if (!result) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			((ImageView) this.findViewById(R.id.iv_back))
					.setVisibility(View.GONE);
			tv_title = (TextView) this.findViewById(R.id.tv_midTitle);
			
			tvNodate =(TextView) findViewById(R.id.tvNodate);
			
			tvPeopleNum1 = (TextView) findViewById(R.id.tvPeopleNum1);
			// The three preset people buttons share one listener class, each built with its fixed
			// count; the fourth opens a numeric input dialog instead.
			tvPeopleNum1.setOnClickListener(new OnPeopleNumClick(1));
			tvPeopleNum2 = (TextView) findViewById(R.id.tvPeopleNum2);
			tvPeopleNum2.setOnClickListener(new OnPeopleNumClick(5));
			tvPeopleNum3 = (TextView) findViewById(R.id.tvPeopleNum3);
			tvPeopleNum3.setOnClickListener(new OnPeopleNumClick(10));
			tvPeopleNum4 = (TextView) findViewById(R.id.tvPeopleNum4);
			tvPeopleNum4.setOnClickListener(onPeopleNum4ClickListener);
			
			tvBet1 = (TextView) findViewById(R.id.tvBet1);
			tvBet1.setOnClickListener(new OnBetClick(100));
			tvBet2 = (TextView) findViewById(R.id.tvBet2);
			tvBet2.setOnClickListener(new OnBetClick(500));
			tvBet3 = (TextView) findViewById(R.id.tvBet3);
			tvBet3.setOnClickListener(new OnBetClick(1000));
			tvBet4 = (TextView) findViewById(R.id.tvBet4);
			tvBet4.setOnClickListener(onBet4ClickListener);
			
			rbPKBroadcast = (RadioButton) findViewById(R.id.rbPKBroadcast);
			// Broadcast mode starts selected. Checking it again clears every grid highlight, and
			// unchecking happens only through a grid tap.
			rbPKBroadcast.setChecked(true);
			rbPKBroadcast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					try {
						// Only the covers are cleared, not pkRadioId. That causes no problem,
						// because the challenge handler tests broadcast mode first and never reads
						// pkRadioId there.
						if (isChecked && mData != null
								&& mData.size() > 0) {
							for (int i = 0; i < mData.size(); i++) {
								mData.get(i).put("ivImageCover", "gone");
							}
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						LogUtil.e("", "", e);
					}
				}
			});
			
			gvRadioList = (GridView) findViewById(R.id.gvRadioList);

			tv_rightOperation = (TextView) this
					.findViewById(R.id.tv_rightOperation);
			tv_rightOperation.setVisibility(View.VISIBLE);
			tv_rightOperation.setText("挑战");
			tv_rightOperation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Broadcast mode sends only the bet and the audience size; the direct mode
						// also needs the chosen channel id. Both values are narrowed to short when
						// sent.
						if(rbPKBroadcast.isChecked()){
							// Both modes refuse to send if the channel has fewer listeners in the
							// rock score list than peopleLimit; for example, a limit of 10 with 7
							// listeners shows the shortfall toast.
							if(LhbApplication.getInstance().getLiveEngine().getLiveUsersInWeekRockScoreOrder().size() < peopleLimit){
								Toast.makeText(ShakePKSettingActivity.this, "您的频道中能参与PK的听众数不足"+peopleLimit+"人，无法发起PK", Toast.LENGTH_SHORT).show();
							}else{
								LhbApplication.getInstance().getLiveEngine().sendRockPKReq((short)ledouBet, (short)peopleLimit);
							}
						}else{
							if(LhbApplication.getInstance().getLiveEngine().getLiveUsersInWeekRockScoreOrder().size() < peopleLimit){
								Toast.makeText(ShakePKSettingActivity.this, "您的频道中能参与PK的听众数不足"+peopleLimit+"人，无法发起PK", Toast.LENGTH_SHORT).show();
							}else if(pkRadioId < 0){
								Toast.makeText(ShakePKSettingActivity.this, "没有选择PK的频道", Toast.LENGTH_SHORT).show();
							}else{
								// "1" is the same screen value that gives the grid item the leave
								// icon. For such a target the host must confirm a warning that the
								// other host may not respond; any other value sends right away.
								if(pkScreen.equals("1")){
									AlertDialog.Builder dialog = new AlertDialog.Builder(ShakePKSettingActivity.this);
									dialog.setMessage("对方频道主离开了（关闭屏幕或者后台主持），可能无法响应挑战请求，是否继续？");
									dialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								         public void onClick(DialogInterface dialog, int which) {
								        	 try {
												LhbApplication.getInstance().getLiveEngine().sendRockPKReq(pkRadioId, (short)ledouBet, (short)peopleLimit);
											} catch (Exception e) {
												 // Inside the dialog listener, this refers to the
												 // anonymous listener, so the log tag is that class's
												 // name rather than the activity's.
												 LogUtil.d(this.getClass().getName(), "", e);
												Toast.makeText(ShakePKSettingActivity.this, "挑战失败，请稍候再试", Toast.LENGTH_SHORT).show();
											}
				                        }
				                    });
									dialog.setNegativeButton("取消", null);
									dialog.show();
								}else{
									LhbApplication.getInstance().getLiveEngine().sendRockPKReq(pkRadioId, (short)ledouBet, (short)peopleLimit);
								}
							}
						}
					} catch (Exception e) {
						LogUtil.e("", "", e);
					}
				}
			});
			
			try {
				tv_title.setText("PK准备");
			} catch (Exception e1) {
			}

			// The receiver is registered only on the successful onCreate path, so onDestroy has to
			// cope with a receiver that was never registered.
			IntentFilter filter = new IntentFilter();
			filter.addAction("gotMicAcceptance");
			filter.addAction("getMicAcceptanceRes");
			filter.addAction("leaveTheLive");
			filter.addAction("leaveTheCurrentLive");
			filter.addAction("gotBroadcastRockPKRes");
			filter.addAction("gotP2PRockPKRes");
			filter.addAction("startRockPK");
			this.registerReceiver(mLiveReceiver, filter);
			
			// First query, using the default size and bet.
			queryRadioData(peopleLimit, ledouBet);
		}

	}

	@Override
	public void onDestroy() {
		// The adapter is released and cleared first, so no list work outlives the activity; open
		// input dialogs are then dismissed so the window is not leaked.
		try {
			if(adapter != null){
				adapter.release();
				adapter = null;
			}
			if(inputPeopleNumDialog != null && inputPeopleNumDialog.isShowing()){
				inputPeopleNumDialog.dismiss();
			}
			if(inputFlowerNumDialog != null && inputFlowerNumDialog.isShowing()){
				inputFlowerNumDialog.dismiss();
			}
		} catch (Exception e) {
			 LogUtil.d(this.getClass().getName(), "", e);
		}
		// unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
		// which happens when onCreate failed; its own try block lets super.onDestroy still run.
		try {
			this.unregisterReceiver(mLiveReceiver);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the UI thread. It rebuilds mData and a new adapter from radioList, and it clears the
	 * chosen target because the old positions no longer apply.
	 */
	Runnable showData = new Runnable() {
		public void run() {
			try {
				tvNodate.setVisibility(View.GONE);
				gvRadioList.setVisibility(View.VISIBLE);
				mData = new ArrayList<HashMap<String, Object>>();
				pkRadioId = -1;
				if (radioList != null && radioList.size() > 0) {
					for (int i = 0; i < radioList.size(); i++) {
						RadioInfo radio = radioList.get(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivImage", radio.getBigImageUrl());
						map.put("tvTitle", radio.getTitle());
						map.put("ivImageCover", "gone");
						map.put("radioId", radio.getRadioId());
						// A screen value of "1" gets the leave icon; every other value gets the
						// online icon.
						if (radio.getScreen().equals("1")) {
							map.put("ivOnline", R.drawable.ic_leave);
						} else {
							map.put("ivOnline", R.drawable.online);
						}

						mData.add(map);
					}

					DisplayMetrics displaysMetrics = getResources().getDisplayMetrics(); // 取得屏幕信息
					float density = displaysMetrics.density; // 密度因子

					// Each tile is a third of the display width, and its height is 1.25 times
					// that; a width of 360 gives a height of 450.
					int radioPicWidth = Math.round(LhbApplication
							.getInstance().getDisplayWidth() / 3);
					int radioPicHeight = (int) Math
							.round(radioPicWidth + radioPicWidth * 0.25);
					// Converts a 10 dp gap to pixels, rounded; at density 3 this is 30.5,
					// truncated to 30.
					int spaceH = (int) (10 * density + 0.5f); // 10就是gridview之间的空隙

					adapter = new ShareDialogAdapter(
							ShakePKSettingActivity.this,
							mData,
							R.layout.shakepk_setting_radio_listitem,
							new String[] { "ivImage", "tvTitle", "ivImageCover",
									"ivOnline" }, new int[] { R.id.ivImage,
									R.id.tvTitle, R.id.ivImageCover,
									R.id.ivOnline },
							R.layout.shakepk_setting_radio_listitem, true,
							R.id.rlImage, radioPicWidth, radioPicHeight);

					gvRadioList.setAdapter(adapter);
					gvRadioList.measure(0, 0);
					ViewGroup.LayoutParams params = gvRadioList
							.getLayoutParams();
					// Rows are counted as half the item count, rounded, for two columns; 5 items
					// give 2.5, which rounds to 3 rows, and 4 items give 2. The grid height is
					// then fixed to rows times tile-plus-gap, so it does not scroll by itself.
					int row = Math.round((float) mData.size() / (float) 2);
					params.height = row * (radioPicHeight + spaceH);

					gvRadioList
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									try {
										// Exactly one row is highlighted. Its radioId and screen
										// value become the challenge target, read from mData and
										// radioList at the same index.
										for (int i = 0; i < mData.size(); i++) {
											if (i != position) {
												mData.get(i).put(
														"ivImageCover", "gone");
											} else {
												mData.get(i).put(
														"ivImageCover",
														"visible");
												pkRadioId = (Integer) mData.get(i).get("radioId");
												pkScreen = radioList.get(i).getScreen();
											}
										}
										adapter.notifyDataSetChanged();
										// Picking a channel unchecks broadcast mode, so the
										// challenge button takes the direct-channel branch.
										rbPKBroadcast.setChecked(false);
									} catch (Exception e) {
										LogUtil.e("", "", e);
									}
								}
							});
				}
			} catch (Exception e1) {
				// Any failure while building the grid falls back to the empty view on the next UI
				// loop pass.
				mHandler.post(showNodata);
			}
		}
	};
	
	/**
	 * Shows the empty notice, hides the grid and drops any chosen target.
	 */
	Runnable showNodata = new Runnable() {
		public void run() {
			tvNodate.setVisibility(View.VISIBLE);
			gvRadioList.setVisibility(View.GONE);
			pkRadioId = -1;
		}
	};
	
	/**
	 * Network work runs on a new thread, and all view changes are posted to mHandler, the
	 * main-thread handler.
	 */
	private void queryRadioData(final int peopleNum, final int flowerNum) {
		// Captured before the thread starts. If the user taps 5 and then 10 quickly, querySeq
		// becomes 2, and the result from query 1 is discarded when it arrives.
		final int seq = ++querySeq;
		new Thread() {
			public void run() {
				try {
					// The query needs the channel the host is currently live in; if that lookup
					// throws, the catch shows the empty view.
					int radioId = LhbApplication.getInstance().getLiveEngine()
							.getDJLivingRadio().getRadioId();

					final ArrayList<RadioInfo> list = LhbApplication.getInstance().getGameApi()
							.queryPKRadioList(
									LhbApplication.getInstance().getUserId(),
									radioId, flowerNum, peopleNum, 1, 10);
					mHandler.post(new Runnable() {
						public void run() {
							// Compared on the UI thread, where querySeq is also incremented, so
							// the check and the increments do not race.
							if (seq != querySeq) {
								return;
							}
							radioList = list;
							if (radioList == null || radioList.size() == 0) {
								showNodata.run();
							} else {
								showData.run();
							}
						}
					});
				} catch (Exception e) {
					LogUtil.e("", "", e);
					// A failed query also shows the empty view, but only if no newer query has
					// started since.
					mHandler.post(new Runnable() {
						public void run() {
							if (seq == querySeq) {
								showNodata.run();
							}
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * A preset people-count button: it stores its count, restyles the four buttons so only the
	 * tapped one is highlighted, and requeries.
	 */
	private class OnPeopleNumClick implements View.OnClickListener{
		private int peopleNum;
		
		public OnPeopleNumClick(int peopleNum){
			this.peopleNum = peopleNum;
		}
		
		@Override
		public void onClick(View v) {
			try {
				peopleLimit = peopleNum;
				tvPeopleNum1
						.setBackgroundResource(R.drawable.circle_trans_backgroud);
				tvPeopleNum1.setTextColor(Color.parseColor("#FFD0D0D0"));
				tvPeopleNum2
						.setBackgroundResource(R.drawable.circle_trans_backgroud);
				tvPeopleNum2.setTextColor(Color.parseColor("#FFD0D0D0"));
				tvPeopleNum3
						.setBackgroundResource(R.drawable.circle_trans_backgroud);
				tvPeopleNum3.setTextColor(Color.parseColor("#FFD0D0D0"));
				// The custom button keeps its background; only its text color is reset.
				tvPeopleNum4.setTextColor(Color.parseColor("#FFD0D0D0"));
				
				((TextView) v)
						.setBackgroundResource(R.drawable.circle_oringe_backgroud);
				((TextView) v).setTextColor(Color.BLACK);

				queryRadioData(peopleLimit, ledouBet);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			} catch (OutOfMemoryError e) {
				System.gc();
				LogUtil.e("", "", e);
			}
		}
		
	}
	
	/**
	 * Asks for a custom audience size in a numeric dialog, prefilled with the current limit.
	 */
	public View.OnClickListener onPeopleNum4ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				final EditText et = new EditText(ShakePKSettingActivity.this);
				et.setMaxLines(1);
				et.setText(peopleLimit + "");
				et.setSelectAllOnFocus(true);
				et.setPadding(10, 10, 10, 10);
				et.setInputType(InputType.TYPE_CLASS_NUMBER);
				// The dialog is built on whatever activity ScreenManager reports as current, not
				// explicitly on this one.
				inputPeopleNumDialog = new AlertDialog.Builder(
						ScreenManager.getScreenManager().getCurrentActivity())
						.setTitle("请输入参与PK的人数")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(et)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										try {
											int num = Integer.parseInt(et
													.getText().toString());
											// Zero or negative counts are rejected with a toast.
											// Empty or non-numeric text makes parseInt throw,
											// which is only logged, so the old limit stays.
											if (num <= 0) {
												Toast.makeText(
														ShakePKSettingActivity.this,
														"请输入大于0的PK玩家数",
														Toast.LENGTH_SHORT).show();
											} else {
												peopleLimit = num;
												tvPeopleNum1
														.setBackgroundResource(R.drawable.circle_trans_backgroud);
												tvPeopleNum1.setTextColor(Color
														.parseColor("#FFD0D0D0"));
												tvPeopleNum2
														.setBackgroundResource(R.drawable.circle_trans_backgroud);
												tvPeopleNum2.setTextColor(Color
														.parseColor("#FFD0D0D0"));
												tvPeopleNum3
														.setBackgroundResource(R.drawable.circle_trans_backgroud);
												tvPeopleNum3.setTextColor(Color
														.parseColor("#FFD0D0D0"));
												// For a custom value, the preset buttons drop their
												// highlight and only the fourth button's text turns
												// black.
												tvPeopleNum4
														.setTextColor(Color.BLACK);
												
												queryRadioData(peopleLimit,
														ledouBet);
											}
										} catch (Exception e) {
											 LogUtil.d(this.getClass().getName(), "", e);
										} catch (OutOfMemoryError e) {
											System.gc();
											LogUtil.e("", "", e);
										}
									}
								}).setNegativeButton("取消", null).show();
				// After 200 ms, on the Timer's own thread, the soft keyboard is toggled, which
				// opens it for the dialog's field if it was hidden. The task cancels its timer so
				// the timer thread ends after this single run.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						timer.cancel();
						try {
							InputMethodManager inputManager = (InputMethodManager) ShakePKSettingActivity.this
									.getSystemService(INPUT_METHOD_SERVICE);
							inputManager.toggleSoftInput(0,
									InputMethodManager.HIDE_NOT_ALWAYS);
						} catch (Exception e) {
							LogUtil.e("", "", e);
						}
					}
				}, 200);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * A preset bet button; it follows the same highlight-and-requery steps as the people buttons,
	 * but for ledouBet.
	 */
	private class OnBetClick implements View.OnClickListener{
		private int bet;
		
		public OnBetClick(int bet){
			this.bet = bet;
		}
		
		@Override
		public void onClick(View v) {
			try {
				ledouBet = bet;
				
				tvBet1.setBackgroundResource(R.drawable.circle_trans_backgroud);
				tvBet1.setTextColor(Color.parseColor("#FFD0D0D0"));
				tvBet2.setBackgroundResource(R.drawable.circle_trans_backgroud);
				tvBet2.setTextColor(Color.parseColor("#FFD0D0D0"));
				tvBet3.setBackgroundResource(R.drawable.circle_trans_backgroud);
				tvBet3.setTextColor(Color.parseColor("#FFD0D0D0"));
				tvBet4.setTextColor(Color.parseColor("#FFD0D0D0"));
				
				((TextView) v).setBackgroundResource(R.drawable.circle_oringe_backgroud);
				((TextView) v).setTextColor(Color.BLACK);

				queryRadioData(peopleLimit, ledouBet);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			} catch (OutOfMemoryError e) {
				System.gc();
				LogUtil.e("", "", e);
			}
		}
	}
	
	/**
	 * Asks for a custom bet in a numeric dialog, prefilled with the current bet.
	 */
	public View.OnClickListener onBet4ClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				final EditText et = new EditText(ShakePKSettingActivity.this);
				et.setMaxLines(1);
				et.setText(ledouBet + "");
				et.setSelectAllOnFocus(true);
				et.setPadding(10, 10, 10, 10);
				et.setInputType(InputType.TYPE_CLASS_NUMBER);
				inputFlowerNumDialog = new AlertDialog.Builder(
						ScreenManager.getScreenManager().getCurrentActivity())
						.setTitle("请输入押注的嗨币数")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(et)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										try {
											int bet = Integer.parseInt(et
													.getText().toString());
											// Bets above 65535 are refused with a toast;
											// unparsable text is logged and leaves the old bet
											// unchanged.
											if(bet > 65535){
												Toast.makeText(ShakePKSettingActivity.this, "最大押注嗨币数为65535", Toast.LENGTH_SHORT).show();
											}else{
												ledouBet = bet;
												tvBet1
														.setBackgroundResource(R.drawable.circle_trans_backgroud);
												tvBet1.setTextColor(Color
														.parseColor("#FFD0D0D0"));
												tvBet2
														.setBackgroundResource(R.drawable.circle_trans_backgroud);
												tvBet2.setTextColor(Color
														.parseColor("#FFD0D0D0"));
												tvBet3
														.setBackgroundResource(R.drawable.circle_trans_backgroud);
												tvBet3.setTextColor(Color
														.parseColor("#FFD0D0D0"));
												tvBet4
														.setTextColor(Color.BLACK);
												queryRadioData(peopleLimit,
														ledouBet);
											}
										} catch (Exception e) {
											LogUtil.e("", "", e);
										} catch (OutOfMemoryError e) {
											System.gc();
											LogUtil.e("", "", e);
										}
									}
								}).setNegativeButton("取消", null).show();
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						timer.cancel();
						try {
							InputMethodManager inputManager = (InputMethodManager) ShakePKSettingActivity.this
									.getSystemService(INPUT_METHOD_SERVICE);
							inputManager.toggleSoftInput(0,
									InputMethodManager.HIDE_NOT_ALWAYS);
						} catch (Exception e) {
							LogUtil.e("", "", e);
						}
					}
				}, 200);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * Every action in the filter closes the screen, except that the two PK result actions close it
	 * only on success.
	 */
	BroadcastReceiver mLiveReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// 获得麦接收到服务器确认
				if (intent.getAction().equalsIgnoreCase(
						"gotMicAcceptance")) {
					ShakePKSettingActivity.this.finish();
				} else if (intent.getAction().equalsIgnoreCase(
						"getMicAcceptanceRes")) {
					ShakePKSettingActivity.this.finish();
				}
				// 断开主播或者断开连麦，收起UI
				else if (intent.getAction().equalsIgnoreCase(
						"leaveTheCurrentLive")) {
					ShakePKSettingActivity.this.finish();
				} else if (intent.getAction().equalsIgnoreCase(
						"leaveTheLive")) {
					ShakePKSettingActivity.this.finish();
				} else if (intent.getAction().equalsIgnoreCase(
						"gotBroadcastRockPKRes")) {
					// A missing extra reads as -1, so only a result of 0 or more closes the
					// screen; a failed or absent result keeps it open for another try.
					byte result = intent.getByteExtra("result", (byte) -1);
					if(result >= 0){
						ShakePKSettingActivity.this.finish();
						// The toast is shown after finish(), which still works because the
						// activity context remains usable until it is destroyed.
						Toast.makeText(ShakePKSettingActivity.this, "发起PK广播成功，请等候挑战", Toast.LENGTH_SHORT).show();
					}
				} else if (intent.getAction().equalsIgnoreCase(
						"gotP2PRockPKRes")) {
					byte result = intent.getByteExtra("result", (byte) -1);
					if(result >= 0){
						ShakePKSettingActivity.this.finish();
						Toast.makeText(ShakePKSettingActivity.this, "发起挑战成功，请等对方响应", Toast.LENGTH_SHORT).show();
					}
				} else if (intent.getAction().equalsIgnoreCase(
						"startRockPK")) {
					ShakePKSettingActivity.this.finish();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}

		}

	};
}
