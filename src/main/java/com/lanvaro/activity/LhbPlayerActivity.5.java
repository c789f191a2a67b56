package com.lanvaro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {

	private static boolean isDJ = false;
	/**
	 * Static, so shared by every instance of this activity. Its three slots line up with
	 * ivOnlinePlayerTag.
	 */
	private static short[] onlineLiveId = new short[3];
	private CountDownTimer cdt;
	private String errMsg;
	private ImageView iv_commentPlay;
	private ImageView iv_player_collect;
	private Activity mActivity;
	private Dialog micGrantDialog;
	private RadioInfo radio;
	private Dialog requestMicDialog;
	/**
	 * Five seats, matching the fixed bound of the reseat loop in mReceiver.
	 */
	private LiveUser[] sitAudiences = new LiveUser[5];
	private boolean isPlaying = false;
	private String tips = "";
	private boolean isAnimShowing = false;
	private boolean hideJoinLiveView = false;
	private ImageView[] ivOnlinePlayerTag = new ImageView[3];
	private short giveMicLiveId = 0;
	private int giveMicUserId = 0;
	private String giveMicImage = "";
	private String giveMicNick = "";
	private String setFavTip = "";

	/**
	 * errMsg is read when the runnable runs, not when it is posted.
	 */
	Runnable mPublishFailed = new Runnable() {

		@Override
		public void run() {

			try {
				Toast.makeText(mActivity, "失败: " + errMsg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * setFavTip must be set before posting. This one shows the uncollected icon;
	 * showInfoAfterUnCollect shows the collected one.
	 */
	Runnable showRadioInfo = new Runnable() {

		@Override
		public void run() {
			try {
				Toast.makeText(mActivity, setFavTip, Toast.LENGTH_SHORT).show();
				iv_player_collect.setImageResource(R.drawable.ic_player_uncollect);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			} catch (OutOfMemoryError e) {
				System.gc();
				LogUtil.d(getClass().getName(), "", e);
			}

		}

	};

	Runnable showInfoAfterUnCollect = new Runnable() {

		@Override
		public void run() {
			try {

				Toast.makeText(mActivity, setFavTip, Toast.LENGTH_SHORT).show();
				iv_player_collect.setImageResource(R.drawable.ic_player_collect);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			} catch (OutOfMemoryError e) {
				System.gc();
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			try {
				String intenAction = intent.getAction();
				// A null action throws here and is caught below. Every action is matched ignoring
				// case.
				if (intenAction.equalsIgnoreCase("LiveReseat")) {

					LiveUser[] liveUsers = LhbApplication.getInstance().getLiveEngine().getSitAudiences();
					boolean reseat = false;
					for (int i = 0; i < 5; i++) {
						// Slots are compared by reference, not equals(), so a new LiveUser object
						// in a seat counts as a change. Only changed slots are copied, and the
						// seats are redrawn only if at least one changed. The engine array must
						// hold at least 5 entries; a shorter one throws and is swallowed by the
						// outer catch.
						if (liveUsers[i] != sitAudiences[i]) {
							reseat = true;
							sitAudiences[i] = liveUsers[i];
						}
					}
					if (reseat) {
						mHandler.post(showSitAudiences);
					}
				} else if (intenAction.equalsIgnoreCase("change_to_pause_btn")) {

					initPlayerBar();
					setPlayerBarRadioName();

				} else if (intent.getAction().equalsIgnoreCase("startPlayRadioDesc")) {

					/* 语音介绍播放完毕后恢复电台播放 */
					int voiceLen = LhbApplication.getInstance().getVoicePlayerInterface().getDuration();
					// The timer runs for the voice clip's length in milliseconds and does its work
					// only in onFinish. Playback resumes only if isPlaying is still true when it
					// fires, not when it was started.
					cdt = new CountDownTimer(voiceLen, 1000) {
						public void onTick(long millisUntilFinished) {
						}

						public void onFinish() {
							try {
								iv_commentPlay.setImageResource(R.drawable.voice_play);

								LhbApplication.getInstance().getVoicePlayerInterface().stop();
								if (isPlaying) {
									/* 之前在播放的状态，恢复播放 */
									LhbApplication.getInstance().getPlayerEngineInterface().play();
								}
							} catch (Exception e) {
								LogUtil.d(getClass().getName(), "", e);
							} catch (OutOfMemoryError e) {
								System.gc();
								LogUtil.d(getClass().getName(), "", e);
							}
						}
					};
					cdt.start();
				} else if (intenAction.equalsIgnoreCase("sendGiftFromLive")) {
					try {
						String url = intent.getStringExtra("BigImg");
						// The gift image is shown only when no animation is running and the bitmap
						// is already in the local cache. Message 12 carries the Bitmap itself.
						if (!isAnimShowing) {
							BitmapDrawable drawable = null;
							if (url != null && url.contains("http")) {
								drawable = MyImageLoader.getInstance().getBitmapFromLocal(url);
							}
							if (drawable != null) {
								Message msg = new Message();
								msg.what = 12;
								msg.obj = drawable.getBitmap();
								mHandler.sendMessage(msg);
							}
		
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				} else if (intenAction.equalsIgnoreCase("leaveTheLive")) {
					stopMusicJump();
					showViewWithoutLive();

					/* 关闭申请麦的对话框 */
					if (requestMicDialog != null && requestMicDialog.isShowing()) {
						requestMicDialog.dismiss();
					}
				} else if (intenAction.equalsIgnoreCase("startLiveResult")) {
					byte result = intent.getByteExtra("result", (byte) 0);

					byte deleMode = intent.getByteExtra("deleMode", (byte) 0);
					boolean inRock = intent.getBooleanExtra("inRock", false);

					short deleLiveId = intent.getShortExtra("deleDjLiveId", (short) 0);

					handleStartLiveResult(result, deleMode, inRock, deleLiveId);
				} else if (intenAction.equalsIgnoreCase("addLiveCommentData")) {
					// This return leaves onReceive only; later actions in the chain are not
					// checked.
					if (!isLivingRadio()) {
						return;
					}
					addLiveComment(intent);
				} else if (intenAction.equalsIgnoreCase("showLiveLeftTime")) {
					// Display-only updates are dropped unless a live radio is playing and this
					// activity is in front.
					if (!isLivingRadio() || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())) {
						return;
					}
					int leftTime = intent.getIntExtra("leftTime", 0);
					showLeftTime(leftTime);
				} else if (intenAction.equalsIgnoreCase("showAudienceCount")) {
					if (!isLivingRadio() || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())) {
						return;
					}
					int count = intent.getIntExtra("audienceCount", 0);
					showAudienceCount(count);
				} else if (intenAction.equalsIgnoreCase("showChangedMusic")) {
					if (!isLivingRadio()) {
						return;
					}
					String music = intent.getStringExtra("musicTitle");
					showChangedMusic(music);
				} else if (intenAction.equalsIgnoreCase("updateLiveState")) {
					if (!isLivingRadio() || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())) {
						return;
					}
					byte state = intent.getByteExtra("liveState", (byte) 1);
					handleLiveState(state);

				} else if (intenAction.equalsIgnoreCase("sendGiftResult")) {
					byte result = intent.getByteExtra("result", (byte) 1);
					// A non-negative result means success and shows nothing. -83 shows the
					// recharge tips, but only during a live radio. Any other negative result shows
					// the generic failure tip.
					if (result < 0) {
						if (result == -83) {
							if (isLivingRadio()) {
								showRechargeTips();
							}
						} else {
							tips = "送礼失败，请稍后再试吧";
							mHandler.post(showTips);
						}
					}
				} else if (intenAction.equalsIgnoreCase("sendFlowerResult")) {
					byte result = intent.getByteExtra("result", (byte) 0);
					// On success the flower count is bumped locally, by one per broadcast, rather
					// than reloaded.
					if (result >= 0) {
						if (isLivingRadio() && radio != null) {
							int flowerCount = radio.getTop();
							radio.setTop(flowerCount + 1);
							mHandler.post(mRefreshTopDownNum);
						}
					} else {
						tips = "送花失败，请稍后再试吧";
						mHandler.post(showTips);
					}
				} else if (intenAction.equalsIgnoreCase("leaveTheCurrentLive")) {
					// A missing reason defaults to 2 and is reported as the host leaving. Unknown
					// reasons show no tip, but leaveTheLive still runs for every reason.
					byte reason = intent.getByteExtra("reason", (byte) 2);
					if (reason == 2) {
						hideJoinLiveView = true;
						if (micGrantDialog != null && micGrantDialog.isShowing()) {
							micGrantDialog.dismiss();
						}
						showLeaveLiveTips("主持人退出，直播结束！");
					} else if (reason == 3 || reason == 5) {
						showLeaveLiveTips("直播已经断开了");
					} else if (reason == 4) {
						showLeaveLiveTips("网络不给力，进入直播失败");
					}
					leaveTheLive();

				} else if (intenAction.equalsIgnoreCase("showGiftAnim")) {
					if (!isLivingRadio() || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())) {
						return;
					}
					handleGotGift(intent);
				} else if (intenAction.equalsIgnoreCase("gotFlowerInLive")) {
					if (isLivingRadio() && radio != null) {
						int flowerCount = radio.getTop();
						radio.setTop(flowerCount + 1);
						mHandler.post(mRefreshTopDownNum);
					}
				} else if (intenAction.equalsIgnoreCase("switchToRock")) {
					if (!isLivingRadio()) {
						return;
					}
					switchToRock();
				} else if (intenAction.equalsIgnoreCase("urgLeft")) {
					// This checks LiveActivity, not this class, as the foreground screen.
					if (!ApplicationUtil.isCurrentActivity(LiveActivity.class.getName())) {
						return;
					}
					int left = intent.getIntExtra("left", 0);
					showUserRockGiftLeft(left);
				} else if (intenAction.equalsIgnoreCase("abortLive")) {
					// Only reasons 1 and 2, kicked by the host or an admin, pass true. A missing
					// reason (0) falls through to the disconnected message.
					byte reason = intent.getByteExtra("reason", (byte) 0);
					if (reason == 1) {
						handleAbortMessage("您已经被主持人踢出去了", true);
					} else if (reason == 2) {
						handleAbortMessage("您已经被管理员踢出去了", true);
					} else if (reason == 3) {
						hideJoinLiveView = true;
						handleAbortMessage("主持人退出，直播结束！", false);
					} else {
						handleAbortMessage("直播已经断开了", false);
					}
				} else if (intenAction.equalsIgnoreCase("liveExceptionMsg")) {
					if (!isLivingRadio()) {
						return;
					}
					String msg = intent.getStringExtra("msg");
					handleExceptionMsg(msg);
				} else if (intenAction.equalsIgnoreCase("refresh_advs")) {
					if (!isLivingRadio() || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())) {
						return;
					}
					showBlessAnimation();
				} else if (intenAction.equalsIgnoreCase("showEquiment")) {
					if (!isLivingRadio() || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())) {
						return;
					}
					String image = intent.getStringExtra("equipmentUrl");
					String nick = intent.getStringExtra("nick");
					int eqid = intent.getIntExtra("eqid", 0);
					// A car is shown only for a non-empty image URL; eqid defaults to 0.
					if (image != null && image.length() > 0) {
						dryCar(eqid, image, nick);
					}
				} else if (intenAction.equalsIgnoreCase("gotMicRequestRes")) {
					try {
						byte result = intent.getByteExtra("result", (byte) 0);
						// Zero means success and stays silent; anything else shows the server's
						// msg.
						if (result != 0) {
							Toast.makeText(mActivity, intent.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				} else if (intenAction.equalsIgnoreCase("gotMicGrant")) {
					showMicGrantDialog();
				} else if (intenAction.equalsIgnoreCase("gotMicAcceptance")) {
					try {
						boolean isAccepted = intent.getBooleanExtra("isAccepted", false);
						String nick = intent.getStringExtra("user");
						if (isAccepted) {
							if (nick != null && nick.length() > 0) {
								Toast.makeText(mActivity, "DJ将直播控制权交给了" + nick, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mActivity, "DJ将直播控制权交给了新的DJ", Toast.LENGTH_SHORT).show();
							}

							// These fields are stored before processGiveMicReq is called. Numeric
							// ids default to 0 when missing.
							giveMicLiveId = intent.getShortExtra("liveId", (short) 0);
							giveMicImage = intent.getStringExtra("image");
							giveMicNick = intent.getStringExtra("user");
							giveMicUserId = intent.getIntExtra("userId", 0);

							processGiveMicReq();
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				} else if (intenAction.equalsIgnoreCase("gotMicReturn")) {
					try {
						Toast.makeText(mActivity, "麦已经交还给DJ", Toast.LENGTH_SHORT).show();
						// DJ mode is left only if the static flag is set. Takeback and quit-line
						// with id 0 run either way.
						if (LhbPlayerActivity.isDJ) {
							switch2DJMode(false, false);
						}

						processTakebackMicReq();
						processQuitLineReq((short) 0);
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				} else if (intenAction.equalsIgnoreCase("micTakenBack")) {
					try {
						Toast.makeText(mActivity, "DJ已经收回了麦", Toast.LENGTH_SHORT).show();
						processTakebackMicReq();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				} else if (intenAction.equalsIgnoreCase("gotMicTakenBackRes")) {
					switch2DJMode(false, false);
				} else if (intenAction.equalsIgnoreCase("getMicAcceptanceRes")) {
					try {
						byte result = intent.getByteExtra("result", (byte) 0);
						// Result 0 switches this client into DJ mode; other values only show the
						// message.
						if (result == 0) {
							switch2DJMode(true, false);
						} else {
							Toast.makeText(mActivity, intent.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				} else if (intenAction.equalsIgnoreCase("gotMarriage")) {
					if (!isLivingRadio() || !ApplicationUtil.isCurrentActivity(LhbPlayerActivity.class.getName())) {
						return;
					}

					Toast.makeText(ScreenManager.getScreenManager().getCurrentActivity(), "求婚结果马上揭晓...", Toast.LENGTH_SHORT).show();

					final String url = intent.getStringExtra("url");
					final String msg = intent.getStringExtra("msg");
					// The extra is in seconds, e.g. 3 becomes 3000 ms. A missing value gives 0,
					// which posts right away.
					int delay = intent.getIntExtra("delay", 0) * 1000;

					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							handleGotMarriage(url, msg);
						}
					}, delay);

				} else if (intenAction.equalsIgnoreCase("setupLine")) {
					short setupLiveId = intent.getShortExtra("liveId", (short) 0);
					String setupImage = intent.getStringExtra("image");
					String nick = intent.getStringExtra("nick");
					int userId = intent.getIntExtra("userId", 0);
					processSetupLineReq(setupLiveId, setupImage, nick, userId);
				} else if (intenAction.equalsIgnoreCase("quitLine")) {
					short setupLiveId = intent.getShortExtra("liveId", (short) 0);
					processQuitLineReq(setupLiveId);
				} else if (intenAction.equalsIgnoreCase("lineNetworkStateChanged")) {
					// -1 marks a missing state. Only seat 1's tag is updated, and only while that
					// seat holds a live id. States 1, 2 and 3 map to green, plain and red; any
					// other value leaves the icon unchanged.
					byte state = intent.getByteExtra("state", (byte) -1);
					if (state != (byte) -1) {
						if (onlineLiveId[1] != 0) {
							if (state == 1) {
								ivOnlinePlayerTag[1].setImageResource(R.drawable.ic_live_link_green);
							} else if (state == 2) {
								ivOnlinePlayerTag[1].setImageResource(R.drawable.ic_live_link);
							} else if (state == 3) {
								ivOnlinePlayerTag[1].setImageResource(R.drawable.ic_live_link_red);
							}
						}
					}
				}

			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

}
