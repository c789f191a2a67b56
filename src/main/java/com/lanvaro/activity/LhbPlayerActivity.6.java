package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ext.SatelliteMenu;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.dialog.GiftlistDialog;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.mediaplayer.IPlayerEngineListener;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.TimeUtil;

public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {

	private InputMethodManager imm;
	private int msgStartSec;
	private int msgInterval = 0;

	private GiftlistDialog giftDialog;
	private RadioInfo radio;
	private boolean isPlaying = false;
	private ImageView iv_play;
	private Activity mActivity;
	private SeekBar seekbar;
	private TextView tv_playtime;

	private static final int[] DRAWABLES = { R.drawable.ic_live_gift,
			R.drawable.ic_live_comment, R.drawable.ic_live_marrige,
			R.drawable.ic_live_givemic, R.drawable.ic_live_givemic_red,
			R.drawable.ic_live_link };
	/**
	 * Static, so the last player icon is shared by every instance of this activity. The progress
	 * callback compares against it to avoid reposting an icon that is already shown.
	 */
	private static int currentResId = R.drawable.ic_playerbar_play;

	private int currentPosition = 0;
	private int prePosition = 0;
	/**
	 * Static, so the DJ flag is shared by every instance of this activity.
	 */
	private static boolean isDJ = false;
	private Dialog requestMicDialog;

	
	/**
	 * The failure handlers share one order: dismiss the request dialog, leave the live, then show
	 * the reason. handleAnotherResult does not leave; it caches the user instead.
	 */
	private Runnable handleFailedResult = new Runnable() {

		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "加入直播失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};
	
	/**
	 * The player listener never touches iv_play itself. It posts these runnables through mHandler.
	 */
	Runnable setDefaultState = new Runnable() {
		public void run() {
			try {
				iv_play.setImageResource(R.drawable.ic_playerbar_play);
				currentResId = R.drawable.ic_playerbar_play;
			} catch (OutOfMemoryError e) {
				currentResId = R.drawable.ic_playerbar_play;
				LogUtil.d(this.getClass().getName(), "", e);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};
	Runnable setBufferingState = new Runnable() {
		public void run() {
			try {
				iv_play.setImageResource(R.drawable.ic_playerbar_buffering);
				currentResId = R.drawable.ic_playerbar_buffering;
			} catch (OutOfMemoryError e) {
				currentResId = R.drawable.ic_playerbar_buffering;
				LogUtil.d(this.getClass().getName(), "", e);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	Runnable setPlayingState = new Runnable() {
		public void run() {
			try {
				iv_play.setImageResource(R.drawable.ic_playerbar_pause);
				currentResId = R.drawable.ic_playerbar_pause;

			} catch (OutOfMemoryError e) {
				currentResId = R.drawable.ic_playerbar_pause;
				LogUtil.d(this.getClass().getName(), "", e);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}
	};

	Runnable setDefaultPlayTime = new Runnable() {
		@Override
		public void run() {
			try {
				// While this radio plays, the bar shows the engine's position. Otherwise it resets
				// to zero.
				if (isPlayingRadio())
					flushTimeAndProbar(LhbApplication.getInstance().getPlayerEngineInterface().getCurrentPosition());
				else {
					seekbar.setProgress(0);
					tv_playtime.setText("00:00");
				}

			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	SatelliteMenu.SateliteClickedListener menu_listener = new SatelliteMenu.SateliteClickedListener() {

		@Override
		public void eventOccured(int id) {
			try {
				// Menu ids are the drawable resources themselves, so DRAWABLES fixes each button's
				// action: 0 gift, 1 comment, 2 marriage, 3 mic request, 4 take back mic, 5 link.
				// Reordering the array changes which branch a button reaches.
				if (id == DRAWABLES[1]) {
					long lastTime = LhbApplication.getInstance().getDatabaseInterface()
							.queryLongSetting("lastLiveComentTime");
					long startLiveTime = LhbApplication.getInstance().getDatabaseInterface()
							.queryLongSetting("startLiveTime");
					// There are two gates, checked in order. The first is the start delay,
					// msgStartSec after startLiveTime. The second is the gap, msgInterval after
					// lastLiveComentTime. Whichever fails shows its own wait in seconds.
					if (TimeUtil.canStartComment(startLiveTime, msgStartSec)) {
						if (TimeUtil.canComment(lastTime, msgInterval)) {
							showCommentViews();
							String sendingContent = LhbApplication.getInstance().getSendingContent();
							// A saved draft is restored with the cursor after its last character.
							// A null or empty draft leaves the field as it is.
							if(sendingContent != null && sendingContent.length() > 0)
							{
								et_comment.setText(sendingContent);
								et_comment.setSelection(sendingContent.length());
							}
						} else {
							Toast.makeText(
									getApplicationContext(),
									TimeUtil.getNextCommentTime(lastTime,
											msgInterval)
											+ "秒后才能发布下一次评论，请稍等",
									Toast.LENGTH_SHORT).show();
						}
					} else {

						Toast.makeText(getApplicationContext(),
								TimeUtil.getStartCommentTime(startLiveTime,
										msgStartSec) + "秒后才能开始评论，请稍等",
								Toast.LENGTH_SHORT).show();
					}
				} else if (id == DRAWABLES[0]) {
					// A DJ opens the received gifts page instead of the send dialog. For others
					// the gift dialog is created once and reused.
					if (isDJ) {
						Intent intent = new Intent();
						intent.setClass(mActivity, MyLiveGiftActivity.class);
						startActivity(intent);
					} else {
						if (null == giftDialog) {
							giftDialog = new GiftlistDialog(mActivity);
						}
						giftDialog.show();
					}

				} else if (id == DRAWABLES[2]) {
					String msg = "向频道主求婚将先送TA一枚钻戒+一束我心永恒玫瑰。如果TA接受求婚，系统会向你们颁发结婚证";
					new AlertDialog.Builder(
							LhbPlayerActivity.this)
							.setTitle("提示")
							.setCancelable(false)
							.setMessage(msg)
							.setPositiveButton(
									"确定求婚",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											try {
												LhbApplication.getInstance().getLiveEngine().tryAskDJMarriage();
											} catch (Exception e) {
												LogUtil.d(this.getClass().getName(), "", e);
											}
											

										}
									}).setNegativeButton("取消", null).show();
				} else if (id == DRAWABLES[3]) {
						try {
							// These dialogs are built on the activity ScreenManager reports as
							// current, which need not be this one.
							final EditText et = new EditText(ScreenManager
									.getScreenManager().getCurrentActivity());
							et.setMaxLines(1);
							// The same field holds the mic request and the link dialog, so only
							// the latest one shown is kept.
							requestMicDialog = new AlertDialog.Builder(
									ScreenManager.getScreenManager()
											.getCurrentActivity())
									.setTitle("请输入求麦语")
									.setIcon(
											android.R.drawable.ic_dialog_info)
									.setView(et)
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													try {
														String content = et
																.getText()
																.toString();
														LhbApplication.getInstance().getLiveEngine()
																.requestMic(content);
														InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
														imm.hideSoftInputFromWindow(
																et.getWindowToken(),
																0);
													} catch (Exception e) {
														LogUtil.d(this.getClass().getName(), "", e);
													}
												}
											}).setNegativeButton("取消", null)
									.show();
						} catch (Exception e) {
							LogUtil.d(this.getClass().getName(), "", e);
						}
				} else if (id == DRAWABLES[4]) {
						try {
							// Not cancelable, so taking back the host role closes only through one
							// of the two buttons.
							new AlertDialog.Builder(
									ScreenManager.getScreenManager()
											.getCurrentActivity())
									.setTitle("提示")
									.setMessage("确认取回主持权？")
									.setCancelable(false)
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													try {
														 LhbApplication.getInstance()
														 .getLiveEngine().takeBackMic();
													} catch (Exception e) {
														LogUtil.d(this.getClass().getName(), "", e);
													}
													
												}
											})
									.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).show();
						} catch (Exception e) {
							LogUtil.d(this.getClass().getName(), "", e);
						}
				} else if (id == DRAWABLES[5]) {
						try {
							final EditText et = new EditText(ScreenManager
									.getScreenManager().getCurrentActivity());
							et.setMaxLines(1);
							et.setHint("说点什么吧~");
							requestMicDialog = new AlertDialog.Builder(
									ScreenManager.getScreenManager()
											.getCurrentActivity())
									.setTitle("请求连线")
									.setIcon(
											android.R.drawable.ic_dialog_info)
									.setView(et)
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													try {
														String content = et
																.getText()
																.toString();
														LhbApplication.getInstance().getLiveEngine()
																.requestLineWithDJ(content);
														InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
														imm.hideSoftInputFromWindow(
																et.getWindowToken(),
																0);
													} catch (Exception e) {
														LogUtil.d(this.getClass().getName(), "", e);
													}
												}
											}).setNegativeButton("取消", null)
									.show();
						} catch (Exception e) {
							LogUtil.d(this.getClass().getName(), "", e);
						}
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	};

				
	private EditText et_comment;

	private Runnable handleAnotherResult = new Runnable() {

		@Override
		public void run() {
			cancelRequestDialog();
			putUserToCache();
		}

	};

	private Runnable handleNotOpenResult = new Runnable() {
		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "直播已经结束了", Toast.LENGTH_SHORT)
						.show();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}

	};

	private Runnable handleFullResult = new Runnable() {
		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "该直播频道已经满人了，请去收听其他频道吧，亲",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}

	};

	private Runnable handlePeopleLimitResult = new Runnable() {
		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "对不起，参加直播的人已太多了。",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}

	};

	private Runnable handleRadioLimitResult = new Runnable() {

		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "直播太多了，请稍后再开启直播",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	};

	private Runnable handleInvalidUserResult = new Runnable() {

		@Override
		public void run() {
			try {
				cancelRequestDialog();
				leaveTheLive();
				Toast.makeText(getApplicationContext(), "无效用户", Toast.LENGTH_SHORT)
						.show();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	};
	private String tips = "";
	Runnable showTips = new Runnable() {

		@Override
		public void run() {
			try {
				// A null or empty tips shows nothing.
				if (tips != null && tips.length() > 0) {
					Toast.makeText(getApplicationContext(), tips,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	private IPlayerEngineListener mPlayerEngineListener = new IPlayerEngineListener() {

		@Override
		public void onTrackProgress(int seconds) {
			if (isPlayingRadio()) {
				currentPosition = seconds;
				// Time and seek bar are redrawn only when the reported second has moved.
				if (prePosition != currentPosition) {
					flushTimeAndProbar(seconds);
				}
				try {
					// Icons change only while the engine reports playing. A repeated second posts
					// buffering and a moved second posts pause, each only if currentResId differs.
					// Example: ticks 10, 11, 11 post the pause icon once, then the buffering icon
					// on the second 11.
					if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
						// an unchanged position while playing means the stream is buffering
						if (prePosition == seconds) {
							if (currentResId != R.drawable.ic_playerbar_buffering) {
								mHandler.post(setBufferingState);
							}
						} else {
							if (currentResId != R.drawable.ic_playerbar_pause) {
								mHandler.post(setPlayingState);
							}
						}
					}
				} catch (OutOfMemoryError e) {
					LogUtil.d(this.getClass().getName(), "", e);
					// Resetting the id lets the next tick post a state again, since the icon shown
					// is unknown after the failure.
					currentResId = R.drawable.ic_playerbar_play;
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
				// This must stay after the comparisons above. Updating it earlier would make every
				// tick equal to itself and look like buffering.
				prePosition = currentPosition;
			}
		}

		@Override
		public void onTrackChanged(PlayListItem cur) {
			// A track change sets pause or play from the engine's state, whatever icon was shown
			// before.
			if (isPlayingRadio()) {
				if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
					mHandler.post(setPlayingState);
				} else {
					mHandler.post(setDefaultState);
				}
			}
		}

		@Override
		public boolean onTrackStart() {
			// A starting track always shows buffering until progress ticks move it to pause.
			if (isPlayingRadio()) {
				mHandler.post(setBufferingState);
			}
			return true;
		}

		@Override
		public void onTrackPause() {
			if (isPlayingRadio()) {
				mHandler.post(setDefaultState);
			}
		}

		@Override
		public void onTrackStop() {
			if (isPlayingRadio()) {
				mHandler.post(setDefaultState);
			}
		}

		@Override
		public void onTrackBuffering(int per) {
		}

		@Override
		public void onPrev(PlayListItem cur, PlayListItem prev) {
		}

		@Override
		public void onNext(PlayListItem track) {
		}
		
		@Override
		public void onTrackStreamError() {
		}

	};
	
	private View.OnClickListener joinLiveListener = new View.OnClickListener() {

		public void onClick(View v) {
			try {
				ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
				if (liveEng != null) {
					// Only a different radio asks to leave the current live. For the same radio a
					// tap does nothing. With no live engine the request is posted instead.
					if (liveEng.getLiveInfo().getRadioId() != radio.getRadioId()) { 
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setTitle("提示");
						builder.setMessage("是否要离开正在听的直播以便进入此直播？");
						builder.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											LhbApplication.getInstance().getLiveEngine()
													.setLiveDelegate(leaveDelegate);//添加leave delegate，在end之后会触发leave动作
											ApplicationUtil.endCurrentLive();
										} catch (Exception e) {
											LogUtil.d(this.getClass().getName(), "", e);
										}
									}
								});
						builder.setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						builder.show();
					}
				} else {
					mHandler.post(mRequestLive);
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}
	};
}
