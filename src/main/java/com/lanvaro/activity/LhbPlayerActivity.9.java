package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.Live;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.VipAnim;
import com.lanvaro.util.LogUtil;
import java.io.IOException;

public class LhbPlayerActivity extends BaseFragmentActivity implements
		ViewSwitcher.ViewFactory {

	private EditText et_comment;

	private RadioInfo radio;

	private int radioId;

	private RelativeLayout ll_startLive;
	private ImageView iv_handleIcon;

	private AnimationDrawable animationDrawable = null;

	private RelativeLayout ll_player_bottom;

	private boolean isAnimShowing = false;

	private ImageView iv_volume;

	private ImageView iv_giftAnim;

	private ImageView iv_moveImages;

	private RelativeLayout rl_giftAnim;

	private ProgressDialog requestLiveDialog;

	private Live liveInfo;

	private RelativeLayout rl_comment_bar;
	private InputMethodManager imm;

	private Activity mActivity;

	Runnable mUpdateVolumeTimer = new Runnable() {

		@Override
		public void run() {
			updateVolumeView();
		}

	};
	private VipAnim anim;


	/**
	 * Plays the flower animation at once on the calling thread only for a combo, then reports the
	 * flower on a background thread. Every UI update from that thread goes through mHandler.
	 */
	public void sendFlowerToServer(final int userScore, boolean isCombo) {
		if (isCombo) {
			sendFlower();
		}
		new Thread() {
			@Override
			public void run() {
				try {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Exception e12) {
					LogUtil.d(getClass().getName(), "", e12);
				}
				try {
					int userId2 = LhbApplication.getInstance().getUserId();
					int action_Flower = 1;
					int action_Comment = 0;
					// Reports one flower and no comment. Index use of the reply: 0 is top, 1 is
					// down, 3 is the message, 4 is money and 5 is the flower count.
					String[] times = LhbApplication.getInstance().getPersonalRadioApi().actionFeedback(userId2, radioId, action_Flower, action_Comment, userScore);
					if (times != null && times.length > 0) {
						radio.setTop(Integer.valueOf(times[0]));
						radio.setDown(Integer.valueOf(times[1]));
						LhbApplication.getInstance().getUser_2().setMoney(Integer.valueOf(times[4]));
						LhbApplication.getInstance().getUser_2().setFlowers(Integer.valueOf(times[5]));
						radio.setComment(radio.getComment() + 1);
					}
					if (times != null) {
						try {
							Msg = times[3];
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}
					}
					// The refresh and both broadcasts run even when the reply is null, and then
					// carry the counts the radio already held.
					mHandler.post(mRefreshTopDownNum);
					Intent in = new Intent("and_music_to_radio");
					in.putExtra("radioId", radio.getRadioId());
					in.putExtra("top", radio.getTop());
					in.putExtra("down", radio.getDown());
					in.putExtra("actionCount", radio.getComment());
					sendBroadcast(in);
					Intent t=new Intent("refresh_user_score");
					sendBroadcast(t);
				} catch (LhbException e) {
					msgException = e.getDesc();
					mHandler.post(mShowFlowerErrMsg);
				} catch (IOException e) {
					msgException = "你的网络不给力";
					mHandler.post(mShowFlowerErrMsg);
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		}.start();
	}
	/**
	 * First stage of the flower animation. It loads and caches the drawable once. If loading
	 * fails, for example from OutOfMemoryError, it returns and no animation is shown.
	 */
	public void sendFlower() {

			try {
				try {
					if (followerDrawable == null) {
						followerDrawable = this.getResources().getDrawable(R.anim.follower_breaking);
					}
				} catch (OutOfMemoryError e) {
					LogUtil.d(getClass().getName(), "", e);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
				if (followerDrawable == null) {
					return;
				}
				iv_moveImages.setBackgroundDrawable(followerDrawable);
				iv_moveImages.setVisibility(View.VISIBLE);
				if(iv_push_in_ans == null){
					iv_push_in_ans = AnimationUtils.loadAnimation(mActivity, R.anim.follower_push_in);
				}
				iv_moveImages.setAnimation(iv_push_in_ans);
				// The same Animation instance is reused, so each call replaces its listener.
				iv_push_in_ans.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						comtinueChange();
					}
				});
				iv_moveImages.startAnimation(iv_push_in_ans);
			} catch (OutOfMemoryError e) {
				LogUtil.e("", "", e);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
	}

	/**
	 * Sizes the gift box to 5/6 of the display width, with a height of 7/10 of that width. For
	 * example, a width of 1080 gives 900 × 630. isAnimShowing stays true until
	 * hideAndReleaseGiftAnim or a failure resets it.
	 */
	private void showGiftAnim(final Bitmap bmp) {
			try {
				if (giftAnimDrawable == null) {
					giftAnimDrawable = (AnimationDrawable) getResources().getDrawable(R.anim.live_gift_anim);
				}
			} catch (OutOfMemoryError e) {
				try {
					LogUtil.d(getClass().getName(), "", e);
					// Drops the cached drawable after an OutOfMemoryError. The next block then
					// sees null and returns with isAnimShowing false.
					if (giftAnimDrawable != null) {
						giftAnimDrawable.setCallback(null);
						giftAnimDrawable = null;
					}
				} catch (Exception exc) {
					LogUtil.d(getClass().getName(), "", exc);
					isAnimShowing = false;
					return;
				} catch (OutOfMemoryError exc) {
					LogUtil.e("", "", exc);
					isAnimShowing = false;
					return;
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			try {
				if (giftAnimDrawable == null) {
					isAnimShowing = false;
					return;
				}
				isAnimShowing = true;
				int w = LhbApplication.getInstance().getDisplayWidth() * 5 / 6;
				int h = w * 7 / 10;
				rl_giftAnim.getLayoutParams().width = w;
				rl_giftAnim.getLayoutParams().height = h;
				rl_giftAnim.setBackgroundDrawable(giftAnimDrawable);
				rl_giftAnim.setVisibility(View.VISIBLE);
				// One shot, so the animation stops instead of looping. The hide is scheduled after
				// the sum of the frame durations, for example 12 frames of 100 ms give 1200 ms.
				giftAnimDrawable.setOneShot(true);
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
	 * Detaching the callbacks and nulling the cache makes the next showGiftAnim reload the
	 * drawable. isAnimShowing is reset even if hiding throws.
	 */
	private void hideAndReleaseGiftAnim() {
			try {
				rl_giftAnim.setVisibility(View.GONE);
				rl_giftAnim.clearAnimation();
				if (giftAnimDrawable != null) {
					giftAnimDrawable.setCallback(null);
					giftAnimDrawable = null;
				}
				if (iv_giftAnim.getDrawable() != null) {
					iv_giftAnim.getDrawable().setCallback(null);
					iv_giftAnim.setImageDrawable(null);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		isAnimShowing = false;
	}

	/**
	 * Second stage of the flower animation, run when the push-in tween ends. A background that is
	 * not an AnimationDrawable throws on the cast and the catch hides the view.
	 */
	public void comtinueChange() {
		try {
			animationDrawable = null;
			animationDrawable = (AnimationDrawable) iv_moveImages.getBackground();
			if (animationDrawable != null) {
				animationDrawable.setOneShot(true);
				int duration = 0;
				for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
					duration += animationDrawable.getDuration(i);
				}
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Another flower may have already cleared this shared field, so it is
						// checked again.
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
	private void startLiveActivity() {
		try {
			// Starting a live is allowed only when the live's DJ is the logged-in user.
			if (liveInfo.getDjUserId() != LhbApplication.getInstance().getUser_2().getUserId()) {
				Toast.makeText(getApplicationContext(), "直播频道信息还未获取", Toast.LENGTH_SHORT).show();
			} else {
				int res = LhbApplication.getInstance().createLiveEngine().startLive(liveInfo, LhbApplication.getInstance().liveDelegate, LhbApplication.getInstance().gameDelegate);
				// A result of 0 means success. Only then is LiveActivity opened, music paused and
				// a clone of the radio handed to the engine. The dialog is cancelled either way.
				if (res == 0) {
					// 切换到直播后暂停电台播放并设置直播电台
					Intent intent = new Intent();
					intent.putExtra("isFirstCome", true);
					intent.setClass(mActivity, LiveActivity.class);
					startActivity(intent);
					if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
						LhbApplication.getInstance().getPlayerEngineInterface().pause();
					}
					RadioInfo mPlayRadio = (RadioInfo) radio.clone();
					LhbApplication.getInstance().getLiveEngine().setDJLivingRadio(mPlayRadio);
				}
				if (requestLiveDialog != null) {
					requestLiveDialog.cancel();
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			Toast.makeText(getApplicationContext(), "发起直播失败", Toast.LENGTH_SHORT).show();
		}
	}
	private void playCurrentRadio() {
		try {
			iv_handleIcon.setVisibility(View.GONE);
			cancelHandleTimer();
			// Toggles pause/play when this radio is the one playing. Otherwise it switches over:
			// the voice player is stopped and the music engine paused before the radio is opened.
			if (isPlayingRadio()) {
				if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) // 如果正在播放,则暂停
				{
					LhbApplication.getInstance().getPlayerEngineInterface().pause();
				} else // 如果没有播放,则播放
				{
					LhbApplication.getInstance().getPlayerEngineInterface().play();
				}
			} else {
				if (radio != null) {
					if (radio == null || radio.getPlayList() == null || radio.getPlayList().isEmpty()) {
						Toast.makeText(mActivity, "当前频道还没有歌单", Toast.LENGTH_SHORT).show();
					} else {
						radio.setType(1);
						LhbApplication.getInstance().getVoicePlayerInterface().stop();
						LhbApplication.getInstance().getPlayerEngineInterface().pause();
						LhbApplication.getInstance().getVoicePlayerInterface().openRadio(radio);
						LhbApplication.getInstance().getVoicePlayerInterface().play();
					}
				}
			}

		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}
	private void EndLiveAndPlayRadio() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ends the live before starting the radio.
				endCurrentLive();
				playCurrentRadio();
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	private String msgException = "";
	String Msg;
	
	private Drawable followerDrawable = null;
	
	private Animation iv_push_in_ans;
	private AnimationDrawable giftAnimDrawable = null;
	Runnable mShowFlowerErrMsg = new Runnable() {
		@Override
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), msgException, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	
	/**
	 * Polls the mic level every 250 ms while the mixer is recording. Polling stops, showing the
	 * idle icon, once recording ends or no engine exists. An OutOfMemoryError also ends the loop
	 * because nothing is re-posted.
	 */
	private void updateVolumeView() {
		try {
			ILiveEngine engine = LhbApplication.getInstance().getLiveEngine();
			if (engine != null) {
				IAudioMixer mixer = engine.getLiveMixer();
				boolean isRecording = mixer.isReocrding();
				if (isRecording) {
					int volume = mixer.getMICVolume();
					// Clamps to the last icon. For example, with 8 icons a volume of 10 uses index
					// 7.
					if (volume >= LhbConstant.MIC_VOLUME.length) {
						volume = LhbConstant.MIC_VOLUME.length - 1;
					}
					iv_volume.setImageResource(LhbConstant.MIC_VOLUME[volume]);
					mHandler.postDelayed(mUpdateVolumeTimer, 250);
				} else {
					iv_volume.setImageResource(R.drawable.mic_notstart);
				}
			} else {
				iv_volume.setImageResource(R.drawable.mic_notstart);
			}
		} catch(Exception ex) {
			LogUtil.d(getClass().getName(), "", ex);
		} catch(OutOfMemoryError err) {
			System.gc();
			LogUtil.d(getClass().getName(), "", err);
		}
	}
	
	
	/**
	 * 显示评论框
	 */
	private void showCommentViews() {
		// Checks run in order: network, then a radioId of 0 (not commentable), then login.
		if (LhbApplication.getInstance().getNetworkStatus() == 0) {
			Toast.makeText(getApplicationContext(), "没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT).show();
		} else if (radioId == 0) {
			Toast.makeText(getApplicationContext(), "当前的频道不能评论", Toast.LENGTH_SHORT).show();
		} else if (LhbApplication.getInstance().getUser_2() == null) {
			Toast.makeText(getApplicationContext(), "请先登录再评论吧", Toast.LENGTH_SHORT).show();
		} else {
			ll_player_bottom.setVisibility(View.GONE);
			rl_comment_bar.setVisibility(View.VISIBLE);
			ll_startLive.setVisibility(View.GONE);
			// Keyboard Show
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					et_comment.requestFocus();
					imm.showSoftInput(et_comment, 0);
				}
			}, 100);
		}
	}


}
