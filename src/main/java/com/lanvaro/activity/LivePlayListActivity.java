/*
 * Shows the playlist of the radio being broadcast live and lets the user play, reorder, delete,
 * insert and add tracks, and switch between the song list and a scrolling lyric view. onCreate
 * builds the views, takes the live radio from the application's live engine, registers a broadcast
 * receiver and posts setSongListAdapter. That runnable turns playItems into one map per row in
 * songListData, which ShareDialogAdapter binds to the list. Each row's click listeners hold the
 * row index they were built with, so setData rebuilds them whenever rows shift. A daemon Timer
 * runs LyricTimer every 100 ms to advance the lyric view, and lyric text is read from or written
 * to files under LhbConstant.BASE_PATH.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.component.BackgroundColor;
import com.lanvaro.component.LyricView;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.live.IAudioMixer;
import com.lanvaro.live.ILiveDelegate;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <PRE>
 * 作用:直播播放列表页面
 * </PRE>
 **/
public class LivePlayListActivity extends BaseFragmentActivity {
	/**
	 * Set in init only when the application reports a DJ live session; the playlist methods below
	 * all go through radio.getPlayList().
	 */
	private RadioInfo radio;
	/**
	 * Read from the int extra "radioId" (0 when absent) and passed on as a String to
	 * ChannelAddMusicActivity.
	 */
	private int radioId;
	private ListView lv_songs;
	/**
	 * One map per list row. Its keys match the adapter's from-array, plus "index" (current row
	 * position), "trackId" and "object" (the PlayListItem).
	 */
	private ArrayList<HashMap<String, Object>> songListData;
	private ShareDialogAdapter songListAdapter;
	private TextView tv_play;
	private ImageView iv_play, iv_lrc;
	private TextView tv_midTitle, tv_lrc;
	private ProgressBar loadDataProgressBar;
	private RelativeLayout rl_add, rl_lrc, rl_prev, rl_play, rl_next;
	/**
	 * Copy of the radio playlist's items used to build rows; refreshPlayListItem clears and
	 * refills it, and onDestroy nulls it.
	 */
	private ArrayList<PlayListItem> playItems = new ArrayList<PlayListItem>();
	/**
	 * Maps a trackId to 1 while that row's operation box is open; closeAllBox clears it before a
	 * new row is opened, so the toggles leave at most one entry.
	 */
	private HashMap<Integer, Integer> isOpenMap;
	/**
	 * A single span object, coloured from the parsed hex value, that marks the title of the
	 * playing track.
	 */
	private ForegroundColorSpan font_gray = new ForegroundColorSpan(
			Color.parseColor("#E47833"));
	/**
	 * Running row counter used by setSongListAdapter. It is not reset inside the runnable, so
	 * refreshPlayListItem sets it to 0 before a rebuild; otherwise row numbers would continue from
	 * the previous build.
	 */
	private int index = 0;
	private Handler mHandler = new Handler();
	private Timer mTimer;
	private LyricTimer mLyricTimer;
	private LyricView mLyricView;
	/**
	 * Its parity picks the view: an odd count shows lyrics and an even count shows the song list.
	 */
	private int clickTimes = 0;
	private boolean isFromShake = false;
	private Activity mActivity;
	private TextView tv_rightOperation;

