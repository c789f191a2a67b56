/*
 * Shows either the device's local music or the downloaded-music playlist, chosen by the "type"
 * intent extra, and drives the shared player engine from that list. On create the list is loaded
 * from the database interface and wrapped in a RadioInfo whose radio ID marks which list it is.
 * Row maps are then built in a task posted to the UI thread and bound to a ShareDialogAdapter.
 * Transport buttons act on the engine only while isPlayingRadio finds the engine's radio ID equal
 * to this screen's; otherwise play opens this radio first. A 100 ms timer feeds the engine
 * position to the lyric view, broadcasts refresh the controls and rows, and a long press deletes a
 * track through one of two confirm flows.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.component.LyricView;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LocalMusicActivity extends BaseFragmentActivity {
	/**
	 * One span object is applied to the title of whichever row matches the engine's selected
	 * track, both when rows are first built and when they are refreshed.
	 */
	private ForegroundColorSpan font_gray 			= new ForegroundColorSpan(Color.parseColor("#E47833"));
	/**
	 * Running row counter for setSongListAdapter, incremented once per item.
	 * confirmDeleteDownloadedMusic also overwrites it with the deleted item's position.
	 */
	private int index = 0;
	private Activity mActivity;
	private PlayList playList;
	private RadioInfo radio;
	/**
	 * From the "type" extra: -101 loads all local music and 2 loads the downloaded list. It also
	 * picks the long-press delete flow and is compared with the engine radio's type when deleting.
	 * If the extra is absent the field stays 0, so neither loader runs and radio stays null.
	 */
	private int type;
	private RelativeLayout rl_mode, rl_lrc,rl_prev, rl_play, rl_next;
	private ShareDialogAdapter songListAdapter;
	private ArrayList<PlayListItem> playItems;
	private ArrayList<ImageItem> radioImgs;
	/**
	 * One map per row, keyed by the adapter's from-keys, with the PlayListItem under "object".
	 * Rows are kept in the same order as playList so that a delete can remove both by the same
	 * index.
	 */
	private ArrayList<HashMap<String, Object>> songListData;
	private LyricView mLyricView;
	private ListView lv_songs;
	private ImageView iv_play,iv_mode,iv_lrc;
	private TextView tv_play,tv_mode,tv_midTitle,tv_lrc,tv_rightOperation;
	/**
	 * Created at most once, by initTimerOrHandle, and cancelled in onDestroy together with
	 * mLyricTimer.
	 */
	private Timer mTimer;
	private LyricTimer mLyricTimer;
	private String title;
	private Toast singleTrackToast;
	/**
	 * Created when the activity is constructed on the main thread, so every Runnable posted to it
	 * runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private LayoutInflater inflater;
	private int clickTimes = 0;
	private String exc = "";

	@Override
	protected void onCreate(Bundle icicle) {
		setContentView(R.layout.play_radio_edit);
		super.onCreate(icicle, this);
		mActivity = this;
		// initView must run first: init writes the title into tv_midTitle, and setPlayState
		// touches iv_play and tv_play.
		initView();
		init();
		// This runs after init so that radio is already built. The lyric timer starts here only if
		// this list is what the engine is playing when the screen opens. Playing this list later
		// starts it too.
		initTimerOrHandle();
		viewAction();
	}

	private void initView() {
		lv_songs = (ListView) findViewById(R.id.lv_songs);
		rl_mode = (RelativeLayout) findViewById(R.id.rl_mode);
		rl_lrc = (RelativeLayout) findViewById(R.id.rl_lrc);
		rl_prev = (RelativeLayout) findViewById(R.id.rl_prev);
		rl_play = (RelativeLayout) findViewById(R.id.rl_play);
		rl_next = (RelativeLayout) findViewById(R.id.rl_next);
		tv_play = (TextView) findViewById(R.id.tv_play);
		mLyricView = (LyricView) findViewById(R.id.tvLyricView);
		iv_play = (ImageView) findViewById(R.id.iv_play);
		iv_mode = (ImageView) findViewById(R.id.iv_mode);
		tv_mode = (TextView) findViewById(R.id.tv_mode);
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		iv_lrc = (ImageView) findViewById(R.id.iv_lrc);
		tv_lrc = (TextView) findViewById(R.id.tv_lrc);
		tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
		tv_rightOperation.setVisibility(View.INVISIBLE);
	}

	private void viewAction() {
		rl_lrc.setOnClickListener(lrc_listener);
		rl_next.setOnClickListener(next_listener);
		rl_mode.setOnClickListener(onClickSingleTrack);
		rl_play.setOnClickListener(onClickPause);
		rl_prev.setOnClickListener(onClickPrev);
	}
	
	/**
	 * A first load with false that returns null or an empty list is retried with true; whichever
	 * result comes back goes to setData.
	 */
	private void getAllLocalMusic(){
		playList = LhbApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(false);
		if (playList == null || playList.getSize() == 0) {
			playList = LhbApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(true);
		}
		setData();
	}
	
	private void getDownloadedMusic(){
		// Loads the playlist stored under ID -2 for the downloaded-music screen.
		playList = LhbApplication.getInstance().getDatabaseInterface().loadPlaylist((short) -2);
		setData();
	}
	
	/**
	 * Does nothing for a null or empty list, which leaves radio null: play then shows the "no song
	 * list" toast and the list stays empty. Type 2 gets radio ID -2 and type -101 gets -3; any
	 * other type keeps RadioInfo's default ID. isPlayingRadio compares on this ID.
	 */
	private void setData(){
		if (playList != null && playList.getSize() > 0) {
			playItems = playList.getItems();
			radio = new RadioInfo();
			if(type == 2){
				radio.setRadioId(-2);
			}else if(type == -101){
				radio.setRadioId(-3);
			}
			radio.setTitle(title);
			radio.setType(type);
			radio.setPlayList(playList);
			// Posted rather than run directly, so the rows are built after onCreate returns, while
			// radio is already usable by initTimerOrHandle.
			mHandler.post(setSongListAdapter);
		}
	}

	/**
	 * Reads the extras, registers the receiver (unregistered in onDestroy) and loads the list. Any
	 * exception is only logged, leaving an empty screen. setPlayState runs before the load, while
	 * radio is still null, so it always shows the paused controls here.
	 */
	private void init() {
		try {
			inflater = LayoutInflater.from(mActivity);
			Intent intent = getIntent();
			if (intent != null) {
				if (intent.hasExtra("title")) {
					title = intent.getStringExtra("title");
					tv_midTitle.setText(title);
				}
				if (intent.hasExtra("type")) {
					type = intent.getIntExtra("type", -101);
				}
			}
			IntentFilter filter = new IntentFilter("change_to_pause_btn");
			filter.addAction("songname_hightlight");
			filter.addAction("download_fail");
			filter.addAction("download_success");
			registerReceiver(bcReceiver, filter);
			songListData = new ArrayList<HashMap<String, Object>>();
			setPlayState();
			if(type == -101){
				getAllLocalMusic();
			}else if(type == 2){
				getDownloadedMusic();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Called once the rows are bound; flushViews does not read its argument.
	 */
	public void initPlayer() {
		flushViews(true);
	}

	/**
	 * Starts the lyric timer only while the engine is playing this radio. The mTimer null check
	 * makes repeated calls do nothing once a timer exists. Timer(true) runs on a daemon thread,
	 * and LyricTimer fires at once and then every 100 ms.
	 */
	public void initTimerOrHandle() {
		if (isPlayingRadio()) {
			if (mTimer == null) {
				mTimer = new Timer(true);
				long sleeptime = 100;
				try {
					if (null == mLyricTimer) {
						mLyricTimer = new LyricTimer();
						mTimer.schedule(mLyricTimer, 0, sleeptime);
					}
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
				}
			}
		}
	}

	// 播放列表中指定位置的歌曲
	private void playSingerMusic(int position) {
		// The list position equals the playList index because rows were built in list order. The
		// engine is paused, given this radio with the chosen track selected, and started; then the
		// lyric timer is started if it is not yet running.
		if (radio != null && radio.getPlayList() != null && radio.getPlayList().getSize() > 0) {
				radio.getPlayList().select(position);
				LhbApplication.getInstance().getPlayerEngineInterface().pause();
				LhbApplication.getInstance().getPlayerEngineInterface().openRadio(radio);
				LhbApplication.getInstance().getPlayerEngineInterface().play();
				initTimerOrHandle();
		}
	}

	public View.OnClickListener onClickPause = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// While a live channel is on, playing first needs the user to confirm ending it.
				if (LhbApplication.getInstance().isLiving()) {
					EndLiveAndPlayRadio();
				} else {
					playCurrentRadio();
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	
	/**
	 * Three cases. If the engine plays this radio and is playing, it pauses and marks the pause as
	 * the user's. If it plays this radio and is paused, it resumes. Otherwise, when this radio has
	 * tracks, it is opened and played and the lyric timer starts; with no radio or no tracks, a
	 * toast is shown.
	 */
	private void playCurrentRadio() {
		try {
			if (isPlayingRadio()) {
				if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
					LhbApplication.getInstance().setUserPaused(true);
					LhbApplication.getInstance().getPlayerEngineInterface().pause();
					setPlayState();
				} else {
					LhbApplication.getInstance().getPlayerEngineInterface().play();
					setPlayState();
				}
			} else {
				if (radio != null && radio.getPlayList() != null && !radio.getPlayList().isEmpty()) {
					LhbApplication.getInstance().getPlayerEngineInterface().pause();
					LhbApplication.getInstance().getPlayerEngineInterface().openRadio(radio);
					LhbApplication.getInstance().getPlayerEngineInterface().play();
					setPlayState();
					initTimerOrHandle();
				}else{
					Toast.makeText(getApplicationContext(), "频道没有歌单", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}
	
	/**
	 * Confirming ends the live channel and then runs the normal play toggle; cancelling does
	 * nothing.
	 */
	private void EndLiveAndPlayRadio(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ApplicationUtil.endCurrentLive();
				playCurrentRadio();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Matches on radio ID alone, so any engine radio carrying the same ID (-2 or -3) counts as
	 * this screen's list.
	 */
	private boolean isPlayingRadio() {
		return LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null
				&& radio != null && LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo()
				.getRadioId() == radio.getRadioId();
	}

	/**
	 * Does nothing unless the engine is playing this radio. A one-track list gives a toast. The
	 * last track in play mode 0 or 1 also gives a toast, while modes 2 and 3 pass through to the
	 * engine's next(). next() fires only when the current track is prepared, so taps during
	 * preparation are silently dropped. Example: size 5, selected index 4, mode 1 gives the toast;
	 * mode 3 calls next().
	 */
	private View.OnClickListener next_listener = new View.OnClickListener() {

		public void onClick(View v) {
			try {
				if (isPlayingRadio()) {
					if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSize() == 1) {
						ToastUtil.showMessage(mActivity,"播放列表只有一首歌,无法下一首", Toast.LENGTH_SHORT);
					} else if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList()
							.getSelectedIndex() == LhbApplication.getInstance().getPlayerEngineInterface()
									.getPlayList().getSize() - 1
							&& (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo()
									.getPlaymode() == 0 || LhbApplication.getInstance()
									.getPlayerEngineInterface().getRadioInfo().getPlaymode() == 1)) {
						ToastUtil.showMessage(mActivity,"已经是最后一首歌了哦", Toast.LENGTH_SHORT);
					} else {
						if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList()
								.getSelectedTrack().isPrepared()) {
							LogUtil.d(getClass().getName(), "点击下一首：" + System.currentTimeMillis());
							LhbApplication.getInstance().getPlayerEngineInterface().next();
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View view, final int positionOrig,
				long id) {
			// Copied into a final local so the dialog callback can use it after this method
			// returns.
			final int pos = positionOrig;
			if (LhbApplication.getInstance().isLiving()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("有直播频道在播放，确定要结束直播吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ApplicationUtil.endCurrentLive();
						playSingerMusic(pos);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			} else {
				playSingerMusic(positionOrig);
			}
		}
	};
	
	/**
	 * Returns true to consume the press so that no item click follows; returns false only if
	 * reading the row or opening the dialog throws.
	 */
	private AdapterView.OnItemLongClickListener onLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				PlayListItem selectedItem = (PlayListItem) songListData.get(position)
						.get("object");
				// Lists of type -101 use the first delete flow. Every other type uses
				// confirmDeleteDownloadedMusic.
				if(type == -101){
					confirmDeleteLocalMusic(selectedItem);
				}else{
					confirmDeleteDownloadedMusic(selectedItem);
				}
				return true;
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
			return false;
		}
	};


	/**
	 * Unlike next, the prepared check comes before the first-track check: while the current track
	 * is unprepared, even the first-track toast is skipped. At index 0 in mode 0 or 1 a toast is
	 * shown; otherwise prev() is called.
	 */
	public View.OnClickListener onClickPrev = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (isPlayingRadio()) {
					if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSize() == 1) {
						ToastUtil.showMessage(mActivity,"播放列表只有一首歌,无法上一首", Toast.LENGTH_SHORT);
					} else {
						if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList()
								.getSelectedTrack().isPrepared()) {

							if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList()
									.getSelectedIndex() == 0
									&& (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo()
											.getPlaymode() == 0 || LhbApplication.getInstance()
											.getPlayerEngineInterface().getRadioInfo().getPlaymode() == 1)) {
								ToastUtil.showMessage(mActivity,"已经是第一首歌了哦", Toast.LENGTH_SHORT);
							} else {
								LhbApplication.getInstance().getPlayerEngineInterface().prev();
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Changes the engine radio's play mode, not this screen's radio, in the cycle 1 → 0 → 2 → 3 →
	 * 1; any value other than 0, 1 or 2 goes to 1. With no engine radio the call throws and is
	 * only logged.
	 */
	public View.OnClickListener onClickSingleTrack = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (singleTrackToast != null) {
					singleTrackToast.cancel();
				}	
				if (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlaymode() == 1) {
					LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().setPlaymode(0);	
					iv_mode.setImageResource(R.drawable.ic_player_one_loop);
					tv_mode.setText("单曲");
				}else if(LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlaymode() == 0){
					LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().setPlaymode(2);	
					iv_mode.setImageResource(R.drawable.ic_player_random);
					tv_mode.setText("随机");
				}else if(LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlaymode() == 2){
					LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().setPlaymode(3);		
					iv_mode.setImageResource(R.drawable.ic_player_all_loop);
					tv_mode.setText("循环");
				}else{
					LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().setPlaymode(1);
					iv_mode.setImageResource(R.drawable.ic_player_sequence);	
					tv_mode.setText("顺序");
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Exactly one of the song list and the lyric view is visible, and the button's icon and label
	 * name the view the next tap will show.
	 */
	private View.OnClickListener lrc_listener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mLyricView.getVisibility() == View.VISIBLE) {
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

	private View.OnClickListener back_listener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				mActivity.finish();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);

			}
		}
	};
	
	/**
	 * 动态设置歌词为音乐文件的歌词
	 */
	Runnable mUpdateLrc = new Runnable() {
		// Reads the selected track when the task runs, not when it is posted, so it always loads
		// lyrics for the track current at that moment.
		public void run() {
			try {
				PlayListItem selectedItem = LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
				mLyricView.initLyric(selectedItem);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * 动态刷新界面
	 */
	Runnable mUpdateLyric = new Runnable() {
		public void run() {
			try {
				// Posted from the timer thread, so the invalidate happens on the UI thread.
				mLyricView.invalidate();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	// 设置列表并初始化播放器
	private Runnable setSongListAdapter = new Runnable() {
		// Numbers rows from the index field: positions 0–8 get a leading zero ("01"–"09") and
		// later ones do not (the tenth row is "10"). The row matching the engine's selected track
		// gets the play-state drawable, the colored title and "[visibility:]gone" in place of its
		// number. Other rows get "gone" for the icon. These strings reach ShareDialogAdapter as
		// they are. The adapter and both list listeners are set up only on the first run; later
		// runs only notify it.
		public void run() {
			try {
				for (PlayListItem pi : playItems) {
					HashMap<String, Object> himp = new HashMap<String, Object>();
					himp.put("trackId", pi.getTrackId());
					if (index <= 8) {
						himp.put("tvTrackNo", "0" + (index + 1));
					} else {
						himp.put("tvTrackNo", (index + 1) + "");
					}
					himp.put("llOperateBox", "gone");
					himp.put("tvTrackCreator", pi.getCreator()); // 歌手
					if (getCurrentPlayListTrackId() == pi.getTrackId()) { // 当前正在播放的歌
						himp.put("ivPlayState", R.drawable.play_state_a);
						himp.put("tvTrackNo", "[visibility:]gone");
						String title = pi.getTitle();
						SpannableStringBuilder ssb = new SpannableStringBuilder(title);
						ssb.setSpan(font_gray, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						himp.put("tvTrackTitle", ssb); // 标题
					} else {
						himp.put("tvTrackTitle", pi.getTitle()); // 标题
						himp.put("ivPlayState", "gone");
						if (index <= 8) {
							himp.put("tvTrackNo", "0" + (index + 1));
						} else {
							himp.put("tvTrackNo", (index + 1) + "");
						}
					}
					himp.put("ivMoreImg", "gone");
					himp.put("object", pi);
					songListData.add(himp);
					index = index + 1;
				}
				if (songListAdapter == null) {
					songListAdapter = new ShareDialogAdapter(mActivity, songListData,
							R.layout.player_playlistitem, new String[] { "ivPlayState", "tvTrackNo",
									"tvTrackTitle", "tvTrackCreator", "ivMoreImg", "llOperateBox",
									"rl_list_play", "rl_list_download", "rl_list_collect",
									"rl_list_share", "iv_list_download", "iv_download_states" },
							new int[] { R.id.iv_play_states, R.id.tvTrackNo, R.id.tvTrackTitle,
									R.id.tvTrackCreator, R.id.ivMoreImg, R.id.llOperateBox,
									R.id.rl_list_play, R.id.rl_list_download, R.id.rl_list_collect,
									R.id.rl_list_share, R.id.iv_list_download,
									R.id.iv_download_states }, R.layout.player_playlistitem);
					lv_songs.setAdapter(songListAdapter);
					lv_songs.setOnItemClickListener(onItemClickListener);
					lv_songs.setOnItemLongClickListener(onLongClickListener);
				} else {
					songListAdapter.notifyDataSetChanged();
				}
				// With the rows bound, the play button, mode icon and lyrics are brought in line
				// with the engine.
				initPlayer();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	// 刷新UI界面
	public void flushViews(boolean changePlayBtn) {
		// Each step catches its own exceptions, so a failure in one does not stop the others.
		try {
			setPlayState();
			setPlaymode();
			showLrc();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Shows the engine radio's mode when the engine has one, and this screen's radio's mode
	 * otherwise. The icon and label mapping matches onClickSingleTrack: 0 one-loop, 2 random, 3
	 * all-loop, anything else sequence. If both radios are null, the exception is logged.
	 */
	private void setPlaymode() {
		try {
			RadioInfo playingRadio = LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo();
			if (playingRadio != null) {
				if (playingRadio.getPlaymode() == 0) {
					iv_mode.setImageResource(R.drawable.ic_player_one_loop);
					tv_mode.setText("单曲");
				} else if (playingRadio.getPlaymode() == 2) {
					iv_mode.setImageResource(R.drawable.ic_player_random);
					tv_mode.setText("随机");
				} else if (playingRadio.getPlaymode() == 3) {
					iv_mode.setImageResource(R.drawable.ic_player_all_loop);
					tv_mode.setText("循环");
				} else {
					iv_mode.setImageResource(R.drawable.ic_player_sequence);
					tv_mode.setText("顺序");
				}
			} else {
				if (radio.getPlaymode() == 0) {
					iv_mode.setImageResource(R.drawable.ic_player_one_loop);
					tv_mode.setText("单曲");
				} else if (radio.getPlaymode() == 2) {
					iv_mode.setImageResource(R.drawable.ic_player_random);
					tv_mode.setText("随机");
				} else if (radio.getPlaymode() == 3) {
					iv_mode.setImageResource(R.drawable.ic_player_all_loop);
					tv_mode.setText("循环");
				} else {
					iv_mode.setImageResource(R.drawable.ic_player_sequence);
					tv_mode.setText("顺序");
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Shows the playing view (a pause button) only when the engine is playing this radio; every
	 * other case shows the play button.
	 */
	private void setPlayState() {
		try {
			if (isPlayingRadio()) {
				if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
					setPlayView();
				} else {
					setPauseView();
				}
			} else {
				setPauseView();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

	}

	/**
	 * OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be logged
	 * instead of escaping.
	 */
	private void setPlayView() {
		try {
			iv_play.setImageResource(R.drawable.ic_player_pause);
			tv_play.setText("暂停");
			tv_play.setTextColor(getResources().getColor(R.color.playercontrollerbar_pause_textcolor));
		} catch (OutOfMemoryError ex) {
			LogUtil.d(getClass().getName(), "", ex);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private void setPauseView() {
		try {
			iv_play.setImageResource(R.drawable.ic_player_play);
			tv_play.setText("播放");
			tv_play.setTextColor(getResources().getColor(R.color.playercontrollerbar_textcolor));
		} catch (OutOfMemoryError ex) {
			LogUtil.d(getClass().getName(), "", ex);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Runs on the Timer thread every 100 ms: it moves the lyric index to the engine's current
	 * position, then hands the redraw to the UI thread.
	 */
	class LyricTimer extends TimerTask {
		public void run() {
			mLyricView.updateIndex(LhbApplication.getInstance().getPlayerEngineInterface().getCurrentPosition());
			mHandler.post(mUpdateLyric);
		}
	}

	// 显示歌词
	private void showLrc() {
		try {
			// Only acts while the engine plays this radio. The fetch branch is taken when the
			// track has no lyric text, no local lyric path and isHasLrc is true. Every other case
			// looks for a lyric file again and reloads the view, ignoring whether a file was
			// found.
			if (isPlayingRadio()) {
				PlayListItem selectedItem = LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
				// lrc未初始化,先查找是否有本地文件,若无本地文件再联网查询
				if ((selectedItem.getLrc() == null || selectedItem.getLrc().length() == 0)
						&& (selectedItem.getLocalLyricUrl() == null || selectedItem
								.getLocalLyricUrl().length() == 0) && selectedItem.isHasLrc()) {
					if (getLrcFromSD()) {
						mHandler.post(mUpdateLrc);
					} else {
						new Thread() {
							@Override
							public void run() {
								try {
									// Rereads the selected track on this worker thread, so if the
									// track changed after showLrc ran, the result is attached to
									// the new track.
									PlayListItem selectedItem = LhbApplication.getInstance()
											.getPlayerEngineInterface().getPlayList()
											.getSelectedTrack();
									int trackId = selectedItem.getTrackId();
									// The query needs a positive ID, so a negative track ID is
									// negated; for example -57 becomes 57.
									if(trackId < 0){
										trackId = 0 - trackId;
									}
									PlayListItem item = LhbApplication.getInstance().getRadioApi().queryTrackInfo(LhbApplication.getInstance().getUserId(), trackId);
									if (item != null) {
										selectedItem.setLrc(item.getLrc());
										// 写歌词本地化
										writeLrc2SD();
									}
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								}
							}
						}.start();
					}
				} else if (selectedItem.getLrc() != null
						&& selectedItem.getLrc().length() != 0) {
					try {
						getLrcFromSD();
						mHandler.post(mUpdateLrc);
					} catch (Exception e) {
					}
				} else {
					try {
						getLrcFromSD();
						mHandler.post(mUpdateLrc);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	// 在缓存及下载目录中查找本地歌词文件
	private boolean getLrcFromSD(){
		boolean flag = true;
		PlayListItem selectedItem = LhbApplication.getInstance()
				.getPlayerEngineInterface().getPlayList()
				.getSelectedTrack();
		String lrcName = selectedItem.getTitle() + "-"
                + selectedItem.getCreator() + ".lrc";
		String buffer_path = LhbConstant.BASE_PATH + "Buff/";
		File bufferFile = new File(buffer_path,lrcName);
		if(bufferFile.exists()){
			selectedItem.setLocalLyricUrl(buffer_path + lrcName);
		}else{
			String download_path = LhbConstant.BASE_PATH + "Download/";
			File downloadFile = new File(download_path,lrcName);
			if(downloadFile.exists()){
				selectedItem.setLocalLyricUrl(download_path + lrcName);
			}else{
				flag = false;
			}
		}
		return flag;
	}

	// 将歌词缓存本地
	private void writeLrc2SD() {
		// Writes only when the track has lyric text but no local lyric path. When called from
		// showLrc it runs on the worker thread, and the view reload is then posted back to the UI
		// thread.
		try {
			PlayListItem selectedItem = LhbApplication.getInstance()
					.getPlayerEngineInterface().getPlayList()
					.getSelectedTrack();
			if ((selectedItem.getLocalLyricUrl() == null || selectedItem
					.getLocalLyricUrl().length() == 0)
					&& selectedItem.getLrc() != null
					&& selectedItem.getLrc().length() > 0) {
				String path = LhbConstant.BASE_PATH + "Buff/";
				// Tracks whose local file path contains "Download/" keep their lyrics beside the
				// downloads; all others use the Buff folder.
				if (selectedItem.getLocalUrl().contains("Download/")) {
					path = LhbConstant.BASE_PATH + "Download/";
				}
				String lrcName = selectedItem.getTitle() + "-"
						+ selectedItem.getCreator() + ".lrc";
				try {
					FileOutputStream out = new FileOutputStream(new File(
							path, lrcName));
					try {
						// getBytes uses the platform default charset. The finally closes the
						// stream even if the write throws.
						out.write(selectedItem.getLrc().getBytes(), 0,
								selectedItem.getLrc().getBytes().length);
					} finally {
						out.close();
					}

					LhbApplication.getInstance()
							.getPlayerEngineInterface().getPlayList()
							.getSelectedTrack()
							.setLocalLyricUrl(path + lrcName);
					// Called again after the path is set. The Buff folder is checked first, so a
					// file already in Buff can replace the path just written.
					getLrcFromSD();
					mHandler.post(mUpdateLrc);
				} catch (IOException e) {
					LogUtil.e("", "FlushViews Error", e);
				}
			}
		} catch (Exception e) {
		}
	}

	// 修改列表状态
	private void refreshListData() {
		// Unlike setSongListAdapter, this numbers rows from the loop position i, so numbers close
		// up after a deletion: the row at i = 9 shows "10".
		try {
			PlayListItem item;
			for (int i = 0; i < songListData.size(); i++) {
				item = (PlayListItem) songListData.get(i).get("object");
				if (getCurrentPlayListTrackId() == item.getTrackId()) { // 当前正在播放的歌
					songListData.get(i).put("ivPlayState", R.drawable.play_state_a);
					songListData.get(i).put("tvTrackNo", "[visibility:]gone");
					String title = item.getTitle();
					SpannableStringBuilder ssb = new SpannableStringBuilder(title);
					ssb.setSpan(font_gray, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					songListData.get(i).put("tvTrackTitle", ssb); // 标题
				} else {
					songListData.get(i).put("tvTrackTitle", item.getTitle()); // 标题
					songListData.get(i).put("ivPlayState", "gone");
					if (i <= 8) {
						songListData.get(i).put("tvTrackNo", "0" + (i + 1));
					} else {
						songListData.get(i).put("tvTrackNo", (i + 1) + "");
					}
				}
			}
			if (songListAdapter != null) {
				songListAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Returns 0 when the engine, its radio, its playlist or the selected track is missing.
	 */
	private int getCurrentPlayListTrackId() {
		int trackId = 0;
		if (LhbApplication.getInstance().getPlayerEngineInterface() != null
				&& LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null
				&& LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList() != null
				&& LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList()
						.getSelectedTrack() != null) {
			trackId = LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList()
					.getSelectedTrack().getTrackId();
		}
		return trackId;
	}

	/**
	 * "change_to_pause_btn" refreshes all controls and lyrics, and "songname_hightlight" re-marks
	 * the playing row. "download_success" marks the first row whose track ID matches; a trackId of
	 * 0, or a missing one, is ignored. "download_fail" is registered but matches no branch, so it
	 * has no effect.
	 */
	BroadcastReceiver bcReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase("change_to_pause_btn")) {
					flushViews(true);
				} else if (intent.getAction().equalsIgnoreCase(
						"songname_hightlight")) {
					if (songListData != null && songListData.size() > 0) {
						refreshListData();
					}
				}else if(intent.getAction().equalsIgnoreCase("download_success")){
					try {
						int trackId = intent.getIntExtra("trackId", 0);
						if (trackId != 0) {
							PlayListItem item;
							for (int i = 0; i < songListData.size(); i++) {
								item = (PlayListItem) songListData.get(i).get("object");
								if (trackId == item.getTrackId()) {
									songListData.get(i).put("iv_download_states", "[visibility:]visible");
									break;
								} 
							}
							if (songListAdapter != null) {
								songListAdapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	@Override
	protected void onDestroy() {
		try {
			// The receiver was registered in init, and the timer is cancelled so that LyricTimer
			// stops touching views after destruction.
			unregisterReceiver(bcReceiver);
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (mLyricTimer != null) {
				mLyricTimer.cancel();
				mLyricTimer = null;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		try {
			if (songListAdapter != null) {
				songListAdapter.release();
				songListAdapter = null;
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// With more than one activity tracked by ScreenManager, back removes this one from its
		// list and finishes without a transition animation. With only one, the default back
		// handling runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (ScreenManager.getScreenManager().getActivities().size() > 1) {
				ScreenManager.getScreenManager().getActivities().remove(this);
				finish();
				overridePendingTransition(0, 0);
				flag = true;
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private void confirmDeleteLocalMusic(final PlayListItem selectedItem){
		new AlertDialog.Builder(mActivity)
		.setTitle("删除文件")
		.setMessage("确定删除歌曲《" + selectedItem.getTitle() + "》?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Stops the engine when the deleted track has the same ID as the engine's
					// selected track, whichever list the engine is playing.
					if (selectedItem.getTrackId() == LhbApplication.getInstance().getPlayerEngineInterface()
							.getPlayList().getSelectedTrack()
							.getTrackId()) {
						LhbApplication.getInstance().getPlayerEngineInterface().stop();
					}
				} catch (Exception e) {
				}
				try {
					boolean isDeletedFile = false;
					if (selectedItem.isFileExists()) {
						isDeletedFile = FileUtil.deleteLocalMusic(mActivity,selectedItem);
					} else {
						// Tracks whose file is gone are removed from MediaStore by _id, using the
						// absolute track ID; for example -42 becomes "42".
						int i = selectedItem.getTrackId() < 0 ? 0 - selectedItem.getTrackId() : selectedItem.getTrackId();
						getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?",
								new String[] { i + "" });
						isDeletedFile = true;
					}
					if (isDeletedFile) {
						LhbApplication.getInstance().getDatabaseInterface().removeFromLabel(
								selectedItem.getTrackId());
						// Taken before removal because the row at this position is dropped
						// afterward; this local shadows the field.
						int index = playList.indexOf(selectedItem);
						// 当前是否正在播放本地列表
						if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()
								&& LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null
								&& LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getType() == -101) {
							// 删除后保持当前播放歌曲的选中位置
							PlayListItem currentItem = playList.getSelectedTrack();
							playList.remove(selectedItem);
							int currentIndex = playList.indexOf(currentItem);
							playList.select(currentIndex);
						} else {
							playList.remove(selectedItem);
						}
						songListData.remove(index);
						refreshListData();
					} else {
						Toast.makeText(mActivity, "删除《" + selectedItem.getTitle() + "》失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	/**
	 * The engine is stopped only when the deleted track is its selected one and its radio's type
	 * equals this screen's type. The track is removed from favorites, from MediaStore rows with
	 * the same file path and from labels. Every other entry in the reloaded local list that shares
	 * that path, compared case-insensitively, is removed too. The buffer is cleaned, then the
	 * track is dropped from playList and its row from songListData, keeping the playing track
	 * selected as in the local flow.
	 */
	private void confirmDeleteDownloadedMusic(final PlayListItem selectedItem){
		new AlertDialog.Builder(mActivity)
		.setTitle("删除文件")
		.setMessage("确定删除歌曲《" + selectedItem.getTitle() + "》?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					RadioInfo radio = LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo();
					if (radio != null
							&& radio.getPlayList() != null
							&& selectedItem.getTrackId() == radio.getPlayList()
									.getSelectedTrack()
									.getTrackId()
							&& radio.getType() == type) {
						LhbApplication.getInstance().getPlayerEngineInterface().stop();
					}
				} catch (Exception e1) {
					LogUtil.d(getClass().getName(), "", e1);
				}
				try {
					LhbApplication.getInstance().getDatabaseInterface().removeFromFavorites(selectedItem);
					index = playList.indexOf(selectedItem);
					if (selectedItem.isFileExists()) {
						// 根据路径清除媒体库中的记录
						File f = new File(selectedItem.getLocalUrl());
						String path = f.getAbsolutePath();
						StringBuilder where = new StringBuilder();
						where.append(MediaStore.Audio.Media.DATA + " = \""
								+ path + "\"");
						getContentResolver()
								.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
										"_data=?",
										new String[] { path });
						// 更改标签表
						LhbApplication.getInstance().getDatabaseInterface().removeFromLabel(
								selectedItem.getTrackId());
						// 重新取歌曲列表
						PlayList list = LhbApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(false);
						// 删除重复数据
						for (int i = 0; i < list.getSize(); i++) {
							PlayListItem track = list.getTrack(i);
							if (track.getLocalUrl()
									.equalsIgnoreCase(path)) {
								list.remove(track);
								LhbApplication.getInstance().getDatabaseInterface().removeFromLabel(
										track.getTrackId());
								// Steps back so that the entry shifted into this slot by the
								// removal is checked as well.
								i--;
							}
						}
					}
					LhbApplication.getInstance().cleanBuffer(selectedItem);
					if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()
							&& LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null
							&& LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getType() == type) {
						// 删除后保持当前播放歌曲的选中位置
						PlayListItem currentItem = playList.getSelectedTrack();
						playList.remove(selectedItem);
						int currentIndex = playList.indexOf(currentItem);
						playList.select(currentIndex);
					} else {
						playList.remove(selectedItem);
					}
					// index was set from playList before the removal above, so it still points to
					// the deleted track's row.
					songListData.remove(index);
					refreshListData();
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
}
