package com.lanvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.view.ext.SatelliteMenu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.LinearLayoutForListView;
import com.lanvaro.component.TextURLSpan;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class LhbPlayerActivity extends BaseFragmentActivity implements
		ViewSwitcher.ViewFactory {

	@SuppressWarnings({ "unused", "serial" })
	private static boolean isDJ = false;

	private Activity mActivity;
	private SatelliteMenu menu;
    private ArrayList<User> visitorList;

	private ProgressBar pb_loadVisitor;

	private LinearLayout infoLayout;
	private TextView ErrMsgLayout;
	private ProgressBar ProgressLayout;
	private LinearLayout ll_playInfo;

	private RelativeLayout ll_player_bottom;

	private LinearLayoutForListView list_comment;
	private TextView tv_playtime;
	private RelativeLayout rl_userRGift;
	private RelativeLayout rl_joinLive;
	private TextView tv_count;

	private ImageView iv_commentPlay;
	private RelativeLayout ll_startLive;
    private ImageView iv_play;
	private TextView tv_rightOperation;
	private TextView tv_radio_name;
	private TextView tv_liveListener;
	private TextView tv_leftTime;
	private ImageView iv_music_jump;
	private ImageView iv_playing_more;
	private SeekBar seekbar;

	private int radioId;
	private int creatorId;
	private RadioInfo radio;

	private MessageParser mParser;

	private ProgressDialog requestLiveDialog;

	private PullToRefreshScrollView mPullRefreshScrollView;

	private CommonAdapter simpleAdapter;
	private List<HashMap<String, Object>> commentData = null;

	private String msgException = "";

	private int page = 1;

	private String tips = "";

	private String commentExcep;
	private String showVisitorError;

	private boolean isLiveFromIndex = false;
	private boolean isInvited = false;
	private boolean isLive = false;
	private boolean isRefreshingVisitor = false;


	/**
	 * Walks the player engine's radio, play list and selected track, and returns 0 if any link in
	 * that chain is null.
	 */
	public int getCurrentPlayListTrackId() {
		if (LhbApplication.getInstance().getPlayerEngineInterface() != null
				&& LhbApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo() != null
				&& LhbApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getPlayList() != null
				&& LhbApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getPlayList().getSelectedTrack() != null) {
			return LhbApplication.getInstance().getPlayerEngineInterface()
					.getRadioInfo().getPlayList().getSelectedTrack()
					.getTrackId();
		} else {
			return 0;
		}
	}

	/**
	 * Skipped while a live radio is running. Clearing the list first is what makes the worker
	 * below query again, since it only fetches when the list is null or empty.
	 */
	public void initVisitor() {
		if (!this.isLivingRadio()) {
			pb_loadVisitor.setVisibility(View.VISIBLE);

			if (visitorList != null) {
				visitorList.clear();
			}
			isRefreshingVisitor = true;
			Thread t = new Thread() {

				public void run() {
					try {
						// 10 is Android's background thread priority, so the query does not
						// compete with the UI thread.
						android.os.Process.setThreadPriority(10);
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(), "", e);
					}

					try {
						if (visitorList == null || visitorList.size() == 0) {
							visitorList = LhbApplication
									.getInstance()
									.getUserApi()
									.queryResentVisitor(
											LhbApplication.getInstance()
													.getUserId(),
											1, 5,
											2,
											radioId);
						}

						mHandler.post(showVisitorData);
					} catch (LhbException e) {
						showVisitorError = e.getDesc();
						mHandler.post(showVisitorErrorRunnbale);
					} catch (IOException e) {
						showVisitorError = "请求失败，网络不给力！";
						mHandler.post(showVisitorErrorRunnbale);
					} catch (Exception e) {
						showVisitorError = "暂时获取不到数据";
						mHandler.post(showVisitorErrorRunnbale);
						LogUtil.d(this.getClass().getName(), "", e);
					} finally {
						// Posted from finally so the spinner goes away on success, on every caught
						// error and on data that was already there.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								pb_loadVisitor.setVisibility(View.GONE);
							}

						});
					}
				}
			};
			t.start();
		}
	}

	/**
	 * Always reloads from page 1, 20 comments per page. An empty or null result leaves the
	 * comments already shown untouched.
	 */
	public void initComments() {
		Thread t = new Thread() {

			public void run() {
				try {
					android.os.Process.setThreadPriority(10);
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}

				try {

					// Resets the shared page counter so any later paging continues from the first
					// page.
					page = 1;
					ArrayList<HashMap<String, Object>> data = LhbApplication
							.getInstance()
							.getRadioApi()
							.getCommentsById(
									LhbApplication.getInstance().getUserId(),
									radioId, 1, page,
									20);
					if (data != null && data.size() > 0) {

						simpleAdapter = null;
						if (commentData != null) {
							commentData.clear();
						}
						for (int i = 0; i < data.size(); i++) {
							HashMap<String, Object> map = data.get(i);

							// Only while isDJ is set does a long press on an avatar offer the
							// kick-out action.
							if (isDJ) {
								map.put("AvatarLongClickListener",
										new AvatarLongClickListener(map));
							}

							map.put("iv_avatar", new AvatarClickListener(map));

							String userId = "" + map.get("commentuserid");
							String nickname = "" + map.get("commentusernickname");
							map.put("commentusernickname",
									mParser.parseHtmlMessage(nickname));

							map.put("ll_comment", new ShowCommentListener(
									userId, nickname));

							// The radio's creator may delete any comment. Anyone else may delete
							// only their own comments.
							if (creatorId == LhbApplication.getInstance()
									.getUserId()) {
								map.put("tv_delete", "[visibility:]visible");
								map.put("deleteListener",
										new DeleteCommentListener(map));
							} else {
								if (Integer.valueOf(userId) == LhbApplication
										.getInstance().getUserId()) {
									map.put("tv_delete", "[visibility:]visible");
									map.put("deleteListener",
											new DeleteCommentListener(map));
								} else {
									map.put("tv_delete", "[visibility:]gone");
								}

							}

							addAtUserData(map);

							commentData.add(map);
						}

						mHandler.post(showComment);
					}

				} catch (LhbException e) {
					commentExcep = e.getDesc();
					mHandler.post(showCommentError);
				} catch (IOException e) {
					commentExcep = "请求失败，网络不给力！";
					mHandler.post(showCommentError);
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}

			}

		};
		t.start();
	}

	private void addAtUserData(HashMap<String, Object> map) {
		try {
			CharSequence content = (CharSequence) map.get("Content");
			String msg = content.toString();
			boolean isContained = false;
			if (map.containsKey("atUserId")) {

				try {
					String atUserId = (String) map.get("atUserId");
					String atNickname = (String) map.get("atNickname");
					atNickname = "@" + atNickname;
					int index = 0;
					CharSequence name = "";
					if (msg.contains(atNickname)) {
						// The index is taken from the raw text but applied to the parsed text, so
						// both must line up at that position.
						index = msg.indexOf(atNickname);
						name = mParser.parseHtmlMessage(atNickname);
						isContained = true;
					}

					content = mParser.parseHtmlMessage(msg);

					if (isContained) {
						SpannableString ss = new SpannableString(content);
						TextURLSpan span = new TextURLSpan(atUserId);
						span.setOnClickListener(new AtUserClickListener(
								atUserId));
						// the span covers the "@nickname" text starting at index
						ss.setSpan(span, index, index + name.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						map.put("Content", ss);
					} else {

						map.put("Content", content);
					}
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
			} else {

				map.put("Content", mParser.parseHtmlMessage(msg));
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);

		}
	}

	class AvatarClickListener implements View.OnClickListener {
		private HashMap<String, Object> map;

		public AvatarClickListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();

				if (map.get("commentuserid") != null
						&& !map.get("commentuserid").equals("null")) {
					intent.putExtra("userId", map.get("commentuserid") + "");
				} else {
					// Falls back to user id 1 when the comment has no author id or holds the
					// literal string "null".
					intent.putExtra("userId", 1 + "");
				}
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	}

	class AtUserClickListener implements TextURLSpan.OnClickListener {
		private String userId;

		public AtUserClickListener(String userId) {
			this.userId = userId;
		}

		@Override
		public void onClick(String url) {
			try {
				Intent intent = new Intent();
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				intent.putExtra("userId", userId);

				startActivity(intent);

			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	}

	class DeleteCommentListener implements View.OnClickListener {

		private HashMap<String, Object> map;

		public DeleteCommentListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {

				// The deletion runs on its own thread so the click does not block the UI thread.
				DeleteCommentThread dct = new DeleteCommentThread(map);
				dct.start();

			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}

		}

	}

	/**
	 * Shows the progress view, then loads the radio off the UI thread and picks the view mode:
	 * deleted or empty, own live, own radio, joinable live, or ended live.
	 */
	private void init(final boolean shouldReqLive) {

		try {
			infoLayout.setVisibility(View.GONE);
			ProgressLayout.setVisibility(View.VISIBLE);
			ErrMsgLayout.setVisibility(View.GONE);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

		Thread t = new Thread() {
			public void run() {
				msgException = "";
				int maxSongId = 50;

				try {
					// A DJ live radio with the same id is reused from the live engine instead of
					// being queried again.
					if (LhbApplication.getInstance().getLiveEngine() != null
							&& LhbApplication.getInstance().getLiveEngine()
									.getDJLivingRadio() != null
							&& LhbApplication.getInstance().getLiveEngine()
									.getDJLivingRadio().getRadioId() == radioId) {
						radio = LhbApplication.getInstance().getLiveEngine()
								.getDJLivingRadio();
					} else {
						radio = LhbApplication
								.getInstance()
								.getPersonalRadioApi()
								.queryRadioInfo(
										LhbApplication.getInstance()
												.getUserId(), radioId,
										1, 1,
										maxSongId);
					}

					if (radio != null && radioId != 0
							&& radio.getPlayList() != null) {
						// State 0 means the channel was deleted. Either case shows a toast and
						// leaves, but only finishes when another activity is on the stack, so the
						// app is never left without a screen.
						if (radio.getState() == 0
								|| radio.getPlayList().getSize() == 0) {
							mHandler.post(new Runnable() {
								public void run() {
									if (mPullRefreshScrollView != null) {
										mPullRefreshScrollView.onRefreshComplete();
									}
									if(radio.getState() == 0) {
                                        ToastUtil.showMessage(mActivity, "该频道已经被删除了哦~");
									} else {
                                        ToastUtil.showMessage(mActivity, "该频道没有歌单哦~");
									}

									ScreenManager screenManager = ScreenManager.getScreenManager();
									if (screenManager.getActivities().size() > 1) {
										mActivity.finish();
									}
								}
							});
							return;
						} else if (isLivingRadio()) {
							resumeLivingActivity();
							mHandler.post(setLiveAdapterRunnable);
							return;
						} else if (radio.getCreatorId() == LhbApplication
								.getInstance().getUserId()) {
							mHandler.post(setAdapterRunnable);
							return;
						} else if (radio.getIsLive() > 0) {
							// Live playback needs API level 8. Older devices get a notice and the
							// plain player.
							if (Build.VERSION.SDK_INT < 8) {

								mHandler.post(showOSVersionTips);
								mHandler.post(setAdapterRunnable);
								return;
							}

							if (isLivingRadio()) {
								resumeLivingActivity();
								mHandler.post(setLiveAdapterRunnable);
								return;
							}

							// Only an entry from the index with shouldReqLive set asks to join at
							// once. Every other path shows the join button first.
							if (isLiveFromIndex) {
								if (shouldReqLive) {

									mHandler.post(mRequestLive);
								} else {

									mHandler.post(showJoinLiveView);
									mHandler.post(setAdapterRunnable);
								}

							} else {

								mHandler.post(showJoinLiveView);
								mHandler.post(setAdapterRunnable);
							}
							return;
						} else {

							// Reached when the radio is not live: invited or live entries tell
							// non-creators that the live session has already ended.
							if (isInvited) {
								if (Build.VERSION.SDK_INT < 8) {

									mHandler.post(showOSVersionTips);
								} else if (radio.getCreatorId() != LhbApplication
										.getInstance().getUserId()) {

									tips = "您来迟了一步，直播已经结束了";
									mHandler.post(showTips);
								}
							} else if (isLive) {
								if (radio.getCreatorId() != LhbApplication
										.getInstance().getUserId()) {

									tips = "直播已经结束了";
									mHandler.post(showTips);
								}
							}
						}
					} else {
						// An empty RadioInfo keeps radio non-null for the adapter step below when
						// the query gave nothing usable.
						if (radio == null) {
							radio = new RadioInfo();
						}
					}

					mHandler.post(setAdapterRunnable);
				} catch (IOException e) {
					msgException = "网络不给力，请检查您的网络连接";
					mHandler.post(mShowErrMsg);
				} catch (LhbException e) {
					msgException = e.getDesc();
					mHandler.post(mShowErrMsg);
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
			}
		};

		t.start();

	}

	private void showVoiceComment() {

		try {

			// A voice comment with zero length hides the play icon entirely.
			if (radio.getVoiceLen() > 0) {
				iv_commentPlay.setImageResource(R.drawable.voice_play);
			} else {
				iv_commentPlay.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);

		} catch (OutOfMemoryError e) {
		    System.gc();
		    LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	private void hidePlayerView(boolean resetComment) {
		try {

			ll_player_bottom.setVisibility(View.GONE);
			iv_play.setVisibility(View.GONE);
			iv_playing_more.setVisibility(View.GONE);
			seekbar.setVisibility(View.GONE);
			tv_playtime.setVisibility(View.GONE);

			if (resetComment) {
				if (list_comment != null) {
					list_comment.removeAllViews();
				}
				// commentData must already exist here. Otherwise the exception skips hiding
				// ll_startLive below.
				commentData.clear();

			}
			ll_startLive.setVisibility(View.GONE);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	private void showLiveView() {
		try {

			// Shrinks the play info area to the icon height for the live layout. showPlayerView
			// restores MATCH_PARENT.
			ll_playInfo.getLayoutParams().height = (int) getResources()
					.getDimension(R.dimen.nowplayingicon_height);

			iv_music_jump.setVisibility(View.VISIBLE);

			menu.setVisibility(View.VISIBLE);
			tv_liveListener.setVisibility(View.VISIBLE);
			tv_leftTime.setVisibility(View.VISIBLE);
			rl_userRGift.setVisibility(View.VISIBLE);

			tv_rightOperation
					.setBackgroundResource(R.drawable.ic_livemore);
			tv_rightOperation.setText("");

			rl_joinLive.setVisibility(View.GONE);
			tv_count.setVisibility(View.GONE);

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	private void hideLiveView() {
		try {

			menu.setVisibility(View.GONE);
			tv_liveListener.setVisibility(View.GONE);
			tv_leftTime.setVisibility(View.GONE);
			rl_userRGift.setVisibility(View.GONE);

			iv_music_jump.setVisibility(View.GONE);

			// Kept last so a missing dialog cannot stop the views above from hiding.
			requestLiveDialog.dismiss();

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	private void showPlayerView() {
		try {
			ll_playInfo.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			iv_play.setVisibility(View.VISIBLE);
			iv_playing_more.setVisibility(View.VISIBLE);

			ll_player_bottom.setVisibility(View.VISIBLE);

			seekbar.setVisibility(View.VISIBLE);
			tv_playtime.setVisibility(View.VISIBLE);

			tv_rightOperation.setBackgroundResource(R.drawable.topbar_button_bg);

			tv_rightOperation.setText("动态");

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	private void setPlayerBarRadioName() {
		try {

			// Title source, in order: the player's selected track, then the live engine's current
			// music, then the first item of the radio's play list.
			if (isPlayingRadio()) {
				tv_radio_name.setText(mParser.parseHtmlMessage(LhbApplication
						.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getPlayList().getSelectedTrack()
						.getTitle()));
			} else if (isLivingRadio()) {

				if (LhbApplication.getInstance().getLiveEngine()
						.getMusicTitle() != null) {
					tv_radio_name.setText(mParser.parseHtmlMessage(LhbApplication
							.getInstance().getLiveEngine().getMusicTitle()));
				} else {
					tv_radio_name.setText(mParser.parseHtmlMessage(((PlayListItem) radio.getPlayList()
							.getItems().get(0)).getTitle()));
				}
			} else {
				tv_radio_name.setText(mParser.parseHtmlMessage(((PlayListItem) radio.getPlayList()
						.getItems().get(0)).getTitle()));
			}

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	class AvatarLongClickListener implements View.OnLongClickListener {
		private HashMap<String, Object> map;

		public AvatarLongClickListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public boolean onLongClick(View v) {

			String nickname = (String) map.get("nickname");
			// The map must hold "liveId" as a Short. This cast is outside any try.
			short liveId = (Short) map.get("liveId");

			if (LhbApplication.getInstance().isDJLiving() || isDJ
					|| LhbApplication.getInstance().getUser_2().isAdmin()) {
				checkKickOut(nickname, liveId);
			} else {
				// Returning false leaves the long press unconsumed for users without live or admin
				// rights.
				return false;
			}

			return true;
		}

	}
}
