/*
 * Shows the song list of one radio channel, whose id comes from the launching intent, together
 * with player controls, a lyric view and a per-row operation box for play, download, collect and
 * share. onCreate binds the views, then init either reuses the player's current RadioInfo when it
 * is the same channel or fetches page 1 on a background thread. Background work never touches
 * views directly: it posts Runnables through mHandler, and setSongListAdapter turns playItems into
 * row maps in songListData. Broadcasts from the player and the download queue rewrite those maps
 * and call notifyDataSetChanged, and a footer view loads further pages of 50 items.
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
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.BackgroundColor;
import com.lanvaro.component.LyricView;
import com.lanvaro.component.MMAlert;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.DownloadJob2;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ShareUtil;
import com.lanvaro.util.ToastUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Several fields below are written on background threads (radio, playList, playItems, page,
 * isRemain) and read on the UI thread through Runnables posted to mHandler.
 */
public class PlayRadioEditActivity extends BaseFragmentActivity {

	private ListView lv_songs;
	private RelativeLayout rl_mode, rl_lrc, rl_prev, rl_play, rl_next;
	private TextView tv_play, tv_midTitle, tv_mode, tv_lrc;
	private ProgressBar loadDataProgressBar;
	private TextView tv_rightOperation;

	private LyricView mLyricView;

	/**
	 * One span instance colours the title of whichever row is playing; both setSongListAdapter and
	 * the highlight broadcast reuse it.
	 */
	private ForegroundColorSpan font_gray = new ForegroundColorSpan(Color
			.parseColor("#E47833"));

	// 播放控制栏的图标
	private ImageView iv_play, iv_mode, iv_lrc;

