/*
 * Lets the user search or browse songs, pick some, and add them either to the live DJ radio's
 * playlist or to the channel playlist being edited, both held by the application object. A
 * background thread fetches a page through getPlayList, whose source is chosen by the intent's
 * type extra, and posts the items to mHandler. On the main thread, showSearchResult turns them
 * into row maps in songData for a CommonAdapter. Tapping a row's icon toggles the song in
 * tempListItems, and save writes those picks into the target list chosen by actionType, broadcasts
 * an action and finishes. Only keyword search (type 0) shows a footer for fetching further pages.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.UploadListMode;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ChannelSearchMusicResultActivity extends BaseFragmentActivity {

	private EditText searchbox;
	private ImageButton searchbtn;
	private ImageButton btn_clearsearch;
	/**
	 * One-based page counter, reset to 1 by every first-page fetch, raised by the footer's
	 * next-page thread and lowered again when that fetch returns null.
	 */
	private int page = 1;
	/**
	 * Passed to the upload-list and radio queries on the first fetch; the footer's next-page fetch
	 * passes 20 instead.
	 */
	private int pageSize = 50;
	private ListView lv_song;
	/**
	 * One map per shown row, holding the adapter's keys plus trackId, item and status (0 unpicked,
	 * 1 picked); pages are appended so numbering continues.
	 */
	private ArrayList<HashMap<String, Object>> songData = new ArrayList<HashMap<String, Object>>();
	private CommonAdapter songListAdapter;
	private Context mContext;
	private int type;
	private int radioId;
	private int userId;
	private TextView tv_msg;
	private static int limitLevel = 15;
	private ProgressBar loadDataProgressBar;
	/**
	 * Song limit for the edited channel, read in onCreate and checked only when actionType is
	 * neither 10 nor 11.
	 */
	private int limitSize = 0;
	private TextView tv_midTitle;
	private ImageView homeView;
	private TextView tv_save;
	/**
	 * Songs picked on this screen and not yet saved; created lazily by updateTempListItems and
	 * consumed by save.
	 */
	private ArrayList<PlayListItem> tempListItems;
	/**
	 * Where save starts inserting into the edited channel list; it moves one further per item so
	 * the picks keep their order.
	 */
	private int insertPos;
	private String title;
	/**
	 * 10 appends to the live playlist, 11 inserts after insertIndex in it, and any other value
	 * (default -1) targets the edited channel list.
	 */
	private short actionType;
	/**
	 * For actionType 11, the live item after which the picks go in; -1 puts them at the front.
	 */
	private int insertIndex;
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	private View nextPageView = null;
	/**
	 * Runs on the main thread: what -1 carries an error text to toast and hides the spinner, what
	 * 1 carries a possibly null item list for showSearchResult.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				loadDataProgressBar.setVisibility(View.GONE);
				ToastUtil.showMessage(mContext, msg.obj + "");
				break;
			case 1:
				showSearchResult((ArrayList<PlayListItem>) msg.obj);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * After confirmation, clears the temporary edited-channel data in the application and passes
	 * the application's navigation key to ScreenManager.finishNavigationActivity.
	 */
	public View.OnClickListener homeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage("你确定要放弃正在编辑的的频道吗？");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					LhbApplication.getInstance().clearTempEditRadioData();
					int toMainHome = LhbApplication.getInstance().getNavigationKey();
					ScreenManager.finishNavigationActivity(toMainHome);
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	};
	View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			save();
		}
	};

	/**
	 * With no picks it only finishes. Otherwise the target list and the broadcast action string
	 * are chosen together, and the action is sent before finishing. An exception anywhere is
	 * logged and leaves the screen open, because finish is inside the try.
	 */
	public void save() {
		try {
			if (tempListItems != null && tempListItems.size() > 0) {
				String action;
				Intent intent = new Intent();

				if (actionType == 10) {
					action = "intentAddPlayListItem";
					addLivePlayList(0, tempListItems);
				} else if (actionType == 11) {
					action = "intentInsertPlayListItem";
					if (insertIndex != -1) {
						// Example: insertIndex 3 puts the first pick at 4 and the next at 5, so
						// they follow the chosen item in picking order.
						addLivePlayList(insertIndex + 1, tempListItems);
					} else {
						addLivePlayList(0, tempListItems);
					}
				} else {
					action = "refresh_temp_radio_list";
					// The edited list is shared through the application object; if none exists, a
					// new one is registered there before inserting, so the picks are visible to
					// whoever reads it next.
					ArrayList<PlayListItem> addedList = LhbApplication.getInstance().getEditChannelPlayList();
					if (addedList == null) {
						addedList = new ArrayList<PlayListItem>();
						LhbApplication.getInstance().setEditChannelPlayList(addedList);
					}
					for (PlayListItem item : tempListItems) {
						// ArrayList.add needs 0 <= insertPos <= size; insertPos comes from the
						// insertPosition extra, default 0.
						addedList.add(insertPos, item);
						insertPos++;
					}
				}
				intent.setAction(action);
				sendBroadcast(intent);
			}
			finish();
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	/**
	 * Does nothing unless a DJ is live. A missing or empty live playlist is filled with addAll.
	 * Otherwise the picked items go in from the index on, in picking order.
	 */
	private void addLivePlayList(int index, ArrayList<PlayListItem> items) {
		try {
			if (LhbApplication.getInstance().isDJLiving()) {
				if (LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getPlayList() == null) {
					PlayList pl = new PlayList();
					pl.addAll(items);
					LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().setPlayList(pl);
				} else if (LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getPlayList() != null
						&& (LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getPlayList().getItems() == null || LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getPlayList().getItems().size() == 0)) {
					LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getPlayList().addAll(items);
				} else {
					for (PlayListItem item : tempListItems) {
						LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getPlayList().addItem(item, index);
						index++;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.channel_search_result);
		// mContext is set before the base onCreate and before any listener or dialog that uses it.
		mContext = this;
		super.onCreate(savedInstanceState, this);

		Intent in = this.getIntent();

		initSearchbar();
		// Precondition: the launching intent carries extras, since getExtras returns null when it
		// has none.
		if (in.getExtras().containsKey("content")) {
			searchbox.setText(in.getStringExtra("content"));
		}

		actionType = in.getShortExtra("actionType", (short) -1);
		insertIndex = in.getIntExtra("insertIndex", -1);
		lv_song = (ListView) findViewById(R.id.lv_song);
		lv_song.setVisibility(View.GONE);
		lv_song.setClickable(false);
		if (getIntent().getStringExtra("content") != null) {
			searchbox.setText(getIntent().getStringExtra("content"));
		}

		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("歌曲列表");
		tv_save = (TextView) findViewById(R.id.tv_rightOperation);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
		tv_save.setText("确定");
		tv_save.setVisibility(View.VISIBLE);
		tv_save.setOnClickListener(saveClickListener);
		loadDataProgressBar = (ProgressBar) this.findViewById(R.id.progressbar);
		// Selects the source in getPlayList: 1 the user's uploads, 0 keyword search, 6 a radio's
		// list, 4 and -101 local database lists.
		type = getIntent().getIntExtra("type", 0);
		userId = LhbApplication.getInstance().getUserId();
		radioId = getIntent().getIntExtra("radioId", 0);

		insertPos = getIntent().getIntExtra("insertPosition", 0);
		homeView = (ImageView) findViewById(R.id.iv_back);
		homeView.setOnClickListener(homeClick);
		limitSize = LhbApplication.getInstance().getRadioAddMusicLimit();

		// The first fetch starts as soon as views are bound; for type 0 it searches with the text
		// taken from the content extra.
		searchFromServer();
	}

	public void initSearchbar() {
		searchbtn = (ImageButton) this.findViewById(R.id.searchbtn);
		searchbox = (EditText) this.findViewById(R.id.searchbox);
		btn_clearsearch = (ImageButton) findViewById(R.id.btn_clearsearch);
		btn_clearsearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchbox.setText("");
			}
		});
		// Forces keyword mode, returns to page 1 and drops old rows and the adapter, so
		// showSearchResult builds a fresh adapter; tempListItems is kept.
		searchbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				type = 0;
				searchbox.getText().toString();
				page = 1;
				songData = new ArrayList<HashMap<String, Object>>();
				songListAdapter = null;
				searchFromServer();
			}
		});
	}

	/**
	 * Fetches page 1 off the main thread and sends the result as what 1 even when it is null, so
	 * showSearchResult still hides the spinner and shows the empty message.
	 */
	public void searchFromServer() {
		loadDataProgressBar.setVisibility(View.VISIBLE);

		new Thread() {
			public void run() {
				try {
					page = 1;
					PlayList playlist = getPlayList(page, pageSize);
					ArrayList<PlayListItem> playListItems = null;
					if (playlist != null) {
						playListItems = playlist.getItems();
					}
					Message m = new Message();
					m.what = 1;
					m.obj = playListItems;
					mHandler.sendMessage(m);
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
			}
		}.start();
	}

	/**
	 * Queries the source for the current type and returns null for unlisted types, for type 6 with
	 * radioId 0 or less, and after any failure. For keyword search it also records whether more
	 * pages remain. LhbException and IOException reach the user through a what -1 message; other
	 * exceptions are only logged.
	 */
	private PlayList getPlayList(int page, int pageSize) {
		PlayList playList = null;
		try {
			String editTextContent;
			editTextContent = searchbox.getText().toString();

			if (type == 1) {
				UploadListMode uploadListMode = LhbApplication.getInstance().getFileUpdateApi().queryUploadList(userId, page, pageSize);
				if (uploadListMode != null) {
					playList = uploadListMode.getPlaylist();
				}
			} else if (type == 0) {
				// The search query takes only the page number, so the pageSize argument has no
				// effect in keyword mode.
				playList = LhbApplication.getInstance().getSearchApi().queryFromServer(editTextContent, page);
			} else if (type == 6 && radioId > 0) {
				// Passes fixed values rather than the page argument, so every call asks for the
				// same part of the radio's list.
				RadioInfo radioInfo = LhbApplication.getInstance().getPersonalRadioApi().queryRadioInfo(userId, radioId, 1, 1, pageSize);
				playList = radioInfo.getPlayList();
			} else if (type == 4) {
				playList = LhbApplication.getInstance().getDatabaseInterface().loadPlaylist((short) -2);
			} else if (type == -101) {
				// Tries loadLocalMusicPlayList(false) first and falls back to true only when that
				// returns nothing.
				playList = LhbApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(false);
				if (playList == null || playList.getSize() == 0) {
					playList = LhbApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(true);
				}
			}
			if (type == 0) {
				if (playList == null || playList.getSize() == 0) {
					isRemain = false;
					// Posted because getPlayList runs on a worker thread while the footer must be
					// changed on the main thread.
					mHandler.post(NextPageView_Last);
				} else {
					isRemain = true;
				}
			}
			return playList;
		} catch (LhbException e) {
			Message m = new Message();
			m.what = -1;
			m.obj = e.getDesc();
			mHandler.sendMessage(m);
		} catch (IOException e) {
			Message m = new Message();
			m.what = -1;
			m.obj = "网络不给力，稍后再试！";
			mHandler.sendMessage(m);
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		return null;
	}

	/**
	 * Appends one row per item, numbered after the rows already shown and marked by whether the
	 * song is already in the target list or already picked here. It then creates or refreshes the
	 * adapter and sets the ListView's height from the row count.
	 */
	public void showSearchResult(ArrayList<PlayListItem> playListItems) {
		try {
			loadDataProgressBar.setVisibility(View.GONE);
			if (playListItems != null && playListItems.size() > 0) {
				int startIndex;
				if (songData.size() == 0) {
					startIndex = 0;
				} else {
					startIndex = songData.size();
				}
				for (PlayListItem item : playListItems) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					// Numbers are one-based and zero-padded below 10: on an empty list the first
					// items become "01", "02", "03"; with 12 rows shown the next is "13".
					if (++startIndex <= 9) {
						map.put("tvTrackNo", "0" + startIndex);
					} else {
						map.put("tvTrackNo", startIndex + "");
					}
					map.put("tvTrackTitle", item.getTitle());
					map.put("tvTrackCreator", item.getCreator());
					map.put("trackId", item.getTrackId());
					map.put("item", item);

					boolean f = false;
					ArrayList<PlayListItem> addedList = null;
					// Chooses the list to check the same way save chooses its target: the live
					// playlist for 10 and 11, the edited channel list otherwise.
					if (actionType == 10 || actionType == 11) {
						if (LhbApplication.getInstance().isDJLiving() && LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getPlayList() != null) {
							addedList = LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getPlayList().getItems();
						}
					} else {
						addedList = LhbApplication.getInstance().getEditChannelPlayList();
					}
					if (addedList != null && addedList.size() > 0) {
						for (PlayListItem pl : addedList) {
							if (pl.getTrackId() == item.getTrackId()) {
								f = true;
								break;
							}
						}
					}
					// Songs already in the target list show as picked but get a listener that only
					// disables the tapped view, so they cannot be unpicked here.
					if (f) {
						map.put("checked", R.drawable.icon_deletesongs);
						map.put("status", 1);
						map.put("ivMoreImg", new NotClick2List());
					} else if (isTempPicked(item)) {
						// Already picked on this screen: shown as picked and can still be toggled.
						map.put("checked", R.drawable.icon_deletesongs);
						map.put("status", 1);
						map.put("ivMoreImg", new OnClick2List(map));
					} else {
						map.put("checked", R.drawable.icon_addsong2);
						map.put("status", 0);
						map.put("ivMoreImg", new OnClick2List(map));
					}
					songData.add(map);
				}
				// The footer is re-added only in keyword mode and only when this page had items.
				if (type == 0) {
					initNextPageView(NEXT_PAGE);
				}
			}

			if (songListAdapter == null) {
				// Both ivMoreImg and checked are bound to R.id.iv_check, so the listener and the
				// picked/unpicked icon share one view.
				songListAdapter = new CommonAdapter(mContext, songData, R.layout.simple_playlist_item, new String[] { "tvTrackNo", "tvTrackTitle", "tvTrackCreator", "ivMoreImg", "checked" }, new int[] { R.id.tvTrackNo, R.id.tvTrackTitle, R.id.tvTrackCreator, R.id.iv_check, R.id.iv_check }, R.layout.simple_playlist_item);
				lv_song.setAdapter(songListAdapter);
			} else {
				songListAdapter.notifyDataSetChanged();
			}

			if (songData != null && songData.size() > 0) {
				tv_msg.setVisibility(View.GONE);
				// Measures the first row to get a row height. The list is sized for one row more
				// than songData holds: 50 rows of 60 px with 1 px dividers give 51 × 61 = 3111 px.
				View viewItem = songListAdapter.getView(0, null, lv_song);
				viewItem.measure(0, 0);
				int height = (songData.size() + 1) * (viewItem.getMeasuredHeight() + lv_song.getDividerHeight());
				lv_song.getLayoutParams().height = height;

				lv_song.setVisibility(View.VISIBLE);
			} else {
				tv_msg.setVisibility(View.VISIBLE);
				tv_msg.setText("没有找到相应的数据哦~");
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Inflates the footer once and reuses it, removing it before each add so it appears only once.
	 * A click listener is set only for NEXT_PAGE text; with LAST_PAGE any earlier listener stays,
	 * and since isRemain is then false it just reposts LAST_PAGE.
	 */
	private void initNextPageView(String strDesc) {
		try {
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
			} else {
				lv_song.removeFooterView(nextPageView);
			}
			TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Blocks a second fetch while one is running; the worker clears the flag
						// after sending its result.
						if (loadingNextPage) {
							return;
						}
						if (isRemain) {
							loadingNextPage = true;
							TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);

							new Thread() {
								public void run() {
									// Raised before the fetch and lowered when it returns null, so
									// a failed page is retried on the next tap: page 2 failing
									// sets page back to 1, and the next tap asks for 2 again.
									page++;
									PlayList playlist = getPlayList(page, 20);
									ArrayList<PlayListItem> playListItems = null;
									if (playlist != null) {
										playListItems = playlist.getItems();
									} else {
										page--;
									}
									Message m = new Message();
									m.what = 1;
									m.obj = playListItems;
									mHandler.sendMessage(m);
									loadingNextPage = false;
								}
							}.start();
						} else {
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
			lv_song.addFooterView(nextPageView);
		} catch (Exception e1) {
		}
	}

	Runnable NextPageView_Last = new Runnable() {
		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};
	/**
	 * Set by getPlayList in keyword mode: true when the last page fetched had items.
	 */
	private boolean isRemain = false;
	/**
	 * Written by the next-page worker thread and read by the main thread's click handler.
	 */
	private volatile boolean loadingNextPage = false;

	/**
	 * Toggles a row between unpicked (status 0, add icon) and picked (status 1, delete icon),
	 * keeping tempListItems in step with the row map.
	 */
	class OnClick2List implements View.OnClickListener {
		HashMap<String, Object> map;

		public OnClick2List(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {

			if (((Integer) map.get("status")) == 0) {
				// Counts the edited channel list plus the unsaved picks: with a limit of 15, 12
				// songs in the channel and 3 picked, 15 >= 15 refuses a further pick.
				int totalSize = 0;
				if (LhbApplication.getInstance().getEditChannelPlayList() != null) {
					totalSize = LhbApplication.getInstance().getEditChannelPlayList().size();
				}
				if (tempListItems != null) {
					totalSize += tempListItems.size();
				}
				if (actionType != 10 && actionType != 11) {
					if (totalSize >= limitSize) {
						Toast.makeText(mContext, "频道根据用户级别最多允许添加" + limitSize + "首歌曲。", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				map.put("status", 1);
				map.put("checked", R.drawable.icon_deletesongs);
				updateTempListItems(1, (PlayListItem) map.get("item"));
			} else {
				map.put("status", 0);
				map.put("checked", R.drawable.icon_addsong2);
				updateTempListItems(0, (PlayListItem) map.get("item"));
			}
			songListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Type 1 appends the song; any other type removes the first pick with the same trackId and
	 * stops at once, so the for-each iterator is not advanced after the list changes.
	 */
	public void updateTempListItems(int type, PlayListItem pi) {
		try {
			if (tempListItems == null) {
				tempListItems = new ArrayList<PlayListItem>();
			}
			if (type == 1) {
				tempListItems.add(pi);
			} else {
				for (PlayListItem item : tempListItems) {
					if (item.getTrackId() == pi.getTrackId()) {
						tempListItems.remove(item);
						break;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Lets rows keep their picked state across new pages and new searches, since the search button
	 * does not clear tempListItems.
	 */
	private boolean isTempPicked(PlayListItem item) {
		if (tempListItems != null) {
			for (PlayListItem pi : tempListItems) {
				if (pi.getTrackId() == item.getTrackId()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Listener for songs already in the target list: a tap only makes the tapped view unclickable.
	 */
	class NotClick2List implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			v.setClickable(false);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the adapter and drops the reference before the base class tears down.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the save prompt instead of leaving directly; the prompt's buttons decide
		// whether to save or discard.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			confirmSaveDialog();
		}
		return false;
	}

	/**
	 * With unsaved picks, asks whether to keep them: confirm runs save, cancel finishes and drops
	 * the picks. With no picks it finishes at once.
	 */
	public void confirmSaveDialog() {
		if (tempListItems != null && tempListItems.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage("是否保存已做的修改？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					save();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.create().show();
		} else {
			finish();
		}
	}
}
