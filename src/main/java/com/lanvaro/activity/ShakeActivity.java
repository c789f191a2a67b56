/*
 * Runs the shake ("rock") screen shown during a live broadcast. The live engine reports scores,
 * ranks, speed, remaining time, dropped gifts and results through rockDelegate, and each update
 * method posts a Runnable to mHandler, so view changes run on the thread that built the activity.
 * mReceiver, registered in initData and unregistered in onDestroy, handles comments, gift
 * animations, send results, leaving or aborting the live, and mic state. The satellite menu and
 * the back key lead to quitting the shake, leaving the live, sharing, commenting, gifts and
 * flowers. onCreate sets the window and layout, schedules startRock 500 ms later, then runs
 * initView, initData and viewAction in that order.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.component.EmotionGridAdapter;
import com.lanvaro.component.ParentView;
import com.lanvaro.component.ResizeLayout;
import com.lanvaro.component.ShakeResultDialog;
import com.lanvaro.dialog.GiftlistDialog;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveDelegate;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.IRockDelegate;
import com.lanvaro.live.model.CommentUser;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.live.model.RockGift;
import com.lanvaro.live.model.RockReport;
import com.lanvaro.live.model.RockResult;
import com.lanvaro.live.model.UserRockGift;
import com.lanvaro.live.model.UserRockGiftInfo;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ParseMsgUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ShareUtil;
import com.lanvaro.util.TimeUtil;
import com.lanvaro.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ShakeActivity extends BaseFragmentActivity {
	/**
	 * Message code for mHandler; the receiver and handleGotGift send it with the gift Bitmap in
	 * msg.obj. It must differ from 11, SHOW_INPUTMETHOD (3) and HIDE_INPUTMETHOD (4), because
	 * handleMessage switches on these values.
	 */
	private static final int SHOW_GIFT_ANIM = 12;
	/**
	 * Filled by the delayed Runnable in onCreate: the engine's gifts first, then two local entries
	 * with ids 0 and -1, then the user's own gifts. It stays null until that Runnable runs, and
	 * dropGift does nothing while it is null.
	 */
	private RockGift[] rockGifts;		// 礼物
	private Button btn_sendComment;
	private EmotionGridAdapter adapter;
	/**
	 * Result dialog created in showRockResult; onDestroy cancels it, and the auto-close Runnable
	 * checks it before closing the screen.
	 */
	private ShakeResultDialog dialog;
	/**
	 * One instance built in initView, so showLeftTime can show it on every tick in the last ten
	 * seconds and cancel it when the count reaches zero.
	 */
	private Toast mToast;
	// 提示
	private String tips = "";
	private ProgressDialog leavingDialog;
	private RadioInfo radio;
	/**
	 * 0 means the channel is unknown; showCommentViews and sendFlowerInLive refuse to act in that
	 * case.
	 */
	private int radioId = 0;

	/**
	 * Read once in initData from RootView.getHeight(); initData runs inside onCreate before the
	 * first layout pass, so it is usually 0, and resizeListener treats any value of 0 or less as
	 * unknown.
	 */
	private int rootHeight = 0;
	/**
	 * Three fifths of crown_height, set in initData; displayCrown uses it to push tv_highestScore
	 * below the crown, and hideCrown sets it back to 0.
	 */
	private int topMargin = 0;
	/**
	 * Normal bottom paddings of rl_djUser and rl_3body, read from dimensions in initView; mHandler
	 * changes them when the keyboard opens and restores them when it closes.
	 */
	private int djHeaderPadding = 0;
	private int dj3BodyPadding = 0;
	// 手机屏幕尺寸
	private long screenSize;
	private float distance;
	private MessageParser mParser;

	/**
	 * Created on the thread that constructs the activity (the main thread), so everything posted
	 * here may touch views. Its codes are SHOW_INPUTMETHOD, HIDE_INPUTMETHOD, 11 for an incoming
	 * comment with a CommentUser, and SHOW_GIFT_ANIM.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case HIDE_INPUTMETHOD:
					// When the keyboard is closed so the emotion grid can open, isEmotionShowing
					// is true and the comment bar must stay up; only a plain close hides the bar
					// and restores the paddings.
					if (!isEmotionShowing) {
						hideCommentBar();
						rl_djUser.setPadding(0, 0, 0, djHeaderPadding);
						rl_3body.setPadding(0, 0, 0, dj3BodyPadding);
					}
					break;
				case SHOW_INPUTMETHOD:
					// Shrinks the header gap and doubles the body gap while the keyboard is open;
					// with djHeaderPadding 40 and dj3BodyPadding 20 this gives 28 and 40.
					rl_djUser.setPadding(0, 0, 0, (int) (djHeaderPadding * 0.7));
					rl_3body.setPadding(0, 0, 0, dj3BodyPadding * 2);
					break;
				case 11:
					try {
						// The comment is prefixed with the nickname and a full-width colon, queued
						// on the scrolling title, and the sender is cached in the live engine so
						// later lookups by live id find the nickname and portrait.
						CommentUser cUser = (CommentUser) msg.obj;
						LiveUser liveUser = cUser.getUser();
						String text = cUser.getComment();
						text = liveUser.getNick() + "：" + text;
						showReceivedMessage(0L, text, liveUser);
						if (LhbApplication.getInstance().isLiving()) {
							LhbApplication.getInstance().getLiveEngine().putUserToCache(liveUser.getLiveId(), liveUser.getUserId(), liveUser.getNick(), liveUser.getSex(), liveUser.getPortraitUrl(), liveUser.getPropId(), liveUser.getClientType());
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
					break;
				case SHOW_GIFT_ANIM:
					try {
						Bitmap bmp = (Bitmap) msg.obj;
						showGiftAnim(bmp);
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Resumes a paused live engine first, then toggles recording and sets the icon to the new
	 * state. With no mixer the button is hidden, so it can't be tapped again.
	 */
	private View.OnClickListener micListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (mixer != null) {
					ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
					if (liveEng != null && liveEng.isPaused()) {
						liveEng.resumeLive();
					}
					if (mixer.isReocrding()) {
						mixer.stopRecording();
						iv_mic.setImageResource(R.drawable.mic_close);
					} else {
						mixer.startRecording();
						iv_mic.setImageResource(R.drawable.mic_open);
					}
				} else {
					iv_mic.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			} catch (OutOfMemoryError e) {
				System.gc();
				LogUtil.d(getClass().getName(), "", e);
			}
		}

	};

	/**
	 * Decides from the old and new heights whether the soft keyboard opened. With rootHeight 0,
	 * shrinking from 1000 to 600 sends SHOW and growing back sends HIDE. With rootHeight 1200,
	 * growing from 800 to 1000 still sends SHOW, because the root is still below its full height.
	 */
	private ResizeLayout.OnResizeListener resizeListener = new ResizeLayout.OnResizeListener() {

		@Override
		public void OnResize(int w, int h, int oldw, int oldh) {
			int change = HIDE_INPUTMETHOD;
			Message msg = new Message();
			if (rootHeight <= 0) {
				if (h < oldh) {
					change = SHOW_INPUTMETHOD;
					msg.arg1 = h;
				}
			} else {
				if (h < oldh) {
					change = SHOW_INPUTMETHOD;
					msg.arg1 = h;
				} else if (h >= oldh && h < rootHeight) {
					change = SHOW_INPUTMETHOD;
					msg.arg1 = h;
				}
			}
			msg.what = change;
			mHandler.sendMessage(msg);
		}
	};

	// 点击输入框时隐藏表情
	private View.OnClickListener editor_listener = new View.OnClickListener() {
		@Override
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
	// 监听item点击,插入表情
	private AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			onClickInsertFace(position);
		}

	};
	private InputMethodManager imm;

	/**
	 * The grid position indexes LhbConstant.EMOTION_TEXT, so this array must line up with
	 * EMOTION_RES, which feeds the grid adapter in initData. The emotion text is appended at the
	 * end and the cursor is moved after it; an index out of range is caught and logged.
	 */
	private void onClickInsertFace(int pos) {
		try {
			String emotion = LhbConstant.EMOTION_TEXT[pos];
			et_comment.append(emotion);

			int index = et_comment.getSelectionStart();
			et_comment.setSelection(index);// 把光标定位到末尾
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	// 显示或隐藏emotion
	private View.OnClickListener emotion_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (emotion_view.getVisibility() == View.VISIBLE) {
					// 显示键盘
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {

							et_comment.requestFocus();
							imm.showSoftInput(et_comment, 0);// 显示键盘
						}
					}, 20);
					emotion_view.setVisibility(View.GONE);
					ib_face.setImageResource(R.drawable.btn_insert_face);
					isEmotionShowing = false;
				} else {
					// 关闭键盘
					imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);// 关闭键盘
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

	// 发送
	private View.OnClickListener send_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doLiveComment();
		}
	};
	/**
	 * Sends a left-drum hit (true) only while a live is running; any exception from the engine is
	 * dropped without logging.
	 */
	private View.OnClickListener leftDrum_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (LhbApplication.getInstance().isLiving()) {
					LhbApplication.getInstance().getLiveEngine().drum(true);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Same as the left drum, with false for the right drum.
	 */
	private View.OnClickListener rightDrum_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (LhbApplication.getInstance().isLiving()) {
					LhbApplication.getInstance().getLiveEngine().drum(false);
				}
			} catch (Exception e) {

			}
		}
	};
	/**
	 * Item ids are drawable resource ids, set in initView as both image and id.
	 * DJASLISTENER_DRAWABLES reuses ic_quitrock, ic_live_share and ic_live_comment, so its items
	 * fall into the DJROCK_DRAWABLES[0], DRAWABLES[1] and DRAWABLES[2] branches.
	 */
	SatelliteMenu.SateliteClickedListener menu_listener = new SatelliteMenu.SateliteClickedListener() {
		@Override
		public void eventOccured(int id) {
			try {
				if (id == DJROCK_DRAWABLES[0]) {
					// 退出摇摇
					checkQuitRock();
				} else if (id == DJROCK_DRAWABLES[1]) {
					// 去歌单
					goToLivePlayList();
				} else if (id == DRAWABLES[0]) {
					// 退出摇摇
					if (isDJ) {
						// The close icon quits only the shake for a DJ, but for a listener it
						// leaves the whole live.
						checkQuitRock();
					} else {
						checkLeavingLive();
					}
				} else if (id == DRAWABLES[1]) {
					// 分享
					ShareUtil.shareTheRadio(mActivity, radio);
				} else if (id == DRAWABLES[2]) {
					// 评论
					long lastTime = LhbApplication.getInstance().getDatabaseInterface().queryLongSetting("lastLiveComentTime");
					long startLiveTime = LhbApplication.getInstance().getDatabaseInterface().queryLongSetting("startLiveTime");
					if (TimeUtil.canStartComment(startLiveTime, msgStartSec)) {
						if (TimeUtil.canComment(lastTime, msgInterval)) {
							// 显示评论输入框
							showCommentViews();
						} else {
							Toast.makeText(getApplicationContext(), TimeUtil.getNextCommentTime(lastTime, msgInterval) + "秒后才能发布下一次评论，请稍等", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), TimeUtil.getStartCommentTime(startLiveTime, msgStartSec) + "秒后才能开始评论，请稍等", Toast.LENGTH_SHORT).show();
					}
				} else if (id == DRAWABLES[3]) {
					// 弹出礼物列表
					if (giftDialog == null) {
						// Created once and reused; onDestroy and showRockResult dismiss it if it
						// is still showing.
						giftDialog = new GiftlistDialog(mActivity);
					}
					giftDialog.show();
				} else if (id == DRAWABLES[4]) {
					// 送花
					sendFlowerInLive();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}

	};

	// 送花类型：0直接送花，2去获取花花
	private int sendType = 0;

	/**
	 * Start at -1, so the first changeRockSpeed call sets the speedometer image (its index is
	 * never negative) and, unless rockType is -1, stores the type as well.
	 */
	private int lastSpeedIndex = -1;
	private int lastRockType = -1;
	/**
	 * Engine callbacks for the shake. Each update method posts its own work to mHandler, so these
	 * methods touch no views directly.
	 */
	private IRockDelegate rockDelegate = new IRockDelegate() {

		@Override
		public Activity getActivity() {
			return mActivity;
		}

		@Override
		public void gotRockReport(RockReport report) {
			if (report != null) {
				updateRockGoalDesc(report.getGoalDesc());
				updateRockScore(report.getScore());
				handleRockResult(report.getResult(), report.getScore(), report);
				updateRockUserCount(report.getScoreOrder(), report.getUserCount());
				updateRockLevel(report.getLevel());
				updateMyRockScore(report.getRockerScore());
				updateMyRockInfo(report.getAbove(), report.getUnder());
				// 有礼物掉落时显示
				short[] giftIds = report.getGiftIds();
				if (giftIds != null && giftIds.length > 0) {
					dropGift(giftIds);
				}

				// When this client is the original DJ, its own avatar is driven by jumpUp and
				// disappear rather than by the report's DJ state.
				if (!LhbApplication.getInstance().isOriDJLiving()) {
					updateDJRockState(report);
				}
				updateLiveUser(report);
				handleRiseNickname(report.getRiseNicks());
			}
		}

		@Override
		public void endRock(RockResult result) {
			showRockResult(result);
		}

		@Override
		public void jumpUp() {
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if (liveEng != null) {
				// The engine's DJ live id equals this client's live id only when this client is
				// the DJ, so only then does the DJ avatar start rocking.
				if (liveEng.getDjLiveId() == liveEng.getLiveId()) {
					makeDJUserRocking(true);
				}
				// Moves the meter off zero on the first jump. changeRockSpeed(30, 0) gives index
				// (30 + 60) / 120 = 0, raised to 1 because the speed is not zero; type 0 matches
				// no type image.
				if (rockSpeed == 0) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							changeRockSpeed(30, 0);
						}
					});

				}
			}
		}

		@Override
		public void disappear() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					stopRockingSelf();
				}
			});
		}


		@Override
		public void leftSecondChanged(short leftSeconds) {
			// Stored for checkQuitRock, which asks for confirmation only while seconds remain.
			leftTime = leftSeconds;
			showLeftTime(leftSeconds);
		}

		@Override
		public void gotException(String msg) {
			handleExceptionMsg(msg);
		}

		@Override
		public void showRockSpeed(int hzPerMin, int type) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					changeRockSpeed(hzPerMin, type);
				}
			});
		}

	};

	private IAudioMixer mixer;
	private ImageView iv_mic;

	/**
	 * If ScreenManager's current activity has a class name ending with this one, this instance
	 * closes itself. finish() only schedules the close, so the rest of onCreate still runs, and a
	 * null current activity is caught and logged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// 已有同一界面在最上层时关闭本界面
			ScreenManager manager = ScreenManager.getScreenManager();
			Activity ac = manager.getCurrentActivity();
			if (ac.getClass().getName().endsWith(getClass().getName())) {
				finish();
			}
		} catch (Exception e) {
			LogUtil.d("", "", e);
		}
		try {
			System.gc();
			Runtime.getRuntime().gc();
		} catch (Exception e) {

		}
		// Keeps the screen on while the user shakes the phone.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.shake_activiy);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		final ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
		if (liveEng != null) {
			try {
				// Starts the shake 500 ms later and builds rockGifts. With 3 engine gifts and 2
				// user gifts the array has 3 + 2 + 2 = 7 slots: 0–2 from the engine, 3 with id 0
				// and the a000 image, 4 with id -1 and the flower image, 5–6 with only a
				// small-image URL.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						liveEng.startRock(rockDelegate);

						// 获取我的礼物
						RockGift[] tmpGifts = liveEng.getRockGifts();
						UserRockGift[] urgs = null;
						UserRockGiftInfo urgInfo = liveEng.getUserRockGiftInfo();
						if (urgInfo != null) {
							urgs = urgInfo.getGifts();
						}
						int addC = 0;
						if (urgs == null) {
							addC = 2;
						} else {
							addC = urgs.length + 2;
						}
						rockGifts = new RockGift[tmpGifts.length + addC];
						int index = tmpGifts.length;
						for (int i = 0; i < index; i++) {
							rockGifts[i] = tmpGifts[i];
						}
						rockGifts[index] = new RockGift();
						rockGifts[index].setGiftId((short) 0);
						rockGifts[index++].setImage(ImageUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.a000, 0));
						rockGifts[index] = new RockGift();
						rockGifts[index].setGiftId((short) -1);
						rockGifts[index++].setImage(ImageUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.flower, 0));
						if (urgs != null) {
							for (int i = 0; i < urgs.length; i++) {
								rockGifts[index] = new RockGift();
								rockGifts[index].setGiftId(urgs[i].getGiftId());
								rockGifts[index++].setSmallImg(urgs[i].getSmallImg());
							}
						}
						if (rockGifts != null) {
							// 下载礼物图标
							DownGiftImageThread dgit = new DownGiftImageThread(rockGifts);
							dgit.start();
						}
					}
				}, 500);
			} catch (Exception e) {
				finish();
				LogUtil.d("", "", e);
			}
		}
		initView();
		initData();
		viewAction();
	}

	private TextView tvScoreDiff, tvScoreDiffDesc, tvScoreRank, tvScore, tvSpeed, tvScoreDiffUnit;
	private ImageView ivSpeedometer, ivSpeedType;

	/**
	 * Decodes the background, falling back to setBackgroundDrawable when setBackground is not on
	 * the platform (NoSuchMethodError), and to inSampleSize 2 (a quarter of the pixels) on
	 * OutOfMemoryError.
	 */
	public void initView() {
		View root = findViewById(R.id.RootView);
		try {
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.shake_bg480);
			Drawable drawable = new BitmapDrawable(b);
			root.setBackground(drawable);
		} catch (NoSuchMethodError e) {
			try {
				Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.shake_bg480);
				Drawable drawable = new BitmapDrawable(b);
				root.setBackgroundDrawable(drawable);
			} catch (OutOfMemoryError e1) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inSampleSize = 2;
				Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.shake_bg480, options);
				Drawable drawable = new BitmapDrawable(b);
				root.setBackgroundDrawable(drawable);
			}
		} catch (OutOfMemoryError e) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = 2;
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.shake_bg480, options);
			Drawable drawable = new BitmapDrawable(b);
			root.setBackground(drawable);
		}
		Toast toast = Toast.makeText(mActivity, "DJ切到了摇起来模式，随着音乐摇起手机来！", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
		iv_djheader01 = (ImageView) findViewById(R.id.iv_djheader01);
		iv_djheader02 = (ImageView) findViewById(R.id.iv_djheader02);
		iv_djheader03 = (ImageView) findViewById(R.id.iv_djheader03);
		iv_djheader04 = (ImageView) findViewById(R.id.iv_djheader04);
		iv_djbody01 = (ImageView) findViewById(R.id.iv_djbody01);
		iv_djbody02 = (ImageView) findViewById(R.id.iv_djbody02);
		iv_djbody03 = (ImageView) findViewById(R.id.iv_djbody03);
		iv_djbody04 = (ImageView) findViewById(R.id.iv_djbody04);
		this.rl_3body = (RelativeLayout) this.findViewById(R.id.rl_3body);
		// The layout params object is changed in place to 60% of the display width, e.g. 432 px on
		// a 720 px screen.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.rl_3body.getLayoutParams();
		lp.width = (int) (LhbApplication.getInstance().getDisplayWidth() * 0.6);

		menu = (SatelliteMenu) findViewById(R.id.menu);
		// && binds tighter than ||, so this is (intent present and has "isDJ") or live status 3 or
		// live status 1; the extra's value is not read.
		if (this.getIntent() != null && this.getIntent().hasExtra("isDJ") || LhbApplication.getInstance().getLiveStatus() == 3 || LhbApplication.getInstance().getLiveStatus() == 1) {
			isDJ = true;
		}
		// A DJ live gets two items, a DJ listening in gets three, and a listener gets five;
		// menu_listener compares against the same ids.
		List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
		if (LhbApplication.getInstance().isDJLiving()) {
			items.add(new SatelliteMenuItem(DJROCK_DRAWABLES[0], DJROCK_DRAWABLES[0]));
			items.add(new SatelliteMenuItem(DJROCK_DRAWABLES[1], DJROCK_DRAWABLES[1]));
		} else if (isDJ) {
			items.add(new SatelliteMenuItem(DJASLISTENER_DRAWABLES[0], DJASLISTENER_DRAWABLES[0]));
			items.add(new SatelliteMenuItem(DJASLISTENER_DRAWABLES[1], DJASLISTENER_DRAWABLES[1]));
			items.add(new SatelliteMenuItem(DJASLISTENER_DRAWABLES[2], DJASLISTENER_DRAWABLES[2]));
		} else {
			items.add(new SatelliteMenuItem(DRAWABLES[0], DRAWABLES[0]));
			items.add(new SatelliteMenuItem(DRAWABLES[1], DRAWABLES[1]));
			items.add(new SatelliteMenuItem(DRAWABLES[2], DRAWABLES[2]));
			items.add(new SatelliteMenuItem(DRAWABLES[3], DRAWABLES[3]));
			items.add(new SatelliteMenuItem(DRAWABLES[4], DRAWABLES[4]));
		}
		menu.addItems(items);

		// 落下礼物动画
		this.ivDropAnim = (ImageView) this.findViewById(R.id.ivDropAnim);
		this.ivFlash1 = (ImageView) this.findViewById(R.id.ivFlash1);
		this.ivFlash2 = (ImageView) this.findViewById(R.id.ivFlash2);
		this.ivFlash3 = (ImageView) this.findViewById(R.id.ivFlash3);
		iv_drum_right = (ImageView) findViewById(R.id.iv_drum_right);
		iv_drum_left = (ImageView) findViewById(R.id.iv_drum_left);
		tv_score = (TextView) findViewById(R.id.tv_score);
		tv_highestScore = (TextView) findViewById(R.id.tv_highestScore);
		tv_leftTime = (TextView) findViewById(R.id.tv_leftTime);
		tvTitleView = (TextView) findViewById(R.id.tvTitleView);
		tvNickName = (TextView) findViewById(R.id.tv_nickname);
		iv_moveImages = (ImageView) findViewById(R.id.iv_moveImages);

		rl_giftAnim = (RelativeLayout) findViewById(R.id.rl_giftAnim);
		iv_giftAnim = (ImageView) findViewById(R.id.iv_giftAnim);

		ll_djHeader = findViewById(R.id.ll_djheader01);
		rl_djUser = (RelativeLayout) this.findViewById(R.id.rl_djUser);

		rl_liveUser1 = (RelativeLayout) findViewById(R.id.rl_liveUser1);
		rl_liveUser2 = (RelativeLayout) findViewById(R.id.rl_liveUser2);
		rl_liveUser3 = (RelativeLayout) findViewById(R.id.rl_liveUser3);
		tv_rank = (TextView) findViewById(R.id.tv_rank);

		ll_djheader02 = findViewById(R.id.ll_djheader02);


		ll_djheader03 = findViewById(R.id.ll_djheader03);
		ll_djheader04 = findViewById(R.id.ll_djheader04);


		// Must run before any avatar is rounded, because the rounding uses djheaderProperty as the
		// target size.
		getDjHeaderProperty();
		if (mParser == null) {
			mParser = MessageParser.getInstance(this);
		}

		leavingDialog = new ProgressDialog(this);
		leavingDialog.setMessage("正在离开直播中......");

		rl_comment_bar = (RelativeLayout) findViewById(R.id.rl_comment_bar);
		et_comment = (EditText) findViewById(R.id.et_comment);
		ib_face = (ImageButton) findViewById(R.id.ib_face);
		emotion_view = (GridView) findViewById(R.id.emotion_view);

		faceWidth = (int) getResources().getDimension(
				R.dimen.ringmessage_face_width);
		faceHeight = (int) getResources().getDimension(
				R.dimen.ringmessage_face_height);
		btn_sendComment = (Button) findViewById(R.id.btn_send);
		RootView = (ResizeLayout) findViewById(R.id.RootView);

		rl_crown = (RelativeLayout) findViewById(R.id.rl_crown);
		tv_newRecord = (TextView) findViewById(R.id.tv_newRecord);

		ll_nickName = (RelativeLayout) this.findViewById(R.id.ll_nickName);

		// Base paddings that mHandler restores when the keyboard closes.
		djHeaderPadding = (int) this.getResources().getDimension(R.dimen.shake_dj_margin_bottom);
		dj3BodyPadding = (int) this.getResources().getDimension(R.dimen.djbody_margin_bottom);
		mToast = Toast.makeText(getApplicationContext(), "【摇起来】即将结束！", Toast.LENGTH_SHORT);

		iv_mic = (ImageView) findViewById(R.id.iv_mic);
		tvScoreDiff = (TextView) findViewById(R.id.tvScoreDiff);
		tvScoreDiffDesc = (TextView) findViewById(R.id.tvScoreDiffDesc);
		tvScoreRank = (TextView) findViewById(R.id.tvScoreRank);
		tvScore = (TextView) findViewById(R.id.tvScore);
		tvSpeed = (TextView) findViewById(R.id.tvSpeed);
		ivSpeedometer = (ImageView) findViewById(R.id.ivSpeedometer);
		// Starts the meter at the first image; an OutOfMemoryError only leaves the view empty.
		try {
			ivSpeedometer.setImageResource(R.drawable.rock_speedometer_0);
		} catch (OutOfMemoryError e) {

		}
		ivSpeedType = (ImageView) findViewById(R.id.ivSpeedType);
		tvScoreDiffUnit = (TextView) findViewById(R.id.tvScoreDiffUnit);
	}

	/**
	 * Needs RootView and the emotion grid from initView, and must run before viewAction, which
	 * uses imm.
	 */
	private void initData() {
		topMargin = getResources().getDimensionPixelSize(R.dimen.crown_height) * 3 / 5;
		screenSize = LhbApplication.getInstance().getDisplayWidth() * LhbApplication.getInstance().getDisplayHeight();
		// Takes distance from the pixel count: 320x480 = 153600 gives -130, 480x800 = 384000 and
		// 540x960 = 518400 keep -200, 720x1280 = 921600 gives -250. Counts of exactly 896000, or
		// between 384000 and 614400 inclusive, keep -200.
		distance = -200f;
		if (screenSize < 384000) {
			distance = -130f;
		} else if (screenSize > 614400 && screenSize < 896000) {
			distance = -230f;
		} else if (screenSize > 896000) {
			distance = -250f;
		}
		rootHeight = RootView.getHeight();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Intent intent = getIntent();
		if (intent != null) {
			// A "radio" extra that is null falls back to the live info's radio id; radio then
			// stays null, and a fetch is started below.
			if (intent.hasExtra("radio")) {
				this.radio = (RadioInfo) intent.getSerializableExtra("radio");
				if (radio != null) {
					radioId = this.radio.getRadioId();
				} else {
					if (LhbApplication.getInstance().isLiving()) {
						radioId = LhbApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId();
					}
				}
			}
			// Missing extras leave the field defaults: interval 0, length limit 30 and start delay
			// 0.
			if (intent.hasExtra("msgInterval")) {
				this.msgInterval = intent.getIntExtra("msgInterval", 0);
			}
			if (intent.hasExtra("msgLengthLimit")) {
				this.msgLengthLimit = intent.getIntExtra("msgLengthLimit", 30);
			}
			if (intent.hasExtra("msgStartSec")) {
				this.msgStartSec = intent.getIntExtra("msgStartSec", 0);
			}
		}
		// During a DJ live the engine's radio overrides anything taken from the intent.
		if (LhbApplication.getInstance().isDJLiving() || LhbApplication.getInstance().isOriDJLiving()) {
			radio = LhbApplication.getInstance().getLiveEngine().getDJLivingRadio();
			if (radio != null) {
				radioId = radio.getRadioId();
			} else {
				radioId = LhbApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId();
			}
		}

		setMicView();
		// The fetch runs off the main thread and assigns radio when it finishes. Until then
		// sendFlowerInLive shows its failure toast, because it needs radio to be set. The local
		// radioId shadows the field.
		if (radio == null) {
			if (LhbApplication.getInstance().isLiving()) {
				final int radioId = LhbApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId();
				new Thread() {
					@Override
					public void run() {
						try {
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}
						try {
							radio = LhbApplication.getInstance().getPersonalRadioApi().queryRadioInfo(LhbApplication.getInstance().getUserId(), radioId, 1, 1, 50);
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}
					}
				}.start();

			}
		}

		// Every action handled by mReceiver must be added here; onDestroy unregisters the
		// receiver.
		IntentFilter filter = new IntentFilter("liveRockIsOver");
		filter.addAction("sendGiftFromLive");
		filter.addAction("addLiveCommentData");
		filter.addAction("sendGiftResult");
		filter.addAction("sendFlowerResult");
		filter.addAction("leaveTheCurrentLive");
		filter.addAction("showGiftAnim");
		// 直播时获得鲜花
		filter.addAction("gotFlowerInLive");
		filter.addAction("abortLive");
		filter.addAction("liveExceptionMsg");
		// 通知新人到来
		filter.addAction("sayWelcomeToNewer");
		filter.addAction("pauseLiveWhenHeadsetPlugOut");
		filter.addAction("callstate_busy");
		registerReceiver(mReceiver, filter);
		adapter = new EmotionGridAdapter(this, LhbConstant.EMOTION_RES,
				faceWidth, faceHeight);
		emotion_view.setAdapter(adapter);
	}

	/**
	 * Runs last in onCreate, because every view and imm must already be set.
	 */
	private void viewAction() {
		iv_drum_left.setOnClickListener(leftDrum_listener);
		iv_drum_right.setOnClickListener(rightDrum_listener);
		this.menu.setOnItemClickedListener(menu_listener);
		btn_sendComment.setOnClickListener(send_listener);
		ib_face.setOnClickListener(emotion_listener);
		emotion_view.setOnItemClickListener(itemclicklistener);

		et_comment.setOnClickListener(editor_listener);
		RootView.setOnResizeListener(resizeListener);
		iv_mic.setOnClickListener(micListener);
	}

	/**
	 * Only a DJ live may use the mic; headset unplug broadcasts call this again to refresh the
	 * button.
	 */
	private void setMicView() {
		try {
			if (LhbApplication.getInstance().isDJLiving()) {
				setMicState();
			} else {
				iv_mic.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * The mixer is fetched once and cached in the field. The icon shows the current recording
	 * state, and any failure hides the button.
	 */
	private void setMicState() {
		try {
			if (LhbApplication.getInstance().isLiving()) {
				if (mixer == null) {
					mixer = LhbApplication.getInstance().getLiveEngine().getLiveMixer();
				}
				if (mixer != null) {
					iv_mic.setVisibility(View.VISIBLE);
					if (mixer.isReocrding()) {
						iv_mic.setImageResource(R.drawable.mic_open);
					} else {
						iv_mic.setImageResource(R.drawable.mic_close);
					}
				} else {
					iv_mic.setVisibility(View.GONE);
				}
			} else {
				iv_mic.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			iv_mic.setVisibility(View.GONE);
		} catch (OutOfMemoryError e) {
			System.gc();
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * With seconds left the user must confirm; once time is up, all shake screens close at once.
	 */
	private void checkQuitRock() {
		if (leftTime > 0) {
			showQuitTips();
		} else {
			ApplicationUtil.finishAllShakeActivity();
		}
	}

	/**
	 * On confirm the end request goes out in the background, and a DJ sees a "waiting for results"
	 * toast.
	 */
	private void showQuitTips() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("提示");
		builder.setMessage("摇摇还没结束，您确定要退出摇摇吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				quitRock();
				showWaitingResultTips();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();

	}

	private void showWaitingResultTips() {
		if (LhbApplication.getInstance().isDJLiving()) {
			Toast toast = Toast.makeText(this.getApplicationContext(), "正在统计结果...", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		}
	}

	/**
	 * djEndRock runs on a background thread because it can fail on the network. On failure the
	 * screen shows a toast and closes through mHandler; on success nothing here closes it, which
	 * is left to the liveRockIsOver broadcast and showRockResult.
	 */
	private void quitRock() {
		if (LhbApplication.getInstance().isLiving()) {
			new Thread() {
				@Override
				public void run() {
					try {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
					try {
						LhbApplication.getInstance().getLiveEngine().djEndRock();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ShakeActivity.this.getApplicationContext(), "网络不给力，退出摇摇失败", Toast.LENGTH_SHORT).show();
								ApplicationUtil.finishAllShakeActivity();
							}
						});
					}
				}
			}.start();
		}
	}

	/**
	 * Passes the channel id and isFromShake = 1 to the playlist screen.
	 */
	private void goToLivePlayList() {
		Intent intent = new Intent();
		intent.putExtra("radioId", radioId);
		intent.putExtra("isFromShake", 1);
		intent.setClass(mActivity, LivePlayListActivity.class);
		startActivity(intent);
	}

	/**
	 * Recreates the dialog if onDestroy has already cleared it, and does not show it twice.
	 */
	private void showLeavingTips() {
		try {
			if (leavingDialog == null) {
				leavingDialog = new ProgressDialog(mActivity);
				leavingDialog.setMessage("正在离开直播中......");
			}
			if (leavingDialog != null && !leavingDialog.isShowing()) {
				leavingDialog.show();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			leavingDialog.dismiss();
		}
	}

	/**
	 * Checks run in order: channel known, network present, radio permission not 9, channel not the
	 * user's own, flowers left. With no flowers a dialog offers the help page (sendType 2);
	 * otherwise sendLiveFlower runs in the background, and only a failure returns, through the
	 * sendFlowerResult broadcast.
	 */
	private void sendFlowerInLive() {
		if (radioId != 0 && radio != null) {
			if (LhbApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(mActivity, "没有检测到网络连接，请稍候再试", Toast.LENGTH_SHORT).show();
			} else if (radio != null && radio.getPermission() == 9) {
				ToastUtil.showMessage(mActivity, "私密频道不能送花!", Toast.LENGTH_SHORT);
			} else if (radio != null && radio.getCreatorId() == LhbApplication.getInstance().getUserId()) {
				ToastUtil.showMessage(mActivity, "不能给自己送花哦！", Toast.LENGTH_SHORT);
			} else {
				String dialogMsg = "";
				sendType = 0;
				if (LhbApplication.getInstance().getCurrentUser().getFlowers() == 0) {
					dialogMsg = "你的花花已经送完了，去看看怎么获取花花吗？";
					sendType = 2;
				}
				if (sendType == 0) {
					if (LhbApplication.getInstance().isLiving()) {
						// 送鲜花
						new Thread() {
							@Override
							public void run() {
								try {
									android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								}
								try {
									LhbApplication.getInstance().getLiveEngine().sendLiveFlower();
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								}
							}
						}.start();
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mActivity);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setTitle("送花提示");
					builder.setMessage(dialogMsg);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int what) {
							try {
								if (sendType == 2) {
									// The help page address starts as the server base plus a
									// relative path, and is replaced by the configured web URL
									// when one is set and non-empty; screen width and height go
									// into the query.
									String url = LhbApplication.getInstance().getServer() + "../web/help/xianhua.html?width=" + LhbApplication.getInstance().getDisplayWidth() + "&height=" + LhbApplication.getInstance().getDisplayHeight();
									if (LhbApplication.getInstance().getProperties() != null) {
										if (LhbApplication.getInstance().getProperties().getWebUrl() != null) {
											if (LhbApplication.getInstance().getProperties().getWebUrl().length() > 0) {
												url = LhbApplication.getInstance().getProperties().getWebUrl() + "help/xianhua.html?width=" + LhbApplication.getInstance().getDisplayWidth() + "&height=" + LhbApplication.getInstance().getDisplayHeight();
											}
										}
									}
									Intent intent = new Intent();
									intent.setClass(mActivity, PrivateWebviewActivity.class);
									intent.putExtra("title", "鲜花获取说明");
									intent.putExtra("url", url);
									intent.putExtra("isFromShake", 1);
									startActivity(intent);
									overridePendingTransition(0, 0);
								}
							} catch (Exception e) {
								LogUtil.d(getClass().getName(), "", e);
							}
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				}
			}
		} else {
			Toast.makeText(mActivity, "获取频道详情失败...", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Clears the text and closes the keyboard, the bar and the grid; mHandler calls it when the
	 * keyboard closes without the grid open.
	 */
	private void hideCommentBar() {
		try {
			et_comment.setText("");
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);// 关闭键盘
			rl_comment_bar.setVisibility(View.GONE);
			emotion_view.setVisibility(View.GONE);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * A comment must be non-empty after trim, within ParseMsgUtil's emotion limit, and at most
	 * msgLengthLimit * 2 bytes in GBK. With the default 30, 30 Chinese characters (60 bytes) pass
	 * and 61 ASCII characters (61 bytes) fail. An encoding failure is caught by the outer catch.
	 */
	private void doLiveComment() {
		try {
			final String content = et_comment.getText().toString().trim();
			if (content != null && content.length() > 0) {
				if (ParseMsgUtil.isEmotionOverFlow(content)) {
					Toast.makeText(getApplicationContext(), "亲，表情不能多于5个哦!", Toast.LENGTH_SHORT).show();
				} else {
					if (content.getBytes("gbk").length > msgLengthLimit * 2) {
						Toast.makeText(this.getApplicationContext(),
								"文字不能超过" + msgLengthLimit + "个汉字或"
										+ msgLengthLimit * 2
										+ "个英文字符，请重新输入",
								Toast.LENGTH_SHORT).show();
					} else {
						// The bar closes right away and the send runs in the background, so the UI
						// does not wait for the network.
						hideLiveCommentBar();
						new Thread() {
							@Override
							public void run() {
								try {
									android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								}
								if (LhbApplication.getInstance().isLiving()) {
									try {
										LhbApplication.getInstance().getLiveEngine().sendText(content);
									} catch (Exception e) {
										LogUtil.d(getClass().getName(), "", e);
									}
									// The timestamp is stored even if sendText threw, so the
									// interval check in menu_listener counts from this attempt.
									LhbApplication
											.getInstance()
											.getDatabaseInterface()
											.addSetting(
													"lastLiveComentTime",
													System.currentTimeMillis());
								}
								// 显示自己的讨论
								LiveUser liveUser = new LiveUser();
								User user = LhbApplication.getInstance().getCurrentUser();
								liveUser.setNick(user.getNickName());
								liveUser.setUserId(user.getUserId());
								liveUser.setPortraitUrl(user.getImage());
								liveUser.setSex(user.getSex());
								if (LhbApplication.getInstance().isLiving()) {
									liveUser.setLiveId(LhbApplication.getInstance().getLiveEngine().getLiveId());
								}
								LhbApplication
										.getInstance()
										.addLiveCommentData(System.currentTimeMillis(),
												content, liveUser, true,
												(byte) 0);
							}
						}.start();
					}
				}
			} else {
				Toast.makeText(this.getApplicationContext(), "评论的内容不能为空",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void hideLiveCommentBar() {
		try {
			et_comment.setText("");
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);// 关闭键盘
			rl_comment_bar.setVisibility(View.GONE);
			emotion_view.setVisibility(View.GONE);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Needs a network, a known channel and a logged-in user; the keyboard is requested 100 ms
	 * after the bar becomes visible.
	 */
	private void showCommentViews() {
		if (LhbApplication.getInstance().getNetworkStatus() == 0) {
			Toast.makeText(this.getApplicationContext(), "没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT).show();
		} else {
			if (radioId == 0) {
				Toast.makeText(this.getApplicationContext(), "当前的频道不能评论", Toast.LENGTH_SHORT).show();
			} else if (LhbApplication.getInstance().getCurrentUser() == null) {
				Toast.makeText(this.getApplicationContext(), "请先登录再评论吧", Toast.LENGTH_SHORT).show();
			} else {
				rl_comment_bar.setVisibility(View.VISIBLE);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						et_comment.requestFocus();
						imm.showSoftInput(et_comment, 0);// 显示键盘
					}
				}, 100);
			}
		}
	}

	private void clearGiftData() {
		// Works on a local copy of the field reference. Drawables lose their callback, Bitmaps are
		// recycled, and each image is set to null, so dropGift no longer finds these gifts.
		RockGift[] rockGifts = this.rockGifts;
		try {
			if (rockGifts != null) {
				RockGift rg = null;
				for (int i = 0; i < rockGifts.length; i++) {
					rg = rockGifts[i];
					Object o = rg.getImage();
					if (o != null) {
						if (o instanceof Drawable) {
							Drawable d = (Drawable) o;
							d.setCallback(null);
						} else if (o instanceof Bitmap) {
							Bitmap bmp = (Bitmap) o;
							bmp.recycle();
						}
						rg.setImage(null);
					}
				}

			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	/**
	 * Runs off the main thread and writes into the same array that rockGifts points to. Only
	 * entries with no image and a small-image URL starting with "http:" are loaded, with a000 as
	 * the loader's fallback resource.
	 */
	class DownGiftImageThread extends Thread {
		private RockGift[] rockGifts;

		public DownGiftImageThread(RockGift[] rockGifts) {
			this.rockGifts = rockGifts;
		}

		@Override
		public void run() {
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				RockGift rg = null;
				String imgUrl = null;
				for (int i = 0; i < rockGifts.length; i++) {
					rg = rockGifts[i];
					if (rg.getImage() == null) {
						imgUrl = rg.getSmallImg();
						if (imgUrl != null && imgUrl.startsWith("http:")) {
							rg.setImage(MyImageLoader.getInstance().getDrawable(imgUrl, 1, R.drawable.a000));
						}
					}
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Order 0 means the DJ slot; a null LiveUser makes getLiveUserAndShow look the user up on the
	 * server.
	 */
	public class GetDJPortraitThread extends Thread {
		private short liveId;
		private int radioId;
		private byte order;
		private boolean isRocking;

		public GetDJPortraitThread(short liveId, int radioId, byte order, boolean isRocking) {
			this.liveId = liveId;
			this.radioId = radioId;
			this.order = order;
			this.isRocking = isRocking;
		}

		@Override
		public void run() {
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			getLiveUserAndShow(liveId, radioId, order, isRocking, null);

		}
	}

	/**
	 * Loads a top-three listener's portrait off the main thread; when liveUser is given, no server
	 * lookup happens.
	 */
	public class GetLiveUserPortraitThread extends Thread {
		private short liveId;
		private int radioId;
		private byte order;
		private boolean isRocking;
		private LiveUser liveUser;

		public GetLiveUserPortraitThread(short liveId, int radioId, byte order, boolean isRocking, LiveUser liveUser) {
			this.liveId = liveId;
			this.radioId = radioId;
			this.order = order;
			this.isRocking = isRocking;
			this.liveUser = liveUser;
		}

		@Override
		public void run() {
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			synchronized (this) {
				getLiveUserAndShow(liveId, radioId, order, isRocking, liveUser);
			}
		}
	}

	/**
	 * Returns a value in [minValue, maxValue], both ends included: (1, 100) gives nextInt(100) +
	 * 1, so 1 to 100. maxValue must be at least minValue, or nextInt gets a bound of 0 or less and
	 * throws.
	 */
	private int getRandomValue2(int minValue, int maxValue) {
		Random r=new Random();
		return r.nextInt(maxValue-minValue + 1)+minValue;
	}

	/**
	 * Releases dialogs, animations, drawables and gift images, then unregisters the receiver. Any
	 * exception or NoSuchMethodError is logged, and super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		try {
			if (leavingDialog != null) {
				leavingDialog.cancel();
				leavingDialog = null;
			}
			final View view = findViewById(R.id.RootView);
			try {
				view.setBackgroundDrawable(null);
			} catch (Exception e) {
			}
			stopAllUserRocking();
			stopDJUserRocking();
			// Detaching callbacks keeps the drawables from holding the destroyed views.
			Drawable djDrawable = iv_djheader01.getDrawable();
			if (djDrawable != null) {
				djDrawable.setCallback(null);
			}
			Drawable crownDrawable = rl_crown.getBackground();
			if (crownDrawable != null) {
				crownDrawable.setCallback(null);
			}

			if (dialog != null) {
				dialog.cancel();
			}
			if (giftDialog != null && giftDialog.isShowing()) {
				giftDialog.dismiss();
			}
			clearGiftData();
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}

			unregisterReceiver(mReceiver);
			ResizeLayout b = (ResizeLayout) this.findViewById(R.id.RootView);
			if (b != null) {
				b.setBackground(null);
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		} catch (NoSuchMethodError e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	/**
	 * Leaves when the live has ended; otherwise it shows the DJ portrait standing still, because
	 * setDJUserPortrait stops the DJ animations until the next report or jump.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (LhbApplication.getInstance().isLiving()) {
			makeDJUserRocking(false);
		} else {
			finish();
		}

	}

	/**
	 * Actions are compared case-insensitively; one try around the whole dispatch logs any failure.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase(
						"liveRockIsOver")) {
					ApplicationUtil.finishAllShakeActivity();
				} else if (intent.getAction().equalsIgnoreCase(
						"sendGiftFromLive")) {
					try {
						String url = intent.getStringExtra("BigImg");
						// The animation only starts when none is running, and only from a bitmap
						// already in the loader's local cache; nothing is downloaded here.
						if (!isAnimShowing) {
							BitmapDrawable drawable = null;
							if (url != null && url.contains("http")) {
								drawable = MyImageLoader.getInstance().getBitmapFromLocal(url);
							}
							if (drawable != null) {
								Message msg = new Message();
								msg.what = SHOW_GIFT_ANIM;
								msg.obj = drawable.getBitmap();
								mHandler.sendMessage(msg);
							}
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				} else if (intent.getAction().equalsIgnoreCase(
						"addLiveCommentData")) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) intent.getSerializableExtra("map");
					if (map != null) {
						String content = (String) map.get("text");
						byte msgType = intent.getByteExtra("msgType", (byte) 0);
						// Type 4 is shown whole in orange without a nickname; type 1 swaps in the
						// cached DJ nickname and uses light blue; types 2 and 3 are orange with
						// the nickname; any other type is plain.
						if (msgType == 4) {
							CharSequence cs = mParser
									.parseHtmlMessage(content);
							SpannableStringBuilder ss = new SpannableStringBuilder(
									cs);
							ss.setSpan(LhbConstant.ORANGE_SPAN, 0, cs.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							conmentList.add(ss);
						} else {
							String nickname = (String) map.get("nickname");
							if (msgType == 1) {
								// 主持人发言
								if (LhbApplication.getInstance().isLiving()) {
									short djLiveId = LhbApplication.getInstance().getLiveEngine().getDjLiveId();
									LiveUser dj = LhbApplication.getInstance().getLiveEngine().getCachedUser(djLiveId);
									if (dj != null) {
										nickname = dj.getNick();
									}
								}
								CharSequence cs = mParser
										.parseHtmlMessage(nickname + ":"
												+ content);
								SpannableStringBuilder ss = new SpannableStringBuilder(
										cs);
								ss.setSpan(LhbConstant.LBLUE_SPAN, 0,
										cs.length(),
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								conmentList.add(ss);
							} else if (msgType == 3 || msgType == 2) {
								CharSequence cs = mParser
										.parseHtmlMessage(nickname + ":"
												+ content);
								SpannableStringBuilder ss = new SpannableStringBuilder(
										cs);
								ss.setSpan(LhbConstant.ORANGE_SPAN, 0,
										cs.length(),
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								conmentList.add(ss);
							} else {
								conmentList.add(mParser
										.parseHtmlMessage(nickname + ":"
												+ content));
							}
						}
						// Every branch queues one line and then starts the scroll, which runs only
						// if no line is scrolling.
						showContentAnimation();
					}
				} else if (intent.getAction().equalsIgnoreCase(
						"sendGiftResult")) {
					// A missing result reads as 1, so only negative codes get a message; -83 opens
					// the recharge prompt, and other failures show the generic toast.
					byte result = intent.getByteExtra("result", (byte) 1);
					if (result < 0) {
						if (result == -83) {
							showRechargeTips();
						} else {
							tips = "送礼失败，请稍后再试吧";
							mHandler.post(showTips);
						}
					}
				} else if (intent.getAction().equalsIgnoreCase(
						"sendFlowerResult")) {
					byte result = intent.getByteExtra("result", (byte) 0);
					if (result < 0) {
						tips = "送花失败，请稍后再试吧";
						mHandler.post(showTips);
					}
				} else if (intent.getAction().equalsIgnoreCase(
						"leaveTheCurrentLive")) {
					// A missing reason reads as 2; only the listed reasons get a toast, but every
					// reason rebroadcasts "leaveTheLive" and closes all shake screens.
					byte reason = intent.getByteExtra("reason", (byte) 2);
					if (reason == ILiveDelegate.LEAVE_DJ_LEAVE) {
						showLeaveLiveTips("主持人退出，直播结束！");
					} else if (reason == ILiveDelegate.LEAVE_DJ_OFFLINE || reason == ILiveDelegate.LEAVE_KEEP_ALIVE_FAILED) {
						showLeaveLiveTips("直播已经断开了");
					}
					Intent i = new Intent("leaveTheLive");
					sendBroadcast(i);
					ApplicationUtil.finishAllShakeActivity();
				} else if (intent.getAction().equalsIgnoreCase("showGiftAnim")) {
					if (LhbApplication.getInstance().isLiving()) {
						handleGotGift(intent);
					}
				} else if (intent.getAction().equalsIgnoreCase("gotFlowerInLive")) {
					// 获得鲜花时不做处理
				} else if (intent.getAction().equalsIgnoreCase(
						"abortLive")) {
					// Each kick-out reason only picks the toast text; handleAbortMessage then
					// leaves the same way for all of them.
					byte reason = intent.getByteExtra("reason", (byte) 0);
					if (reason == ILiveDelegate.KICKOUT_BY_DJ) {
						// 提示自己被踢了
						handleAbortMessage("您已经被主持人踢出去了", true);
					} else if (reason == ILiveDelegate.KICKOUT_BY_ADMIN) {
						handleAbortMessage("您已经被管理员踢出去了", true);
					} else if (reason == ILiveDelegate.KILL_LIVE) {
						handleAbortMessage("主持人退出，直播结束！", false);
					} else {
						handleAbortMessage("直播已经断开了", false);
					}
				} else if (intent.getAction().equalsIgnoreCase(
						"liveExceptionMsg")) {
					String msg = intent.getStringExtra("msg");
					byte type = intent.getByteExtra("type", (byte) -1);
					// Type 1 also notifies the application before the message is shown.
					if (1 == type) {
						LhbApplication.getInstance().handleSurpriseGiftNotice();
					}
					handleExceptionMsg(msg);
				} else if (intent.getAction().equalsIgnoreCase(
						"sayWelcomeToNewer")) {
					sayWelcomeToNewer();
				} else if (intent.getAction().equalsIgnoreCase("pauseLiveWhenHeadsetPlugOut")) {
					setMicView();
				} else if (intent.getAction().equalsIgnoreCase("callstate_busy")) {
					// Stops recording when a call is busy and shows the closed-mic icon; any
					// exception is caught by the outer catch.
					if (mixer.isReocrding()) {
						mixer.stopRecording();
					}
					iv_mic.setImageResource(R.drawable.mic_close);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};


	/**
	 * On "yes" the live is ended and the progress dialog shows. If the dialog is still showing 20
	 * s later, the screen forces the leave. When onDestroy runs first it nulls leavingDialog, and
	 * the fallback does nothing.
	 */
	private void checkLeavingLive() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("提示");
			builder.setMessage("是否要离开当前的直播？");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ApplicationUtil.endCurrentLive();
					showLeavingTips();
					if (mHandler != null) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									if (leavingDialog != null && leavingDialog.isShowing()) {
										Intent intent = new Intent("leaveTheLive");
										sendBroadcast(intent);
										ApplicationUtil.finishAllShakeActivity();
										LiveUtil.clear();
									}
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								}
							}
						}, 20000);
					}
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Reads tips when it runs, not when it is posted, so the last value set before it runs is
	 * shown.
	 */
	Runnable showTips = new Runnable() {

		@Override
		public void run() {
			try {
				if (tips != null && tips.length() > 0) {
					Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * The original DJ stops its own avatar animation; other clients stop and hide the nickname
	 * view.
	 */
	public void stopRockingSelf() {
		try {
			if (LhbApplication.getInstance().isOriDJLiving()) {
				stopDJUserRocking();
			} else {
				this.tvNickName.clearAnimation();
				this.tvNickName.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	/**
	 * Posted so the engine can call it from any thread. For example, 75 s becomes 75000 ms for
	 * TimeUtil. From 10 s down the ending toast shows on every tick; at exactly 0 it is cancelled
	 * and a "waiting for results" toast shows; negative values only reset the clock text.
	 */
	private void showLeftTime(final short leftSeconds) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (leftSeconds > 0) {
						tv_leftTime.setText(TimeUtil.getTimeForint(leftSeconds * 1000));
						if (leftSeconds <= 10) {
							mToast.show();
						}
					} else {
						tv_leftTime.setText("00:00");
						if (leftSeconds == 0) {
							if (mToast != null) {
								mToast.cancel();
							}
							Toast toast = Toast.makeText(getApplicationContext(), "正在等待统计结果", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.TOP, 0, 0);
							toast.show();
						}
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});

	}

	/**
	 * Null or blank messages are ignored; the toast is posted so callers on any thread can use it.
	 */
	private synchronized void handleExceptionMsg(final String msg) {
		if (msg != null && msg.trim().length() > 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}
			});
		}
	}

	/**
	 * Shows the reason, tells other screens to leave the live, and closes all shake screens.
	 */
	private void handleAbortMessage(final String msg, boolean canJoin) {
		try {
			Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent("leaveTheLive");
			sendBroadcast(intent);
			ApplicationUtil.finishAllShakeActivity();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Parses the HTML content and queues it for the scrolling title.
	 */
	private void showReceivedMessage(long timestamp, String content,
									 LiveUser liveUser) {
		try {
			conmentList.add(mParser.parseHtmlMessage(content));
			showContentAnimation();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * conmentList is a queue whose head is the line on screen; isConmentRuning lets one line
	 * scroll at a time. The text moves from the right edge to just past the left, for (screen
	 * width + text width) times a factor of 6, 8, 15 or 20 ms. At 720 px with 400 px of text: 1120
	 * * 8 = 8960 ms.
	 */
	public synchronized void showContentAnimation() {
		try {
			if (conmentList.size() != 0 && !isConmentRuning) {
				isConmentRuning = true;
				tvTitleView.setText(conmentList.get(0));
				int width = LhbApplication.getInstance().getDisplayWidth();
				// measure(0, 0) uses UNSPECIFIED specs, so the measured width is the full text
				// width, not limited by the screen.
				tvTitleView.measure(0, 0);
				int width_TV = tvTitleView.getMeasuredWidth();
				final TranslateAnimation titleViewAnimation = new TranslateAnimation(
						width, -1 * width_TV, 0, 0);
				int duration = 0;
				duration = width_TV + width;
				if (width > 1000) {
					duration = 6 * duration;
				} else if (width > 600) {
					duration = 8 * duration;
				} else if (width < 300) {
					duration = 20 * duration;
				} else {
					duration = 15 * duration;
				}
				titleViewAnimation.setFillAfter(false);
				titleViewAnimation.setDuration(duration);
				tvTitleView.startAnimation(titleViewAnimation);
				// After the scroll time the head is removed and the next line starts, so the queue
				// drains one line at a time.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (tvTitleView != null) {
								tvTitleView.setText("");
							}
							if (titleViewAnimation != null) {
								titleViewAnimation.cancel();
							}
							isConmentRuning = false;
							conmentList.remove(0);
							if (conmentList != null && conmentList.size() > 0) {
								showContentAnimation();
							}
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}
					}
				}, duration);
			}
		} catch (Exception e) {
			// Clearing the flag lets the next queued line start after a failure.
			isConmentRuning = false;
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	private AnimationDrawable animationDrawable = null;

	/**
	 * Plays iv_moveImages' background frame animation once. Its frame durations are summed (for
	 * example 10 frames of 100 ms give 1000 ms) to hide the view and drop the callback when it
	 * ends; a missing background just hides the view.
	 */
	public void comtinueChange() {
		try {
			animationDrawable = null;
			animationDrawable = (AnimationDrawable) iv_moveImages .getBackground();
			if (animationDrawable != null) {
				animationDrawable.setOneShot(true);// false循环 true 不循环
				int duration = 0;
				for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
					duration += animationDrawable.getDuration(i);
				}
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (animationDrawable != null) {
							animationDrawable.setCallback(null);
						}
						animationDrawable = null;
						iv_moveImages.clearAnimation();
						iv_moveImages.setVisibility(View.GONE);
					}
				}, duration);
				animationDrawable.start();
			} else {
				iv_moveImages.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			if (animationDrawable != null) {
				animationDrawable.stop();
			}
			if (animationDrawable != null) {
				animationDrawable.setCallback(null);
			}
			iv_moveImages.clearAnimation();
			iv_moveImages.setVisibility(View.GONE);
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Loads the frame animation on first use, giving up on OutOfMemoryError. The box is 5/6 of the
	 * screen width with height at 70% of that, so 720 px gives 600 x 420. The gift bitmap goes in
	 * after 1 s, and all is released when the frames end.
	 */
	private void showGiftAnim(Bitmap bmp) {
		try {
			if (giftAnimDrawable == null) {
				giftAnimDrawable = (AnimationDrawable) getResources().getDrawable(R.anim.live_gift_anim);
			}
		} catch (OutOfMemoryError e) {
			try {
				LogUtil.d(getClass().getName(), "", e);
				if (giftAnimDrawable != null) {
					giftAnimDrawable.setCallback(null);
					giftAnimDrawable = null;
				}
			} catch (Exception e1) {
				LogUtil.d(getClass().getName(), "", e1);
				isAnimShowing = false;
				return;
			} catch (OutOfMemoryError e1) {
				LogUtil.e("", "", e1);
				isAnimShowing = false;
				return;
			}
		} catch (Exception e) {
			try {
				LogUtil.d(getClass().getName(), "", e);
			} catch (Exception e1) {
				LogUtil.d(getClass().getName(), "", e1);
				isAnimShowing = false;
				return;
			} catch (OutOfMemoryError e1) {
				LogUtil.e("", "", e1);
				isAnimShowing = false;
				return;
			}
		}
		try {
			if (giftAnimDrawable == null) {
				isAnimShowing = false;
				return;
			}
			// Set before the animation starts; the receiver and handleGotGift skip new gifts while
			// it is true.
			isAnimShowing = true;
			int width = LhbApplication.getInstance().getDisplayWidth() * 5 / 6;
			int height = width * 7 / 10;
			this.rl_giftAnim.getLayoutParams().width = width;
			this.rl_giftAnim.getLayoutParams().height = height;
			this.rl_giftAnim.setBackgroundDrawable(giftAnimDrawable);
			this.rl_giftAnim.setVisibility(View.VISIBLE);
			giftAnimDrawable.setOneShot(true);// false循环 true 不循环
			giftAnimDrawable.start();
			int duration = 0;
			for (int i = 0; i < giftAnimDrawable.getNumberOfFrames(); i++) {
				duration += giftAnimDrawable.getDuration(i);
			}
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					iv_giftAnim.setImageBitmap(bmp);
				}
			}, 1000);

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideAndReleaseGiftAnim();
				}
			}, duration);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			isAnimShowing = false;
		} catch (OutOfMemoryError e) {
			LogUtil.e("", "", e);
			isAnimShowing = false;
		}

	}

	/**
	 * Nulls giftAnimDrawable so the next gift reloads it. isAnimShowing is cleared outside the
	 * try, so new gifts are accepted again even after a failure.
	 */
	private void hideAndReleaseGiftAnim() {
		try {
			this.rl_giftAnim.setVisibility(View.GONE);
			if (giftAnimDrawable != null) {
				giftAnimDrawable.setCallback(null);
				giftAnimDrawable = null;
			}
			if (iv_giftAnim.getDrawable() != null) {
				iv_giftAnim.getDrawable().setCallback(null);
				iv_giftAnim.setImageDrawable(null);
			}
			rl_giftAnim.clearAnimation();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		isAnimShowing = false;
	}


	/**
	 * Frames, avatars and animations for the top three listeners; slot 1 uses
	 * iv_djheader02/ll_djheader02/iv_djbody02, slot 2 the 03 views, slot 3 the 04 views.
	 */
	private RelativeLayout rl_djUser, rl_liveUser1, rl_liveUser2, rl_liveUser3;
	RelativeLayout ll_nickName;
	private View ll_djheader02, ll_djheader03, ll_djheader04;
	private ImageView iv_djheader02, iv_djheader03, iv_djheader04;
	private TextView tv_rank;
	private RotateAnimation userHeaderAnim1, userHeaderAnim2, userHeaderAnim3;
	private AnimationDrawable userBodyDrawable1, userBodyDrawable2, userBodyDrawable3;

	private ImageView iv_djheader01;
	private View ll_djHeader;
	private ImageView iv_djbody01, iv_djbody02, iv_djbody03, iv_djbody04;
	private RotateAnimation djbodyAnim1, djheaderAnim;
	/**
	 * Intrinsic width (0) and height (1) of dj_head2, the size every avatar is rounded to; width 0
	 * means not loaded yet.
	 */
	private int[] djheaderProperty = new int[2];

	private RelativeLayout rl_crown, rl_3body;
	private TextView tv_newRecord, tv_score, tv_leftTime, tv_highestScore;
	private ImageView iv_drum_right, iv_drum_left;
	private TextView tvNickName;
	private ImageView iv_moveImages;
	private RelativeLayout rl_giftAnim;
	private ImageView iv_giftAnim;
	private Activity mActivity;

	private boolean isEmotionShowing = false;// 表情是否显示
	private RelativeLayout rl_comment_bar;
	private ImageButton ib_face;
	private GridView emotion_view;
	private EditText et_comment;
	private int faceWidth;// 表情的宽度
	private int faceHeight;// 表情的高度
	private ResizeLayout RootView;
	private TextView tvTitleView;
	/**
	 * Lines waiting to scroll; the head stays until its delayed Runnable removes it.
	 */
	public ArrayList<CharSequence> conmentList = new ArrayList<CharSequence>();// 评论集合

	// 菜单图标
	private static final int[] DRAWABLES = new int[]{R.drawable.ic_live_close,
			R.drawable.ic_live_share, R.drawable.ic_live_comment,
			R.drawable.ic_live_gift, R.drawable.ic_live_flower};
	/**
	 * Items shown during a DJ live: quit the shake, then open the playlist.
	 */
	private static final int[] DJROCK_DRAWABLES = new int[] { R.drawable.ic_quitrock, R.drawable.ic_rock_gedan};
	/**
	 * Items for a DJ listening in; they share resource ids with the other arrays, and
	 * menu_listener relies on that.
	 */
	private static final int[] DJASLISTENER_DRAWABLES = new int[] { R.drawable.ic_quitrock, R.drawable.ic_live_share, R.drawable.ic_live_comment};
	private SatelliteMenu menu;
	boolean isFloating;
	private ImageView ivDropAnim, ivFlash1, ivFlash2, ivFlash3;
	/**
	 * The resource that startDroppingAnim last started; asking again for the same one does
	 * nothing.
	 */
	private int dropRes;
	private boolean isDroppingAnimRunning;
	private boolean isFlashAnimRunning;
	/**
	 * Last speed shown; jumpUp only sets the first speed while this is still 0.
	 */
	private int rockSpeed = 0;
	/**
	 * Each map holds "liveId" (a boxed Short) and "liveUser" for a ranked listener. preUsers keeps
	 * the previous report's list, so an unchanged rank is not redrawn.
	 */
	private List<HashMap<String, Object>> users = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
	private List<HashMap<String, Object>> preUsers = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());

	/**
	 * Nicknames waiting to float up; floatUpNicks removes the head when its animation ends.
	 */
	ArrayList<String> nicks = new ArrayList<String>();

	/**
	 * The L2R flags pick the next direction of each light; the Stopped flags end the loop started
	 * by the end listeners.
	 */
	private boolean isFlash1L2R = true;
	private boolean isFlash3L2R = false;
	private boolean isFlash1Stopped = true;
	private boolean isFlash2AnimRunning = false;
	private boolean isFlash2L2R = false;
	private boolean isFlash2Stopped = true;
	private boolean isFlash3AnimRunning = false;
	private boolean isFlash3Stopped = true;
	// 评论滚动是否在进行
	private boolean isConmentRuning;

	/**
	 * 更新摇摇分数
	 */
	private void updateRockScore(final int score) {
		if (score > 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						tv_score.setText(new StringBuilder(String.valueOf(score)).toString());
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}
			});
		}
	}

	/**
	 * 更新排名和听众数
	 */
	private void updateRockUserCount(final int count, final int totalCount) {
		// Rank 0 shows "-"; the listener count is always shown.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					tv_rank.setText("听众数：" + totalCount);
					if (count == 0) {
						tvScoreRank.setText("-");
					} else {
						tvScoreRank.setText(new StringBuilder(String.valueOf(count)).toString());
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	/**
	 * 更新级别，当前不做显示
	 */
	private void updateRockLevel(final byte level) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * 开始黄灯动画
	 */
	private void startFlash1Anim(boolean isNewAnim) {
		try {
			if ((isFlashAnimRunning && isNewAnim) || (isFlash1Stopped && !isNewAnim)) {
			} else {
				isFlash1Stopped = false;
				isFlashAnimRunning = true;
				if (yellowDrawable == null) {
					yellowDrawable = BitmapFactory.decodeResource(getResources(), R.drawable.rock_yellow_shuguang);
				}
				ivFlash1.setImageBitmap(yellowDrawable);
				ivFlash1.setVisibility(View.VISIBLE);

				if (ivFlash1 != null && ivFlash1.getAnimation() != null) {
					ivFlash1.clearAnimation();
				}
				AnimationSet set;
				if (isFlash1L2R) {
					set = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.rock_flash1);
					isFlash1L2R = false;
				} else {
					set = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.rock_flash1_return);
					isFlash1L2R = true;
				}
				set.setFillAfter(true);
				ivFlash1.setAnimation(set);

				set.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									startFlash1Anim(false);
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								} catch (NoSuchMethodError e) {
									LogUtil.d(getClass().getName(), "", e);
								}
							}
						});
					}
				});
				set.start();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		} catch (OutOfMemoryError e) {
			System.gc();
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Yellow bitmap shared by lights 1 and 3, decoded once; red is for light 2.
	 */
	private Bitmap yellowDrawable;
	private Bitmap redDrawable;

	/**
	 * 开始红灯动画
	 */
	private void startFlash2Anim(boolean isNewAnim) {
		try {
			if ((isFlash2AnimRunning && isNewAnim) || (isFlash2Stopped && !isNewAnim)) {
			} else {
				isFlash2Stopped = false;
				isFlash2AnimRunning = true;
				if (redDrawable == null) {
					redDrawable = BitmapFactory.decodeResource(getResources(), R.drawable.rock_red_shuguang);
				}
				ivFlash2.setImageBitmap(redDrawable);
				ivFlash2.setVisibility(View.VISIBLE);
				if (ivFlash2 != null && ivFlash2.getAnimation() != null) {
					ivFlash2.clearAnimation();
				}
				AnimationSet set2;
				if (isFlash2L2R) {
					set2 = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.rock_flash1);
					isFlash2L2R = false;
				} else {
					set2 = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.rock_flash1_return);
					isFlash2L2R = true;
				}
				set2.setFillAfter(true);
				ivFlash2.setAnimation(set2);
				set2.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									startFlash2Anim(false);
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								} catch (NoSuchMethodError e) {
									LogUtil.d(getClass().getName(), "", e);
								}
							}
						});
					}
				});
				set2.start();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		} catch (OutOfMemoryError e) {
			System.gc();
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 开始第三个黄灯动画
	 */
	private void startFlash3Anim(boolean isNewAnim) {
		try {
			if ((isFlash3AnimRunning && isNewAnim) || (isFlash3Stopped && !isNewAnim)) {
			} else {
				isFlash3Stopped = false;
				isFlash3AnimRunning = true;
				if (yellowDrawable == null) {
					yellowDrawable = BitmapFactory.decodeResource(getResources(), R.drawable.rock_yellow_shuguang);
				}
				ivFlash3.setImageBitmap(yellowDrawable);
				ivFlash3.setVisibility(View.VISIBLE);

				if (ivFlash3 != null && ivFlash3.getAnimation() != null) {
					ivFlash3.clearAnimation();
				}
				AnimationSet set3;
				if (isFlash3L2R) {
					set3 = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.rock_flash1);
					isFlash3L2R = false;
				} else {
					set3 = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.rock_flash1_return);
					isFlash3L2R = true;
				}
				set3.setFillAfter(true);
				ivFlash3.setAnimation(set3);
				set3.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									startFlash3Anim(false);
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								} catch (NoSuchMethodError e) {
									LogUtil.d(getClass().getName(), "", e);
								}
							}
						});
					}
				});
				set3.start();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		} catch (OutOfMemoryError e) {
			System.gc();
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 停止红灯动画
	 */
	private void stopFlash2Anim() {
		try {
			if (ivFlash2 != null) {
				if (ivFlash2.getAnimation() != null) {
					ivFlash2.clearAnimation();
				}
				if (ivFlash2.getDrawable() != null) {
					ivFlash2.getDrawable().setCallback(null);
					ivFlash2.setBackgroundDrawable(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			isFlash2Stopped = true;
			isFlash2AnimRunning = false;
			if (ivFlash2 != null) {
				ivFlash2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 停止第三个黄灯动画
	 */
	private void stopFlash3Anim() {
		try {
			if (ivFlash3 != null) {
				if (ivFlash3.getAnimation() != null) {
					ivFlash3.clearAnimation();
				}
				if (ivFlash3.getDrawable() != null) {
					ivFlash3.getDrawable().setCallback(null);
					ivFlash3.setBackgroundDrawable(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			isFlash3Stopped = true;
			isFlash3AnimRunning = false;
			if (ivFlash3 != null) {
				ivFlash3.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 停止黄灯动画
	 */
	private void stopFlash1Anim() {
		try {
			if (ivFlash1 != null) {
				if (ivFlash1.getAnimation() != null) {
					ivFlash1.clearAnimation();
				}
				if (ivFlash1.getDrawable() != null) {
					ivFlash1.getDrawable().setCallback(null);
					ivFlash1.setBackgroundDrawable(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			isFlash1Stopped = true;
			isFlashAnimRunning = false;
			if (ivFlash1 != null) {
				ivFlash1.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 启动落下动画
	 *
	 * @param res 落下图片的资源
	 */
	private void startDroppingAnim(int res) {
		if (dropRes != res) {
			if (isDroppingAnimRunning) {
				stopDropingAnim();
			}
			isDroppingAnimRunning = true;
			dropRes = res;
			try {
				Bitmap drawable = BitmapFactory.decodeResource(getResources(), res);
				if (drawable == null) {
					stopDropingAnim();
				} else {
					ivDropAnim.setImageBitmap(drawable);
					ivDropAnim.setVisibility(View.VISIBLE);
					if (ivDropAnim != null && ivDropAnim.getAnimation() != null) {
						ivDropAnim.clearAnimation();
					}
					AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.rock_drop_in);
					set.setFillAfter(true);
					ivDropAnim.setAnimation(set);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			} catch (OutOfMemoryError e) {
				System.gc();
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * 停止落下动画
	 */
	private void stopDropingAnim() {
		try {
			if (ivDropAnim != null) {
				if (ivDropAnim.getAnimation() != null) {
					ivDropAnim.clearAnimation();
				}
				if (ivDropAnim.getDrawable() != null) {
					ivDropAnim.getDrawable().setCallback(null);
					ivDropAnim.setBackgroundDrawable(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			isDroppingAnimRunning = false;
			if (ivDropAnim != null) {
				ivDropAnim.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 显示我的情况信息
	 */
	private void updateMyRockInfo(final int above, final int under) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (above == under && above == 0) {
						tvScoreDiff.setText("-");
						tvScoreDiffDesc.setText("被超越");
						tvScoreDiff.setTextColor(Color.parseColor("#FFFF0000"));
						tvScoreDiffDesc.setTextColor(Color.parseColor("#FFFF0000"));
						tvScoreDiffUnit.setTextColor(Color.parseColor("#FFFF0000"));
					} else if (above > under && above != 0) {
						tvScoreDiff.setText("" + above);
						tvScoreDiffDesc.setText("超上一名");
						tvScoreDiff.setTextColor(Color.parseColor("#FFFF8000"));
						tvScoreDiffDesc.setTextColor(Color.parseColor("#FFFF8000"));
						tvScoreDiffUnit.setTextColor(Color.parseColor("#FFFF8000"));
					} else {
						tvScoreDiff.setText("" + under);
						tvScoreDiffDesc.setText("被超越");
						tvScoreDiff.setTextColor(Color.parseColor("#FFFF0000"));
						tvScoreDiffDesc.setTextColor(Color.parseColor("#FFFF0000"));
						tvScoreDiffUnit.setTextColor(Color.parseColor("#FFFF0000"));
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	/**
	 * 更新我的分数
	 */
	private void updateMyRockScore(final int score) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					tvScore.setText(new StringBuilder(String.valueOf(score)).toString());
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	/**
	 * 落下礼物
	 */
	private void dropGift(final short[] giftIds) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout rl_gift = (RelativeLayout)findViewById(R.id.ll_gift);
				try {
					int maxDuration = 0;
					if (rockGifts != null) {
						rl_gift.setVisibility(View.VISIBLE);
						int width = LhbApplication.getInstance().getDisplayWidth();
						int theTotalHeight = LhbApplication.getInstance().getDisplayHeight();
						int theWidth = 0;
						if (width > 1000) {
							theWidth = 120;
						} else if (width > 600) {
							theWidth = 80;
						} else {
							theWidth = 50;
						}

						int halfWidth = width / 2;
						int oneThirdWidth = width / 3;
						int theGap = width / 10;
						int endWidth = width - theWidth - theGap;
						int theMod = 0;
						if (getRandomValue2(1, 100) > 50) {
							theMod = 0;
						} else {
							theMod = 1;
						}
						short giftId = 0;
						ParentView pv = null;
						RelativeLayout.LayoutParams lp = null;
						int giftCount = giftIds.length;
						for (int i = 0; i < giftCount; i++) {
							giftId = giftIds[i];
							for (int j = 0; j < rockGifts.length; j++) {
								if (giftId == rockGifts[j].getGiftId() && rockGifts[j].getImage() != null) {
									pv = new ParentView(mActivity, theWidth, theTotalHeight);
									pv.setImageObject(rockGifts[j].getImage());
									pv.setGiftId(giftId);
									// Inserts at index i, capped by the child count, so an
									// out-of-range index can't happen when fewer views exist.
									rl_gift.addView(pv, Math.min(i, rl_gift.getChildCount()));
									lp = (RelativeLayout.LayoutParams) pv.getLayoutParams();
									if (5 <= giftCount && j <= 3) {
										if (j < 3) {
											if (theMod == 0) {
												lp.leftMargin = j == 0 ? getRandomValue2(theGap, oneThirdWidth) : 1 == j ? getRandomValue2(oneThirdWidth, oneThirdWidth * 2) : getRandomValue2(oneThirdWidth * 2, endWidth);
											} else {
												lp.leftMargin = j == 0 ? getRandomValue2(oneThirdWidth * 2, endWidth) : 1 == j ? getRandomValue2(oneThirdWidth, oneThirdWidth * 2) : getRandomValue2(theGap, oneThirdWidth);
											}
										}
									} else {
										lp.leftMargin = j % 2 == theMod ? getRandomValue2(theGap, halfWidth) : getRandomValue2(halfWidth, endWidth);
									}
									if (pv.getDuration() > maxDuration) {
										maxDuration = pv.getDuration();
									}
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		});
	}

	private boolean isDJ = false;

	/**
	 * 根据摇摇报告更新主持人的摇动状态
	 */
	private void updateDJRockState(final RockReport report) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (report != null) {
						if (report.getDjRockStat() > 0) {
							makeDJUserRocking(true);
						} else {
							stopDJUserRocking();
						}
					} else {
						stopDJUserRocking();
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}


	/**
	 * Nulling the animations lets showRockingDJ build fresh ones; while they exist, repeated
	 * reports don't restart them.
	 */
	private void stopDJUserRocking() {
		try {
			if (djheaderAnim != null) {
				djheaderAnim.cancel();
				ll_djHeader.clearAnimation();
				djheaderAnim = null;
			}
			if (djbodyAnim1 != null) {
				djbodyAnim1.cancel();
				iv_djbody01.clearAnimation();
				djbodyAnim1 = null;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void startRockingDJ(boolean isRocking, BitmapDrawable bmpdrawable) {
		if (isRocking) {
			showRockingDJ(bmpdrawable);
		} else {
			setDJUserPortrait(bmpdrawable);
		}
	}

	/**
	 * Looks for the DJ portrait in order: the avatar already shown (a BitmapDrawable set through
	 * setImageBitmap), the loader's local cache at 100x100, then a background download. A DJ not
	 * in the engine's cache is looked up on the server through GetDJPortraitThread with order 0.
	 */
	private void makeDJUserRocking(boolean isRocking) {
		if (LhbApplication.getInstance().isLiving()) {
			final short djLiveId = LhbApplication.getInstance().getLiveEngine().getDjLiveId();
			final LiveUser dj = LhbApplication.getInstance().getLiveEngine().getCachedUser(djLiveId);
			if (dj != null) {
				BitmapDrawable bmpdrawable = null;
				Drawable d = iv_djheader01.getDrawable();
				if (d != null) {
					bmpdrawable = (BitmapDrawable) d;
				}
				if (bmpdrawable == null) {
					bmpdrawable = MyImageLoader.getInstance().getBitmapFromLocal(dj.getPortraitUrl(), 100, 100);
				}
				if (bmpdrawable != null) {
					startRockingDJ(isRocking, bmpdrawable);
				} else {
					new Thread() {
						@Override
						public void run() {
							try {
								android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
							} catch (Exception e) {
								LogUtil.d(getClass().getName(), "", e);
							}
							BitmapDrawable bmpdrawable = MyImageLoader.getInstance().getDrawable(dj.getPortraitUrl());
							startRockingDJ(isRocking, bmpdrawable);
						}
					}.start();
				}
			} else {
				GetDJPortraitThread gut = new GetDJPortraitThread(djLiveId, LhbApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId(), (byte) 0, isRocking);
				gut.start();
			}
		}
	}

	/**
	 * The portrait is set only while the avatar is empty, and each animation is created only when
	 * its field is null.
	 */
	private void showRockingDJ(final BitmapDrawable bmpdrawable) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (bmpdrawable != null) {
						if (iv_djheader01.getDrawable() == null) {
							Bitmap bitmap = bmpdrawable.getBitmap();
							Bitmap output = ImageUtil.getRoundedCornerBitmap2(bitmap,
									djheaderProperty[0], djheaderProperty[1]);
							iv_djheader01.setScaleType(ImageView.ScaleType.CENTER_CROP);
							iv_djheader01.setImageBitmap(output);
						}
						if (djheaderAnim == null) {
							ll_djHeader.clearAnimation();
							djheaderAnim = (RotateAnimation) AnimationUtils
									.loadAnimation(mActivity,
											R.anim.djheader_shake);
							djheaderAnim.setFillAfter(false);// 结束摇摇后是否回到初始状态
							ll_djHeader.setAnimation(djheaderAnim);
							djheaderAnim.start();
						}
						if (djbodyAnim1 == null) {
							iv_djbody01.clearAnimation();
							djbodyAnim1 = (RotateAnimation) AnimationUtils
									.loadAnimation(mActivity, R.anim.body_shake);
							djbodyAnim1.setFillAfter(false);
							iv_djbody01.setAnimation(djbodyAnim1);
							djbodyAnim1.start();
						}
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	/**
	 * Stops the DJ animations and fills the avatar only if it is still empty; a null drawable
	 * fails only in that case and is logged.
	 */
	private void setDJUserPortrait(final BitmapDrawable bmpdrawable) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					stopDJUserRocking();
					if (iv_djheader01.getDrawable() == null) {
						Bitmap bitmap = bmpdrawable.getBitmap();
						Bitmap output = ImageUtil.getRoundedCornerBitmap2(bitmap,
								djheaderProperty[0], djheaderProperty[1]);
						iv_djheader01.setScaleType(ImageView.ScaleType.CENTER_CROP);
						iv_djheader01.setImageBitmap(output);
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	/**
	 * Both steps run in one posted Runnable, in this order, because makeUsersRocking reads the
	 * list that addLiveUser rebuilds.
	 */
	private void updateLiveUser(final RockReport report) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				addLiveUser(report);
				makeUsersRocking(report);
			}
		});
	}

	/**
	 * Floats one nickname at a time: from the bottom (y = height) to the middle (height / 2) over
	 * 1500 ms, at a random left margin between 0 and half the width. At 1280 px tall it rises from
	 * 1280 to 640. When it ends the head is removed and the next one starts.
	 */
	public void floatUpNicks() {
		try {
			if (!isFloating) {
				isFloating = true;
				ll_nickName.removeAllViews();
				int height = LhbApplication.getInstance().getDisplayHeight();
				final int width = LhbApplication.getInstance().getDisplayWidth();
				TranslateAnimation nickNameAnim = new TranslateAnimation(0, 0, height, height / 2);
				int duration = 1500;
				nickNameAnim.setDuration(duration);
				nickNameAnim.setFillAfter(false);
				final TextView tv = new TextView(this);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(18);
				tv.setText(nicks.get(0));
				ll_nickName.addView(tv, 0);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
				int random = getRandomValue2(0, width / 2);
				lp.leftMargin = random;
				tv.setAnimation(nickNameAnim);
				nickNameAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						try {
							if (tv != null) {
								tv.clearAnimation();
								tv.setText("");
								tv.clearAnimation();
								tv.setVisibility(View.GONE);
								nicks.remove(0);
							}
							isFloating = false;
							if (nicks.size() > 0) {
								floatUpNicks();
							}
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}
					}
				});
				nickNameAnim.start();
			}
		} catch (Exception e) {
			isFloating = false;
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Rebuilds the list from the report, adding only ranks whose live id is above 0.
	 */
	private void addLiveUser(RockReport report) {
		users.clear();
		if (report.getNo1LiveId() > 0) {
			HashMap<String, Object> map1 = new HashMap<String, Object>();
			map1.put("liveId", report.getNo1LiveId());
			map1.put("liveUser", report.getLiveUser1());
			users.add(map1);
		}
		if (report.getNo2LiveId() > 0) {
			HashMap<String, Object> map2 = new HashMap<String, Object>();
			map2.put("liveId", report.getNo2LiveId());
			map2.put("liveUser", report.getLiveUser2());
			users.add(map2);
		}
		if (report.getNo3LiveId() > 0) {
			HashMap<String, Object> map3 = new HashMap<String, Object>();
			map3.put("liveId", report.getNo3LiveId());
			map3.put("liveUser", report.getLiveUser3());
			users.add(map3);
		}
	}

	/**
	 * One or two ranked users stop the slots left empty; no users stop all three. The snapshot is
	 * taken afterwards, so the next report compares against this one.
	 */
	private void makeUsersRocking(RockReport report) {
		try {
			if (users != null && users.size() > 0) {
				if (users.size() == 1) {
					makeNo1UserRocking(report);
					stopUser2Rocking();
					stopUser3Rocking();
				} else if (users.size() == 2) {
					makeNo1UserRocking(report);
					makeNo2UserRocking(report);
					stopUser3Rocking();
				} else if (users.size() >= 3) {
					makeNo1UserRocking(report);
					makeNo2UserRocking(report);
					makeNo3UserRocking(report);
				}
			} else {
				stopAllUserRocking();
			}
			preUsers.clear();
			preUsers.addAll(users);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			stopAllUserRocking();
		}
	}

	/**
	 * Passing the previous id when rank 1 is unchanged makes makeUserRocking skip the redraw; -1
	 * forces it. With previous ids [101, 205] and a new no.1 of 101, nothing is redrawn.
	 */
	private void makeNo1UserRocking(RockReport report) {
		if (preUsers.size() == 0) {
			makeUserRocking(report.getNo1LiveId(), report.getLiveUser1(), (short) -1, (byte) 1);
		} else {
			if (((Short) preUsers.get(0).get("liveId")).shortValue() == report.getNo1LiveId()) {
				makeUserRocking(report.getNo1LiveId(), report.getLiveUser1(), (Short) preUsers.get(0).get("liveId"), (byte) 1);
			} else {
				makeUserRocking(report.getNo1LiveId(), report.getLiveUser1(), (short) -1, (byte) 1);
			}
		}
	}

	/**
	 * Same rule for rank 2; with fewer than two earlier users it always redraws.
	 */
	private void makeNo2UserRocking(RockReport report) {
		if (preUsers.size() >= 2) {
			if (((Short) preUsers.get(1).get("liveId")).shortValue() == report.getNo2LiveId()) {
				makeUserRocking(report.getNo2LiveId(), report.getLiveUser2(), (Short) preUsers.get(1).get("liveId"), (byte) 2);
			} else {
				makeUserRocking(report.getNo2LiveId(), report.getLiveUser2(), (short) -1, (byte) 2);
			}
		} else {
			makeUserRocking(report.getNo2LiveId(), report.getLiveUser2(), (short) -1, (byte) 2);
		}
	}

	/**
	 * Same rule for rank 3; with fewer than three earlier users it always redraws.
	 */
	private void makeNo3UserRocking(RockReport report) {
		if (preUsers.size() >= 3) {
			if (((Short) preUsers.get(2).get("liveId")).shortValue() == report.getNo3LiveId()) {
				makeUserRocking(report.getNo3LiveId(), report.getLiveUser3(), (Short) preUsers.get(2).get("liveId"), (byte) 3);
			} else {
				makeUserRocking(report.getNo3LiveId(), report.getLiveUser3(), (short) -1, (byte) 3);
			}
		} else {
			makeUserRocking(report.getNo3LiveId(), report.getLiveUser3(), (short) -1, (byte) 3);
		}
	}

	/**
	 * Redraws only when the id changed. A cached portrait is shown at once; otherwise the default
	 * avatar is shown and a thread fetches the real one, which replaces it through
	 * showRockingLiveUser. A null user gets the default avatar with sex 0, and the thread looks
	 * the user up by live id.
	 */
	private void makeUserRocking(final short liveId, final LiveUser liveUser,
								 final short preLiveId, final byte order) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (liveId != preLiveId) {
						if (liveUser != null) {
							BitmapDrawable bd = MyImageLoader.getInstance().getBitmapFromLocal(liveUser.getPortraitUrl(), 100, 100);
							if (bd == null) {
								bd = MyImageLoader.getInstance().decodeBitmapFromResource(R.drawable.default_avatar_sml, 100, 100);
								GetLiveUserPortraitThread gut = new GetLiveUserPortraitThread(
										liveId, LhbApplication.getInstance()
										.getLiveEngine().getLiveInfo()
										.getRadioId(), order, true,
										liveUser);
								gut.start();
							}
							showRockingLiveUser(bd, order, true,
									liveUser.getSex());
						} else {
							BitmapDrawable bd = MyImageLoader.getInstance().decodeBitmapFromResource(R.drawable.default_avatar_sml, 100, 100);
							showRockingLiveUser(bd, order, true,
									(byte) 0);
							GetLiveUserPortraitThread gut = new GetLiveUserPortraitThread(
									liveId, LhbApplication.getInstance()
									.getLiveEngine().getLiveInfo()
									.getRadioId(), order, true,
									liveUser);
							gut.start();
						}
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}

			}
		});
	}

	/**
	 * Reads dj_head2's size only once; later calls keep the stored values.
	 */
	public void getDjHeaderProperty() {
		if (djheaderProperty[0] == 0) {
			Drawable d = this.getResources().getDrawable(R.drawable.dj_head2);
			djheaderProperty[0] = d.getIntrinsicWidth();
			djheaderProperty[1] = d.getIntrinsicHeight();
		}
	}

	/**
	 * Rounds the portrait to dj_head2's size, rotates the header and plays the body frames (the
	 * male resource for sex 0, the female one otherwise). The drawable is kept in
	 * userBodyDrawable1 so stopUser1Rocking can stop it.
	 */
	private void showRockingLiveUser1(final BitmapDrawable bmpdrawable, final byte sex) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (bmpdrawable != null) {
						Bitmap bitmap = bmpdrawable.getBitmap();
						Bitmap output = ImageUtil.getRoundedCornerBitmap2(bitmap,
								djheaderProperty[0], djheaderProperty[1]);
						rl_liveUser1.setVisibility(View.VISIBLE);
						iv_djheader02.setImageBitmap(output);
						userHeaderAnim1 = (RotateAnimation) AnimationUtils
								.loadAnimation(mActivity, R.anim.djheader_shake);
						ll_djheader02.setAnimation(userHeaderAnim1);

						userHeaderAnim1.start();

						if (sex == 0) {
							userBodyDrawable1 = (AnimationDrawable) getResources().getDrawable(R.anim.djbody_shake);// 男摇摇儿
						} else {
							userBodyDrawable1 = (AnimationDrawable) getResources().getDrawable(R.anim.djbody_shake_girl);// 女摇摇儿
						}
						iv_djbody02.setBackgroundDrawable(userBodyDrawable1);
						userBodyDrawable1.start();
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
					rl_liveUser1.setVisibility(View.GONE);
				} catch (OutOfMemoryError e) {
					System.gc();
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	/**
	 * Same as slot 1, for the second-ranked listener's views.
	 */
	private void showRockingLiveUser2(final BitmapDrawable bmpdrawable, final byte sex) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (bmpdrawable != null) {
						Bitmap bitmap = bmpdrawable.getBitmap();
						Bitmap output = ImageUtil.getRoundedCornerBitmap2(bitmap,
								djheaderProperty[0], djheaderProperty[1]);
						iv_djheader03.setImageBitmap(output);

						rl_liveUser2.setVisibility(View.VISIBLE);
						userHeaderAnim2 = (RotateAnimation) AnimationUtils.loadAnimation(mActivity, R.anim.djheader_shake);
						ll_djheader03.setAnimation(userHeaderAnim2);
						userHeaderAnim2.start();


						if (sex == 0) {
							userBodyDrawable2 = (AnimationDrawable) getResources().getDrawable(R.anim.djbody_shake);// 男摇摇儿
						} else {
							userBodyDrawable2 = (AnimationDrawable) getResources().getDrawable(R.anim.djbody_shake_girl);// 女摇摇儿
						}
						iv_djbody03.setBackgroundDrawable(userBodyDrawable2);
						userBodyDrawable2.start();
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
					rl_liveUser2.setVisibility(View.GONE);
				} catch (OutOfMemoryError e) {
					System.gc();
					LogUtil.d(getClass().getName(), "", e);
				}

			}
		});
	}

	/**
	 * Same as slot 1 for the third slot. An OutOfMemoryError while loading the body frames is
	 * caught inside, and starting the old or null drawable then falls to the outer handlers, which
	 * hide the slot.
	 */
	private void showRockingLiveUser3(final BitmapDrawable bmpdrawable, final byte sex) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (bmpdrawable != null) {
						Bitmap bitmap = bmpdrawable.getBitmap();
						Bitmap output = ImageUtil.getRoundedCornerBitmap2(bitmap,
								djheaderProperty[0], djheaderProperty[1]);
						iv_djheader04.setImageBitmap(output);
						rl_liveUser3.setVisibility(View.VISIBLE);
						userHeaderAnim3 = (RotateAnimation) AnimationUtils
								.loadAnimation(mActivity,
										R.anim.djheader_shake);
						ll_djheader04.setAnimation(userHeaderAnim3);
						userHeaderAnim3.start();
						try {
							if (sex == 0) {
								userBodyDrawable3 = (AnimationDrawable) getResources()
										.getDrawable(R.anim.djbody_shake);// 男摇摇儿
							} else {
								userBodyDrawable3 = (AnimationDrawable) getResources()
										.getDrawable(R.anim.djbody_shake_girl);// 女摇摇儿
							}
						} catch (OutOfMemoryError e) {
							System.gc();
							LogUtil.d(getClass().getName(), "", e);
						}
						iv_djbody04.setBackgroundDrawable(userBodyDrawable3);
						userBodyDrawable3.start();
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
					rl_liveUser3.setVisibility(View.GONE);
				} catch (OutOfMemoryError e) {
					System.gc();
					LogUtil.d(getClass().getName(), "", e);
					rl_liveUser3.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Each stop is posted, so all three run on mHandler after work already queued.
	 */
	private void stopAllUserRocking() {
		stopUser1Rocking();
		stopUser2Rocking();
		stopUser3Rocking();
	}

	/**
	 * Cancels the header rotation, stops and releases the body frames, hides the frame and
	 * detaches the avatar's callback.
	 */
	private void stopUser1Rocking() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (userHeaderAnim1 != null) {
						userHeaderAnim1.cancel();
					}
					if (userBodyDrawable1 != null) {
						userBodyDrawable1.stop();
						userBodyDrawable1.setCallback(null);
						userBodyDrawable1 = null;
					}
					rl_liveUser1.setVisibility(View.GONE);
					Drawable d = iv_djheader02.getDrawable();
					if (d != null) {
						d.setCallback(null);
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
					rl_liveUser1.setVisibility(View.GONE);
				}
			}
		});
	}

	private void stopUser2Rocking() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (userHeaderAnim2 != null) {
						userHeaderAnim2.cancel();
					}
					if (userBodyDrawable2 != null) {
						userBodyDrawable2.stop();
						userBodyDrawable2.setCallback(null);
						userBodyDrawable2 = null;
					}
					rl_liveUser2.setVisibility(View.GONE);
					Drawable d = iv_djheader03.getDrawable();
					if (d != null) {
						d.setCallback(null);
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
					rl_liveUser2.setVisibility(View.GONE);
				}
			}
		});
	}

	private void stopUser3Rocking() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (userHeaderAnim3 != null) {
						userHeaderAnim3.cancel();
					}
					if (userBodyDrawable3 != null) {
						userBodyDrawable3.stop();
						userBodyDrawable3.setCallback(null);
						userBodyDrawable3 = null;
					}
					rl_liveUser3.setVisibility(View.GONE);
					Drawable d = iv_djheader04.getDrawable();
					if (d != null) {
						d.setCallback(null);
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
					rl_liveUser3.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Seconds left, from leftSecondChanged; checkQuitRock tests it against 0.
	 */
	private short leftTime = 0;

	/**
	 * With a result, the result dialog opens 1 s later (the gift list is closed first); for anyone
	 * but a DJ live it closes itself and all shake screens after 50 s. A null result shows an end
	 * toast and closes the screens at once.
	 */
	private void showRockResult(final RockResult result) {
		try {
			if (result != null) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (giftDialog != null && giftDialog.isShowing()) {
								giftDialog.dismiss();
							}
							dialog = new ShakeResultDialog(mActivity, result);
							dialog.show();
							if (!LhbApplication.getInstance().isDJLiving()) {
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											if (dialog != null && dialog.isShowing()) {
												dialog.dismiss();
												ApplicationUtil.finishAllShakeActivity();
											}
										} catch (Exception e) {
											LogUtil.e("", "", e);
										}
									}
								}, 50 * 1000);
							}
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}
					}
				}, 1000);
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "摇起来已结束", Toast.LENGTH_SHORT).show();
						ApplicationUtil.finishAllShakeActivity();
					}
				});
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * The index rounds the speed to the nearest step of 120: (speed + 60) / 120. So 30 gives 0,
	 * raised to 1; 200 gives 2; 900 gives 8, capped at 6; 0 stays 0. Images change only when the
	 * index or type changes; type 1 and type 2 have images, and other types leave the old one.
	 */
	private void changeRockSpeed(int speed, int rockType) {
		try {
			rockSpeed = speed;
			tvSpeed.setText(new StringBuilder(String.valueOf(rockSpeed)).toString());
			int speedIndex = (speed + 60) / 120;
			if (speedIndex > 6) {
				speedIndex = 6;
			} else if (speedIndex == 0 && speed != 0) {
				speedIndex = 1;
			}
			if (lastSpeedIndex != speedIndex) {
				// 速度表图片的资源号连续排列
				ivSpeedometer.setImageResource(R.drawable.rock_speedometer_0 + speedIndex);
				lastSpeedIndex = speedIndex;
			}
			if (lastRockType != rockType) {
				if (rockType == 1) {
					ivSpeedType.setImageResource(R.drawable.rock_yao);
				} else if (rockType == 2) {
					ivSpeedType.setImageResource(R.drawable.rock_gu);
				}
				lastRockType = rockType;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		} catch (OutOfMemoryError e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * A null description leaves the old text; a failure hides the view.
	 */
	private void updateRockGoalDesc(final String desc) {
		if (desc != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						tv_highestScore.setText(desc);
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
						tv_highestScore.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Nicknames are added on mHandler's thread, and floatUpNicks shows them one at a time.
	 */
	private void handleRiseNickname(final String[] riseNicks) {
		if (riseNicks != null && riseNicks.length > 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (riseNicks.length > 0) {
						for (int i = 0; i < riseNicks.length; i++) {
							nicks.add(riseNicks[i]);
						}
						floatUpNicks();
					}
				}
			});
		}
	}


	/**
	 * While the live runs the crown logic applies; otherwise the score view is restored.
	 */
	private void handleRockResult(byte result, int score, RockReport report) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (LhbApplication.getInstance().isLiving()) {
					showCrown(result, score, report);

				} else {
					//恢复
					hideCrown(score);
				}
			}
		});
	}

	/**
	 * Checks in priority order: a broken world record shows ic_winning2 in yellow; day and DJ
	 * records together show ic_winning1 in yellow. Otherwise a day record alone shows the crown
	 * without the color, and a DJ record alone only turns the score yellow.
	 */
	private void showCrown(byte result, int score, RockReport report) {
		int crown = R.drawable.ic_winning1;
		try {
			int color = getResources().getColor(R.color.text_yellow);
			if (report.isWordRecordBroken()) {
				//打破最高World记录
				tv_newRecord.setTextColor(color);
				crown = R.drawable.ic_winning2;
				displayCrown(crown, score);
			} else if (report.isDayRecordBroken() && report.isDJRecordBroken()) {
				//当日最高记录
				tv_newRecord.setTextColor(color);
				displayCrown(crown, score);
			} else {
				if (report.isDayRecordBroken()) {
					//当前分数超过今日最高记录
					displayCrown(crown, score);
				}
				if (report.isDJRecordBroken()) {
					//直播主持人最高记录
					tv_score.setText("" + score);
					tv_score.setTextColor(color);
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * The crown and the record text replace tv_score, and tv_highestScore moves down by topMargin
	 * to clear the crown.
	 */
	private void displayCrown(int crown, int score) {
		rl_crown.setVisibility(View.VISIBLE);
		rl_crown.setBackgroundResource(crown);
		tv_newRecord.setVisibility(View.VISIBLE);
		tv_newRecord.setText(new StringBuilder(String.valueOf(score)).toString());
		tv_score.setVisibility(View.GONE);
		((RelativeLayout.LayoutParams) tv_highestScore.getLayoutParams()).topMargin = topMargin;
	}

	/**
	 * Undoes displayCrown: tv_score is found again, shows newScore in the normal color, and
	 * tv_highestScore goes back to top margin 0.
	 */
	private void hideCrown(int newScore) {
		try {
			rl_crown.setVisibility(View.GONE);
			tv_score.setVisibility(View.VISIBLE);
			tv_score = (TextView) findViewById(R.id.tv_score);
			tv_score.setText("" + newScore);
			tv_score.setTextColor(getResources().getColor(R.color.text_score_color));
			tv_highestScore.setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams) tv_highestScore.getLayoutParams()).topMargin = 0;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Back is always consumed: a DJ live or a DJ listening in is asked about quitting the shake,
	 * and a listener about leaving the live.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (LhbApplication.getInstance().isDJLiving()) {
				checkQuitRock();
			} else {
				if (isDJ) {
					checkQuitRock();
				} else {
					checkLeavingLive();
				}
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private static final int DURATION = 15000;
	/**
	 * Keyboard codes for mHandler; they must stay distinct from 11 and SHOW_GIFT_ANIM.
	 */
	private static final int HIDE_INPUTMETHOD = 4;
	private static final int SHOW_INPUTMETHOD = 3;

	private GiftlistDialog giftDialog;
	private boolean isAnimShowing = false;

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Like the "sendGiftFromLive" branch, but reads the "imgUrl" extra and shows only bitmaps
	 * already in the local cache.
	 */
	private void handleGotGift(Intent intent) {
		if (!isAnimShowing) {
			String url = intent.getStringExtra("imgUrl");
			if (url != null && url.contains("http")) {
				BitmapDrawable drawable = MyImageLoader.getInstance().getBitmapFromLocal(url);
				if (drawable != null) {
					Bitmap bmp = drawable.getBitmap();
					Message msg = new Message();
					msg.what = SHOW_GIFT_ANIM;
					msg.obj = bmp;
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Runs on a worker thread. A given user is shown without being cached again; a null user is
	 * looked up on the server by channel and live id, with one retry if the first lookup returns
	 * null. Only users from the server are cached.
	 */
	private void getLiveUserAndShow(short liveId, int radioId, byte order, boolean isRocking, LiveUser liveUser) {
		try {
			LiveUser user;
			if (liveUser != null) {
				user = liveUser;
			} else {
				user = LhbApplication.getInstance().getUserApi().queryUserByLiveId(radioId, liveId);
			}
			if (user != null) {
				getPortraitAndShow(user, order, isRocking);
				if (liveUser == null) {
					putUserToCache(user);
				}
			} else {
				user = LhbApplication.getInstance().getUserApi().queryUserByLiveId(radioId, liveId);
				if (user != null) {
					getPortraitAndShow(user, order, isRocking);
					putUserToCache(user);
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	/**
	 * Tries the loader twice and shows the portrait on the first success; showRockingLiveUser
	 * posts the view work to mHandler.
	 */
	private void getPortraitAndShow(LiveUser user, byte order, boolean isRocking) {
		try {
			BitmapDrawable bmpdrawable;
			bmpdrawable = MyImageLoader.getInstance().getDrawable(user.getPortraitUrl());
			if (bmpdrawable != null) {
				showRockingLiveUser(bmpdrawable, order, isRocking, user.getSex());
			} else {
				bmpdrawable = MyImageLoader.getInstance().getDrawable(user.getPortraitUrl());
				if (bmpdrawable != null) {
					showRockingLiveUser(bmpdrawable, order, isRocking, user.getSex());
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Caches the user in the live engine on mHandler's thread, only while a live is running.
	 */
	private void putUserToCache(final LiveUser liveUser) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (LhbApplication.getInstance().isLiving()) {
						LhbApplication.getInstance().getLiveEngine().putUserToCache(liveUser.getLiveId(),
								liveUser.getUserId(), liveUser.getNick(),
								liveUser.getSex(), liveUser.getPortraitUrl(),
								liveUser.getPropId(), liveUser.getClientType());
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	/**
	 * 按位置显示头像：0为主持人，1~3为前三名听众
	 */
	private void showRockingLiveUser(BitmapDrawable bmpdrawable, byte order, boolean isRocking, byte sex) {
		try {
			switch (order) {
				case 0:
					startRockingDJ(isRocking, bmpdrawable);
					break;
				case 1:
					stopUser1Rocking();
					showRockingLiveUser1(bmpdrawable, sex);
					break;
				case 2:
					stopUser2Rocking();
					showRockingLiveUser2(bmpdrawable, sex);
					break;
				case 3:
					stopUser3Rocking();
					showRockingLiveUser3(bmpdrawable, sex);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}


	/**
	 * The welcome names the current user, and the line is prefixed with the DJ's nickname when the
	 * DJ is cached; otherwise the user's own nickname is the prefix.
	 */
	private void sayWelcomeToNewer() {
		try {
			if (LhbApplication.getInstance().isLiving()) {
				String nickname = LhbApplication.getInstance().getCurrentUser().getNickName();
				String content = "欢迎 " + nickname + " 加入直播";
				short liveId = LhbApplication.getInstance().getLiveEngine().getDjLiveId();
				LiveUser dj = LhbApplication.getInstance().getLiveEngine().getCachedUser(liveId);
				if (dj != null) {
					nickname = dj.getNick();
				}
				conmentList.add(mParser
						.parseHtmlMessage(
								nickname + ":"
										+ content));
				showContentAnimation();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Comment limits from the intent: seconds between comments, character limit (doubled in GBK
	 * bytes) and seconds after the live starts.
	 */
	private int msgInterval;
	private int msgLengthLimit = 30;
	private int msgStartSec;

	/**
	 * Frame animation for gifts, loaded lazily in showGiftAnim and nulled by
	 * hideAndReleaseGiftAnim.
	 */
	private AnimationDrawable giftAnimDrawable = null;

	/**
	 * Posted so the dialog is built on mHandler's thread; confirming opens the recharge flow
	 * through ActivityUtil.
	 */
	private void showRechargeTips() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("送礼失败，嗨币不足，要去充值吗？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ActivityUtil.recharge(mActivity);

							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				builder.show();
			}
		});

	}

	/**
	 * Posted toast using the application context, so it still shows after the shake screens are
	 * closed right after the call.
	 */
	private void showLeaveLiveTips(final String msg){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					LogUtil.d(getClass().getName(),"",e);
				}
			}
		});
	}

}
