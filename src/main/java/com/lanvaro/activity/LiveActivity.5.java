package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.EmotionGridAdapter;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.component.MMAlert;
import com.lanvaro.dialog.LiveSettingDialog;
import com.lanvaro.dialog.VoteStartDialog;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.live.model.Live;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.VipAnim;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ShareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @ClassName: LiveActivity 
 * @Description: 直播详情 
 */
public class LiveActivity extends BaseFragmentActivity implements
		ViewSwitcher.ViewFactory {

	private ProgressDialog leavingDialog;
	/**
	 * 密码
	 */
	public static String password;
	private View view;
	private CommonAdapter simpleAdapter;
	/**
	 * 访客适配器
	 */
	private CommonAdapter visitorDapter;

	private static String[] moreActions = null;
	private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();
	/**
	 * 音量设置
	 */
	private SeekBar sb_volume;
	private Live liveInfo;

	private Activity mActivity;
	private MessageParser mParser;
	private EditText et_comment;
	private RelativeLayout rl_comment_bar;
	private LinearLayoutForListView list_comment;
	private InputMethodManager imm;
	private LiveSettingDialog liveSettingDialog;

	private EmotionGridAdapter adapter;
	private VipAnim anim;

	private VoteStartDialog startVoteDialog;

	private ImageSwitcher radioImgSwitcher;
	private ImageView iv_playBgMusic;
	private RadioInfo radio;
	private int radioId;
	private Thread downloadMVImgThread;
	private int[] resourceId = new int[] { R.drawable.ic_radio };
	private HashMap<Integer, Object> radioImageMap = new HashMap<Integer, Object>();
	private int imgSwither_index = 0;
	private TimerTask raidoImageTimerTask;
	private Timer raidoImageTimer = new Timer();
	private Timer animTimer;
	private Animation push_out_ans;
	private ArrayList<Animation> animations = new ArrayList<Animation>();
	private AnimTimerTask animTimerTask;
	private BitmapDrawable currentFrame;
	private BitmapDrawable nextFrame;
	private List<HashMap<String, Object>> commentData = Collections
			.synchronizedList(new ArrayList<HashMap<String, Object>>());

	private String[] moreActionA = { "退出直播","分享给大家", "邀请粉丝", "设置密码" };
	private ProgressBar image_progressbar;
	private Drawable followerDrawable = null;

	private int msgLengthLimit = 30;
	private boolean isInterupt = false;
	private Object lock = new Object();

	public void selectRadioImageSwitcher() {
		try {

			// The progress bar stays up until slot 0 holds a downloaded Bitmap instead of the
			// placeholder resource id.
			if (radioImageMap.get(0) instanceof Bitmap) {
				image_progressbar.setVisibility(View.GONE);
			}
			Object obj = radioImageMap.get(imgSwither_index);
			if (obj instanceof Integer) {
				radioImgSwitcher.setImageResource(((Integer) obj).intValue());
			} else if (obj instanceof Bitmap) {
				radioImgSwitcher.setImageDrawable(new BitmapDrawable(
						(Bitmap) obj));

				// A lone downloaded image never changes, so the switcher drops its animations and
				// the timer is cancelled for good.
				if (radioImageMap.size() == 1) {
					radioImgSwitcher.setInAnimation(null);
					radioImgSwitcher.setOutAnimation(null);
					if (raidoImageTimer != null) {
						raidoImageTimer.cancel();
					}
					return;
				}
			}
			// Indexes 1 to 4 pick the animation at the same position. This is valid because
			// animations gets its five entries whenever the map has more than one slot. Index 0
			// and anything above 4 get a random animation.
			if (imgSwither_index < 5 && imgSwither_index > 0) {
				radioImgSwitcher.setInAnimation(animations.get(imgSwither_index));
			} else {
				if (animations.size() > 0) {
					Random r = new Random();
					int ans_index = r.nextInt(animations.size());
					radioImgSwitcher.setInAnimation(animations.get(ans_index));
				}
			}
			if (push_out_ans != null) {
				radioImgSwitcher.setOutAnimation(push_out_ans);
			} else {
				push_out_ans = AnimationUtils.loadAnimation(mActivity,
						R.anim.push_out);
				radioImgSwitcher.setOutAnimation(push_out_ans);
			}
			// Wraps around after the last slot. With three slots the shown index goes 0, 1, 2, 0,
			// and so on.
			if (imgSwither_index >= radioImageMap.size() - 1) {
				imgSwither_index = 0;
			} else {
				imgSwither_index++;
			}

		} catch (OutOfMemoryError e) {
			LogUtil.d(getClass().getName(), "", e);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	/**
	 * Gives every image one placeholder slot, so the switcher can cycle at once. The download
	 * thread then replaces each slot with its Bitmap.
	 */
	public void initRadioGalleryImages() {
		try {
			if (radio == null || radio.getImages() == null
					|| radio.getImages().size() <= 0) {
				// With no images there is exactly one slot, the placeholder, and no animations are
				// loaded.
				radioImageMap.put(0, resourceId[0]);
				radioImgSwitcher.setImageResource(resourceId[0]);
			} else {
				for (int i = 0; i < radio.getImages().size(); i++) {
					radioImageMap.put(i, resourceId[0]);
				}
				// Animations and the progress bar are only needed when there is more than one
				// image to rotate through.
				if (radioImageMap.size() > 1) {
					image_progressbar.setVisibility(View.VISIBLE);
					radioImgSwitcher.setInAnimation(AnimationUtils
							.loadAnimation(mActivity, R.anim.right_in));
					push_out_ans = AnimationUtils.loadAnimation(mActivity,
							R.anim.push_out);
					radioImgSwitcher.setOutAnimation(push_out_ans);

					animations.add(AnimationUtils.loadAnimation(mActivity,
							R.anim.right_in));
					animations.add(AnimationUtils.loadAnimation(mActivity,
							R.anim.left_in));
					animations.add(AnimationUtils.loadAnimation(mActivity,
							R.anim.bottom_in));
					animations.add(AnimationUtils.loadAnimation(mActivity,
							R.anim.top_in));
					animations.add(AnimationUtils.loadAnimation(mActivity,
							R.anim.gallery_img_push_in01));
				}
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		} catch (OutOfMemoryError e) {
			LogUtil.e("", "", e);
		}

		downloadMVImgThread = new Thread() {
			@Override
			public void run() {

				try {
					// Runs the download at background priority so it does not compete with the UI
					// thread.
					android.os.Process.setThreadPriority(10);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}

				try {
				
					Bitmap bmp = null;
					if (radioId == 0) {
						((ImageItem) LhbApplication.getInstance().getTempRadioInfo()
								.getImages().get(0)).getImageObject();
					} else {
						if (radio.getImages() != null) {
							for (int i = 0; i < radio.getImages().size(); i++) {
								try {
									String url = null;
									if (((ImageItem) radio.getImages().get(i))
											.getBigImageUrl() != null) {
										url = ((ImageItem) radio.getImages().get(i))
												.getBigImageUrl();
									} else {
										url = "";
									}
									// A missing big-image URL becomes "" here, and that skips the
									// slot.
									if (url.length() > 0) {
										String fileName = ImageUtil
												.getLocalImagePath(url);
										File f = new File(fileName);
										// 判断图片是否存在，存在就从本地读取
										boolean result = false;
										if (f.exists()) {
											bmp = FileUtil.getLocalAlbumImg(
													fileName, 2);
										}
										// A cached file that fails to decode is deleted before
										// downloading again. If the download fails, the image is
										// decoded straight from the network.
										if (bmp == null) {
											if (f.exists()) {
												f.delete();
											}

											result = ImageUtil
													.downloadFile(url);// 如果不存在则从网络上下载该图片

											if (result) {

												bmp = FileUtil.getLocalAlbumImg(
														fileName, 2);
											} else {
												bmp = FileUtil.getNetAlbumImg(
														url, 2);
											}
										}
									}
									if (bmp != null) {
										radioImageMap.put(i, bmp);
									}
									// The first image is shown as soon as it arrives instead of
									// waiting for the next timer tick. View calls go through
									// mHandler because this runs off the UI thread.
									if (i == 0 && bmp != null) {
										final Bitmap firstBmp = bmp;

										mHandler.post(new Runnable() {
											@Override
											public void run() {
												try {
													radioImgSwitcher
															.setImageDrawable(new BitmapDrawable(
																	firstBmp));
													image_progressbar
															.setVisibility(View.GONE);
												} catch (Exception e) {
													LogUtil.d(getClass()
															.getName(), "", e);
												}
											}
										});
									}
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											image_progressbar
													.setVisibility(View.GONE);
										}
									});
								}
							}
						}
					}
					
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							image_progressbar.setVisibility(View.GONE);
						}
					});
				} catch (OutOfMemoryError e) {
					LogUtil.e("", "", e);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							image_progressbar.setVisibility(View.GONE);
						}
					});
				}
			}
		};

		downloadMVImgThread.start();
		// Called right after the thread starts. The map already holds placeholders, so
		// startMVTimer finds a non-empty map.
		startMVTimer();
	}

	public void startMVTimer() {
		try {
			if (radioImageMap.size() > 0) {

				if (raidoImageTimer == null) {
					raidoImageTimer = new Timer();
				}
				// The task is created only once, so calling this again does not schedule a second
				// rotation.
				if (raidoImageTimerTask == null) {
					raidoImageTimerTask = new TimerTask() {
						@Override
						public void run() {
							try {
								// TimerTask runs on the timer thread, so the view switch is posted
								// to the UI handler.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										selectRadioImageSwitcher();
									}
								});
							} catch (Exception e) {
								LogUtil.d(getClass().getName(), "", e);
							}
						}
					};
					// The first switch happens at once (delay 0), then every MV_PLAYTIME_INTERVAL
					// ms.
					raidoImageTimer.schedule(raidoImageTimerTask, 0,
							LhbConstant.MV_PLAYTIME_INTERVAL);
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 设置直播端评论
	 */
	private void showLiveCommentView(String nickname, String userId) {
		showCommentViews();

		// An empty or null nickname still opens the comment bar, just without a prefilled mention.
		if (nickname == null || "".equals(nickname)) {
			return;
		}
		// Prefills a mention with the cursor at the end. For "Ann" the text is "@Ann " and the
		// selection is 5.
		String at = "@" + nickname + " ";
		et_comment.setText(at);
		et_comment.setSelection(at.length());

	}

	private void showCommentViews() {

		// The checks run in order: network first, then channel 0, which cannot take comments, then
		// login.
		if (LhbApplication.getInstance().getNetworkStatus() == 0) {
			Toast.makeText(getApplicationContext(),"没有网络，请在有网络的时候再试吧",
					Toast.LENGTH_SHORT).show();
		} else {
			if (radioId == 0) {
				Toast.makeText(getApplicationContext(), "当前的频道不能评论",
						Toast.LENGTH_SHORT).show();
			} else if (LhbApplication.getInstance().getUser_2() == null) {
				Toast.makeText(getApplicationContext(), "请先登录再评论吧",
						Toast.LENGTH_SHORT).show();
			} else {
				rl_comment_bar.setVisibility(View.VISIBLE);
				// Focus and the soft keyboard are requested 100 ms after the bar is made visible,
				// not in the same pass.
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

	private void checkKickOut(String nickname,final short liveId) {
		try {
			// A DJ cannot remove their own live id. Any other id asks for confirmation first.
			if (LhbApplication.getInstance().isLiving()&&liveId==LhbApplication.getInstance().getLiveEngine().getDjLiveId()) {
				Toast.makeText(getApplicationContext(), "不能把自己请出直播", Toast.LENGTH_SHORT).show();
			}else {
				AlertDialog.Builder  builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("你确定将‘"+nickname+"’请出直播？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						kickOut(liveId);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
				
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void kickOut(final short liveId) {
		if (LhbApplication.getInstance().isLiving()) {
			// The engine call runs on its own thread and is skipped entirely when not living.
			Thread qkThread = new Thread() {
				public void run() {

					try {
						android.os.Process.setThreadPriority(10);
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}

					try {
						LhbApplication.getInstance().getLiveEngine().kickOut(liveId);
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				};
			};
			qkThread.start();
		}
	}

	private void initLiveConfig() {
		try {

			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if (liveEng != null) {
				IAudioMixer mixer = liveEng.getLiveMixer();
				if (mixer != null) {
					// Scales the mixer's volume to the bar range. For example, 0.5 with a max of
					// 100 gives progress 50.
					Double d = mixer.getBgMusicVolume() * sb_volume.getMax();
					sb_volume.setProgress(d.intValue());
				} else {
					// With no mixer yet, the DJ audio is set up at 0.2, so the bar shows 20 on a
					// max of 100. The first track of the play list is then selected and cached.
					double initVolume = 0.2d;
					LhbApplication.getInstance().getLiveEngine().initDJAudio(initVolume);
					sb_volume.setProgress((int) (sb_volume.getMax() * initVolume));
					radio.getPlayList().select(0);
					liveEng.getAudioStreamer().cacheMusicAuto(radio.getPlayList().getSelectedTrack());//播放背景音乐
				}
			}
			// This line is skipped if anything above throws. If liveInfo is null, the exception is
			// caught and the default of 30 stays.
			msgLengthLimit  = liveInfo.getMsgLength();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * 直播界面的更多按钮
	 */
	private void moreForLive() {
		try {
			if (LhbApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(getApplicationContext(),"没有网络，请在有网络的时候再试吧",Toast.LENGTH_SHORT).show();
			} else {
				// moreActions is static and shared by all instances. When it is null or empty, it
				// falls back to the default four entries.
				if (moreActions == null || moreActions.length == 0) {
					moreActions = moreActionA;
				}
				MMAlert.showAlert(mActivity, null, moreActions, null, new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						switch (whichButton) {
						case 0:
							// 结束直播
							ApplicationUtil.endCurrentLive();
							showLeavingTips();
							break;
						case 1:
							// 分享 
							ShareUtil.shareTheRadio(mActivity, radio);
							break;
						case 2:
							// 设置密码或邀请粉丝
							if (moreActions.length > 2) {
								// Item 2 may be either the invite entry or the password entry,
								// depending on what moreActions holds. Its text decides which
								// action runs.
								if (moreActions[2].endsWith(moreActionA[3])) {
									if (liveSettingDialog == null) {
										liveSettingDialog = new LiveSettingDialog(LiveActivity.this);
									}
									liveSettingDialog.setPassword(password);
									if (liveSettingDialog.isShowing()) {
										liveSettingDialog.dismiss();
									}
									liveSettingDialog.show();
								} else {
									doInvitation(password);
								}
							}
							break;
						case 3:
							// 设置密码

							if (moreActions.length > 3&& moreActions[3].endsWith(moreActionA[3])) {
								if (liveSettingDialog == null) {
									liveSettingDialog = new LiveSettingDialog(LiveActivity.this);
								}
								liveSettingDialog.setPassword(password);
								if (liveSettingDialog.isShowing()) {
									liveSettingDialog.dismiss();
								}
								liveSettingDialog.show();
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

	/**
	 * 结束退出直播
	 */
	private void showLeavingTips() {
		try {
			if (leavingDialog == null) {
				leavingDialog = new ProgressDialog(mActivity);
				leavingDialog.setMessage("正在离开直播中......");
			}
			if (leavingDialog != null&& !leavingDialog.isShowing()) {
				leavingDialog.show();
			}
			// Cleared so that the next menu is rebuilt from moreActionA.
			moreActions = null;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Recycled bitmaps cannot be drawn again, so this must run only once the visitor views are no
	 * longer displayed. Both the avatar key and the prop key are released.
	 */
	private void recycleSitHeaders() {
		if (visitorData == null || visitorData.size() <= 0) {
			return;
		}
		for (int i = 0; i < visitorData.size(); i++) {
			Object o = visitorData.get(i).get("ivFriendImg");
			if (o instanceof Bitmap) {
				((Bitmap) o).recycle();
			} else if (o instanceof Drawable) {
				((Drawable) o).setCallback(null);
			}
			o = visitorData.get(i).get("propImg");
			if (o instanceof Bitmap) {
				((Bitmap) o).recycle();
			} else if (o instanceof Drawable) {
				((Drawable) o).setCallback(null);
			}
		}
		visitorData.clear();
	}

	@Override
	protected void onDestroy() {

		try {

			// The timer is cancelled before the gallery bitmaps are recycled, so no new tick
			// switches the view to a recycled bitmap.
			if (raidoImageTimer != null) {
				raidoImageTimer.cancel();
				raidoImageTimer = null;
			}
			if (raidoImageTimerTask != null) {
				raidoImageTimerTask = null;
			}
			if (downloadMVImgThread != null && downloadMVImgThread.isAlive()) {
				try {
					downloadMVImgThread.interrupt();
					downloadMVImgThread = null;
				} catch (Exception e) {
				}
			}
			if (startVoteDialog != null && startVoteDialog.isShowing()) {
				startVoteDialog.dismiss();
			}
			if (liveSettingDialog != null && liveSettingDialog.isShowing()) {
				liveSettingDialog.dismiss();
			}
			try {
				if (mParser != null) {
					mParser.clear();
				}
				if (list_comment != null) {
					list_comment.removeAllViews();
					list_comment = null;
				}
				if (commentData != null) {
					commentData.clear();
					commentData = null;
				}
				if (simpleAdapter != null) {
					simpleAdapter.release();
					simpleAdapter = null;
				}
				
				if (followerDrawable != null) {
					followerDrawable.setCallback(null);
					followerDrawable = null;
				}

				if (visitorDapter != null) {
					visitorDapter.release();
					visitorDapter = null;
				}
				if (adapter != null) {
					adapter.release();
					adapter = null;
				}
				if (animTimer != null) {
					animTimer.cancel();
					animTimer = null;
				}
				if (animTimerTask != null) {
					animTimerTask = null;
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}

			recycleSitHeaders();
			visitorData = null;

			
			// Keys run from 0 to size - 1 with no gaps, because initRadioGalleryImages fills every
			// slot, so an index loop reaches every entry.
			if (radioImageMap != null && radioImageMap.size() > 0) {
				for (int i = 0; i < radioImageMap.size(); i++) {
					Object o = radioImageMap.get(i);
					if (o instanceof Bitmap) {
						((Bitmap) o).recycle();
					} else if (o instanceof Drawable) {
						((Drawable) o).setCallback(null);
					}
				}
				radioImageMap.clear();
				radioImageMap = null;
			}

			if (animations != null) {
				animations = null;
			}

			if (radioImgSwitcher != null) {
				radioImgSwitcher.clearAnimation();
				radioImgSwitcher = null;
			}
			if (iv_playBgMusic != null) {
				iv_playBgMusic.destroyDrawingCache();
			}


			if (visitorDapter != null) {
				visitorDapter = null;
			}
			View view = findViewById(R.id.rl_player_root);
			LhbApplication.getInstance().unbindDrawables(view);
			if (leavingDialog != null) {
				leavingDialog.cancel();
				leavingDialog = null;
			}
			mHandler.removeCallbacks(mUpdateTimeTask);

			// If this throws, the outer catch skips the lock notification below, while
			// super.onDestroy still runs.
			unregisterReceiver(mReceiver);

			// Wakes one thread waiting on lock and sets isInterupt inside the same monitor, so the
			// woken thread sees the flag once it gets the lock back.
			synchronized (lock) {
				currentFrame = nextFrame;
				try {
					lock.notify();
					isInterupt = true;
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}

		// Kept outside the try so the framework callback always runs, even when a cleanup step
		// throws.
		super.onDestroy();

	}

	private void dismissLeavingTips() {
		// Posted to the UI handler so it can be called from any thread. Both this and onDestroy
		// null-check leavingDialog, so either may cancel it first.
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

	private void leaveTheLive() {
		dismissLeavingTips();
		finish();
	}

}
