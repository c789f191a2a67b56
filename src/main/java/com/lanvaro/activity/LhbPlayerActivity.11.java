package com.lanvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.EmotionGridAdapter;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.VipAnim;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Player screen for one radio. It covers the rotating image gallery, the paged comment list, play
 * progress and live co-host slots, and releases them in onDestroy.
 */
public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {
	private VipAnim anim;
	private long tag;

	private RadioInfo radio;
	private int radioId;
	private int creatorId;
	private boolean isRemain = true;

	private Timer raidoImageTimer = new Timer();
	private TimerTask raidoImageTimerTask;
	private Activity mActivity;
	private BitmapDrawable currentFrame;
	private BitmapDrawable nextFrame;
	private static String QUERING_PAGE = "正在获取下一页";
	private static String NEXT_PAGE = "获取下一页";

	private ProgressDialog leavingDialog;
	private ImageView iv_play;
	private SeekBar seekbar;

	private ProgressBar image_progressbar;

	private TextView tv_playtime;

	private CommonAdapter simpleAdapter;

	private LinearLayoutForListView list_comment;

	@SuppressWarnings("unused")
	private String commentExcep;

	private int[] resourceId = { R.drawable.ic_radio };

	private HashMap<Integer, Object> radioImageMap = new HashMap<Integer, Object>();

	private ImageSwitcher radioImgSwitcher;
	private Animation push_out_ans;

	private ArrayList<Animation> animations = new ArrayList<Animation>();

	private ShareDialogAdapter visitorDapter;

	private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();

	private Thread downloadMVImgThread;

	private int page = 1;

	private View nextPageView = null;

	private HashMap<String, Object> liveCommentIds = null;

	private ImageView iv_volume;

	private AnimTimerTask animTimerTask;

	private Timer animTimer;

	private HandleTask handleTask;

	private Timer handleTimer;

	private LinearLayout ll_mic;

	private EmotionGridAdapter adapter;

    /**
     * These arrays are static, so slot state is shared by every instance of this activity and
     * outlives it.
     */
    private static short[] onlineLiveId = new short[3];
    private static int[] onlineUserId = new int[3];
    private static short[] onlineUserType = new short[3];

	private MessageParser mParser;
	private Drawable followerDrawable = null;

	private List<HashMap<String, Object>> commentData = null;

	private RelativeLayout[] rlOnlinePlayerImage = new RelativeLayout[3];

	Runnable NextPageView_Last = new Runnable() {
		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	Bitmap creatorBmp = null;

	private boolean isInterupt = false;
	private Object lock = new Object();

	class DeleteCommentListener implements android.view.View.OnClickListener {
		public DeleteCommentListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				// The delete runs on its own thread, off the UI thread.
				DeleteCommentThread dct = new DeleteCommentThread(map);
				dct.start();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

		private HashMap<String, Object> map;
	}

	class AvatarClickListener implements android.view.View.OnClickListener {
		public AvatarClickListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				if (map.get("commentuserid") != null
						&& !map.get("commentuserid").equals("null")) {
					intent.putExtra("userId", "" + map.get("commentuserid"));
				} else {
					intent.putExtra("userId", "1");
				}

				intent.setClass(mActivity, PersonInfoActivity_new.class);
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

		private HashMap<String, Object> map;
	}

	private void initNextPageView(String strDesc) {
		try {
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(
						R.layout.nextpage_item, null);
			} else {
				// The footer view is reused. It is removed here and re-added at the end, so the
				// list never holds two copies.
				list_comment.removeFooterView(nextPageView);
			}

			TextView desc = (TextView) nextPageView
					.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			// 设置获取下一页点击事件
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isRemain) {
							TextView desc = (TextView) nextPageView
									.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);

							// 第一步，关闭评论框
							hideCommentBar();

							// 第二步，获取下一页
							new Thread() {
								@Override
								public void run() {
									try {
										// Background priority keeps paging from competing with
										// playback and UI work.
										Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
									} catch (Exception e2) {
										LogUtil.d(this.getClass().getName(), "", e2);
									}
									// page is advanced before the request, so each click asks for
									// the page after the last one requested, 20 comments at a
									// time. It stays advanced even if the request fails.
									page++;
									ArrayList<HashMap<String, Object>> data;
									try {
										data = LhbApplication
												.getInstance()
												.getRadioApi()
												.getCommentsById(
														LhbApplication.getInstance().getUserId(), radioId, 1,
														page,
														20);

										if (data != null && data.size() > 0) {
											// The page is walked from its last entry downward.
											// Each map gets its click listeners and delete
											// visibility before it is appended to commentData.
											for (int i = data.size() - 1; i > 0; i--) {
												HashMap<String, Object> map = data
														.get(i);
												map.put("iv_avatar",
														new AvatarClickListener(map));

												String userId = ""
														+ map.get("commentuserid");
												String nickname = ""
														+ map.get("commentusernickname");
												map.put("commentusernickname",
														mParser.parseHtmlMessage(nickname));

												map.put("ll_comment",
														new ShowCommentListener(
																userId,
																nickname));
												// The creator check comes first, so the comment
												// author's id is parsed only for other users. A
												// non-numeric id, such as the text "null", makes
												// valueOf throw, and the whole page ends in the
												// generic error branch.
												if (creatorId == LhbApplication
														.getInstance().getUserId()) {
													map.put("tv_delete",
															"[visibility:]visible");
													map.put("deleteListener",
															new DeleteCommentListener(
																	map));
												} else if (Integer
														.valueOf(userId) == LhbApplication
														.getInstance().getUserId()) {
													map.put("tv_delete",
															"[visibility:]visible");
													map.put("deleteListener",
															new DeleteCommentListener(
																	map));
												} else {
													map.put("tv_delete",
															"[visibility:]gone");
												}
												addAtUserData(map);
												commentData.add(map);
											}
											mHandler.post(showComment);
											isRemain = true;
										} else {
											// An empty page clears isRemain. After that, clicks
											// skip the request and only show the last-page footer.
											isRemain = false;
											mHandler.post(NextPageView_Last);
										}
									} catch (LhbException e) {
										commentExcep = e.getDesc();
										mHandler.post(showCommentError);
									} catch (IOException e) {
										commentExcep = "请求失败，网络不给力！";
										mHandler.post(showCommentError);
									} catch (Exception e) {
										commentExcep = "暂时获取不到数据";
										mHandler.post(showCommentError);
										LogUtil.d(this.getClass().getName(), "", e);
									}
								}
							}.start();
						} else {
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
			list_comment.addFooterView(nextPageView);
		} catch (Exception e) {
		}
	}

	private void addViewToFirst() {
		try {
			if (simpleAdapter != null) {
				// getView(0) renders commentData's first entry, so the new comment must already be
				// at index 0.
				View v = simpleAdapter.getView(0, null, null);
				v.setOnClickListener(list_comment.getOnclickListner());
				list_comment.addView(v, 0);

				// The list is capped at 25. With 26 entries, the last data entry and the view at
				// index 25 are dropped, leaving 25.
				if (commentData.size() > 25) {
					commentData.remove(commentData.size() - 1);
					list_comment.removeView(25);
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	public void initRadioGalleryImages() {
		try {
			if (radio == null || radio.getImages() == null
					|| radio.getImages().size() <= 0) {
				// With no images there is still one placeholder at key 0. This keeps
				// startMVTimer's size check passing.
				radioImageMap.put(0, resourceId[0]);

				radioImgSwitcher.setImageResource(resourceId[0]);
			} else {
				if (radioImageMap != null) {
					radioImageMap.clear();
				}
				for (int j = 0; j < radio.getImages().size(); j++) {
					// Each image index gets a placeholder first, so the switcher always has
					// something to show while the download runs.
					radioImageMap.put(j, resourceId[0]);
				}

				// Slide animations are set up only when there is more than one image to rotate
				// through.
				if (radioImageMap.size() > 1) {
					if (animations != null) {
						animations.clear();
					}
					image_progressbar.setVisibility(View.VISIBLE);

					radioImgSwitcher.setInAnimation(AnimationUtils.loadAnimation(
							mActivity, R.anim.right_in));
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
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Exception e1) {
					LogUtil.d(this.getClass().getName(), "", e1);
				}
				try {
					if (radioId == 0) {
						((ImageItem) LhbApplication.getInstance().getTempRadioInfo()
                        		.getImages().get(0)).getImageObject();
					} else if(radio.getImages() != null){
						for (int i = 0; i < radio.getImages().size(); i++) {
							try {
								Bitmap bmp = null;
								String url;
								if (((ImageItem) radio.getImages().get(i)).getBigImageUrl() != null){
									url = ((ImageItem) radio.getImages().get(i)).getBigImageUrl();
								}else{
									url = "";
								}
								if (url.length() > 0) {
									String fileName = ImageUtil.getLocalImagePath(url);
									File f = new File(fileName);
									// The cached file is tried first. If it cannot be decoded, it
									// is deleted and downloaded again. If the download fails, the
									// image is decoded straight from the network.
									if (f.exists()) {
										bmp = FileUtil.getLocalAlbumImg(fileName,
												2);
									}
									if (bmp == null) {
										if (f.exists()) {
											f.delete();
										}
										boolean result;
										//此处为电台高清大图
										result = ImageUtil.downloadFile(url);
										if (result) {
											bmp = FileUtil.getLocalAlbumImg(fileName, 2);
										} else {
											bmp = FileUtil.getNetAlbumImg(url,
													2);
										}
									}
								}
								if (bmp != null) {
									radioImageMap.put(i, bmp);
								}
								// Only the first image is pushed to the screen at once, and that
								// also hides the progress bar. Later images wait for the timer.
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
												LogUtil.d(
														this.getClass().getName(),
														"", e);
											} catch (OutOfMemoryError e) {
												System.gc();
												LogUtil.d(
														this.getClass().getName(),
														"", e);
											}
										}
									});
								}
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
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
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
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
		// The timer starts without waiting for the download. The placeholders already in the map
		// let it run from the first tick.
		startMVTimer();
	}

	public void startMVTimer() {
		try {
			if (radioImageMap.size() > 0) {
				if (raidoImageTimer == null) {
					raidoImageTimer = new Timer();
				}
				// The null check on the task keeps repeated calls from scheduling a second task on
				// the same timer.
				if (raidoImageTimerTask == null) {
					raidoImageTimerTask = new TimerTask() {
						@Override
						public void run() {
							try {
								mHandler.sendEmptyMessage(10);
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
							}
						}
					};
					// The task fires at once, then every MV_PLAYTIME_INTERVAL, posting message 10
					// to mHandler.
					raidoImageTimer.schedule(raidoImageTimerTask, 0,
							LhbConstant.MV_PLAYTIME_INTERVAL);
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	private void recycleSitHeaders() {
		// 清空收听和送礼列表的头像
		if (visitorData != null && visitorData.size() > 0) {
			for (int i = 0; i < visitorData.size(); i++) {
				Object o = visitorData.get(i).get("ivFriendImg");
				// Bitmaps are recycled and drawables detached before the list is cleared, so no
				// remaining row points at a recycled bitmap.
				if (o instanceof Bitmap) {
					((Bitmap) o).recycle();
				} else if (o instanceof Drawable) {
					((Drawable) o).setCallback(null);
				}
				
				Object o1 = visitorData.get(i).get("propImg");
				if (o1 instanceof Bitmap) {
					((Bitmap) o1).recycle();
				} else if (o1 instanceof Drawable) {
					((Drawable) o1).setCallback(null);
				}
			}
			visitorData.clear();
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Timers are cancelled before the bitmaps they may show are recycled further down.
			cancelHandleTimer();
			if (raidoImageTimer != null) {
				raidoImageTimer.cancel();
				raidoImageTimer = null;
			}
			if (raidoImageTimerTask != null) {
				raidoImageTimerTask = null;
			}
			if (animTimer != null) {
				animTimer.cancel();
				animTimer = null;
			}
			if (animTimerTask != null) {
				animTimerTask = null;
			}

			if (downloadMVImgThread != null && downloadMVImgThread.isAlive()) {
				try {
					downloadMVImgThread.interrupt();
					downloadMVImgThread = null;
				} catch (Exception e) {
				}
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

				if (adapter != null) {
					adapter.release();
					adapter = null;
				}

				if (liveCommentIds != null) {
					liveCommentIds.clear();
					liveCommentIds = null;
				}

			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
			recycleSitHeaders();

			visitorData = null;

			if (radioImageMap != null && radioImageMap.size() > 0) {
				// This loop treats the keys as 0..size-1. That holds only while
				// initRadioGalleryImages fills every index with a placeholder first and later
				// replaces entries only at the same index.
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

			if (creatorBmp != null) {
				creatorBmp.recycle();
				creatorBmp = null;
			}

			if (animations != null) {
				animations = null;
			}

			if (radioImgSwitcher != null) {
				radioImgSwitcher.clearAnimation();
				radioImgSwitcher = null;
			}
			MyImageLoader.getInstance().releaseImageResource(
					this.getClass().toString() + tag);
			if (iv_play != null) {
				iv_play.destroyDrawingCache();
			}

			if (visitorDapter != null) {
				visitorDapter.release();
				visitorDapter = null;
			}

			View view = findViewById(R.id.rl_player_root);
			LhbApplication.getInstance().unbindDrawables(view);
			
			if (leavingDialog != null) {
				leavingDialog.cancel();
				leavingDialog = null;
			}

			unregisterReceiver(mReceiver);
			
			// notify and the isInterupt write both happen under lock. A waiting thread can only
			// wake once the lock is released, so it always sees isInterupt as true.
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
			LogUtil.e(this.getClass().getName(), "", e);
		}
		// This call sits outside the try, so it runs even when cleanup throws.
		super.onDestroy();
	}

	private void cancelHandleTimer() {
		try {
			if (handleTimer != null) {
				handleTimer.cancel();
				handleTimer = null;
			}
			if (handleTask != null) {
				// Both fields are nulled, so a second call does nothing.
				handleTask.cancel();
				handleTask = null;
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	public void initPlayer() {
	}

	// 更新时间和progerssbar
	private void flushTimeAndProbar(int currentPosition) {
		try {
			
			int duration = LhbApplication.getInstance().getPlayerEngineInterface().getDuration();
			tv_playtime.setText(TimeUtil
					.getTimeForint(duration - currentPosition));
			// 是否超过时延
			if (duration < 90000) {
				if (currentPosition == 0) {
					// 据最大时间的长度
					seekbar.setMax(100);
				} else {
					// 据最大时间的长度
					seekbar.setMax(currentPosition * 100);
				}
			} else {
				// 据最大时间的长度
				seekbar.setMax(duration);
			}
			// 已播时间
			seekbar.setSecondaryProgress(currentPosition);

			seekbar.setProgress(currentPosition);
		} catch (Exception e) {
			// Any failure while reading the duration or updating the views leaves the time label
			// at "00:00".
			tv_playtime.setText("00:00");
		}
	}

	@Override
	protected void onResume() {

		try {
			initPlayerBar();

			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			// If the live engine is broadcasting this same radio, the live view is brought back.
			// Otherwise the player listener is reattached, and the current track is replayed to
			// the listener so the screen catches up.
			if (liveEng != null
					&& liveEng.getDJLivingRadio().getRadioId() == radio.getRadioId()) {
				liveEng.liveComeToFront();
				showBlessAnimation();

			} else {
				LhbApplication
						.getInstance()
						.getPlayerEngineInterface()
						.setListener(mPlayerEngineListener);
				
				if(isPlayingRadio()){
					mPlayerEngineListener.onTrackChanged(LhbApplication
							.getInstance().getPlayerEngineInterface()
							.getRadioInfo().getPlayList().getSelectedTrack());
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		// This call also sits outside the try, so a null radio or engine error still lets the
		// activity resume.
		super.onResume();
	}

	private void processQuitLineReq(short liveId) {
		try {

			ll_mic.setVisibility(View.GONE);
			// Only slots 1 and 2 are scanned. A liveId of 0 matches any slot of type 1, and the
			// break clears just the first match.
			for (int i = 1; i < 3; i++) {
				if ((onlineLiveId[i] == liveId || liveId == 0)
						&& onlineUserType[i] == 1) {
					rlOnlinePlayerImage[i].setVisibility(View.GONE);
					onlineLiveId[i] = 0;
					onlineUserType[i] = 0;
					onlineUserId[i] = 0;
					break;
				}
			}

			ILiveEngine liveEng = LhbApplication.getInstance()
			.getLiveEngine();
			if (liveEng != null) {
				IAudioMixer mixer = liveEng.getLiveMixer();
				if (mixer.isReocrding()) {
					mixer.stopRecording();
					iv_volume.setImageResource(R.drawable.mic_notstart);
				}
			}
			// Each of these four statuses is mapped to its counterpart: 6 to 0, 5 to 2, 4 to 1, 7
			// to 3. Any other status is left as it is.
			if (LhbApplication.getInstance().getLiveStatus() == 6) {
				LhbApplication.getInstance().setLiveStatus(
						(byte) 0);
			}else if (LhbApplication.getInstance().getLiveStatus() == 5) {
				LhbApplication.getInstance().setLiveStatus(
						(byte) 2);
			}else if (LhbApplication.getInstance().getLiveStatus() == 4) {
				LhbApplication.getInstance().setLiveStatus(
						(byte) 1);
			}else if (LhbApplication.getInstance().getLiveStatus() == 7) {
				LhbApplication.getInstance().setLiveStatus(
						(byte) 3);
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

}