	/**
	 * Maps a trackId to 1 while that row's operation box is open. Opening a box first calls
	 * closeAllBox, which clears the map, so it holds at most one entry.
	 */
	private HashMap<Integer, Integer> isOpenMap;
	/**
	 * One map per list row, in the same order as playItems, so a row's position in this list is
	 * also its position in the channel's playlist.
	 */
	private ArrayList<HashMap<String, Object>> songListData;
	private Activity mActivity;
	private ShareDialogAdapter songListAdapter;
	/**
	 * Count of playItems already turned into rows. setSongListAdapter starts its loop here, so
	 * running it again after a page is appended adds only the new items.
	 */
	private int index = 0;
	/**
	 * Stays 0 when the intent has no radioId extra.
	 */
	private int radioId; /* 频道ID */
	private RadioInfo radio; /* 频道信息 */
	private ArrayList<ImageItem> radioImgs; /* 频道相关的图片列表信息 */
	private IWXAPI api;
	private LayoutInflater inflater;
	private Handler mHandler = new Handler();
	private PlayList playList;
	/**
	 * The list object returned by playList.getItems(); the next-page thread appends to it
	 * directly.
	 */
	private ArrayList<PlayListItem> playItems;
	/**
	 * Its parity picks the view shown: an odd count shows the lyric view, an even count shows the
	 * song list.
	 */
	private int clickTimes = 0;
	// 歌词定时器
	private Timer mTimer;
	private LyricTimer mLyricTimer;
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	/**
	 * Set by getRadioList: false once a page comes back null or empty, which turns the footer into
	 * the last-page state.
	 */
	private boolean isRemain = true;
	/**
	 * Last page number requested; page 1 is fetched by GetRadioThread and each footer click asks
	 * for the next one.
	 */
	private int page = 1 ;
	/**
	 * Set on the UI thread while a next-page fetch is in progress.
	 */
	private boolean isQueryingPage = false;
	private Toast singleTrackToast;
	/**
	 * Footer inflated once by initNextPageView and then removed and re-added on each rebuild.
	 */
	private View nextPageView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.play_radio_edit);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		// initView must come first, because init shows loadDataProgressBar and setPlayState
		// changes iv_play.
		initView();
		init();
		// Starts the lyric timer only if the player is already on this channel when the activity
		// opens.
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

		loadDataProgressBar = (ProgressBar)findViewById(R.id.loadDataProgressBar) ;
		
		tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
		// The title bar's right-hand action is not used on this screen.
		tv_rightOperation.setVisibility(View.INVISIBLE);
	}

	private void viewAction() {
		rl_lrc.setOnClickListener(lrc_listener);
		rl_next.setOnClickListener(next_listener);
		rl_mode.setOnClickListener(onClickSingleTrack);
		rl_play.setOnClickListener(onClickPause);
		rl_prev.setOnClickListener(onClickPrev);
		lv_songs.setOnItemClickListener(onItemClickListener);
	}

	private void init() {
		try {
			inflater = LayoutInflater.from(mActivity);
			Intent intent = this.getIntent();
			if (intent != null && intent.hasExtra("radioId")) {
				radioId = intent.getIntExtra("radioId", 0);
			}
			// Actions sent by the player and the download queue; bcReceiver handles them and
			// onDestroy unregisters it.
			IntentFilter f = new IntentFilter("change_to_pause_btn");
			f.addAction("songname_hightlight");
			f.addAction("download_fail");
			f.addAction("download_success");
			this.registerReceiver(bcReceiver, f);
			isOpenMap = new HashMap<Integer, Integer>();
			songListData = new ArrayList<HashMap<String, Object>>();
			// Sets the play button from the player's state before any rows are loaded.
			setPlayState();
			// 获取正在播放的频道信息
			radio = LhbApplication.getInstance().getPlayerEngineInterface()
					.getRadioInfo();
			//当前播放频道是否包含待显示的频道,如果包含,不需再查询一次
			if (radio != null && radio.getRadioId() == radioId) {
				// The playlist is shared with the player's RadioInfo, so no query is needed and
				// rows match what the player holds.
				playList = radio.getPlayList();
				playItems = playList.getItems();
				mHandler.post(setSongListAdapter);
			} else {
				// 否则查询该频道的歌曲列表
				loadDataProgressBar.setVisibility(View.VISIBLE) ;
				GetRadioThread grt = new GetRadioThread();
				grt.start();
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Fetches page 1 with a page size of 50 off the UI thread and posts the result back;
	 * exceptions are only logged.
	 */
	class GetRadioThread extends Thread {
		public void run() {
			try {
				radio = getRadioList(page, 50);
				if(radio != null){
					playList = radio.getPlayList();
					playItems = playList.getItems();
					mHandler.post(setSongListAdapter);
				}else{
					// getRadioList has already posted the last-page footer and, for network or
					// service errors, a failure toast.
					mHandler.post(hideViews) ;
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}
	
	private Runnable hideViews = new Runnable(){
		public void run() {
			loadDataProgressBar.setVisibility(View.GONE) ;
		}
	} ;
	
	private Runnable showException = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), exc, Toast.LENGTH_SHORT)
					.show();
		}
	};

	private String exc = "";
	/**
	 * Runs on the UI thread. Turns each item in playItems that has no row yet into one row map and
	 * appends it to songListData. The map keys must match the from-array handed to
	 * ShareDialogAdapter below.
	 */
	private Runnable setSongListAdapter = new Runnable() {
		public void run() {
			try {
				loadDataProgressBar.setVisibility(View.GONE) ;
				tv_midTitle.setText(radio.getTitle());
				// Starting at index rather than 0 keeps rows from being added twice. Example:
				// after a first page of 50, index is 50 and only items 50 and up become rows.
				for (int i = index; i < playItems.size(); i++) {
					PlayListItem pi = playItems.get(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("trackId", pi.getTrackId());// id
					// Numbers up to 9 get a leading zero: index 0 gives "01", index 8 gives "09"
					// and index 9 gives "10".
					if (index <= 8) {
						map.put("tvTrackNo", "0" + (index + 1));
					} else {
						map.put("tvTrackNo", (index + 1) + "");
					}
					map.put("llOperateBox", "gone");
					map.put("tvTrackCreator", pi.getCreator());
					// The playing track shows the state icon in place of its number and a coloured
					// title.
					if (getCurrentPlayListTrackId() == pi.getTrackId()) {// 正在播放的歌曲
						map.put("ivPlayState", R.drawable.play_state_a);
						map.put("tvTrackNo", "[visibility:]gone");
						String title = pi.getTitle();
						SpannableStringBuilder ssb = new SpannableStringBuilder(
								title);
						ssb.setSpan(font_gray, 0, title.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						map.put("tvTrackTitle", ssb);
					} else {
						map.put("tvTrackTitle", pi.getTitle());
						map.put("ivPlayState", "gone");
						if (index <= 8) {
							map.put("tvTrackNo", "0" + (index + 1));
						} else {
							map.put("tvTrackNo", (index + 1) + "");
						}
					}
					// 判断是否下载
					PlayListItem pl = LhbApplication.getInstance()
							.getDatabaseInterface()
							.queryFromFavorites(pi.getTrackId());
					if (pl != null && pl.isDownloaded() && pl.isFileExists()) {
						map.put("iv_download_states", "已下载");
						map.put("download_states_bg", new BackgroundColor(
								Color.RED));
						map.put("iv_list_download", R.drawable.ic_download_pressed);
						map.put("rl_list_download", new ForbitDownloadListener());
						// Copies the local state onto the playlist item, so later code treats it
						// as prepared and can use its local URL.
						pi.setDownloaded(true);
						pi.setDownloadFailed(false);
						pi.setPrepared(true);
						pi.setLocalUrl(pl.getLocalUrl());
					} else {
						PlayListItem pl2 = LhbApplication.getInstance()
								.getDatabaseInterface()
								.queryFromBuffer(pi.getTrackId());
						if (pl2 != null && pl2.isDownloaded()
								&& pl2.isFileExists()) {
							map.put("iv_download_states", "已缓存");
							map.put("download_states_bg", new BackgroundColor(
									Color.parseColor("#ee9500")));
							pi.setDownloaded(true);
							pi.setDownloadFailed(false);
							pi.setPrepared(true);
							pi.setLocalUrl(pl2.getLocalUrl());
						} else {
							// Neither copy exists, so the status label is hidden.
							map.put("iv_download_states", "[visibility:]gone");
						}
						map.put("iv_list_download", R.drawable.ic_download_normal);
						map.put("rl_list_download", new DownloadListener(pi,
								index));
					}
					map.put("ivMoreImg",
							new OnToOperateListener(index, pi.getTrackId()));
					// Right type 1 and 2 pick two different badge drawables; any other value hides
					// the badge.
					if (pi.getRightType() == 1) {// 设置权利标示符-原创
						map.put("rightType", R.drawable.rigth_self);
					} else if (pi.getRightType() == 2) {// 设置权利标示符-翻唱
						map.put("rightType", R.drawable.rigth_copy);
					} else {
						map.put("rightType", "gone");
					}
					// Each listener captures index when the row is built, and this equals the
					// row's position in songListData and in the playlist.
					map.put("rl_list_play", new PlayListener(index));
					map.put("rl_list_collect", new CollectListener(pi));
					map.put("rl_list_share", new ShareListener(pi));
					// A value of 1 blocks both downloading and collecting in downloadSong and
					// CollectListener.
					map.put("downloadPermission", pi.getDownPermission());
					map.put("object", pi);
					songListData.add(map);
					index++;
				}
				
				// Puts the footer back in its next-page state after every batch of rows.
				initNextPageView(NEXT_PAGE);
				
				// The adapter is created on the first run only; the from-keys and to-ids pair up
				// by position, and the last two keys both bind to R.id.iv_download_states, one for
				// its text and one for its background.
				if (songListAdapter == null) {
					songListAdapter = new ShareDialogAdapter(mActivity,
							songListData, R.layout.player_playlistitem,
							new String[] { "rightType",// 权利标示符
									"ivPlayState", "tvTrackNo", "tvTrackTitle",
									"tvTrackCreator", "ivMoreImg",
									"llOperateBox", "rl_list_play",
									"rl_list_download", "rl_list_collect",
									"rl_list_share", "iv_list_download",
									"iv_download_states", "download_states_bg" },
							new int[] { R.id.iv_right, // 权利标示符
									R.id.iv_play_states, R.id.tvTrackNo,
									R.id.tvTrackTitle, R.id.tvTrackCreator,
									R.id.ivMoreImg, R.id.llOperateBox,
									R.id.rl_list_play,
									R.id.rl_list_download,
									R.id.rl_list_collect, R.id.rl_list_share,
									R.id.iv_list_download,
									R.id.iv_download_states,
									R.id.iv_download_states },
							R.layout.player_playlistitem);
					lv_songs.setAdapter(songListAdapter);
				} else {
					songListAdapter.notifyDataSetChanged();
				}
				// Refreshes the controls and lyrics every time rows are built.
				initPlayer();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Plays the track at position in this channel's playlist. The track is selected before
	 * openRadio, so the radio handed to the player already has it selected; the current playback
	 * is paused first.
	 */
	public void playMusic(int position) {
		try {
			if (radio != null) {
				radio.setType(1);
				radio.getPlayList().select(position);
				LhbApplication.getInstance().getPlayerEngineInterface().pause();
				LhbApplication.getInstance().getPlayerEngineInterface()
						.openRadio(radio);
				LhbApplication.getInstance().getPlayerEngineInterface().play();
				Toast.makeText(
						getApplicationContext(),
						"正在缓冲，音乐马上就来", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Checks run in order: already in favorites with its file present, download blocked by
	 * permission 1, not yet local (which leads to a queue check and a confirm dialog), and finally
	 * already local (which finishes the download at once).
	 */
	private void downloadSong(final PlayListItem item, final int pos) {
		if (item != null) {
			try {
				PlayListItem pl = LhbApplication.getInstance()
						.getDatabaseInterface()
						.queryFromFavorites(item.getTrackId());
				if (pl != null && pl.isDownloaded() && pl.isFileExists()) {
					Toast.makeText(getApplicationContext(),
							"《" + item.getTitle() + "》已下载过了,无须下载.",
							Toast.LENGTH_SHORT).show();
				} 
				else if(item.getDownPermission() == 1) {
					Toast.makeText(getApplicationContext(), "《" + item.getTitle() + "》被用户设置了不允许下载",
							Toast.LENGTH_SHORT).show();
				} 
				else {
					if (!item.isDownloaded() || !item.isFileExists()) {
						List<DownloadJob2> downloadList = LhbApplication
								.getInstance().getDownloadInterface()
								.getInstantDownloadQueue();
						// A track already in the instant download queue is reported and not queued
						// again.
						for (DownloadJob2 dj : downloadList) {
							if (dj.getPlayListItem().getTrackId() == item
									.getTrackId()) {
								Toast.makeText(getApplicationContext(),
										"《" + item.getTitle() + "》已在下载队列",
										Toast.LENGTH_SHORT).show();
								return;
							}
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setTitle("操作提示").setMessage(
								"是否确认下载歌曲\"" + item.getTitle() + "\"？");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											// Permission is checked again when the user confirms.
											if(item.getDownPermission()==1){
												Toast.makeText(
														getApplicationContext(),
														"该歌曲被设置了不允许下载", Toast.LENGTH_SHORT).show();	
											}else{
												Toast.makeText(
														getApplicationContext(),
														"已经加入下载队列", Toast.LENGTH_SHORT)
														.show();
												LhbApplication
														.getInstance()
														.getDownloadInterface()
														.addToInstantDownloadQueue(item);
												LhbApplication.getInstance()
														.notifyUpdateDownLoadStatus();
												// Marks row pos as pressed and gives it a listener
												// that does nothing, so the row cannot queue the
												// same track twice; pos must still be that row's
												// index.
												HashMap<String, Object> map = songListData
														.get(pos);
												map.put("iv_list_download", R.drawable.ic_download_pressed);
												map.put("rl_list_download",
														new ForbitDownloadListener());
												songListData.set(pos, map);
												songListAdapter.notifyDataSetChanged();
											}
										} catch (Exception e) {
											LogUtil.d(this.getClass().getName(), "",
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
						return;
					}
					// 歌曲已下载且文件存在
					Toast.makeText(mActivity, "《" + item.getTitle() + "》下载完毕!",
							Toast.LENGTH_SHORT).show();
					// Broadcasts the same success event the download queue uses, so bcReceiver
					// relabels the row.
					Intent intent = new Intent("download_success");
					intent.putExtra("trackId", item.getTrackId());
					LhbApplication.getInstance().sendBroadcast(intent);
					LhbApplication.getInstance().add2Favorites(item);
					LhbApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" +  item.getLocalUrl())));
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Shares the given track. Items with source type 4 are refused; the other items get a
	 * five-entry menu whose index picks the target.
	 */
	private void onShareClick(final PlayListItem item) {
		try {
			if (item.getSourceType() == 4) {
				String msg = "本地音乐不支持分享";
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			} else {
				radioImgs = radio.getImages();
				MMAlert.showAlert(mActivity, "分享", new String[] { "分享到微信",
						"分享到QQ空间", "分享到新浪", "分享到豆瓣", "分享到其他" }, null,
						new MMAlert.OnAlertSelectId() {
							public void onClick(int whichButton) {
								switch (whichButton) {
								case 0:
									// A new API instance is created and registered on each
									// selection, and the share goes ahead only if its app is
									// installed.
									api = WXAPIFactory.createWXAPI(mActivity,
											"WX_APP_ID_PLACEHOLDER");
									api.registerApp("WX_APP_ID_PLACEHOLDER");
									if (api.isWXAppInstalled()) {
										ShareUtil.shareToWX(mActivity, api,
												radio, 1);
									} else {
										Toast.makeText(getApplicationContext(),
												"亲，您还没安装微信，暂不能分享",
												Toast.LENGTH_SHORT).show();
									}
									break;
								// Menu entries 1, 2 and 3 fall through to one branch, and
								// whichButton goes to ShareActivity as shareType to tell them
								// apart.
								case 1:
									// 分享到QQ空间
								case 2:
									// 分享到新浪
								case 3:
									// 分享到豆瓣
									try {
										int trackId = item.getTrackId();
										String songurl = "http://www.music.example/ting/?songid="
												+ trackId
												+ "&radioid="
												+ radio.getRadioId();
										String shareContent = "我正在收听频道《"
												+ radio.getTitle() + "》的歌曲《"
												+ item.getTitle() + "》"
												+ songurl
												+ "非常好听！来嗨吧一起听歌一起玩吧http://www.music.example/ting/dj";
										Intent in = new Intent();
										in.setClass(mActivity,
												ShareActivity.class);
										in.putExtra("content", shareContent);
										in.putExtra("shareType", whichButton);
										// The first channel image is preferred, and the track's
										// own big image is used when the channel has none.
										if (radioImgs != null
												&& radioImgs.size() > 0) {
											in.putExtra("imageUrl", radioImgs
													.get(0).getBigImageUrl());
										} else {
											in.putExtra("imageUrl",
													item.getBigImageUrl());
										}
										startActivity(in);
										overridePendingTransition(0, 0);
										// Stores the shared radio and item on the application
										// object; on failure setDaultShareState resets that state.
										LhbApplication.getInstance()
												.setShareRadio(radio);
										LhbApplication.getInstance()
												.setShareItem(item);
									} catch (Exception e) {
										LogUtil.d(this.getClass().getName(), "", e);
										LhbApplication.getInstance()
												.setDaultShareState();
									}
									break;
								case 4:
									// 分享到其他
									try {
										// Entry 4 opens the system chooser with plain text built
										// by getShareContent.
										String shareContent = getShareContent(item);
										Intent shareIntent = new Intent(
												Intent.ACTION_SEND);
										shareIntent
												.setType("text/plain");
										shareIntent.putExtra(
												Intent.EXTRA_SUBJECT, "分享");
										shareIntent.putExtra(
												Intent.EXTRA_TEXT,
												shareContent);
										startActivity(Intent
												.createChooser(
														shareIntent,
														getTitle()));
										// Reports feedback for the radio together with the first
										// item of its playlist.
										ShareUtil.feedback(
												radio,
												radio.getPlayList()
														.getItems().get(0));
									} catch (Exception e) {
										LogUtil.d(this.getClass().getName(), "",
												e);
									}
									break;
								default:
									break;
								}
							}
						});
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Builds the text for the system chooser from the track and the channel. The channel phrase is
	 * added only when the channel's id is above 0, so id 0 gives a text that names only singer and
	 * title. Any exception leaves the result as the empty string.
	 */
	private String getShareContent(PlayListItem item) {
		String s = "";
		try {
			String title = item.getTitle();
			String singer = item.getCreator();
			int trackId = item.getTrackId();
			String radioTitle = radio.getTitle();
			// This local radioId is the channel's own id and hides the field of the same name.
			int radioId = radio.getRadioId();
			String songurl = "http://www.music.example/ting/?songid=" + trackId
					+ "&radioid=" + radioId;
			String songStr = " 马上试听: " + songurl;
			String radioStr = "";
			if (radioId > 0) {
				radioStr = "频道\"" + radioTitle + "\"中";
			}
			s = "正在使用\" @来嗨吧 \"客户端收听" + radioStr + singer + "的《" + title
					+ "》 " + songStr + "   更多精彩请下载客户端:http://www.music.example/ting/dj";
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		return s;
	}

	/**
	 * Walks the player, its RadioInfo, its playlist and the selected track, and returns 0 as soon
	 * as any of them is null.
	 */
	public int getCurrentPlayListTrackId() {
		return (LhbApplication.getInstance().getPlayerEngineInterface() != null
				&& LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null 
				&& LhbApplication.getInstance()
				.getPlayerEngineInterface().getRadioInfo().getPlayList() != null
				&& LhbApplication.getInstance()
				.getPlayerEngineInterface().getRadioInfo().getPlayList()
				.getSelectedTrack() != null ? LhbApplication.getInstance()
				.getPlayerEngineInterface().getRadioInfo().getPlayList()
				.getSelectedTrack().getTrackId() : 0);
	}

	/**
	 * Returns null when the resource cannot be loaded as an AnimationDrawable.
	 */
	public AnimationDrawable getPlayingStateDrawable() {
		AnimationDrawable drawable = null;
		try {
			drawable = (AnimationDrawable) getResources().getDrawable(
					R.anim.playing_state);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		return drawable;
	}

	/**
	 * Refreshes the play button and the mode display, then, when the player is on this channel,
	 * makes sure the lyric view has lyrics for the selected track.
	 */
	public void flushViews(boolean changePlayBtn) {
		try {
			setPlayState();
			setPlaymode();
			if (isPlayingRadio()) {
				PlayListItem selectedItem = LhbApplication.getInstance()
						.getPlayerEngineInterface().getPlayList()
						.getSelectedTrack();
				// If the track already has lyric text, has a local lyric path or is flagged as
				// having no lyrics, no server query is needed; getLrcFromSD still runs to set the
				// local path.
				if ((selectedItem.getLrc() != null && selectedItem.getLrc()
						.length() != 0) || (selectedItem.getLocalLyricUrl() != null && selectedItem
						.getLocalLyricUrl().length() != 0) || (!selectedItem
						.isHasLrc())) {
					try {
						getLrcFromSD();
						mHandler.post(mUpdateLrc);
					} catch (Exception e1) {
					}
				} else if (getLrcFromSD()) {
					mHandler.post(mUpdateLrc);
				} else {
					// 本地没有歌词文件,从服务器查询歌词并写入本地
					new Thread() {
						public void run() {
							try {
								PlayListItem selectedItem = LhbApplication
										.getInstance().getPlayerEngineInterface()
										.getPlayList().getSelectedTrack();
								PlayListItem temp = LhbApplication
										.getInstance().getRadioApi().queryTrackInfo(
										LhbApplication.getInstance().getUserId(),
										selectedItem.getTrackId());
								if (temp != null) {
									selectedItem.setLrc(temp.getLrc());
									writeLrc2SD();
								}
							} catch (Exception e) {
							}
						}
					}.start();
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Shows the play mode from the player's RadioInfo, or from this activity's radio when the
	 * player has none. Mode 0 shows the one-loop icon, 2 random, 3 all-loop, and every other
	 * value, 1 included, the sequence icon.
	 */
	private void setPlaymode() {
		try {
			RadioInfo ri = LhbApplication.getInstance()
					.getPlayerEngineInterface().getRadioInfo();
			if (ri != null) {
				if (ri.getPlaymode() == 0) {
					iv_mode.setImageResource(R.drawable.ic_player_one_loop);
					tv_mode.setText("单曲");
				} else if (ri.getPlaymode() == 2) {
					iv_mode.setImageResource(R.drawable.ic_player_random);
					tv_mode.setText("随机");
				} else if (ri.getPlaymode() == 3) {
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
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Looks for "title-singer.lrc" first in the Buff folder and then in the Download folder under
	 * BASE_PATH. For title "A" and singer "B" the name is "A-B.lrc". It sets the track's local
	 * lyric path as a side effect and returns false when neither folder holds the file.
	 */
	private boolean getLrcFromSD() {
		boolean found = true;
		PlayListItem selectedItem = LhbApplication.getInstance()
				.getPlayerEngineInterface().getPlayList().getSelectedTrack();
		String title = selectedItem.getTitle();
		String singer = selectedItem.getCreator();
		String lrcName = title + "-" + singer + ".lrc";
		String buffer_path = LhbConstant.BASE_PATH + "Buff/";
		File f = new File(buffer_path, lrcName);
		// isInsideDir rejects a name whose title or singer would make the path resolve outside the
		// folder, such as one containing "../".
		if (f.exists() && isInsideDir(buffer_path, f)) {
			selectedItem.setLocalLyricUrl(buffer_path + lrcName);
		} else {
			String download_path = LhbConstant.BASE_PATH + "Download/";
			File f2 = new File(download_path, lrcName);
			if (f2.exists() && isInsideDir(download_path, f2)) {
				selectedItem.setLocalLyricUrl(download_path + lrcName);
			} else {
				found = false;
			}
		}
		return found;
	}

	/**
	 * Compares canonical paths. The trailing separator keeps a sibling folder like "Buff2" from
	 * matching "Buff", and the folder itself does not count as inside. Any IOException gives
	 * false.
	 */
	private static boolean isInsideDir(String dir, File file) {
		try {
			String base = new File(dir).getCanonicalPath();
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs on the Timer's own thread every 100 ms: it moves the lyric index to the playback
	 * position and posts the redraw, because view invalidation belongs on the UI thread.
	 */
	class LyricTimer extends TimerTask {
		@Override
		public void run() {
			mLyricView.updateIndex(LhbApplication.getInstance()
					.getPlayerEngineInterface().getCurrentPosition());
			mHandler.post(mUpdateLyric);
		}
	}

	/**
	 * Called from the lyric-fetch thread. It writes the track's lyric text to disk only when no
	 * local lyric path is set yet, then points the track at the file and posts a lyric refresh.
	 */
	private void writeLrc2SD() {
		try {
			PlayListItem selectedItem = LhbApplication.getInstance()
					.getPlayerEngineInterface().getPlayList().getSelectedTrack();
			if (selectedItem.getLocalLyricUrl() == null
					|| selectedItem.getLocalLyricUrl().length() == 0) {
				String lrc = selectedItem.getLrc();
				if (lrc != null && lrc.length() > 0) {
					String path = LhbConstant.BASE_PATH + "Buff/";
					// Lyrics go next to the audio: into Download when the local audio path
					// contains "Download/", otherwise into Buff.
					if (selectedItem.getLocalUrl().contains("Download/")) {
						path = LhbConstant.BASE_PATH + "Download/";
					}
					String title = selectedItem.getTitle();
					String singer = selectedItem.getCreator();
					String lrcName = title + "-" + singer + ".lrc";
					File lrcFile = new File(path, lrcName);
					if (!isInsideDir(path, lrcFile)) {
						return;
					}
					FileOutputStream f;
					try {
						f = new FileOutputStream(lrcFile);
						try {
							// getBytes() uses the platform default charset.
							f.write(lrc.getBytes(), 0, lrc.getBytes().length);
						} finally {
							// The stream is closed even when the write fails; the IOException is
							// then logged and the lyric path is left unset.
							f.close();
						}
						LhbApplication.getInstance()
								.getPlayerEngineInterface().getPlayList()
								.getSelectedTrack()
								.setLocalLyricUrl(path + lrcName);
						getLrcFromSD();
						mHandler.post(mUpdateLrc);
					} catch (IOException e) {
						LogUtil.e("", "FlushViews Error", e);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reloads the lyric view for the player's current track; posted after a lyric file is found or
	 * written.
	 */
	Runnable mUpdateLrc = new Runnable() {
		@Override
		public void run() {
			try {
				PlayListItem selectedItem = LhbApplication.getInstance()
						.getPlayerEngineInterface().getPlayList()
						.getSelectedTrack();
				mLyricView.initLyric(selectedItem);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Redraws the lyric view; posted by LyricTimer on every tick.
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

	public void initPlayer() {
		flushViews(true);
	}

	/**
	 * Creates the timer as a daemon thread. The two null checks keep a second LyricTimer from
	 * being scheduled on a repeat call.
	 */
	public void initTimerOrHandle() {
		if (isPlayingRadio()) {
			if (mTimer == null) {
				mTimer = new Timer(true);
				long sleeptime = 100;
				try {
					if (mLyricTimer == null) {
						mLyricTimer = new LyricTimer();
						mTimer.schedule(mLyricTimer, 0, sleeptime);
					}
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
			}
		}
	}

	/**
	 * Each click flips between the song list and the lyric view, and the button shows the icon and
	 * label of the view it will switch to.
	 */
	private View.OnClickListener lrc_listener = new View.OnClickListener() {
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
	 * When the player is on this channel, the button toggles pause and play, and a pause is
	 * recorded as user-initiated. Otherwise it loads this channel into the player, but only if its
	 * playlist has items.
	 */
	private void playCurrentRadio() {
		try {
			if (isPlayingRadio()) {
				if (LhbApplication.getInstance().getPlayerEngineInterface()
						.isPlaying()) {
					LhbApplication.getInstance().setUserPaused(true);
					LhbApplication.getInstance().getPlayerEngineInterface()
							.pause();
					setPlayState();
				} else {
					LhbApplication.getInstance().getPlayerEngineInterface()
							.play();
					setPlayState();
				}
			} else {
				if (radio != null && radio.getPlayList() != null
						&& !radio.getPlayList().isEmpty()) {
					LhbApplication.getInstance().getPlayerEngineInterface()
							.pause();
					LhbApplication.getInstance().getPlayerEngineInterface()
							.openRadio(radio);
					LhbApplication.getInstance().getPlayerEngineInterface()
							.play();
					Toast.makeText(
							getApplicationContext(),
							"正在缓冲，音乐马上就来",
							Toast.LENGTH_SHORT).show();
					setPlayState();
				} else {
					Toast.makeText(getApplicationContext(), "频道没有歌单",
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Asks before ending the live broadcast; only a confirm ends it and then runs the same logic
	 * as the play button.
	 */
	private void EndLiveAndPlayRadio() {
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
	 * Same confirmation as EndLiveAndPlayTrack's sibling, but a confirm then plays the tapped
	 * track at pos.
	 */
	private void EndLiveAndPlayTrack(final int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ApplicationUtil.endCurrentLive();
				playMusic(pos);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Does nothing unless the player is on this channel. Example: with 5 tracks and index 4
	 * selected, modes 0 and 1 show the last-track toast, while modes 2 and 3 go to next. A click
	 * while the current track is not prepared is ignored.
	 */
	private View.OnClickListener next_listener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (isPlayingRadio()) {
					if (LhbApplication.getInstance().getPlayerEngineInterface()
							.getPlayList().getSize() == 1) {
						ToastUtil.showMessage(mActivity, 
								"播放列表只有一首歌,无法下一首", Toast.LENGTH_SHORT);
					} else if (LhbApplication
							.getInstance()
							.getPlayerEngineInterface()
							.getPlayList()
							.getSelectedIndex() == LhbApplication.getInstance()
							.getPlayerEngineInterface().getPlayList().getSize() - 1
							&& (LhbApplication.getInstance().getPlayerEngineInterface()
									.getRadioInfo().getPlaymode() == 0 || LhbApplication
									.getInstance().getPlayerEngineInterface()
									.getRadioInfo().getPlaymode() == 1)) {
						ToastUtil.showMessage(mActivity, "已经是最后一首歌了哦",
								Toast.LENGTH_SHORT);
					} else if (LhbApplication
									.getInstance()
									.getPlayerEngineInterface()
									.getPlayList()
									.getSelectedTrack()
									.isPrepared()) {
						LogUtil.d(this.getClass().getName(), "点击下一首："+System.currentTimeMillis());
						LhbApplication.getInstance()
								.getPlayerEngineInterface().next();
					}
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Unlike next, the prepared check comes before the first-track check. At index 0, modes 0 and
	 * 1 show a toast and other modes call prev.
	 */
	public View.OnClickListener onClickPrev = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (isPlayingRadio()) {
					if (LhbApplication.getInstance().getPlayerEngineInterface()
							.getPlayList().getSize() == 1) {
						ToastUtil.showMessage(mActivity, 
								"播放列表只有一首歌,无法上一首", Toast.LENGTH_SHORT);
					} else if (LhbApplication
									.getInstance()
									.getPlayerEngineInterface().getPlayList()
									.getSelectedTrack().isPrepared()) {
						if (LhbApplication
								.getInstance()
								.getPlayerEngineInterface()
								.getPlayList()
								.getSelectedIndex() == 0
								&& (LhbApplication.getInstance().getPlayerEngineInterface()
										.getRadioInfo().getPlaymode() == 0 || LhbApplication
										.getInstance().getPlayerEngineInterface()
										.getRadioInfo().getPlaymode() == 1)) {
							ToastUtil.showMessage(mActivity, "已经是第一首歌了哦",
									Toast.LENGTH_SHORT);
						} else {
							LhbApplication.getInstance()
									.getPlayerEngineInterface().prev();
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * A running live broadcast must be ended, after confirmation, before the radio plays.
	 */
	public View.OnClickListener onClickPause = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (LhbApplication.getInstance().isLiving()) {
					EndLiveAndPlayRadio();
				} else {
					playCurrentRadio();
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Cycles the player's mode 1, 0, 2, 3 and back to 1; any other value goes to 1. The icons
	 * match the mapping in setPlaymode. With no RadioInfo in the player, the exception is only
	 * logged.
	 */
	public View.OnClickListener onClickSingleTrack = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (singleTrackToast != null) {
					singleTrackToast.cancel();
				}
				if (LhbApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getPlaymode() == 1) {
					LhbApplication.getInstance().getPlayerEngineInterface()
							.getRadioInfo().setPlaymode(0);
					iv_mode.setImageResource(R.drawable.ic_player_one_loop);
					tv_mode.setText("单曲");
				} else if (LhbApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo().getPlaymode() == 0) {
					LhbApplication.getInstance().getPlayerEngineInterface()
							.getRadioInfo().setPlaymode(2);
					iv_mode.setImageResource(R.drawable.ic_player_random);
					tv_mode.setText("随机");
				} else if (LhbApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo().getPlaymode() == 2) {
					LhbApplication.getInstance().getPlayerEngineInterface()
							.getRadioInfo().setPlaymode(3);
					iv_mode.setImageResource(R.drawable.ic_player_all_loop);
					tv_mode.setText("循环");
				} else {
					LhbApplication.getInstance().getPlayerEngineInterface()
							.getRadioInfo().setPlaymode(1);
					iv_mode.setImageResource(R.drawable.ic_player_sequence);
					tv_mode.setText("顺序");
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Closes the operation box on every row, clears isOpenMap and redraws.
	 */
	private void closeAllBox() {
		try {
			for (int i = 0; i < songListData.size(); i++) {
				HashMap<String, Object> map = songListData.get(i);
				map.put("llOperateBox", "gone");
				map.put("ivMoreImg", R.drawable.edit_arrow);
			}
			songListAdapter.notifyDataSetChanged();
			isOpenMap.clear();
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	private View.OnClickListener back_listener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				mActivity.finish();
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Shows the pause button only when the player is on this channel and playing; every other case
	 * shows the play button.
	 */
	private void setPlayState() {
		try {
			if (isPlayingRadio()) {
				if (LhbApplication.getInstance().getPlayerEngineInterface()
						.isPlaying()) {
					setPlayView();
				} else {
					setPauseView();
				}
			} else {
				setPauseView();
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	private void setPlayView() {
		try {
			iv_play.setImageResource(R.drawable.ic_player_pause);
			tv_play.setText("暂停");
			tv_play.setTextColor(getResources().getColor(
					R.color.playercontrollerbar_pause_textcolor));
		} catch (OutOfMemoryError e) {
			LogUtil.d(this.getClass().getName(), "", e);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	private void setPauseView() {
		try {
			iv_play.setImageResource(R.drawable.ic_player_play);
			tv_play.setText("播放");
			tv_play.setTextColor(getResources().getColor(
					R.color.playercontrollerbar_textcolor));
		} catch (OutOfMemoryError e) {
			LogUtil.d(this.getClass().getName(), "", e);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Toggles the tapped row's operation box, keyed by trackId; position is used directly as an
	 * index into songListData.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				try {
					HashMap<String, Object> map = songListData.get(position);
					int trackId = (Integer) (map.get("trackId"));
					if (isOpenMap.get(trackId) != null
							&& 1 == isOpenMap.get(trackId)) {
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
					LogUtil.d(this.getClass().getName(), "", e);
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Registered in init without a Handler, so onReceive runs on the main thread and can change
	 * the row maps and the adapter directly.
	 */
	BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase("change_to_pause_btn")) {
					flushViews(true);
				} else if (intent.getAction().equalsIgnoreCase(
						"songname_hightlight")) {
					// Recomputes every row: the playing track gets the icon and the coloured
					// title, the others get their plain title and number. Here the number comes
					// from the loop index i.
					if (songListData != null && songListData.size() > 0) {
						try {
							for (int i = 0; i < songListData.size(); i++) {
								PlayListItem item = (PlayListItem) (songListData
										.get(i).get("object"));
								if (getCurrentPlayListTrackId() == item
										.getTrackId()) {
									songListData.get(i).put("ivPlayState",
											R.drawable.play_state_a);
									songListData.get(i).put("tvTrackNo",
											"[visibility:]gone");
									String title = item.getTitle();
									SpannableStringBuilder ssb = new SpannableStringBuilder(
											title);
									ssb.setSpan(
											font_gray,
											0,
											title.length(),
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									songListData.get(i)
											.put("tvTrackTitle", ssb);
								} else {
									songListData.get(i).put("tvTrackTitle",
											item.getTitle());
									songListData.get(i).put("ivPlayState",
											"gone");
									if (i <= 8) {
										songListData.get(i).put("tvTrackNo",
												"0" + (i + 1));
									} else {
										songListData.get(i).put("tvTrackNo",
												(i + 1) + "");
									}
								}
							}
							if (songListAdapter != null) {
								songListAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							LogUtil.d(this.getClass().getName(), "", e);
						}
					}

				} else if (intent.getAction().equalsIgnoreCase(
						"download_success")) {
					try {
						// A trackId of 0, which is also the default when the extra is missing, is
						// ignored. Only the first matching row is relabelled.
						int trackId = intent.getIntExtra("trackId", 0);
						if (trackId != 0) {
							for (int i = 0; i < songListData.size(); i++) {
								PlayListItem item = (PlayListItem) (songListData
										.get(i).get("object"));
								if (trackId == item.getTrackId()) {
									songListData.get(i).put(
											"iv_download_states", "已下载");
									songListData.get(i).put(
											"download_states_bg",
											new BackgroundColor(Color.RED));
									break;
								}
							}
							if (songListAdapter != null) {
								songListAdapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(), "", e);
					}
				} else if (intent.getAction().equalsIgnoreCase("download_fail")) {
					try {
						int trackId = intent.getIntExtra("trackId", 0);
						if (trackId != 0) {
							for (int i = 0; i < songListData.size(); i++) {
								PlayListItem item = (PlayListItem) (songListData
										.get(i).get("object"));
								// On failure the row's label is hidden and its download button is
								// active again, with a fresh DownloadListener bound to the row's
								// current index.
								if (trackId == item.getTrackId()) {
									songListData.get(i).put(
											"iv_download_states", "[visibility:]gone");
									songListData.get(i).put(
											"iv_list_download",
											R.drawable.ic_download_normal);
									songListData.get(i).put(
											"rl_list_download",
											new DownloadListener(item, i));
									break;

								}
							}
							if (songListAdapter != null) {
								songListAdapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(), "", e);
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Bound to one row; pos lets downloadSong update that row's map after the user confirms.
	 */
	class DownloadListener implements View.OnClickListener {
		private PlayListItem item;
		private int pos;

		public DownloadListener(PlayListItem item, int pos) {
			this.item = item;
			this.pos = pos;
		}

		public void onClick(View v) {
			downloadSong(item, pos);
		}
	}

	/**
	 * Plays the row at pos, first asking to end a live broadcast if one is running.
	 */
	class PlayListener implements View.OnClickListener {
		private int pos;

		public PlayListener(int pos) {
			this.pos = pos;
		}

		public void onClick(View v) {
			try {
				if (LhbApplication.getInstance().isLiving()) {
					EndLiveAndPlayTrack(pos);
				} else {
					playMusic(pos);
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
	}

	class ShareListener implements View.OnClickListener {
		private PlayListItem item;

		public ShareListener(PlayListItem item) {
			this.item = item;
		}

		public void onClick(View v) {
			onShareClick(item);
		}
	}

	/**
	 * Adds the track to a radio unless its download permission is 1.
	 */
	class CollectListener implements View.OnClickListener {
		private PlayListItem item;

		public CollectListener(PlayListItem item) {
			this.item = item;
		}

		public void onClick(View v) {
			try {
				if (item.getDownPermission() == 1) {
					Toast.makeText(getApplicationContext(), "该歌曲用户设置了不允许收录",
							Toast.LENGTH_SHORT).show();
				} else {
					LhbApplication.getInstance()
							.addMusic2Radio(mActivity, item);
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Placed on rows already downloaded or queued so that clicking the download button does
	 * nothing.
	 */
	class ForbitDownloadListener implements View.OnClickListener {
		public void onClick(View v) {
		}
	}

	/**
	 * Same toggle as onItemClickListener, but the row index is the one captured when the row was
	 * built.
	 */
	class OnToOperateListener implements View.OnClickListener {
		private int pos;
		private int trackId;

		public OnToOperateListener(int pos, int trackId) {
			this.pos = pos;
			this.trackId = trackId;
		}

		public void onClick(View v) {
			try {
				HashMap<String, Object> map = songListData.get(pos);
				if (isOpenMap.get(trackId) != null
						&& 1 == isOpenMap.get(trackId)) {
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
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Adds the footer with the given text. The view is inflated once and removed before it is
	 * re-added, so the list never holds it twice. A click listener is attached only for the
	 * next-page text.
	 */
	private void initNextPageView(String strDesc) {
		try {
			if (nextPageView == null) {
				nextPageView = inflater.inflate(R.layout.nextpage_item, null);
			} else {
				lv_songs.removeFooterView(nextPageView);
			}

			TextView desc = (TextView) nextPageView
					.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);

			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (isRemain) {
							// Guards against double clicks; the flag is set here and cleared by a
							// Runnable posted from the thread's finally block, so both happen on
							// the UI thread.
							if (isQueryingPage) {
								return;
							}
							isQueryingPage = true;
							TextView desc = (TextView) nextPageView
									.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);

							new Thread() {
								public void run() {
									try {
										int pageSize = 50;
										// page moves forward before the request and moves back
										// only when the result is null; an empty page keeps the
										// new number, but getRadioList has already set isRemain to
										// false.
										page += 1;
										RadioInfo newRadio = getRadioList(page, pageSize);
										if ((newRadio != null) && (newRadio.getPlayList() != null) && (newRadio.getPlayList().getSize() > 0)) {
											ArrayList<PlayListItem> newItems = newRadio.getPlayList().getItems();
											// The new page is appended to playItems, so
											// setSongListAdapter adds rows only for these items to
											// songListData. index keeps counting, so after a first
											// page of 50 rows the next page starts at "51".
											for (int i = 0; i < newItems.size(); ++i) {
												playItems.add(newItems.get(i));
											}
											mHandler.post(setSongListAdapter);
										} else if (newRadio == null) {
											page -= 1;
										}
									} finally {
										mHandler.post(new Runnable() {
											public void run() {
												isQueryingPage = false;
											}
										});
									}
								}

							}.start();
						} else {
							// With no pages left, a click switches the footer to its last-page
							// text.
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}

			lv_songs.addFooterView(nextPageView);
		} catch (Exception ex) {
			LogUtil.d(this.getClass().getName(), "", ex);

		}

	}

	Runnable NextPageView_Last = new Runnable() {
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	/**
	 * Called off the UI thread. A null or empty result sets isRemain to false and posts the
	 * last-page footer. Service and network errors post a failure toast, other exceptions are only
	 * logged, and every exception returns null without changing isRemain.
	 */
	private RadioInfo getRadioList(int page, int pageSize) {
		RadioInfo info = null;
		try {
			info = LhbApplication.getInstance().getPersonalRadioApi().queryRadioInfo(LhbApplication.getInstance().getUserId(), radioId, 0, page, pageSize);
			if ((info==null)||(info.getPlayList() == null) || (info.getPlayList().getSize() == 0)) {
			    isRemain = false;	
				mHandler.post(NextPageView_Last);
			}
			else
			  isRemain = true;	

		} catch (LhbException e) {
			msgException = e.getDesc();
			mHandler.post(failedRunnable);
		} catch (IOException e) {
		    msgException="你的网络不给力，请稍后再试!";
		    mHandler.post(failedRunnable);
		}
		catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		return info;
	}
	
    private String msgException="";
	/**
	 * Shows a toast only when getRadioList has stored a non-empty message.
	 */
	private Runnable failedRunnable = new Runnable() {
		public void run() {
			if (msgException.length() > 0)
				Toast.makeText(mActivity,"失败:"+msgException, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Undoes the setup from init and initTimerOrHandle: it unregisters the receiver, cancels the
	 * timer and its task, and releases the adapter. super.onDestroy runs last.
	 */
	@Override
	protected void onDestroy() {
		try {
			this.unregisterReceiver(bcReceiver);
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (mLyricTimer != null) {
				mLyricTimer.cancel();
				mLyricTimer = null;
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		try {
			if (songListAdapter != null) {
				songListAdapter.release();
				songListAdapter = null;
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}
	
	/**
	 * True only when the player's current RadioInfo has this screen's radioId; the play, next,
	 * previous and lyric logic all depend on this check.
	 */
	private boolean isPlayingRadio(){
		return LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null
				&& LhbApplication.getInstance().getPlayerEngineInterface()
						.getRadioInfo().getRadioId() == radioId;
	}
}