	/**
	 * Runs on the main thread. It appends a map to songListData for each item in playItems, then
	 * creates or refreshes the adapter and loads lyrics through initPlayer.
	 */
	private Runnable setSongListAdapter = new Runnable() {
		@Override
		public void run() {
			try {
				loadDataProgressBar.setVisibility(View.GONE);
				tv_midTitle.setText(radio.getTitle());
				for (int i = 0; i < playItems.size(); i++) {
					PlayListItem pi = playItems.get(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("trackId", pi.getTrackId());
					map.put("llOperateBox", "gone");// 操作盒子
					map.put("tvTrackCreator", pi.getCreator());
					map.put("index", index);
					map.put("title", pi.getTitle());
					// getCurrentPlayListTrackId returns 0 when nothing is streaming. The matching
					// row gets the play-state icon, a hidden number and a coloured title, and the
					// playlist selection moves to that loop position i.
					if (getCurrentPlayListTrackId() == pi.getTrackId()) {
						map.put("ivPlayState", R.drawable.play_state_a);
						map.put("tvTrackNo", "[visibility:]gone");

						String title = pi.getTitle();
						SpannableStringBuilder ssb = new SpannableStringBuilder(
								title);
						ssb.setSpan(font_gray, 0, title.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						map.put("tvTrackTitle", ssb);
						radio.getPlayList().select(i);
					} else {
						map.put("tvTrackTitle", pi.getTitle());
						map.put("ivPlayState", "gone");
						// Row numbers are 1-based: index 0 shows "1".
						map.put("tvTrackNo", index + 1 + "");
					}
					// Favourites are checked first. A favourite whose file exists is labelled as
					// downloaded on red. Otherwise the buffer table is checked, and an existing
					// buffered file is labelled as cached on #ee9500. In every other case the
					// label stays hidden.
					String downloadState = "[visibility:]gone";
					PlayListItem item = LhbApplication
							.getInstance()
							.getDatabaseInterface().queryFromFavorites(
									pi.getTrackId());
					if (item == null) {
						item = LhbApplication
								.getInstance()
								.getDatabaseInterface()
								.queryFromBuffer(pi.getTrackId());
						if (item != null && item.isDownloaded()
								&& item.isFileExists()) {
							downloadState = "已缓存";
							map.put("download_states_bg",
									new BackgroundColor(Color
											.parseColor("#ee9500")));
						}
					} else {
						if (item != null && item.isDownloaded()
								&& item.isFileExists()) {
							downloadState = "已下载";
							map.put("download_states_bg",
									new BackgroundColor(Color.RED));
						}
					}

					map.put("iv_download_states", downloadState);
					map.put("ivMoreImg", new OnToOperateListener(map, pi
							.getTrackId()));// 更多操作
					// 歌曲权限设置
					if (pi.getRightType() == 1) {
						map.put("rightType", R.drawable.rigth_self);
					} else if (pi.getRightType() == 2) {
						map.put("rightType", R.drawable.rigth_copy);
					} else {
						map.put("rightType", "gone");
					}
					// These listeners capture the row index as it is now; moveUpSong and
					// DeleteListener call setData to replace them once rows move.
					map.put("rl_list_play", new PlayListener(index));
					map.put("rl_list_delete", new DeleteListener(index));
					map.put("rl_list_insert", new InsertListener(index));
					map.put("downloadPermission", pi.getDownPermission());
					map.put("object", pi);// 对象
					map.put("rl_list_moveup", new MoveUpListener(map));
					songListData.add(map);
					index++;
				}
				// The adapter is built once with parallel key and view-id arrays.
				// "iv_download_states" and "download_states_bg" both bind to the same view, which
				// takes the label and its background. Later rebuilds reuse the same songListData
				// instance, so a notify is enough.
				if (songListAdapter == null) {
					songListAdapter = new ShareDialogAdapter(mActivity,
							songListData, R.layout.live_playlist_item,
							new String[] { "rightType", "ivPlayState",
									"tvTrackNo", "tvTrackTitle",
									"tvTrackCreator", "ivMoreImg",
									"llOperateBox", "rl_list_play",
									"rl_list_moveup", "rl_list_delete",
									"rl_list_insert", "iv_download_states",
									"download_states_bg" }, new int[] {
									R.id.iv_right, R.id.iv_play_states,
									R.id.tvTrackNo, R.id.tvTrackTitle,
									R.id.tvTrackCreator, R.id.ivMoreImg,
									R.id.llOperateBox, R.id.rl_list_play,
									R.id.rl_list_moveup, R.id.rl_list_delete,
									R.id.rl_list_insert,
									R.id.iv_download_states,
									R.id.iv_download_states },
							R.layout.live_playlist_item);
					lv_songs.setAdapter(songListAdapter);
				} else {
					songListAdapter.notifyDataSetChanged();
				}
				// Loads lyrics for the selected track, which the loop above may have just
				// reselected.
				initPlayer();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Posted to mHandler so that LyricView is loaded with the selected track's lyric on the main
	 * thread.
	 */
	Runnable mUpdateLrc = new Runnable() {
		public void run() {
			try {
				PlayListItem selectedItem = radio.getPlayList()
						.getSelectedTrack();
				mLyricView.initLyric(selectedItem);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * Posted from LyricTimer, which runs on the Timer thread, so that the redraw happens on the
	 * main thread.
	 */
	Runnable mUpdateLyric = new Runnable() {
		public void run() {
			try {
				mLyricView.invalidate();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * The first click gives a count of 1 and shows lyrics; the next click returns to the list.
	 */
	private OnClickListener lrc_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			clickTimes++;
			if (clickTimes % 2 == 0) {
				iv_lrc.setImageResource(R.drawable.ic_player_lrc);
				tv_lrc.setText("歌词");
				lv_songs.setVisibility(View.VISIBLE);
				mLyricView.setVisibility(View.GONE);
			} else {
				iv_lrc.setImageResource(R.drawable.ic_player_songlist);
				tv_lrc.setText("歌单");
				lv_songs.setVisibility(View.GONE);
				mLyricView.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * A one-track playlist only shows a toast. While live, selectNext must run before startMusic
	 * so that getSelectedTrack returns the new track; when not live, the page closes.
	 */
	private OnClickListener next_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (radio.getPlayList().getSize() == 1) {
					ToastUtil.showMessage(mActivity, "播放列表只有一首歌,无法下一首",
							Toast.LENGTH_SHORT);
					return;
				}
				if (LhbApplication.getInstance().isLiving()) {
					radio.getPlayList().selectNext();
					LhbApplication.getInstance().getLiveEngine().getLiveMixer().playBgMusic();
					LhbApplication.getInstance().getLiveEngine().getAudioStreamer().startMusic(radio.getPlayList().getSelectedTrack());
				} else {
					finish();
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	/**
	 * Mirrors next_listener using selectPrev.
	 */
	public OnClickListener onClickPrev = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (radio.getPlayList().getSize() == 1) {
					ToastUtil.showMessage(mActivity, "播放列表只有一首歌,无法上一首",
							Toast.LENGTH_SHORT);
					return;
				}
				if (LhbApplication.getInstance().isLiving()) {
					radio.getPlayList().selectPrev();
					LhbApplication.getInstance().getLiveEngine().getLiveMixer().playBgMusic();
					LhbApplication.getInstance().getLiveEngine().getAudioStreamer().startMusic(radio.getPlayList().getSelectedTrack());
				} else {
					finish();
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	/**
	 * Toggles background music through playCurrentRadio.
	 */
	public OnClickListener onClickPause = new OnClickListener() {
		@Override
		public void onClick(View v) {
			playCurrentRadio();
		}
	};

	/**
	 * actionType 10 asks ChannelAddMusicActivity to add tracks; InsertListener uses 11 together
	 * with an insert position.
	 */
	public OnClickListener addListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity, ChannelAddMusicActivity.class);
			intent.putExtra("radioId", radioId + "");
			intent.putExtra("actionType", (short) 10);
			startActivityForResult(intent, 0);
			overridePendingTransition(0, 0);
		}
	};

	/**
	 * Tapping a row toggles its operation box, in the same way as OnToOperateListener, but it
	 * finds the row by its adapter position.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				try {
					HashMap<String, Object> map = songListData.get(position);
					int trackId = (Integer) map.get("trackId");
					// The null check comes before the comparison because isOpenMap.get returns a
					// boxed Integer that is null for closed rows.
					if (isOpenMap.get(trackId) != null && 1 == isOpenMap.get(trackId)) {
						isOpenMap.remove(trackId);
						map.put("llOperateBox", "gone");
						map.put("ivMoreImg", R.drawable.edit_arrow);
					} else {
						closeAllBox();
						isOpenMap.put(trackId, 1);
						map.put("llOperateBox", "visible");
						map.put("ivMoreImg", R.drawable.edit_arrow_pressed);
					}
					songListAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}

			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Dispatches on the action name, ignoring case; the actions are the ones registered in init.
	 */
	BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase(
						"handleDJPlayingItem")) {
					// A new playing item starts the lyric timer if it is not running yet, then
					// refreshes the play button and lyrics.
					initTimerOrHandle();
					flushViews(true);
				} else if (intent
						.getAction()
						.equalsIgnoreCase(
								"intentAddPlayListItem")) {
					// Adding and inserting both rebuild every row from the radio's playlist.
					refreshPlayListItem();
				} else if (intent
						.getAction()
						.equalsIgnoreCase(
								"intentInsertPlayListItem")) {
					refreshPlayListItem();
				} else if (intent.getAction().equalsIgnoreCase(
						"pauseLiveWhenHeadsetPlugOut")) {
					setPlayState();
				} else if (intent
						.getAction()
						.equalsIgnoreCase(
								"handleDJExceptionMsg")) {//处理引擎异常消息
					String msg = intent.getStringExtra("msg");
					handleExceptionMsg(msg);
				} else if (intent.getAction().equalsIgnoreCase(
						"handleDJCacheItem")) {
					PlayListItem item = (PlayListItem) intent
							.getSerializableExtra("item");
					handleCacheItem(item);
				} else if (intent.getAction().equalsIgnoreCase(
						"leaveTheCurrentLive")) {
					// The reason defaults to 2 when the extra is missing. Codes other than the
					// four ILiveDelegate constants show no toast, but the page still finishes.
					byte reason = intent.getByteExtra("reason",
							(byte) 2);
					if (reason == ILiveDelegate.LEAVE_DJ_LEAVE) {
						showLeaveLiveTips("DJ退出了直播，直播结束了");
					} else if (reason == ILiveDelegate.LEAVE_DJ_OFFLINE
							|| reason == ILiveDelegate.LEAVE_KEEP_ALIVE_FAILED) {
						showLeaveLiveTips("直播已经断开了");
					} else if (reason == ILiveDelegate.LEAVE_NOT_ENTER_NET) {
						showLeaveLiveTips("网络不给力，进入直播失败");
					}
					finish();
				} else if (intent.getAction().equalsIgnoreCase(
						"leaveTheLive")) {
					Toast.makeText(getApplicationContext(), "直播结束了",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the screen on while this page is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.live_play_list_activity);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		// initView must run before init, because init calls setPlayState and posts
		// setSongListAdapter, and both use these views.
		initView();
		init();
		// The lyric timer starts here only if the mixer is already playing; otherwise a
		// "handleDJPlayingItem" broadcast starts it later.
		if (LhbApplication.getInstance().isDJLiving() && LhbApplication.getInstance().getLiveEngine().getLiveMixer() != null
				&& LhbApplication.getInstance().getLiveEngine().getLiveMixer().isPlaying()) {
			initTimerOrHandle();
		}
		viewAction();
	}

	private void initView() {
		lv_songs = (ListView) findViewById(R.id.lv_songs);
		rl_add = (RelativeLayout) findViewById(R.id.rl_add);
		rl_lrc = (RelativeLayout) findViewById(R.id.rl_lrc);
		rl_prev = (RelativeLayout) findViewById(R.id.rl_prev);
		rl_play = (RelativeLayout) findViewById(R.id.rl_play);
		rl_next = (RelativeLayout) findViewById(R.id.rl_next);
		tv_play = (TextView) findViewById(R.id.tv_play);
		mLyricView = (LyricView) findViewById(R.id.tvLyricView);
		iv_play = (ImageView) findViewById(R.id.iv_play);
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		iv_lrc = (ImageView) findViewById(R.id.iv_lrc);
		tv_lrc = (TextView) findViewById(R.id.tv_lrc);
		loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
		tv_rightOperation.setVisibility(View.INVISIBLE);
	}

	private void viewAction() {
		rl_lrc.setOnClickListener(lrc_listener);
		rl_next.setOnClickListener(next_listener);
		rl_add.setOnClickListener(addListener);
		rl_play.setOnClickListener(onClickPause);
		rl_prev.setOnClickListener(onClickPrev);
		lv_songs.setOnItemClickListener(onItemClickListener);
	}

	private void init() {
		try {
			Intent intent = getIntent();
			if (intent != null) {
				if (intent.hasExtra("radioId")) {
					radioId = intent.getIntExtra("radioId", 0);
				}
				if (intent.hasExtra("isFromShake")) {
					// Only the presence of the extra matters, not its value.
					isFromShake = true;
				}
			}
			// Without a DJ live session radio stays null and no rows are built.
			if (LhbApplication.getInstance().isDJLiving()) {
				radio = LhbApplication.getInstance().getLiveEngine()
						.getDJLivingRadio();
			}
			IntentFilter f = new IntentFilter();
			f.addAction("handleDJPlayingItem");
			f.addAction("download_success");
			f.addAction("intentAddPlayListItem");
			f.addAction("intentInsertPlayListItem");
			f.addAction("pauseLiveWhenHeadsetPlugOut");
			f.addAction("handleDJExceptionMsg");
			f.addAction("handleDJCacheItem");
			f.addAction("leaveTheLive");
			f.addAction("leaveTheCurrentLive");
			// Registered here and unregistered in onDestroy.
			registerReceiver(bcReceiver, f);
			isOpenMap = new HashMap<Integer, Integer>();
			songListData = new ArrayList<HashMap<String, Object>>();
			setPlayState();
			if (radio != null && radio.getPlayList() != null) {
				playItems.addAll(radio.getPlayList().getItems());
			}
			// The build is posted, so it runs after onCreate returns. With an empty playlist
			// nothing is posted and the progress bar stays visible.
			if (playItems != null && playItems.size() > 0) {
				mHandler.post(setSongListAdapter);
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Selects the row's track in the playlist, restarts background music, then streams the newly
	 * selected track.
	 */
	public void playMusic(int position) {
		try {
			if (radio != null) {
				radio.setType(1);
				radio.getPlayList().select(position);
				LhbApplication.getInstance().getLiveEngine().getLiveMixer().playBgMusic();
				LhbApplication.getInstance().getLiveEngine().getAudioStreamer().startMusic(radio.getPlayList().getSelectedTrack());
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * Plays its captured row while live, otherwise closes the page.
	 */
	class PlayListener implements OnClickListener {
		private int index;

		public PlayListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			try {
				if (LhbApplication.getInstance().isLiving()) {
					playMusic(index);
					setPlayState();
				} else {
					finish();
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	}

	// 上移
	class MoveUpListener implements OnClickListener {
		/**
		 * Swaps this row with the one above it.
		 */
		private HashMap<String, Object> map;

		public MoveUpListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			moveUpSong(map);
		}
	}

	private void moveUpSong(HashMap<String, Object> map) {
		try {
			// Row 0 wraps to the last row: with 4 rows, moving row 0 up swaps it with row 3.
			// preMap is read before either setData call overwrites that slot.
			int index = (Integer) map.get("index");
			if (songListData != null && songListData.size() > 0) {
				int pos = index <= 0 ? songListData.size() - 1 : index - 1;
				HashMap<String, Object> preMap = songListData.get(pos);
				setData(pos, map);
				setData(index, preMap);
				songListAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	// 处理数据
	private void setData(int index, HashMap<String, Object> map) {
		// Ignores out-of-range indexes and null maps. It writes the new position into the row map,
		// rebuilds the position-bound listeners and mirrors the row into the radio playlist with
		// replace. The playing row keeps its hidden number.
		try {
			if (index >= 0 && index < songListData.size() && map != null) {
				map.put("index", index);
				if (getCurrentPlayListTrackId() != (Integer) map.get("trackId")) {
					map.put("tvTrackNo", index + 1 + "");
				}
				map.put("rl_list_play", new PlayListener(index));
				map.put("rl_list_moveup", new MoveUpListener(map));
				map.put("rl_list_delete", new DeleteListener(index));
				map.put("rl_list_insert", new InsertListener(index));

				songListData.set(index, map);
				PlayListItem item = (PlayListItem) map.get("object");
				radio.getPlayList().replace(item, index);
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/*
	 * 获取当前播放的歌曲 ID
	 */
	public int getCurrentPlayListTrackId() {
		// Returns the streamer's current track id, or 0 when there is no DJ live session, no
		// streamer or no current item.
		if (LhbApplication.getInstance().isDJLiving() && LhbApplication.getInstance().getLiveEngine().getAudioStreamer() != null) {
			PlayListItem pi = LhbApplication.getInstance().getLiveEngine().getAudioStreamer()
					.getCurrentItem();
			if (pi != null) {
				return pi.getTrackId();
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * If the selected track has no lyric text and no local lyric path but is flagged as having
	 * lyrics, it first looks for a file on disk. If none is found, a background thread queries the
	 * track info with the user id and track id, copies the lyric text and writes it to disk. In
	 * every other case it still probes the disk before posting the lyric update.
	 */
	public void flushViews(boolean changePlayBtn) {
		try {
			setPlayState();
			final PlayListItem selectedItem = radio.getPlayList()
					.getSelectedTrack();
			if ((selectedItem.getLrc() == null || selectedItem.getLrc()
					.length() == 0)
					&& (selectedItem.getLocalLyricUrl() == null || selectedItem
							.getLocalLyricUrl().length() == 0)
					&& selectedItem.isHasLrc()) {
				if (getLrcFromSD()) {
					mHandler.post(mUpdateLrc);
				} else {
					new Thread() {
						public void run() {
							try {
								PlayListItem item = LhbApplication
										.getInstance()
										.getRadioApi()
										.queryTrackInfo(
												LhbApplication.getInstance()
														.getUserId(),
												selectedItem.getTrackId());
								if (item != null) {
									selectedItem.setLrc(item.getLrc());
									writeLrc2SD();
								}
							} catch (Exception e) {
							}
						}
					}.start();
				}
			} else {
				try {
					getLrcFromSD();
					mHandler.post(mUpdateLrc);
				} catch (Exception e) {
				}
			}
		} catch (Exception e1) {
			LogUtil.d(getClass().getName(), "", e1);
		}
	}

	/**
	 * The lyric file is named title-creator.lrc; for title "A" and creator "B" that is "A-B.lrc".
	 * The Buff folder is checked before the Download folder. A hit sets the track's local lyric
	 * path; if neither folder has the file the method returns false.
	 */
	private boolean getLrcFromSD() {
		boolean result = true;
		PlayListItem selectedItem = radio.getPlayList().getSelectedTrack();
		String lrcName = selectedItem.getTitle() + "-"
				+ selectedItem.getCreator() + ".lrc";
		String buffer_path = LhbConstant.BASE_PATH + "Buff/";
		File buff = new File(buffer_path, lrcName);
		if (buff.exists()) {
			selectedItem.setLocalLyricUrl(buffer_path + lrcName);
		} else {
			String download_path = LhbConstant.BASE_PATH + "Download/";
			File download = new File(download_path, lrcName);
			if (download.exists()) {
				selectedItem.setLocalLyricUrl(download_path + lrcName);
			} else {
				result = false;
			}
		}
		return result;
	}

	// 写歌词到SD卡中
	private void writeLrc2SD() {
		// Writes only when the track has no local lyric path but has non-empty lyric text. The
		// file goes to Download when the track's local URL contains "Download/", otherwise to
		// Buff, and uses the same name that getLrcFromSD looks for. It runs on flushViews'
		// background thread, so the view update is posted to mHandler.
		try {
			PlayListItem selectedItem = radio.getPlayList().getSelectedTrack();
			if ((selectedItem.getLocalLyricUrl() == null || selectedItem
					.getLocalLyricUrl().length() == 0)
					&& (selectedItem.getLrc() != null && selectedItem.getLrc()
							.length() > 0)) {
				String path = LhbConstant.BASE_PATH + "Buff/";
				if (selectedItem.getLocalUrl().contains("Download/")) {
					path = LhbConstant.BASE_PATH + "Download/";
				}

				String lrcName = String
						.valueOf(selectedItem.getTitle() + "-"
								+ selectedItem.getCreator());
				lrcName += ".lrc";
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(new File(path, lrcName));
					out.write(selectedItem.getLrc().getBytes(), 0, selectedItem
							.getLrc().getBytes().length);
					out.close();
					radio.getPlayList().getSelectedTrack()
							.setLocalLyricUrl(path + lrcName);
					getLrcFromSD();
					mHandler.post(mUpdateLrc);
				} catch (IOException e) {
					LogUtil.e("", "FlushViews Error", e);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							LogUtil.e("", "", e);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public void initPlayer() {
		flushViews(true);
	}

	/**
	 * Only the first call creates the Timer (true makes it a daemon) and schedules LyricTimer with
	 * no delay and a 100 ms period; later calls do nothing while mTimer is set.
	 */
	public void initTimerOrHandle() {
		if (mTimer == null) {
			mTimer = new Timer(true);
			long sleeptime = 100;
			try {
				if (mLyricTimer == null) {
					mLyricTimer = new LyricTimer();
					mTimer.schedule(mLyricTimer, 0, sleeptime);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * A paused engine is resumed first. If the mixer is playing, background music stops and the
	 * button shows play; otherwise music restarts, the selected track is streamed and the button
	 * shows pause. When the live session is over, a toast is shown and the page closes.
	 */
	private void playCurrentRadio() {
		try {			
			if (LhbApplication.getInstance().isLiving()) {
				ILiveEngine liveEng = LhbApplication.getInstance()
						.getLiveEngine();
				if (liveEng != null) {
					if (liveEng.isPaused()) {
						liveEng.resumeLive();
					}
					IAudioMixer mixer = liveEng.getLiveMixer();
					if (mixer.isPlaying()) {
						mixer.stopBgMusic();
						setPlayStateView(R.drawable.ic_player_play, "播放",
								R.color.playercontrollerbar_textcolor);
					} else {
						mixer.playBgMusic();
						LhbApplication.getInstance().getLiveEngine().getAudioStreamer().startMusic(radio.getPlayList().getSelectedTrack());
						setPlayStateView(R.drawable.ic_player_pause, "暂停",
								R.color.playercontrollerbar_pause_textcolor);
					}
				}
			} else {
				Toast.makeText(getApplicationContext(), "直播已经结束",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	// 关闭所有弹出框
	private void closeAllBox() {
		// Collapses every row and clears isOpenMap; the toggle listeners then mark a single row as
		// open.
		try {
			for (int i = 0; i < songListData.size(); i++) {
				HashMap<String, Object> map = songListData.get(i);
				map.put("llOperateBox", "gone");
				map.put("ivMoreImg", R.drawable.edit_arrow);
			}
			songListAdapter.notifyDataSetChanged();
			isOpenMap.clear();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Runs on the Timer thread. While DJ live, it passes the stream's elapsed milliseconds to the
	 * lyric view and posts the redraw to the main thread.
	 */
	class LyricTimer extends TimerTask {
		@Override
		public void run() {
			try {
				if (LhbApplication.getInstance().isDJLiving()) {
					mLyricView.updateIndex(LhbApplication.getInstance().getLiveEngine().getAudioStreamer()
							.getPassedMilliSeconds());
					mHandler.post(mUpdateLyric);
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * It reads the row's position from the map at click time rather than capturing it, so it keeps
	 * working after setData moves the row. trackId is the key into isOpenMap.
	 */
	class OnToOperateListener implements OnClickListener {
		private HashMap<String, Object> tempMap;
		private int trackId;

		public OnToOperateListener(HashMap<String, Object> map, int trackId) {
			tempMap = map;
			this.trackId = trackId;
		}

		@Override
		public void onClick(View v) {
			try {
				int pos = (Integer) tempMap.get("index");
				HashMap<String, Object> map = songListData.get(pos);
				if (isOpenMap.get(trackId) != null
						&& 1 == isOpenMap.get(trackId)) {
					isOpenMap.remove(trackId);
					map.put("llOperateBox", "gone");// 操作盒子
					map.put("ivMoreImg", R.drawable.edit_arrow);
				} else {
					closeAllBox();
					isOpenMap.put(trackId, 1);
					map.put("llOperateBox", "visible");
					map.put("ivMoreImg", R.drawable.edit_arrow_pressed);
				}
				songListAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	class DeleteListener implements OnClickListener {
		private int index;

		public DeleteListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			try {
				// Once the stream has played past 0 ms, the track now playing cannot be deleted.
				if (LhbApplication.getInstance().isDJLiving()
						&& LhbApplication.getInstance().getLiveEngine().getAudioStreamer()
								.getPassedMilliSeconds() > 0) {
					PlayListItem item = radio.getPlayList().getTrack(index);
					if (item.getTrackId() == getCurrentPlayListTrackId()) {
						Toast.makeText(getApplicationContext(), "当前歌曲正在播放，不能删除噢", Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}
				// The row is removed from both lists so that they stay aligned. The rows after it
				// are renumbered: deleting row 1 of 4 moves the former rows 2 and 3 to indexes 1
				// and 2, numbered "2" and "3". Removing the last row needs no renumbering.
				songListData.remove(index);// delete
				radio.getPlayList().remove(index);
				if (index != songListData.size()) {
					for (int i = index; i < songListData.size(); i++) {
						HashMap<String, Object> map = songListData.get(i);
						setData(i, map);
					}
				}
				songListAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Opens ChannelAddMusicActivity in insert mode (actionType 11), with insertIndex set to this
	 * row's captured position.
	 */
	class InsertListener implements OnClickListener {
		private int position;

		public InsertListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity, ChannelAddMusicActivity.class);
			intent.putExtra("radioId", radioId + "");
			intent.putExtra("actionType", (short) 11);
			intent.putExtra("insertIndex", position);
			startActivityForResult(intent, 0);
			overridePendingTransition(0, 0);
		}
	}

	private void showLeaveLiveTips(String msg) {
		// A null or empty message shows nothing.
		if (msg != null && msg.length() > 0) {
			try {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}

	// 处理缓冲
	private void handleCacheItem(PlayListItem item) {
		// Shows the buffering icon and highlights the buffering track's row.
		if (item != null) {
			setPlayStateView(R.drawable.ic_live_playlist_buffering, "缓冲",
					R.color.playercontrollerbar_pause_textcolor);
			refreshPlayState(item);
		}
	}

	// 更新歌曲播放状态
	private void refreshPlayState(PlayListItem pi) {
		// Highlights the row whose trackId matches pi and resets every other row to a plain title
		// and a 1-based number taken from the loop position.
		try {
			if (songListData != null && songListData.size() > 0) {
				try {
					for (int i = 0; i < songListData.size(); i++) {
						PlayListItem item = (PlayListItem) songListData.get(i)
								.get("object");
						if (pi.getTrackId() == item.getTrackId()) {
							songListData.get(i).put("ivPlayState",
									R.drawable.play_state_a);
							songListData.get(i).put("tvTrackNo",
									"[visibility:]gone");
							String title = item.getTitle();
							SpannableStringBuilder ssb = new SpannableStringBuilder(
									title);
							ssb.setSpan(font_gray, 0, title.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							songListData.get(i).put("tvTrackTitle", ssb);
						} else {
							songListData.get(i)
									.put("tvTrackTitle", item.getTitle());
							songListData.get(i).put("ivPlayState", "gone");
							songListData.get(i).put("tvTrackNo", (i + 1) + "");
						}
					}
					if (songListAdapter != null) {
						songListAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void handleExceptionMsg(final String msg) {
		// Null or empty messages are ignored; otherwise the toast is posted through mHandler.
		if (msg != null && !"".equals(msg)) {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}
			});
		}
	}

	/**
	 * Both lists are cleared and index is reset to 0, so the posted rebuild numbers rows from 1
	 * and appends to an empty songListData.
	 */
	private void refreshPlayListItem() {
		try {
			if (radio.getPlayList() != null
					&& radio.getPlayList().getItems() != null) {
				songListData.clear();
				playItems.clear();
				playItems.addAll(radio.getPlayList().getItems());
				index = 0;
				mHandler.post(setSongListAdapter);
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * The pause icon appears only while live with the mixer playing; in every other case the play
	 * icon is shown.
	 */
	private void setPlayState() {
		try {
			if (LhbApplication.getInstance().isLiving()) {
				if (LhbApplication.getInstance().getLiveEngine().getLiveMixer()
						.isPlaying()) {
					setPlayStateView(R.drawable.ic_player_pause, "暂停",
							R.color.playercontrollerbar_pause_textcolor);
				} else {
					setPlayStateView(R.drawable.ic_player_play, "播放",
							R.color.playercontrollerbar_textcolor);
				}
			} else {
				setPlayStateView(R.drawable.ic_player_play, "播放",
						R.color.playercontrollerbar_textcolor);
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Takes an image resource id, a label and a colour resource id; any error is logged and leaves
	 * the button as it was.
	 */
	private void setPlayStateView(int resId, String str_state, int color) {
		try {
			iv_play.setImageResource(resId);
			tv_play.setText(str_state);
			tv_play.setTextColor(getResources().getColor(color));
		} catch (OutOfMemoryError e) {
			LogUtil.d(getClass().getName(), "", e);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// This matches the registration in init. Cancelling the Timer and its task stops any
			// further lyric updates from being posted.
			unregisterReceiver(bcReceiver);
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (mLyricTimer != null) {
				mLyricTimer.cancel();
				mLyricTimer = null;
			}
			if (playItems != null) {
				playItems.clear();
				playItems = null;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		try {
			if (songListAdapter != null) {
				songListAdapter.release();
				songListAdapter = null;
			}
		}catch(Exception e){
			LogUtil.e("", "", e);
		}
		super.onDestroy();
	}
}
