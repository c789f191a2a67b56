package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.component.MMAlert;
import com.lanvaro.dialog.LiveSettingDialog;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.Live;
import com.lanvaro.model.ClientVersion;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.model.VipAnim;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ShareUtil;
import com.lanvaro.util.TimeUtil;
import java.util.List;

public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {

	private List<SatelliteMenuItem> items;
	private ImageView iv_music_jump;
	private SatelliteMenu menu;
	private TextView tv_leftTime;
	private TextView tv_count;
	private TextView tv_liveListener;
	private TextView tv_radio_name;
	private RadioInfo radio;
	private AnimationDrawable musicAnimDarawable;
	private Activity mActivity;
	private ImageView[] ivOnlinePlayerImage = new ImageView[3];
	private RelativeLayout[] rlOnlinePlayerImage = new RelativeLayout[3];
	private RelativeLayout rl_joinLive;
	private User user;
	private ProgressDialog progress;
	private ProgressDialog leavingDialog;
	private ProgressDialog requestLiveDialog;
	private LinearLayout ll_mic;
	private LiveSettingDialog liveSettingDialog;
	private Live liveInfo;

	/**
	 * These three static arrays and isDJ outlive any one instance and are shared by every
	 * instance. Index i of each array describes the same slot as rlOnlinePlayerImage[i], so all
	 * must stay size 3. showViewWithoutLive zeroes them.
	 */
	private static short[] onlineLiveId = new short[3];
	private static int[] onlineUserId = new int[3];
	private static short[] onlineUserType = new short[3];
	private static boolean isDJ = false;
	private VipAnim anim;
	private String[] moreActions = { "退出直播", "分享给大家", "收藏该频道" };

	/**
	 * Runs for join result 2. It dismisses the request dialog and caches the current user in the
	 * engine.
	 */
	private Runnable handleAnotherResult = new Runnable() {

		@Override
		public void run() {
			cancelRequestDialog();
			putUserToCache();
		}
	};
	Runnable sayWelcomeRunnable = new Runnable() {

		@Override
		public void run() {
			Intent intent = new Intent("sayWelcomeToNewer");
			sendBroadcast(intent);
		}
	};

	private SatelliteMenuItem giveMicSI;

	private void endCurrentLive() {
		try {
			ApplicationUtil.endCurrentLive();
			stopBlessAnimation();
			stopCarRunning();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void moreForLive() {
		try {
			// A network status of 0 means no network. No menu is shown in that case.
			if (LhbApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(getApplicationContext(), "没有网络，请在有网络的时候再试吧", Toast.LENGTH_SHORT).show();
			} else {
				// Index 2 is relabelled on every call because the array is an instance field and
				// would otherwise keep the previous label. The label is left alone when live
				// status is 3.
				if (moreActions.length > 2 && LhbApplication.getInstance().getLiveStatus() != 3) {
					if (this.radio.isFaved()) {
						moreActions[2] = "取消收藏";
					} else {
						moreActions[2] = "收藏该频道";
					}
				}
				MMAlert.showAlert(mActivity, null, moreActions, null, new MMAlert.OnAlertSelectId() {

					@Override
					public void onClick(int whichButton) {

						switch (whichButton) {
						case 0:
							LiveActivity.isDelegateDJ = false;
							endCurrentLive();
							showLeavingTips();
							if (mHandler != null) {
								// Fallback for leaving after 20000 ms. If the leaving dialog is
								// still up, the engine is cleared and the live is left anyway.
								// dismissLeavingTips nulls leavingDialog, so a completed leave
								// makes this check fail and nothing runs twice.
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {

										try {
											if (leavingDialog != null && leavingDialog.isShowing()) {
												LiveUtil.clear();
												leaveTheLive();
											}
										} catch (Exception e) {
											LogUtil.d(getClass().getName(), "", e);
										}
									}
								}, 20000);
							}
							break;
						case 1:
							ShareUtil.shareTheRadio(mActivity, radio);
							break;
						case 2:
							// For a DJ, index 2 opens the live settings instead of toggling the
							// favourite, whatever its label says.
							if (isDJ) {
								if (liveSettingDialog == null) {
									liveSettingDialog = new LiveSettingDialog(LhbPlayerActivity.this);
								}
								// The same dialog instance is reused, so it is dismissed before it
								// is shown again.
								if (liveSettingDialog.isShowing()) {
									liveSettingDialog.dismiss();
								}
								liveSettingDialog.show();
							} else {
								collectTheRadio();
							}
							break;
						case 3:
							// Admin-only. For other users this choice does nothing.
							if (LhbApplication.getInstance().getUser_2().isAdmin()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setTitle("警告");
								builder.setMessage("是否确认关闭此直播？");
								builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										try {
											LhbApplication.getInstance().getLiveEngine().killLive();
										} catch (Exception e) {
											LogUtil.e("", "", e);
										}
									}
								});
								builder.setNegativeButton("取消", null);
								builder.show();
							}
							break;
						case 4:
							if (LhbApplication.getInstance().getUser_2().isAdmin()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setTitle("警告");
								builder.setMessage("是否确认将此直播排序调后？");
								builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										try {
											LhbApplication.getInstance().getLiveEngine().put2End();
										} catch (Exception e) {
											LogUtil.e("", "", e);
										}
									}
								});
								builder.setNegativeButton("取消", null);
								builder.show();
							}
							break;
						default:
							break;
						}
					}
				});
			}

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		} catch (OutOfMemoryError e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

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
		}
	}

	private void dismissLeavingTips() {
		// Posted to the handler so it can be called off the UI thread. Nulling the field makes the
		// next showLeavingTips build a new dialog and stops the 20 s fallback.
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					if (leavingDialog != null) {
						leavingDialog.cancel();
						leavingDialog = null;
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	private void cancelRequestDialog() {
		try {
			if (requestLiveDialog != null && requestLiveDialog.isShowing()) {
				requestLiveDialog.dismiss();
			}

		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void putUserToCache() {
		try {
			// Nothing is cached unless a live is running and a user is present.
			if (LhbApplication.getInstance().isLiving()) {
				short liveId = LhbApplication.getInstance().getLiveEngine().getLiveId();
				User user = LhbApplication.getInstance().getUser_2();
				if (user != null) {
					LhbApplication.getInstance().getLiveEngine().putUserToCache(liveId, user.getUserId(),
							user.getNickName(), user.getSex(), user.getImage(), user.getEquipmentId(),
							LiveUtil.getClientType());
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * result is the join outcome. Codes not listed post nothing, but initPlayerBar is still posted
	 * for every code. It is queued after the result runnable, so it runs after that runnable.
	 */
	private void handleStartLiveResult(byte result, final byte deleMode, final boolean isInRock, final short deleLiveId) {
		try {
			switch (result) {
			case -1: // 加入频道出错
				mHandler.post(handleFailedResult);
				break;
			case 0: // 加入频道成功
				// When a DJ live is already running, finish() is called right after posting. The
				// posted runnable still runs on the handler.
				mHandler.post(new handleOKResult(deleMode, isInRock, deleLiveId));
				if (LhbApplication.getInstance().isDJLiving()) {

					finish();
				}
				break;
			case 1: // 该用户已经在直播間裡面
				mHandler.post(new handleExistedResult(deleMode, isInRock, deleLiveId));
				if (LhbApplication.getInstance().isDJLiving()) {
					finish();
				}
				break;
			case 2: // 直播間存在其他用户
				mHandler.post(handleAnotherResult);
				break;
			case -2:
				mHandler.post(handleNotOpenResult);
				break;

			case -4:
				mHandler.post(handleFullResult);
				break;

			case -5:
				mHandler.post(handlePeopleLimitResult);
				break;
			case -6:
				mHandler.post(handleRadioLimitResult);
				break;
			case -7:
				mHandler.post(handleInvalidUserResult);
				break;
			default:
				break;
			}
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					initPlayerBar();
				}
			});
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void handleLiveState(final byte state) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				// State 2 starts the animation and state 1 stops it. Any other state leaves it as
				// it is.
				if (state == 2) {
					startMusicJump();
				} else if (state == 1) {
					stopMusicJump();
				}

			}
		});
	}

	private void handleExceptionMsg(final String msg) {
		// Null or empty messages produce no toast.
		if (msg != null && !"".equals(msg)) {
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

	private void showLeftTime(final int liveLeftTime) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					// liveLeftTime is in seconds. The warning fires only at exactly 10 or 5. For
					// example, 75 becomes 75000 ms for TimeUtil. Zero and negatives show 00:00.
					// Values above 2147483 overflow the int multiplication.
					if (liveLeftTime == 10 || liveLeftTime == 5) {
						Toast.makeText(mActivity, "直播快要结束了", Toast.LENGTH_SHORT).show();
					}
					if (liveLeftTime > 0) {
						tv_leftTime.setText(TimeUtil.getTimeForint(liveLeftTime * 1000));
					} else {
						tv_leftTime.setText("00:00");
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});

	}

	private void showChangedMusic(final String mTitle) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					tv_radio_name.setText(mTitle);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	private void handleAbortMessage(final String msg, final boolean canJoin) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
					if (canJoin) {
						tv_count.setVisibility(View.VISIBLE);
						rl_joinLive.setVisibility(View.VISIBLE);
					} else {
						tv_count.setVisibility(View.GONE);
						rl_joinLive.setVisibility(View.GONE);
					}
					stopMusicJump();
					showViewWithoutLive();
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	/**
	 * This touches views, so it must run on the UI thread. giveMicSI is removed from the list, and
	 * the menu is cleared and refilled so the removal shows. Removing it when it is absent changes
	 * nothing.
	 */
	private void showViewWithoutLive() {
		try {
			stopBlessAnimation();
			mHandler.post(setAdapterRunnable);
			isDJ = false;
			items.remove(giveMicSI);
			menu.clearItems();
			menu.addItems(items);
			ll_mic.setVisibility(View.GONE);
			for (int i = 0; i < 3; i++) {
				rlOnlinePlayerImage[i].setVisibility(View.GONE);
				ivOnlinePlayerImage[i].setImageBitmap(null);
				onlineLiveId[i] = 0;
				onlineUserType[i] = 0;
				onlineUserId[i] = 0;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	public void startMusicJump() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					if (musicAnimDarawable == null) {
						// The cast requires R.anim.music_jump to be an animation-list drawable.
						musicAnimDarawable = (AnimationDrawable) getResources().getDrawable(R.anim.music_jump);
					}
					iv_music_jump.setBackgroundDrawable(musicAnimDarawable);
					musicAnimDarawable.start();
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	public void stopMusicJump() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					// An animation that exists but is not running is kept. startMusicJump will
					// reuse it.
					if (musicAnimDarawable != null && musicAnimDarawable.isRunning()) {
						musicAnimDarawable.stop();
						iv_music_jump.clearAnimation();
						// Detaching the callback drops the drawable's reference to the view.
						// Nulling the field makes the next startMusicJump load the drawable again.
						musicAnimDarawable.setCallback(null);
						musicAnimDarawable = null;
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	private void joinNewLive() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					// Without liveInfo, a request is posted instead of joining. startLive
					// returning 0 counts as success.
					if (liveInfo != null) {
						if (LhbApplication.getInstance().createLiveEngine()
								.startLive(liveInfo, LhbApplication.getInstance().liveDelegate,
										LhbApplication.getInstance().gameDelegate) == 0) {
							if (LhbApplication.getInstance().isLiving()) {
								// The welcome broadcast waits 1000 ms. Its action string must
								// match the receiver's filter.
								mHandler.postDelayed(sayWelcomeRunnable, 1000);
								// The engine gets the result of radio.clone(), not the radio field
								// itself.
								RadioInfo ri = (RadioInfo) radio.clone();
								LhbApplication.getInstance().getLiveEngine().setDJLivingRadio(ri);
							}
							mHandler.post(setLiveAdapterRunnable);
						}
					} else {
						mHandler.post(mRequestLive);
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
					Toast.makeText(getApplicationContext(), "参与直播失败", Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	private void EndCurrentLiveAndJoinAnother() {
		mHandler.post(setAdapterRunnable);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// While a live is running, the delegate is swapped to leaveDelegate before ending,
				// so the end callback goes there instead of the normal live delegate. Only with no
				// live running does this join directly.
				if (LhbApplication.getInstance().isLiving()) {
					LhbApplication.getInstance().getLiveEngine().setLiveDelegate(leaveDelegate);
					ApplicationUtil.endCurrentLive();
				} else {
					joinNewLive();
				}
				LhbApplication.getInstance().dissmissMicGrantDialog();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	private void showAudienceCount(final int count) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					// A zero or negative count is shown as "0".
					if (count > 0) {
						tv_liveListener.setText(String.valueOf(count));
					} else {
						tv_liveListener.setText("0");
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}

	private void resumeLivingActivity() {
		try {
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			showAudienceCount(liveEng.getAudienceCount());
			if (liveEng.getUserRockGiftInfo() != null) {
				showUserRockGiftLeft(liveEng.getUserRockGiftInfo().getLeft());
			}
			// Stat 2 is the same playing state that handleLiveState checks.
			if (liveEng.getLiveStat() == 2) {
				startMusicJump();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void showRechargeTips() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("送礼失败，嗨币不足，要去充值吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						ActivityUtil.recharge(mActivity);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();
			}
		});
	}

	private void showUpdateDialog(final ClientVersion newVer) {
		try {
			// setCancelable(false) forces a button choice. A null newVer throws, and the exception
			// is caught and logged.
			new AlertDialog.Builder(mActivity).setTitle("发现新版本客户端").setMessage("是否现在升级？升级内容为：\n" + newVer.getDesc())
					.setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							update(newVer);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void update(ClientVersion ver) {
		// A new dialog is created on each update. The download is saved under BASE_PATH +
		// "Update/".
		progress = new ProgressDialog(mActivity);
		progress.setTitle("正在下载");
		progress.setMessage("已下载0%,请稍候...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		donwloadUpdate(ver.getDownloadUrl(), LhbConstant.BASE_PATH + "Update/");
	}
}
