/*
 * Shows the songs stored in the database playlist with id -2 as a list, with a header row that
 * plays the whole list and a per-row label that queues a fresh download. Each row is a map in
 * listViewItem with the keys "itemImage", "itemDescription", "singer" and "object", and
 * DownloadAdapter reads that same ArrayList instance, so the rows are refreshed by refilling the
 * list and calling notifyDataSetChanged. ListView positions include the header at 0, so the click
 * and long-press handlers subtract 1 before indexing playList or listViewItem. A
 * "refresh_downloadstatus" broadcast reloads the rows. Re-downloading runs on a background thread
 * and posts back through mHandler.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.model.DownloadJob2;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadedMusicActivity extends NewCommonActivity {

	private ListView 				downloadedMusicListView;
	private PlayList 				playList;
	private Activity 			    mActivity;
	private DownloadAdapter 		listItemAdapter;
	private TextView 				tv_title,tvSongCounter;
	private View 					headerView;
	private Handler 				mHandler;
	private ArrayList<HashMap<String, Object>> listViewItem;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it reloads the rows only while the
	 * activity is alive; any failure during the reload is logged and dropped.
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context,Intent intent){
            try {
				if(intent.getAction().equalsIgnoreCase("refresh_downloadstatus")){
					loadDownloadedSongListView();
				}
			}catch (Exception e){
                LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * Returning true consumes the long press, so the item click listener, which would start
	 * playback, does not also fire.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			operatorSelectDialog(position);
			return true;
		}
	};
	/**
	 * Posted to mHandler by the worker thread in reDownload, so the adapter refresh and the toast
	 * run on the main thread; redrawing lets rows show their queued or downloading label.
	 */
	Runnable mAddDownload2Queue = new Runnable(){
		@Override
		public void run() {
			try {
				if (listItemAdapter != null){
					listItemAdapter.notifyDataSetChanged();
				}
				Toast.makeText(DownloadedMusicActivity.this, "已经加入下载队列", Toast.LENGTH_SHORT).show();
				LhbApplication.getInstance().notifyUpdateDownLoadStatus();
			}catch (Exception e){
                LogUtil.e("", "", e);
			}
		}
	};
	@Override
       protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate is given the downloaded_activity layout and returns false on failure; in
		// that case the activity shows an error toast and finishes before the receiver is
		// registered or any view is looked up.
		setContentView(R.layout.common_activity);
        Bundle b = getIntent().getExtras();

        boolean isCreated = super.onCreate(b,this, R.layout.downloaded_activity);
       	if (!isCreated){
       		Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
       		finish();
       		return;
       	} else {
			mActivity = this;
			mHandler = new Handler();
			tv_title = (TextView)this.findViewById(R.id.tv_midTitle);
			tv_title.setText("已下载音乐");

			IntentFilter downloadFilter = new IntentFilter("refresh_downloadstatus");
			registerReceiver(downloadReceiver, downloadFilter);

			downloadedMusicListView = (ListView) this.findViewById(R.id.downloadedMusicListView);
			// The header must be added before loadDownloadedSongListView calls setAdapter, and
			// addListViewHeader sets headerView and tvSongCounter, which that method writes to.
			downloadedMusicListView.addHeaderView(addListViewHeader());

			loadDownloadedSongListView();
		}
    }
 
	public void onDestroy() {
		try {
			unregisterReceiver(downloadReceiver);

			// Recycles any Bitmap held under a row's "itemImage" key before the activity goes
			// away.
			if (listViewItem != null && listViewItem.size() > 0) {
				for (int i = 0; i < listViewItem.size(); i++) {
					if (listViewItem.get(i).get("itemImage") instanceof Bitmap) {
						Bitmap bm = (Bitmap) listViewItem.get(i).get("itemImage");
						bm.recycle();
					}
				}
			}

			if (listItemAdapter != null) {
				// release only clears the adapter's context reference.
				listItemAdapter.release();
				listItemAdapter = null;
			}
		} catch (Exception e){
			LogUtil.e(getClass().getName(), "", e);
		}
		super.onDestroy();
		try{
            // The activity is removed from ScreenManager's list after super.onDestroy; a failure
            // here is logged only at debug level.
            ScreenManager.getActivities().remove(this);
		}catch (Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Rebuilds the rows from the playlist loaded with id -2, reusing one ArrayList so an existing
	 * adapter sees the new contents after notifyDataSetChanged.
	 */
	private void loadDownloadedSongListView(){
		try {
			if (listViewItem == null){
				listViewItem  = new ArrayList<HashMap<String, Object>>();
			}

			listViewItem.clear();

			HashMap<String, Object> map;
			playList = LhbApplication.getInstance().getDatabaseInterface().loadPlaylist((short) -2);

			if (playList != null) {
				if (playList.getSize() > 0) {
					int index = 1;
					ArrayList<PlayListItem> playItems = playList.getItems();
					for (int i = 0; i < playItems.size(); i++) {
						PlayListItem item = playItems.get(i);
						if (item != null) {
							map = new HashMap<String, Object>();

							String imageUrl = item.getLocalImageUrl();
							// The image entry is a path String only when the file exists;
							// otherwise it is the ic_radio resource id. getView tells the two
							// cases apart by checking for Integer or String.
							if (imageUrl == null || imageUrl.length() == 0) {
								map.put("itemImage", R.drawable.ic_radio);
							} else {
								try {
									final File f = new File(item.getLocalImageUrl());
									if (f.exists()) {
										map.put("itemImage", item.getLocalImageUrl());
									} else {
										map.put("itemImage", R.drawable.ic_radio);
									}
								} catch (Exception e) {
									map.put("itemImage", R.drawable.ic_radio);
								}
							}

							map.put("itemDescription", item.getTitle());
							map.put("singer", item.getCreator());
							map.put("object", item);
							listViewItem.add(map);
							// index starts at 1 and counts only non-null items, so the total is
							// index - 1. For example, four items with one null end with index 4,
							// and the header shows 3 songs.
							index++;
						}
					}

					if (index > 1) {
						tvSongCounter.setText("播放全部（共" + (index - 1) + "首）");
					} else {
						// Reached only when every item was null. The header is not made visible
						// again by later reloads in this method.
						headerView.setVisibility(View.GONE);
					}

					// The first load creates the adapter and attaches the listeners. Later loads
					// only notify, because the adapter already holds listViewItem.
					if (listItemAdapter == null) {
						listItemAdapter = new DownloadAdapter(this, listViewItem);
						downloadedMusicListView.setAdapter(listItemAdapter);
						downloadedMusicListView.setOnItemClickListener(new PlayListItemClickListener());
						downloadedMusicListView.setOnItemLongClickListener(onItemLongClickListener);
					} else {
						listItemAdapter.notifyDataSetChanged();
					}

					return;
				}
			}

			// Null or empty playlist: a new adapter over the now empty list, a zero count in the
			// header, and fresh listeners.
			listItemAdapter = new DownloadAdapter(this, listViewItem);
			tvSongCounter.setText("播放全部（共0首）");

			listItemAdapter.notifyDataSetChanged();
			downloadedMusicListView.setAdapter(listItemAdapter);
			downloadedMusicListView.setOnItemClickListener(new PlayListItemClickListener());
			downloadedMusicListView.setOnItemLongClickListener(onItemLongClickListener);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	class PlayListItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// The header occupies position 0, so position - 1 is the index into playList.
				playSingerMusic(position-1);
				LogUtil.d("downloaded PlayListItemClickListener", playList.getTrack(position - 1).getTitle() + " was clicked.");
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}

	/**
	 * Plays only when the track's local file exists. Otherwise it asks the user to download again.
	 * The track is selected in playList, and the list is wrapped in a RadioInfo with id -3 and
	 * type -101 (the type delete checks). The player is then paused, opened on that RadioInfo and
	 * played, in that order. Finally the application's finishActivity is called and
	 * LhbPlayerActivity is started with CLEAR_TOP.
	 */
	private void playSingerMusic(int position) {
		try {
			PlayListItem item = playList.getTrack(position);
			final File f = new File(item.getLocalUrl());
			if (!f.exists()) {
				Toast.makeText(this, "音乐文件损坏，请重新下载", Toast.LENGTH_SHORT).show();
			} else {
				playList.select(position);
				RadioInfo r = new RadioInfo();
				r.setRadioId(-3);
				r.setTitle("本地音乐");
				r.setType(-101);
				r.setPlayList(playList);

				LhbApplication.getInstance().getPlayerEngineInterface().pause();
				LhbApplication.getInstance().getPlayerEngineInterface().openRadio(r);
				LhbApplication.getInstance().getPlayerEngineInterface().play();

				LhbApplication.getInstance().finishActivity();

				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(this, LhbPlayerActivity.class);
				startActivity(intent);
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * Asks for confirmation first. On confirm it ends the current live stream through
	 * ApplicationUtil and then plays; cancel does nothing. The mActivity parameter shadows the
	 * field of the same name.
	 */
	private void EndLiveAndPlayRadio(Context mActivity, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("有直播频道在播放，确定要结束直播吗？");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				ApplicationUtil.endCurrentLive();
				playSingerMusic(position);
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When ScreenManager holds more than one activity, Back removes this one from that list
		// and finishes without a transition animation. Otherwise the default handling applies.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && ScreenManager.getScreenManager().getActivities().size() > 1) {
			ScreenManager.getScreenManager().getActivities().remove(this);
			finish();
			this.overridePendingTransition(0, 0);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Inflates the header and stores it in headerView, and stores its counter in tvSongCounter,
	 * for loadDownloadedSongListView to update. The play-all icon is loaded from the resources of
	 * getFriendsContext. If that fails, the failure is logged and the layout's own icon stays.
	 */
	public View addListViewHeader(){
		headerView = getLayoutInflater().inflate(R.layout.randomplayheader, null);
		LinearLayout ll = (LinearLayout) headerView.findViewById(R.id.ll_play);
		ImageView allPlay = (ImageView) headerView.findViewById(R.id.iv_allplay);
		tvSongCounter = (TextView)headerView.findViewById(R.id.tvSongCounter);

        try {
            allPlay.setImageDrawable(LhbApplication.getInstance().getFriendsContext().getResources().getDrawable(R.drawable.allplay_blue));
        } catch (Exception e){
            LogUtil.e(getClass().getName(), "", e);
        }

		ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Play-all builds the same RadioInfo as playSingerMusic but hands the list to
				// playSpecificList. Unlike playSingerMusic, it neither checks for local files nor
				// calls finishActivity.
				if (playList == null || playList.getSize() == 0) {
					Toast.makeText(mActivity, "列表中没有歌曲，不能播放！", Toast.LENGTH_SHORT).show();
					return;
				} else {
					RadioInfo r = new RadioInfo();
					r.setRadioId(-3);
					r.setTitle("本地音乐");
					r.setType(-101);
					r.setPlayList(playList);
					LhbApplication.getInstance().getPlayerEngineInterface().pause();
					LhbApplication.getInstance().getPlayerEngineInterface().openRadio(r);
					LhbApplication.getInstance().getPlayerEngineInterface().playSpecificList(r, playList);
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(DownloadedMusicActivity.this, LhbPlayerActivity.class);

					startActivity(intent);
					return;
				}
			}
		});
		return headerView;
	}

	
	/**
	 * Holds an adapter data index, which has no header offset, so reDownload can use it directly
	 * on listViewItem.
	 */
	class DownloadClickListenner implements View.OnClickListener{
		private int   position;
		DownloadClickListenner(int pos){
			position = pos;
		}
		public void onClick(View v) {
			reDownload(position);
			return;
		}
	}

	/**
	 * Cached in each row view's tag, so recycled rows skip the findViewById lookups.
	 */
	public final class ViewHolder{
		public ImageView  ivAlbum;
		public TextView   tvTitle;
		public TextView   tvCreator;
		public TextView	 tvDownload;
	}

	/**
	 * position is a listViewItem index. Nothing changes until the user confirms in the dialog.
	 */
	private void delete(final int position) {
		try {
			final PlayListItem item = (PlayListItem) (listViewItem.get(position).get("object"));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("操作提示")
					.setMessage("是否确认删除歌曲\"" + item.getTitle() + "\"(包含已下载的音乐文件)？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Stops the player only when the deleted track is the selected one
								// and the loaded radio type is -101. Any exception here, such as
								// nothing being loaded, is swallowed so the deletion still goes
								// ahead.
								try{
									// 如果这首歌曲正在播放，则停止
									if (item.getTrackId() == LhbApplication.getInstance().getPlayerEngineInterface()
                                            .getPlayList().getSelectedTrack().getTrackId()) {
										if (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getType()==
                                            -101){
											LhbApplication.getInstance().getPlayerEngineInterface().stop();
										}
									}
								}catch (Exception e){
                                }

								// The favourite entry is removed first. The file-related cleanup
								// runs only if the item's file exists, and it deletes the
								// MediaStore row whose _data equals the absolute path.
								LhbApplication.getInstance().getDatabaseInterface().removeFromFavorites(item);
								if (item.isFileExists()) {
									File f = new File(item.getLocalUrl());
									String path = f.getAbsolutePath();

									StringBuilder where = new StringBuilder();
					        		where.append(MediaStore.Audio.Media.DATA + " = \"" + path+"\"");

					        		getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] {new StringBuilder(path).toString()});

					        		PlayList list = LhbApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(false);
									// Removes every local-music entry whose path matches, ignoring
									// case, and removes each one from its label. i-- rechecks the
									// slot that removal shifted into. For example, with matches at
									// 2 and 3, removing 2 moves the old 3 into slot 2, and the
									// loop checks it next.
									for (int i = 0;i < list.getSize(); i++){
										if (list.getTrack(i).getLocalUrl().equalsIgnoreCase(path)){
											PlayListItem localTrack = list.getTrack(i);
											list.remove(localTrack);
											// 从完全的本地音乐标签中删除此歌曲
											LhbApplication.getInstance().getDatabaseInterface().removeFromLabel(localTrack.getTrackId());
											i--;
										}
									}

								}
								
								LhbApplication.getInstance().cleanBuffer(item);
								
								// While this list is playing, the selected track is remembered,
								// the deleted item is removed, and the remembered track is
								// selected again at its new index. For example, deleting index 1
								// while index 4 plays moves the selection to 3.
								if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()){
									if (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null
										&& LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getType() ==
											-101){
										PlayListItem currentItem = playList.getSelectedTrack();
										playList.remove(item);
										int currentIndex = playList.indexOf(currentItem);
										playList.select(currentIndex);
									}
								}
								// Covers the case where the player was not on this list, so the
								// item may still be present.
								if (playList.indexOf(item) >= 0) {
									playList.remove(item);
								}
								
								// The row is removed and the header count updated. When the last
								// row goes, the header is hidden instead.
								listViewItem.remove(listViewItem.get(position));	
								if (listViewItem.size()> 0){
									tvSongCounter.setText("播放全部（共" + listViewItem.size() + "首）");
								} else {
									headerView.setVisibility(View.GONE);
								}	
								listItemAdapter.notifyDataSetChanged();
							} catch (Exception e) {
                                LogUtil.e("", "", e);
							}
						}
					});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} catch (Exception e){
            LogUtil.e("", "", e);
		}
	}

	/**
	 * Refuses when getDownPermission() is 1. A downloaded item has its buffer cleaned and is
	 * marked not downloaded. The matching happens before the queue check, so this applies even if
	 * the track turns out to be already queued.
	 */
	private void reDownload(final int position){
		try {
			final PlayListItem item = (PlayListItem) (listViewItem.get(position).get("object"));
			if (item.getDownPermission() == 1){
				Toast.makeText(this, "该歌曲被设置了不允许下载", Toast.LENGTH_SHORT).show();
				return;
			} else {
				if (item.isDownloaded()){
					LhbApplication.getInstance().cleanBuffer(item);
					item.setDownloaded(false);
				}
			}

			ArrayList<DownloadJob2> jobs = LhbApplication.getInstance().getDownloadInterface().getInstantDownloadQueue();
			try{
				// Compares track ids with the instant download queue and stops with a toast if the
				// song is already queued. A failure while scanning is logged and the download
				// still proceeds.
				for (int j = 0; j < jobs.size(); j++) {
					if (item.getTrackId() == jobs.get(j).getPlayListItem().getTrackId()){
						Toast.makeText(this, "《"+item.getTitle()+"》已在下载队列", Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}catch (Exception e){
                LogUtil.e("", "", e);
			}

			// A clone is queued, so blanking its local URL and refetching its content leave the
			// row's item untouched. fillContentFromServer runs on the worker thread, and the UI
			// update returns through mHandler.
			final PlayListItem addQueueItem = (PlayListItem)item.clone();
			new Thread() {
				public void run() {
					try {
						addQueueItem.setLocalUrl("");
						addQueueItem.setDownloaded(false);

						addQueueItem.fillContentFromServer();
						LhbApplication.getInstance().getDownloadInterface().addToInstantDownloadQueue(addQueueItem);

						mHandler.post(mAddDownload2Queue);
					} catch (Exception e) {
                        LogUtil.e("", "", e);
					}
				}
			}.start();
		} catch (Exception e){
            LogUtil.e("", "", e);
		}
	}
	
	/**
	 * position comes from the long press and includes the header, so every action subtracts 1.
	 * When a live stream is on, Play first asks to end it.
	 */
	private void operatorSelectDialog(final int position) {
        String[] operator =	{"播放","删除", "重新下载"};

        new AlertDialog.Builder(this).setTitle("请选择操作").
				setItems(operator, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								if (LhbApplication.getInstance().isLiving()) {
									EndLiveAndPlayRadio(mActivity, position - 1);
								} else {
									playSingerMusic(position - 1);
								}
								break;
							case 1:
								delete(position - 1);
								break;
							case 2:
								reDownload(position - 1);
								break;
						}
					}
				}).show();
	}

	/**
	 * Reads the shared row maps. Each item id is simply its position.
	 */
	public class DownloadAdapter extends BaseAdapter {
		public LayoutInflater mInflater;
		public Context mContext;
		private ArrayList<HashMap<String, Object>> mData;
		private ViewHolder holder = null;
		
		public void release(){
			mContext = null;
		}
		
		public DownloadAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
			mContext = context;
			mData = data;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The holder is stored in the tag for new views and read back from it for recycled
			// ones.
			if (convertView == null) {
				holder = new ViewHolder();
				
				try {
					convertView = mInflater.inflate(R.layout.downloaded_activity_item, null);
					holder.tvTitle = (TextView) convertView.findViewById(R.id.id_songInfo);
					holder.tvCreator = (TextView) convertView.findViewById(R.id.singer);
					holder.ivAlbum = (ImageView) convertView.findViewById(R.id.id_songitemIcon);

					holder.tvDownload = (TextView) convertView.findViewById(R.id.reDownload);

					convertView.setTag(holder);
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			} else {
				try {
					holder = (ViewHolder) convertView.getTag();
				} catch (Exception e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
			HashMap<String, Object> appInfo = mData.get(position);
			if (appInfo != null) {

				holder.tvTitle.setText((String) appInfo.get("itemDescription"));
				holder.tvCreator.setText((String) appInfo.get("singer"));
				
				// An Integer is a resource id. A non-empty String is decoded through
				// FileUtil.getLocalAlbumImg with argument 2. OutOfMemoryError falls back to
				// ic_radio, while other exceptions or a null bitmap leave the image unchanged.
				if ((appInfo.get("itemImage") instanceof Integer)) {
					int img = (Integer) appInfo.get("itemImage");
					holder.ivAlbum.setImageResource(img);
				} else if ((appInfo.get("itemImage") instanceof String) && ((String)appInfo.get("itemImage")).length() > 0) {
					try {
						Bitmap bm = FileUtil.getLocalAlbumImg((String)appInfo.get("itemImage"),2);
						if (bm != null) {
							holder.ivAlbum.setImageBitmap(bm);
						}
					} catch (OutOfMemoryError e) {
						holder.ivAlbum.setImageResource(R.drawable.ic_radio);
					} catch (Exception e) {
					}
				} else {
					holder.ivAlbum.setImageResource(R.drawable.ic_radio);
				}

				PlayListItem item = (PlayListItem)appInfo.get("object");
				// The status label is hidden only when the item is downloaded, has a non-empty
				// local URL and its file exists. Otherwise the label shows downloading when the
				// track is the job being processed, queued when it is elsewhere in the queue, and
				// re-download otherwise.
				if (item.isDownloaded() && item.getLocalUrl() != null && item.getLocalUrl().length() > 0 && item.isFileExists()){
					holder.tvDownload.setVisibility(View.GONE);
				} else {
					holder.tvDownload.setVisibility(View.VISIBLE);
					boolean isDownload = false;
					ArrayList<DownloadJob2> instantDownloadQueue = LhbApplication.getInstance().getDownloadInterface().getInstantDownloadQueue();

					try{
					if (instantDownloadQueue != null && instantDownloadQueue.size() > 0){
						for (int j = 0; j < instantDownloadQueue.size(); j++) {
							if (item.getTrackId() == instantDownloadQueue.get(j).getPlayListItem().getTrackId()){
								if (instantDownloadQueue.get(j).getPlayListItem().getTrackId() == LhbApplication.getInstance().getDownloadInterface().getProcessingInstantDownloadJob().getPlayListItem().getTrackId()){
									holder.tvDownload.setText("正在下载");
								} else {
									holder.tvDownload.setText("正在排队");
								}
								isDownload = true;
								break;
							}
						}
					} else {
						holder.tvDownload.setText("重新下载");
					}}catch (Exception e){
						LogUtil.e("", "", e);
					}

					// If the queue lookup throws, isDownload stays false and the row falls back to
					// the re-download label with its click listener.
					if (!isDownload){
						holder.tvDownload.setText("重新下载");
						holder.tvDownload.setOnClickListener(new DownloadClickListenner(position));
					}
				}
			}
			return convertView;
		}
		
		
	}

	
}
