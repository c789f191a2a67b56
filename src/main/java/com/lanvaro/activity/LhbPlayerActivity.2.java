package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.ResizeLayout;
import com.lanvaro.dialog.LivePasswordDialog;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.Live;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.RequestLiveThread;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;

/**
 * Hosts the player screen. isDJ is static, so its value is shared by every instance of this
 * activity.
 */
public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {
	private static boolean isDJ = false;
	

	private TextView tv_flowerCount;

	private ImageButton ib_face;

	private GridView emotion_view;
	private boolean isEmotionShowing = false;

	private EditText et_comment;

	/** 直播开始引导提示 */
	private LinearLayout layout_djLiveGuide;

	private int radioId;
	private RadioInfo radio;
	private TextView tv_count;
	private RelativeLayout rl_joinLive;// 加入直播

	private Live liveInfo;
	private ImageView iv_volume;
	private InputMethodManager imm;
	private Activity mActivity;
	private ProgressDialog leavingDialog;

	
	/**
	 * 0 sends a flower and 2 opens the how-to-get-flowers page. It is a field because the dialog's
	 * OK callback reads it later.
	 */
	int sendType = 0;
	private View.OnClickListener flowerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// The checks run in this order: no network, private channel (permission 9), then
				// the user's own channel. Only the first match shows its message.
				if (radioId != 0 && radio != null) {
					if (LhbApplication.getInstance().getNetworkStatus() == 0) {
						Toast.makeText(mActivity, "没有检测到网络连接，请稍候再试",
								Toast.LENGTH_SHORT).show();
					} else if (radio != null
							&& radio.getPermission() == 9) {
						ToastUtil.showMessage(mActivity, "私密频道不能送花!",
								Toast.LENGTH_SHORT);
					} else if (radio != null
							&& radio.getCreatorId() == LhbApplication
									.getInstance().getUserId()) {
						ToastUtil.showMessage(mActivity, "不能给自己送花哦！",
								Toast.LENGTH_SHORT);
					} else {
						String dialogMsg = "";
						sendType = 0;// 默认送花
						// With zero flowers the user gets a prompt instead of a send.
						if (LhbApplication.getInstance().getUser_2()
								.getFlowers() == 0) {
							dialogMsg = "你的花花已经送完了，去看看怎么获取花花吗？";
							sendType = 2;
						}

						if (sendType == 0) {
							try {
								// While live, the flower goes through the live engine on a
								// background-priority thread so the click handler does not block.
								// Otherwise it goes to the server.
								if (isLivingRadio()) {
									new Thread() {
										@Override
										public void run() {
											try {
												android.os.Process
														.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
											} catch (Exception e2) {
												LogUtil.d(getClass().getName(), "", e2);
											}

											try {
												LhbApplication.getInstance()
														.getLiveEngine()
														.sendLiveFlower();
											} catch (Exception e) {
												LogUtil.d(getClass().getName(), "", e);
											}
										}
									}.start();
								} else {
									sendFlowerToServer(0, true);
								}
							} catch (Exception e) {
								LogUtil.d(getClass().getName(), "", e);
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									mActivity);
							builder.setIcon(android.R.drawable.ic_dialog_info);
							builder.setTitle("送花提示");
							builder.setMessage(dialogMsg);
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											try {
												if (sendType == 2) {//尝试获取花
													String url = LhbApplication
															.getInstance()
															.getServer()
															 + "../web/"
															+ "help/xianhua.html?"
															+ "width=" + LhbApplication.getInstance().getDisplayWidth()
															+ "&height=" + LhbApplication.getInstance().getDisplayHeight();
													// A non-empty configured web URL replaces the
													// server-relative help path. The same width and
													// height query is appended to either one.
													if(LhbApplication.getInstance().getProperties() != null && LhbApplication.getInstance().getProperties().getWebUrl() != null && LhbApplication.getInstance().getProperties().getWebUrl().length() > 0){
														url = LhbApplication
														.getInstance()
														.getProperties()
														.getWebUrl()
														+ "help/xianhua.html?"
														+ "width=" + LhbApplication.getInstance().getDisplayWidth()
														+ "&height=" + LhbApplication.getInstance().getDisplayHeight();
													}
													Intent intent = new Intent();
													intent.setClass(mActivity,
															PrivateWebviewActivity.class);
													intent.putExtra("title", "鲜花获取说明");
													intent.putExtra("url", url);
													startActivity(intent);
													overridePendingTransition(
															0, 0);
												}
											} catch (Exception e) {
												LogUtil.d(getClass().getName(), "",
														e);
											}

										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
										}
									});
							builder.show();
						}
					}
				} else {
					Toast.makeText(mActivity, "获取频道详情失败...", Toast.LENGTH_SHORT)
							.show();
				}
			}catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}catch (OutOfMemoryError e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	private AnimationDrawable animationDrawable = null;

	Runnable mRefreshTopDownNum = new Runnable() {
		@Override
		public void run() {
			try {
				// Throws if radio is null. The catch below absorbs that, and the broadcast is then
				// skipped.
				tv_flowerCount.setText(radio.getTop() + "");
				sendBroadcast(new Intent("send_follower"));
			}catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	// 更多操作
	private View.OnClickListener playing_more_listener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (radio != null && radio.getPlayList() != null
						&& !radio.getPlayList().isEmpty()) {
					Intent i = new Intent();
					i.setClass(mActivity, PlayRadioEditActivity.class);
					i.putExtra("radioId", radio.getRadioId());
					i.putExtra("radio", radio);
					startActivity(i);
				} else {
					Toast.makeText(getApplicationContext(), "该频道没有歌单或不存在",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	// 表情控制
	private View.OnClickListener emotion_listener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (emotion_view.getVisibility() == View.VISIBLE) {
					// The keyboard is shown 20 ms later, after the emotion grid has been hidden,
					// so focus and the soft input follow the layout change.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							et_comment.requestFocus();
							imm.showSoftInput(et_comment, 0);
						}
					}, 20);
					emotion_view.setVisibility(View.GONE);
					ib_face.setImageResource(R.drawable.btn_insert_face);
					isEmotionShowing = false;
				} else {
					// The soft keyboard and the emotion grid are kept mutually exclusive.
					imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
					emotion_view.setVisibility(View.VISIBLE);
					ib_face.setImageResource(R.drawable.btn_insert_keyboard);
					isEmotionShowing = true;
				}
			} catch (OutOfMemoryError e) {
				System.gc();
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	private View.OnClickListener editor_listener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				emotion_view.setVisibility(View.GONE);
				ib_face.setImageResource(R.drawable.btn_insert_face);
				isEmotionShowing = false;
			} catch (OutOfMemoryError e) {
				System.gc();
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The draft is stored only while live and only when its trimmed text is non-blank.
			// Clearing the box leaves the previous draft in place.
			if (isLivingRadio() && s != null
					&& s.toString().trim().length() > 0) {// 正在直播
				LhbApplication.getInstance().setSendingContent(s.toString().trim());
			}
		}
	};

	private ImageView iv_commentPlay;
	private CountDownTimer cdt;
	private boolean isPlaying = false;
	private View.OnClickListener voice_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (radio != null && radio.getVoiceLen() > 0) {
					if (LhbApplication.getInstance().getVoicePlayerInterface()
							.isPlaying()) {
						LhbApplication.getInstance().getVoicePlayerInterface().stop();
						// isPlaying is set only when the voice intro paused a playing radio. The
						// radio is resumed only in that case.
						if (isPlaying) {
							LhbApplication.getInstance().getPlayerEngineInterface().play();
						}

						if (cdt != null) {
							cdt.cancel();
						}
						iv_commentPlay.setImageResource(R.drawable.voice_play);
					} else {
						// The voice player is paused before a new radio is opened on it.
						LhbApplication.getInstance()
								.getVoicePlayerInterface().pause();
						LhbApplication.getInstance()
								.getVoicePlayerInterface().openRadio(radio);
						LhbApplication.getInstance()
								.getVoicePlayerInterface().playVoice();

						if (LhbApplication.getInstance()
								.getPlayerEngineInterface() != null
								&& LhbApplication.getInstance()
										.getPlayerEngineInterface().isPlaying()) {
							LhbApplication.getInstance()
									.getPlayerEngineInterface().pause();
							isPlaying = true;
						}
						iv_commentPlay.setImageResource(R.drawable.voice_pause);
					}
				} else {
					Toast
							.makeText(mActivity, "您播放的语音介绍不存在或者已经删除",
									Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			} catch (OutOfMemoryError e) {
				System.gc();
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	private int rootHeight = 0;
	private ResizeLayout.OnResizeListener resizeListener = new ResizeLayout.OnResizeListener() {

		@Override
		public void OnResize(int w, int h, int oldw, int oldh) {
			// 3 means the keyboard is shown and carries the new height in arg1. 4 means hidden.
			int change = 4;// 隐藏键盘
			Message msg = new Message();
			// Before rootHeight is known, only a shrink counts as the keyboard showing.
			if (rootHeight <= 0) {
				if (h < oldh) {
					change = 3;
					msg.arg1 = h;
				}
			} else if (h < oldh || (h >= oldh && h < rootHeight)) {
				change = 3;// 显示键盘
				msg.arg1 = h;
			}
			msg.what = change;
			mHandler.sendMessage(msg);
		}
	};

	View.OnClickListener startLiveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!LiveUtil.canBeDJ()){
				Toast.makeText(getApplicationContext(), "直播主持端目前只支持4.1及以上的系统", Toast.LENGTH_SHORT).show();
			}
			

			if (LhbApplication.getInstance().isLiving()) {// 正在直播，结束当前直播，然后开启一个新的直播
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("你要退出当前的直播现场吗？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 结束当前直播
								endCurrentLive();

								// LiveSettingActivity opens one second after endCurrentLive, and
								// the leaving dialog is dismissed first.
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (leavingDialog != null) {
											leavingDialog.dismiss();
										}
										// LiveSettingActivity receives the live info and radio
										// through static setters, not intent extras. The setters
										// must run before startActivity.
										LiveSettingActivity.setLiveInfo(liveInfo);
										LiveSettingActivity.setRadio(radio);
										Intent intent = new Intent();
										intent.setClass(
												LhbPlayerActivity.this,
												LiveSettingActivity.class);
										startActivity(intent);
									}

								}, 1000);

							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			} else {// 没有直播，开启新直播
				LiveSettingActivity.setLiveInfo(liveInfo);
				LiveSettingActivity.setRadio(radio);
				Intent intent = new Intent();
				intent.setClass(LhbPlayerActivity.this,
						LiveSettingActivity.class);
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener play_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// While live, the live session is ended before the radio plays.
				if (LhbApplication.getInstance().isLiving()) {// 正在直播
					EndLiveAndPlayRadio();
				} else {
					playCurrentRadio();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}

		
	};

	private View.OnClickListener djLiveGuideListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Status 0 marks the audience guide as seen and status 3 the idle DJ guide. Any
				// other status stores nothing but still hides the guide.
				if (LhbApplication.getInstance().getLiveStatus() == 0) {
					LhbApplication.getInstance().getDatabaseInterface().addSetting(
							"isNotFirstAudienceLive", true);
				} else if (LhbApplication.getInstance().getLiveStatus() == 3) {
					LhbApplication.getInstance().getDatabaseInterface().addSetting(
							"isNotFirstIdelDJLive", true);
				}
				layout_djLiveGuide.setVisibility(View.GONE);
				// Clearing the background callback drops the drawable's reference to the hidden
				// view.
				layout_djLiveGuide.getBackground().setCallback(null);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	private View.OnClickListener clickLineMic = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				ILiveEngine liveEng = LhbApplication.getInstance()
						.getLiveEngine();
				if (liveEng != null) {
					// A paused live is resumed before the microphone is toggled.
					if (liveEng.isPaused()) {
						liveEng.resumeLive();
					}
					IAudioMixer mixer = liveEng.getLiveMixer();
					// When recording stops, the mic icon is reset at once. When it starts, the
					// volume view takes over.
					if (mixer.isReocrding()) {
						mixer.stopRecording();
						iv_volume.setImageResource(R.drawable.mic_notstart);
					} else {
						mixer.startRecording();
						updateVolumeView();
					}
				}

			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	Runnable mUpdateVolumeTimer = new Runnable() {
		@Override
		public void run() {
			updateVolumeView();
		}
	};

	/**
	 * 取回主持权
	 */
	private View.OnClickListener takebackmic_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			try {
				// The dialog is built on ScreenManager's current activity. It cannot be cancelled,
				// so the user must pick one of the two buttons.
				new AlertDialog.Builder(
						ScreenManager.getScreenManager().getCurrentActivity())
						.setTitle("提示").setMessage("确认取回主持权？")
						.setCancelable(false).setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										try {

											LhbApplication.getInstance()
													.getLiveEngine()
													.takeBackMic();
										} catch (Exception e) {
											LogUtil.d(getClass().getName(), "", e);
										}

									}
								}).setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * 返回播放界面现场
	 */
	private View.OnClickListener handle_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The DJ's own live screen comes first, then any other live session, then the
				// radio the player engine holds. If there is none, nothing happens.
				if (LhbApplication.getInstance().isDJLiving()) {
					LiveUtil.backToDJLivingActivity(mActivity);
				} else if (LhbApplication.getInstance().isLiving()) {// 其他直播现场
					Intent intent = new Intent();
					// radioId is passed as a String extra in both branches.
					intent.putExtra("radioId", LhbApplication.getInstance()
							.getLiveEngine().getLiveInfo().getRadioId() + "");
					intent.setClass(mActivity, LhbPlayerActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
				} else {// 回到播放现场页面
					RadioInfo info = LhbApplication.getInstance()
							.getPlayerEngineInterface().getRadioInfo();
					if (info != null) {
						Intent intent = new Intent();
						intent.putExtra("radioId", info.getRadioId() + "");
						intent.setClass(mActivity, LhbPlayerActivity.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	private View.OnClickListener comment_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showCommentViews();
		}

	};

	/** 系统版本低于2.3的提示 **/
	Runnable showOSVersionTips = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(mActivity, "直播在系统2.3以上才能玩，您的系统版本过低，暂不支持直播功能", Toast.LENGTH_SHORT).show();
		}
	};

	Runnable showJoinLiveView = new Runnable() {
		@Override
		public void run() {

			tv_count.setVisibility(View.VISIBLE);
			rl_joinLive.setVisibility(View.VISIBLE);
			rl_joinLive.setOnClickListener(joinLiveListener);
		}
	};
	
	Runnable mRequestLive = new Runnable() {
		@Override
		public void run() {
			try {
				// Joining as a listener always clears the static DJ flag first.
				isDJ = false;
				// 密码频道先输入密码
				if (radio.getIsLive() == 2) {
					LivePasswordDialog pwdDialog = new LivePasswordDialog(LhbPlayerActivity.this,
							mHandler);
					pwdDialog.show();
				} else {
					// 加入新的直播
					RequestLiveThread rt = new RequestLiveThread(LhbApplication.getInstance().getUserId(),
							radioId, 2, "", mHandler);
					rt.start();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}

		}
	};
	
}
