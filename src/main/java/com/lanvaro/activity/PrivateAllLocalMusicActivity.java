/*
 * Lists the device's local music from the app database and lets the user play one song or the
 * whole list, delete a song, rescan storage, and, in upload mode, send a song into the upload
 * flow. The "toActivity" extra sets the mode: 0 plays a tapped row and shows a play-all header,
 * while 1 checks registration, the instant upload queue and the quota before opening
 * UploadInfoActivity. Each row in data is built from playList in the same order, so edits made by
 * index must change both lists together. Rescans report through scanHandler. The upload dialog
 * runs UploadFirstThread off the main thread, and that thread reports back to mHandler through
 * messages and posted runnables, using shared fields such as tip, failException and uploadItem.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.UploadJob;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.LoginCheckUtil;
import com.lanvaro.util.MD5HashUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.StringUtils;
import com.lanvaro.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 显示全部本地音乐
 */

public class PrivateAllLocalMusicActivity extends NewCommonActivity {

	/**
	 * Every row in data comes from this list. scanFinish replaces the whole object, so code should
	 * read the field each time rather than keep its own reference.
	 */
	private PlayList playList;

	private Activity mActivity;
	private TextView topbar_midTitle;
	private TextView tvNodata;
	private TextView tv_scan;
	private View headerView;
	private TextView tvSongCounter;
	private String[] operator;
	private ListView localMusicListView;
	private ShareDialogAdapter adapter;
	/**
	 * Each map holds one row for ShareDialogAdapter, keyed by the names passed in showList, plus
	 * the PlayListItem under "pi" and "object".
	 */
	private ArrayList<HashMap<String, Object>> data;
	private ScanSDFilesReceiver scanReceiver;
	/**
	 * Created while the activity is built on the main thread, so its messages are handled there.
	 * UploadFirstThread uses it to bring upload results back to the UI. Only sent messages reach
	 * handleMessage; runnables given to post() skip it and are not gated by isCancel.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 给个变量标示取消，防止多个message，取消后还继续处理
			if (!isCancel) {
				switch (msg.what) {
				// msg.obj is the UploadRecord that doUploadJob received for a ChkResultNotFound
				// result, already filled with postfix, size, rights type and item.
				case ADD_TO_UPLOAD:
					try {
						UploadRecord ur = (UploadRecord) msg.obj;
						upload(ur);
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(), "", e);
					}
					break;
				// 上传成功
				case HAS_UPLOADED:
					// Sent for the three match results, where the server already holds the song,
					// so nothing is queued and the item goes straight into a radio.
					try {
						Bundle bundle = msg.getData();
						if (bundle != null) {
							tip = bundle.getString("tips");
						} else {
							tip = "上传成功,已经有相同歌手的歌曲了";
						}
						// An empty tip skips both the toast and the dialog dismissal.
						if (tip.length() > 0) {
							ToastUtil.showMessage(PrivateAllLocalMusicActivity.this, tip);
							if (uploadDialog != null && uploadDialog.isShowing()) {
								uploadDialog.dismiss();
							}
						}
						// Re-enables OK, which uploadOkListener disabled. add2RadioRunnable is
						// queued to run after this message finishes.
						btn_ok.setClickable(true);
						mHandler.post(add2RadioRunnable);
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(), "", e);
					}
					break;
				case UPLOAD_FAIL:
					try {
						Bundle bundle = msg.getData();
						if (bundle != null) {
							tip = bundle.getString("tips");
						} else {
							tip = "上传失败";
						}
						if (tip.length() > 0) {
							ToastUtil.showMessage(PrivateAllLocalMusicActivity.this, tip);
							// Restores the title and creator that showUploadDialog saved. This
							// undoes the edit-field values doUploadJob wrote and any server values
							// it copied in.
							uploadItem.setTitle(uploadMusicTitle);
							uploadItem.setCreator(uploadMusicCreator);
							if (uploadDialog != null && uploadDialog.isShowing()) {
								uploadDialog.dismiss();
							}
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
					break;
				case FILE_NOT_FOUND:
					String tips = "读取文件失败或者文件不存在了";
					try {
						// doUploadJob sends a String here. If a different object arrived, the cast
						// would throw and the default text would stay.
						tips = (String) msg.obj;
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
					Toast.makeText(PrivateAllLocalMusicActivity.this, tips, Toast.LENGTH_SHORT).show();
					if (uploadDialog != null && uploadDialog.isShowing()) {
						uploadDialog.dismiss();
					}
					uploadItem.setTitle(uploadMusicTitle);
					uploadItem.setCreator(uploadMusicCreator);
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Read from the "toActivity" extra. 0 plays a tapped song and adds the play-all header; 1
	 * sends taps into the upload checks. Any other value makes a row tap do nothing.
	 */
	private int fromActivity = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		mActivity = this;
		Intent in = getIntent();
		if (in != null && in.getExtras() != null) {
			// sizeLimit falls back to FILE_MAX_SIZE (15 MB), while the other numeric limits fall
			// back to 0. With limit 0 and totalNum 0, every upload attempt hits the "quota full"
			// toast.
			fromActivity = in.getIntExtra("toActivity", 0);
			duraLimit = in.getIntExtra("duraLimit", 0);
			sizeLimit = in.getIntExtra("sizeLimit", FILE_MAX_SIZE);
			limit = in.getIntExtra("limit", 0);
			totalNum = in.getIntExtra("totalNum", 0);
			dJSec = in.getStringExtra("djSec");
		}
		Bundle b = getIntent().getExtras();
		// This base-class variant returns false on failure. The activity then finishes, and none
		// of the code below runs, including receiver registration.
		boolean isCreated = super.onCreate(b, this, R.layout.private_local_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			topbar_midTitle = (TextView) findViewById(R.id.tv_midTitle);
			topbar_midTitle.setText("全部音乐");
			localMusicListView = (ListView) findViewById(R.id.localMusicListView);
			tvNodata = (TextView) findViewById(R.id.tvNoData);

			data = new ArrayList<HashMap<String, Object>>();

			// Tries loadLocalMusicPlayList(false) first and falls back to true only when the
			// result is null or empty. scanFinish always passes true.
			playList = LhbApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(false);
			if (playList == null || playList.getSize() == 0) {
				playList = LhbApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(true);
			}

			tv_scan = (TextView) findViewById(R.id.tv_rightOperation);
			tv_scan.setText("扫描");
			tv_scan.setVisibility(View.VISIBLE);
			tv_scan.setOnClickListener(scanListener);

			if (playList != null && playList.getSize() > 0) {
				for (PlayListItem item : playList.getItems()) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					// These keys match the from-array in showList. onItemClick reads "pi", and
					// "ivMoreImg" holds a listener bound to this row's item that opens the
					// play/delete menu.
					map.put("ivTrackImg", "gone");
					map.put("tvTrackNo", "[visibility:]gone");
					map.put("tvTrackTitle", item.getTitle());
					map.put("tvTrackCreator", item.getCreator());
					map.put("pi", item);
					map.put("ivPlayingImg", "gone");
					map.put("tvSource", "[visibility:]gone");
					map.put("object", item);
					map.put("ivMoreImg", new MoreClickListener(item));
					data.add(map);
				}

				showList();
			} else {
				// With no songs, the list stays unbuilt (adapter null) until scanFinish finds
				// some.
				tvNodata.setVisibility(View.VISIBLE);
				localMusicListView.setVisibility(View.GONE);
			}

			// 添加动态广播的Action
			IntentFilter f = new IntentFilter();
			// Only "playctrl_filenotexists" and "upload_finish_upload_activity" trigger anything
			// in playControlReceiver; the other two actions are received and ignored. onDestroy
			// unregisters the receiver.
			f.addAction("playctrl_filenotexists");
			f.addAction("upload_adio_complete");
			f.addAction("upload_adio_progress");
			f.addAction("upload_finish_upload_activity");
			// 注册自定义广播接收器
			registerReceiver(playControlReceiver, f);
		}
	}

	/**
	 * Shows a two-item menu for one row: index 0 plays the song, and index 1 asks for confirmation
	 * and then deletes the file, its label entry, its play-list entry and its row.
	 */
	private void operatorSelectDialog(final PlayListItem selectedItem) {
		// 将要显示的列表项
		operator = new String[] { "播放", "删除" };
		// 创建对话框
		new AlertDialog.Builder(this).setTitle("请选择操作").setItems(operator, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					playSingerMusic(selectedItem);
					break;

				case 1:
					new AlertDialog.Builder(mActivity).setTitle("删除文件").setMessage("确定删除歌曲《" + selectedItem.getTitle() + "》?")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										// If the song being deleted is the player's selected
										// track, playback stops first. Any exception here, such as
										// the player having no play list, is ignored so the delete
										// still runs.
										if (selectedItem.getTrackId() == LhbApplication.getInstance()
												.getPlayerEngineInterface().getPlayList().getSelectedTrack().getTrackId())
											LhbApplication.getInstance().getPlayerEngineInterface().stop();
									} catch (Exception e) {
									}
									try {
										boolean isDeletedFile = false;
										// An existing file goes through FileUtil. A missing file
										// only has its MediaStore row removed.
										if (selectedItem.isFileExists()) {
											isDeletedFile = FileUtil.deleteLocalMusic(mActivity, selectedItem);
										} else {
											// MediaStore _ID is matched against the absolute value
											// of the track id, so a track id of -42 deletes the
											// row whose _ID is "42". The delete counts as done
											// whatever row count is returned.
											int i = selectedItem.getTrackId() < 0 ? 0 - selectedItem.getTrackId() : selectedItem.getTrackId();
											PrivateAllLocalMusicActivity.this.getContentResolver().delete(
													MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=?", new String[] { i + "" });
											isDeletedFile = true;
										}
										if (isDeletedFile) {
											LhbApplication.getInstance().getDatabaseInterface().removeFromLabel(selectedItem.getTrackId());
											// The index is taken before removal and also used for
											// data. This works because data was built from
											// playList in the same order.
											int index = playList.indexOf(selectedItem);
											// 如果播放列表为本地音乐时候，直接从播放器删除该首歌曲
											if (LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()
													&& LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null
													&& LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getType() == -101) {
												// 删除这首歌前先得到当前的歌，不然，一删除，playerlist索引走了
												PlayListItem currentItem = playList.getSelectedTrack();
												playList.remove(selectedItem);
												// Re-selects the same song at its new position. For
												// example, if the selected index is 5 and index 2 is
												// deleted, the current song moves to 4 and select(4)
												// keeps it chosen.
												int currentIndex = playList.indexOf(currentItem);
												playList.select(currentIndex);
											} else {
												playList.remove(selectedItem);
											}
											data.remove(index);
											// The counter exists only when the play-all header was
											// inflated (mode 0).
											if (tvSongCounter != null) {
												tvSongCounter.setText("播放全部（共" + data.size() + "首）");
											}
											adapter.notifyDataSetChanged();
										} else {
											Toast.makeText(mActivity, "删除《" + selectedItem.getTitle() + "》失败", Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										LogUtil.e("", "", e);
									}
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
					break;

				default:
					break;

				}
			}
		}).show();

	}

	// 不要忘记在退出activity的时候注销广播接收器
	@Override
	public void onDestroy() {
		// 注销广播接收器
		try {
			// Unregistering and unbinding share one try block, so an unregister failure skips the
			// unbind. The later cleanup blocks run either way.
			unregisterReceiver(playControlReceiver);
			LhbApplication.getInstance().unbindDrawables(findViewById(R.id.RootView));
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		try {
			// Set only on the pre-KitKat scan path. scanFinish also clears it, so the null check
			// avoids unregistering twice.
			if (scanReceiver != null) {
				unregisterReceiver(scanReceiver);
				scanReceiver = null;
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		try {
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		super.onDestroy();
		try {
			// Runs after super.onDestroy. Failures are only logged.
			ScreenManager.getActivities().remove(PrivateAllLocalMusicActivity.this);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * One instance is created per row and holds that row's item, so the "more" icon opens the menu
	 * for the right song without looking up a position.
	 */
	private class MoreClickListener implements View.OnClickListener {

		private PlayListItem mPi;

		public MoreClickListener(PlayListItem pi) {
			mPi = pi;
		}

		@Override
		public void onClick(View v) {
			PrivateAllLocalMusicActivity.this.operatorSelectDialog(mPi);
		}

	}

	/**
	 * Selects the song in playList and opens the whole list as a "本地音乐" radio with id -3 and type
	 * -101, so playback can continue through the rest of the list.
	 */
	private void playSingerMusic(PlayListItem playListItem) {
		playList.select(playList.indexOf(playListItem));
		RadioInfo r = new RadioInfo();
		r.setRadioId(-3);
		r.setTitle("本地音乐");
		r.setType(-101);
		r.setPlayList(playList);
		// Pauses before openRadio, then calls play so the newly selected track starts.
		LhbApplication.getInstance().getPlayerEngineInterface().pause();
		LhbApplication.getInstance().getPlayerEngineInterface().openRadio(r);
		LhbApplication.getInstance().getPlayerEngineInterface().play();
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemAtPosition uses the list's own position mapping, which includes the header in
			// mode 0, instead of indexing data directly.
			HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
			PlayListItem playListItem = (PlayListItem) map.get("pi");

			if (fromActivity == 0) {
				playSingerMusic(playListItem);
			} else if (fromActivity == 1) {
				// Unregistered users get a login prompt and do not reach the queue or quota
				// checks.
				if (!LoginCheckUtil.isRegisterUser())
					showLoginDialog("非注册用户，不能使用上传功能，马上注册一个账号吧？");
				else {
					// A song whose track id is already in the instant upload queue is rejected,
					// and the method returns before the quota check.
					ArrayList<UploadJob> uploadQueue = LhbApplication.getInstance().getUploadInterface().getInstantUploadQueue();
					if (uploadQueue != null && uploadQueue.size() > 0) {
						for (UploadJob job : uploadQueue) {
							if (job.getPlayListItem().getTrackId() == playListItem.getTrackId()) {
								ToastUtil.showMessage(mActivity, "<" + playListItem.getTitle() + ">已在上传队列");
								return;
							}
						}
					}

					// The remaining quota is limit minus totalNum, and it must be strictly larger
					// than the queue length. For example, with limit 5 and totalNum 3, 2 slots
					// remain: a queue of 2 is "full", while a queue of 1 opens UploadInfoActivity.
					if (limit - totalNum <= 0) {
						ToastUtil.showMessage(mActivity, "根据你的权限，可上传的数量已满了");
					} else if (uploadQueue != null && ((limit - totalNum) < uploadQueue.size() || limit - totalNum == uploadQueue.size())) {
						ToastUtil.showMessage(mActivity, "根据你的权限，可上传的数量已满了");
					} else {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), UploadInfoActivity.class);
						// duraLimit is always sent as 0, whatever value this activity received.
						intent.putExtra("duraLimit", 0);
						intent.putExtra("sizeLimit", sizeLimit);
						intent.putExtra("limit", limit);
						intent.putExtra("totalNum", totalNum);
						intent.putExtra("djSec", dJSec);
						intent.putExtra("playListItem", playListItem);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
				}
			}
		}
	};

	/**
	 * Handles broadcasts registered in onCreate. In upload mode, "upload_finish_upload_activity"
	 * closes the activity and clears the app's upload record list.
	 */
	private BroadcastReceiver playControlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				if ("playctrl_filenotexists".equalsIgnoreCase(action)) {
					ToastUtil.showMessage(mActivity, "文件不存在，播放错误", Toast.LENGTH_SHORT);
				} else if (intent.getAction().equalsIgnoreCase("upload_finish_upload_activity") && fromActivity == 1) {
					finish();
					LhbApplication.getInstance().setUploadRecordList(null);
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * These hold the item's original title and creator, saved when the upload dialog opens.
	 * Failure and radio paths restore them after doUploadJob overwrites them.
	 */
	private String uploadMusicTitle;
	private String uploadMusicCreator;

	/** Puts the rows of data in the list, with the play-all header in play mode. */
	private void showList() {
		// Before API 19, ListView requires addHeaderView to be called before setAdapter, so the
		// header is added first.
		if (fromActivity == 0)
			localMusicListView.addHeaderView(this.addListViewHeader());
		adapter = new ShareDialogAdapter(this, data, R.layout.playlistitem, new String[] { "ivPlayingImg",
				"ivTrackImg", "tvTrackNo", "tvTrackTitle", "tvTrackCreator", "tvSource", "ivMoreImg" },
				new int[] { R.id.ivPlayingImg, R.id.ivTrackImg, R.id.tvTrackNo, R.id.tvTrackTitle,
						R.id.tvTrackCreator, R.id.tvSource, R.id.ivMoreImg }, R.layout.playlistitem);

		localMusicListView.setAdapter(adapter);
		localMusicListView.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Inflates the play-all header, stores tvSongCounter so deletions and rescans can update the
	 * count, and wires the header to start the whole list from the first track.
	 */
	public View addListViewHeader() {
		headerView = getLayoutInflater().inflate(R.layout.randomplayheader, null);
		LinearLayout ll = (LinearLayout) headerView.findViewById(R.id.ll_play);
		ImageView allPlay = (ImageView) headerView.findViewById(R.id.iv_allplay);
		tvSongCounter = (TextView) headerView.findViewById(R.id.tvSongCounter);

		// The count is taken from playList when the header is built. Later changes go through
		// tvSongCounter.
		tvSongCounter.setText("播放全部（共" + playList.getSize() + "首）");
		try {
			// The icon comes from a second resource context. If loading fails, it is logged and
			// the layout's own image stays.
			allPlay.setImageDrawable(LhbApplication.getInstance().getFriendsContext().getResources()
					.getDrawable(R.drawable.allplay_blue));
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards select(0) against an empty list, which deletions can produce.
				if (playList.getSize() == 0) {
					Toast.makeText(PrivateAllLocalMusicActivity.this, "列表中没有歌曲，不能播放！", Toast.LENGTH_SHORT).show();
					return;
				}
				playList.select(0);
				RadioInfo r = new RadioInfo();
				r.setRadioId(-3);
				r.setTitle("本地音乐");
				r.setType(-101);
				r.setPlayList(playList);
				LhbApplication.getInstance().getPlayerEngineInterface().pause();
				LhbApplication.getInstance().getPlayerEngineInterface().openRadio(r);
				LhbApplication.getInstance().getPlayerEngineInterface().play();
				// After playback starts, the app's activity finisher runs, and then the player
				// screen opens with FLAG_ACTIVITY_CLEAR_TOP.
				LhbApplication.getInstance().finishActivity();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(PrivateAllLocalMusicActivity.this, LhbPlayerActivity.class);
				startActivity(intent);

			}
		});

		return headerView;
	}

	/**
	 * Menu item id for the scan entry. It is also used as a what-code in scanHandler, but only as
	 * a menu id here.
	 */
	private static final int SCAN = 2;
	private ProgressDialog scanDialog;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SCAN, 1, "扫描");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SCAN:
			scanSDCard();

			break;

		default:
			break;
		}
		// Returns false even after handling SCAN; the scan has already started by then.
		return false;
	}

	/**
	 * Starts a rescan of external storage. Completion always ends in scanFinish through
	 * scanHandler's FINISHED message. Exceptions are swallowed, so a failed start shows nothing.
	 */
	public void scanSDCard() {

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// On KitKat and later, MediaScannerConnection scans the storage root path. This
				// path never sends STARTED, so no progress dialog is shown.
				MediaScannerConnection.scanFile(this, new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								// The completion callback does not run on the main thread, so the
								// result goes through scanHandler before any UI work.
								scanHandler.sendEmptyMessage(FINISHED);
							}
						});
			} else {
				IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
				intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
				// The scanner start and finish broadcasts carry a file: data URI. A filter with no
				// data scheme would not match them.
				intentFilter.addDataScheme("file");
				scanReceiver = new ScanSDFilesReceiver();
				registerReceiver(scanReceiver, intentFilter);

				// On older releases, a media-mounted broadcast for the storage root asks the
				// system to rescan. Progress is then reported through ScanSDFilesReceiver.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
						+ Environment.getExternalStorageDirectory().getAbsolutePath())));

			}
		} catch (Exception e1) {

		}
	}

	public View.OnClickListener scanListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			scanSDCard();
		}
	};

	/**
	 * Moves scan progress onto the main thread. STARTED shows a progress dialog, FINISHED reloads
	 * the list, and DISMISS closes the dialog.
	 */
	private Handler scanHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case STARTED:
				scanDialog = new ProgressDialog(PrivateAllLocalMusicActivity.this);
				scanDialog.setTitle("扫描SD卡");
				scanDialog.setMessage("正在扫描...");
				// The button only closes the dialog. The scan keeps running and scanFinish still
				// runs.
				scanDialog.setButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						scanDialog.dismiss();
					}
				});
				scanDialog.show();
				break;
			case FINISHED:
				scanFinish();
				break;
			case DISMISS:
				if (scanDialog != null && scanDialog.isShowing()) {
					scanDialog.dismiss();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Registered only on the pre-KitKat scan path. It turns the system scanner broadcasts into
	 * STARTED and FINISHED messages for scanHandler.
	 */
	private class ScanSDFilesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
				scanHandler.sendEmptyMessage(STARTED);

			}
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				scanHandler.sendEmptyMessage(FINISHED);
			}

		}
	}

	/**
	 * Reloads the list with loadLocalMusicPlayList(true). If any songs are found, it replaces
	 * playList, rebuilds every row and refreshes the list; otherwise it only reports that storage
	 * has no songs. In both cases the scan receiver is released.
	 */
	private void scanFinish() {
		try {
			PlayList tempPlayList = LhbApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(true);
			if (tempPlayList != null && tempPlayList.getSize() > 0) {
				// playList now points to a new object. Rows are rebuilt below so their "pi" items
				// and MoreClickListeners refer to the new items.
				playList = tempPlayList;
				if (scanDialog != null) {
					scanDialog.dismiss();
				}
				Toast.makeText(this, "已完成SD卡扫描。共扫描到" + playList.getSize() + "首歌曲", Toast.LENGTH_SHORT).show();
				// 刷新歌曲的列表
				if (tvSongCounter != null) {
					tvSongCounter.setText("播放全部（共" + playList.getSize() + "首）");
				}
				// data is cleared and refilled in place because the adapter holds this same list.
				data.clear();
				int index = 1;
				for (PlayListItem item : playList.getItems()) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ivTrackImg", "gone");
					map.put("tvTrackNo", "[visibility:]gone");
					map.put("tvTrackTitle", item.getTitle());
					map.put("tvTrackCreator", item.getCreator());
					map.put("pi", item);
					map.put("ivPlayingImg", "gone");
					map.put("tvSource", "[visibility:]gone");
					map.put("object", item);
					map.put("ivMoreImg", new MoreClickListener(item));
					data.add(map);
					index++;
				}
				// If no list was shown at creation (adapter is null), the adapter and header are
				// built now, and the "no data" view is swapped for the list.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {
					showList();
					tvNodata.setVisibility(View.GONE);
					localMusicListView.setVisibility(View.VISIBLE);
				}
			} else {
				// An empty result leaves the existing rows and playList unchanged.
				if (scanDialog != null) {
					scanDialog.dismiss();
				}
				Toast.makeText(this, "已完成SD卡扫描。SD卡中没有歌曲，请添加后再扫描", Toast.LENGTH_SHORT).show();
			}
			try {
				// On the MediaScannerConnection path no receiver was registered, so any failure
				// here is only logged.
				unregisterReceiver(scanReceiver);
				scanReceiver = null;
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * These are what-codes for mHandler. FINISHED, STARTED and DISMISS are the ones scanHandler
	 * switches on. The overlap with HAS_UPLOADED and ADD_TO_UPLOAD is harmless
	 * because the two handlers are separate.
	 */
	private static final int UPLOAD_FAIL = 0;
	private static final int ADD_TO_UPLOAD = 1;
	private static final int HAS_UPLOADED = 2;
	private static final int FINISHED = 2;
	private static final int STARTED = 1;
	private static final int DISMISS = 3;
	/**
	 * Only doUploadJob sends this, with a String message in msg.obj.
	 */
	private static final int FILE_NOT_FOUND = -100;

	/**
	 * These are the values UploadRecord.getResult() can return that doUploadJob maps to a tip and
	 * a message. Negative values are failures, 0 means the file must be uploaded, and 1 to 3 mean
	 * the server already has a matching song.
	 */
	public static final int ChkResultFormat = -5;
	public static final int ChkResultAuthFail = -4;
	public static final int ChkResultNoQuota = -3;
	public static final int ChkResultTimeLimited = -2;
	public static final int ChkResultSizeLimited = -1;
	public static final int ChkResultNotFound = 0;
	public static final int ChkResultMd5Match = 1;
	public static final int ChkResultTitleSingerMatch = 2;
	public static final int ChkResultBothMatch = 3;

	private RadioGroup rg_type;
	private RadioButton rb_self;
	private RadioButton rb_copy;
	private RadioButton rb_other;
	private EditText et_songName;
	private EditText et_songCreator;
	private TextView uploadDesc;
	private TextView tv_rigthExplain;
	private ProgressBar uploadProgress;
	private Button btn_ok;
	private Button btn_cancel;
	// 上传曲目
	private PlayListItem uploadItem;
	private AlertDialog uploadDialog; // 创建对话框
	private View uploadDialogView = null;
	private LayoutInflater factory = null;
	/**
	 * Set by mChangeRadio to 1, 2 or 100 from the checked radio button, and sent with the upload
	 * request. It stays 1 until the user changes the choice.
	 */
	private int rightsType = 1;
	/**
	 * Set by the cancel button and cleared when OK starts a new upload. While it is set, mHandler
	 * ignores upload messages.
	 */
	private boolean isCancel = false;
	/**
	 * Shared between the upload thread and the main thread. doUploadJob writes it, and the
	 * runnables and handler cases display it.
	 */
	private String tip = "";
	private String failException = "";
	private String md5 = "";
	private UploadFirstThread uploadFirstThread;

	/**
	 * 100 KB and 15 MB. The maximum is the default for sizeLimit; the minimum appears only in the
	 * message of minFileLimitRunnable.
	 */
	private static final int FILE_MIN_SIZE = 100 * 1024;
	private static final int FILE_MAX_SIZE = 15 * 1024 * 1024;

	private int duraLimit;
	private int sizeLimit;
	private int limit;
	private int totalNum;
	private String dJSec;
	/**
	 * 显示上传对话框
	 */
	public void showUploadDialog(PlayListItem playListItem) {
		// Remembers the item and its original title and creator, inflates a fresh dialog view each
		// time, pre-fills the fields and wires the OK, cancel, rights and disclaimer handlers. Any
		// failure is only logged.
		try {
			uploadItem = playListItem;
			uploadMusicTitle = uploadItem.getTitle();
			uploadMusicCreator = uploadItem.getCreator();
			if (factory == null) {
				factory = LayoutInflater.from(this);
			}
			uploadDialogView = factory.inflate(R.layout.upload_song_dialog, null);
			btn_ok = (Button) uploadDialogView.findViewById(R.id.btn_ok);
			btn_cancel = (Button) uploadDialogView.findViewById(R.id.btn_cancel);
			rg_type = (RadioGroup) uploadDialogView.findViewById(R.id.rg_type);
			rb_self = (RadioButton) uploadDialogView.findViewById(R.id.rb_self);
			rb_copy = (RadioButton) uploadDialogView.findViewById(R.id.rb_copy);
			rb_other = (RadioButton) uploadDialogView.findViewById(R.id.rb_other);
			et_songName = (EditText) uploadDialogView.findViewById(R.id.et_songName);
			et_songCreator = (EditText) uploadDialogView.findViewById(R.id.et_songCreator);
			uploadDesc = (TextView) uploadDialogView.findViewById(R.id.uploadDesc);
			uploadProgress = (ProgressBar) uploadDialogView.findViewById(R.id.uploadProgress);
			tv_rigthExplain = (TextView) uploadDialogView.findViewById(R.id.tv_rigthExplain);
			tv_rigthExplain.setOnClickListener(explainOnClickListener);

			et_songName.setText(uploadItem.getTitle());
			et_songCreator.setText(uploadItem.getCreator());
			InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			// Hides the soft keyboard using the window that currently has focus.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			rg_type.setOnCheckedChangeListener(mChangeRadio);
			btn_ok.setOnClickListener(uploadOkListener);
			btn_cancel.setOnClickListener(uploadCancelListener);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请输入要上传的音乐信息");
			uploadDialog = builder.create();
			// Zero padding lets the inflated layout fill the dialog.
			uploadDialog.setView(uploadDialogView, 0, 0, 0, 0);
			uploadDialog.show();
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	/**
	 * Repeats the queue and quota checks from onItemClick, then checks that both fields are
	 * non-blank and at most 40 StringUtils length units. It locks the inputs and starts
	 * UploadFirstThread. Each rejection only shows a toast and leaves the dialog open.
	 */
	private View.OnClickListener uploadOkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				ArrayList<UploadJob> uploadQueue = LhbApplication.getInstance().getUploadInterface().getInstantUploadQueue();
				if (uploadQueue != null && uploadQueue.size() > 0) {
					for (UploadJob job : uploadQueue) {
						if (job.getPlayListItem().getTrackId() == uploadItem.getTrackId()) {
							ToastUtil.showMessage(PrivateAllLocalMusicActivity.this, "<" + uploadItem.getTitle() + ">已在上传队列");
							return;
						}
					}
				}

				if (limit - totalNum <= 0) {
					ToastUtil.showMessage(PrivateAllLocalMusicActivity.this, "根据你的权限，可上传的数量已满了");
				} else if (uploadQueue != null && ((limit - totalNum) < uploadQueue.size() || limit - totalNum == uploadQueue.size())) {
					ToastUtil.showMessage(PrivateAllLocalMusicActivity.this, "根据你的权限，可上传的数量已满了");
				} else {
					if (et_songName.getText().toString().trim().length() == 0
							|| et_songCreator.getText().toString().trim().length() == 0) {
						ToastUtil.showMessage(PrivateAllLocalMusicActivity.this, "上传文件歌手和歌名不能为空");
					} else {
						if (StringUtils.getStrLen(et_songName.getText().toString()) > 40) {
							ToastUtil.showMessage(PrivateAllLocalMusicActivity.this, "上传文件歌名太长了,最多输入英文40个或者中文20个");
						} else if (StringUtils.getStrLen(et_songCreator.getText().toString()) > 40) {
							ToastUtil.showMessage(PrivateAllLocalMusicActivity.this, "上传文件歌名太长了,最多输入英文40个或者中文20个");
						} else {
							// The inputs stay locked until HAS_UPLOADED re-enables OK. Other
							// outcomes dismiss the dialog instead.
							btn_ok.setClickable(false);
							rb_self.setClickable(false);
							rb_copy.setClickable(false);
							rb_other.setClickable(false);
							btn_ok.setClickable(false);
							et_songName.setEnabled(false);
							et_songCreator.setEnabled(false);
							// Cleared before the thread starts, so messages from this upload reach
							// mHandler even if an earlier upload was cancelled.
							isCancel = false;
							uploadFirstThread = new UploadFirstThread();
							uploadFirstThread.start();
						}
					}
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Posted from the upload thread so the progress bar and text change on the main thread.
	 */
	Runnable uploadingRunnable = new Runnable() {
		@Override
		public void run() {
			uploadProgress.setVisibility(View.VISIBLE);
			uploadDesc.setText("正在上传...");
		}
	};

	/**
	 * Used when the file is over sizeLimit. It shows the tip and closes the dialog.
	 */
	Runnable downUploadingRunnable = new Runnable() {
		@Override
		public void run() {
			if (tip.length() > 0) {
				ToastUtil.showMessage(mActivity, tip);
				if (uploadDialog != null && uploadDialog.isShowing()) {
					uploadDialog.dismiss();
				}
			}
		}
	};

	/**
	 * Runs doUploadJob off the main thread and turns each exception into a failure text for
	 * failedRunnable: the exception's own description, a network message for IOException, or a
	 * generic message otherwise.
	 */
	class UploadFirstThread extends Thread {
		@Override
		public void run() {
			try {
				System.out.println("======running========");
				doUploadJob();
				System.out.println("======finish=========");
			} catch (LhbException e) {
				failException = e.getDesc();
				mHandler.post(failedRunnable);
			} catch (IOException e) {
				failException = "你的网络不给力，请稍后再试！";
				mHandler.post(failedRunnable);
			} catch (Exception e) {
				failException = "上传失败";
				mHandler.post(failedRunnable);
			}
		}
	}

	private String uploadUrl = "";
	private File uploadFile = null;

	/**
	 * Writes the edited title and creator into uploadItem, hashes part of the file, asks the
	 * upload API to check the file, then sends mHandler one message whose what-code depends on the
	 * result. An oversize file returns early through downUploadingRunnable without sending a
	 * message.
	 */
	private void doUploadJob() throws IOException, LhbException {
		uploadItem.setTitle("" + et_songName.getText());
		uploadItem.setCreator("" + et_songCreator.getText());
		mHandler.post(uploadingRunnable);
		String[] fileContent = seekFileContent();
		if (fileContent == null) {
			Message msg = new Message();
			msg.what = FILE_NOT_FOUND;
			msg.obj = "获取文件校验码失败，文件可能不存在了或不可读取";
			mHandler.sendMessage(msg);
		} else {
			String md5 = "";
			int fileTotalSize = 0;
			if (fileContent != null) {
				// The size comes back as text. A size beyond int range makes Integer.valueOf
				// throw, which UploadFirstThread reports as the generic failure.
				fileTotalSize = Integer.valueOf(fileContent[0]);
				md5 = fileContent[1];
				if (fileTotalSize > sizeLimit) {
					// With the default sizeLimit of 15728640 bytes, d is 15.0, and the pattern
					// formats it as "15.00", so the tip says 15.00M.
					double d = ((double) sizeLimit) / ((double) (1024 * 1024));
					tip = "您上传文件大小不能超出" + new DecimalFormat("######.00").format(d) + "M";
					mHandler.post(downUploadingRunnable);
					return;
				}
			}

			String fullPath = uploadItem.getLocalUrl();
			// Takes the text after the last dot: "a.b.mp3" gives "mp3". A path with no dot gives
			// the whole path, because lastIndexOf returns -1.
			String filePostfix = fullPath.substring(fullPath.lastIndexOf(".") + 1, fullPath.length());
			UploadRecord ur = LhbApplication.getInstance().getFileUpdateApi()
					.uploadAduio(md5, filePostfix, LhbApplication.getInstance().getUserId(), rightsType, uploadItem, fileTotalSize, dJSec);
			// msg.what starts at 0, the same value as UPLOAD_FAIL, so any path that sets no
			// what-code is handled as a failure.
			int key = 0;
			tip = "";
			failException = "";
			Message msg = new Message();
			Bundle bundle = new Bundle();
			if (ur != null) {
				boolean isUpload = false;
				if (ur.getResult() == ChkResultBothMatch) {
					key = ChkResultBothMatch;
					tip = "上传成功,已经有相同的歌曲了";
				} else if (ur.getResult() == ChkResultMd5Match) {
					key = ChkResultMd5Match;
					PlayListItem item = ur.getPlayListItem();
					// For an MD5 match, the tip depends on whether the entered title matches the
					// server item first, then whether the creator does.
					if (uploadItem.getTitle().equals(item.getTitle())) {
						tip = "上传成功,已经有相同歌名的歌曲了";
					} else if (uploadItem.getCreator().equals(item.getCreator())) {
						tip = "上传成功,已经有相同歌手的歌曲了";
					} else {
						tip = "上传成功,已经有相同的歌曲了";
					}
				} else if (ur.getResult() == ChkResultTitleSingerMatch) {
					key = ChkResultTitleSingerMatch;
					tip = "上传成功,已经有相同歌名的歌曲了";
				} else if (ur.getResult() == ChkResultFormat) {
					key = ChkResultFormat;
					tip = "不支持此格式的文件上传";
				} else if (ur.getResult() == ChkResultAuthFail) {
					key = ChkResultAuthFail;
					tip = "鉴权失败";
				} else if (ur.getResult() == ChkResultNoQuota) {
					key = ChkResultNoQuota;
					tip = "上传文件数已达该用户上限";
				} else if (ur.getResult() == ChkResultSizeLimited) {
					key = ChkResultSizeLimited;
					tip = "上传文件的大小超过限制";
				} else if (ur.getResult() == ChkResultTimeLimited) {
					key = ChkResultTimeLimited;
					tip = "上传文件的播长时长超过限制";
				} else if (ur.getResult() == ChkResultNotFound) {
					key = ChkResultNotFound;
					isUpload = true;
				}
				// Only ChkResultNotFound sets isUpload, so this is the only case that fills the
				// record for the queue and becomes ADD_TO_UPLOAD.
				if (isUpload) {
					if (key == ChkResultNotFound) {
						ur.setFilePostfix(filePostfix);
						ur.setdJSec(dJSec);
						ur.setTotalSize(fileTotalSize);
						ur.setRightsType(rightsType);
						ur.setPlayListItem(uploadItem);
						ur.setIsDone(0);
						msg.what = ADD_TO_UPLOAD;
					}
				} else {
					// For every other result, the server's track id, title and creator replace the
					// local ones. Handler cases later restore the original title and creator.
					PlayListItem item = ur.getPlayListItem();
					if (item != null) {
						uploadItem.setTrackId(item.getTrackId());
						uploadItem.setTitle(item.getTitle());
						uploadItem.setCreator(item.getCreator());
					}
				}
				// The three match results become HAS_UPLOADED with their tip. Negative results
				// become UPLOAD_FAIL. For NotFound, msg.what stays ADD_TO_UPLOAD.
				if (key == ChkResultBothMatch || key == ChkResultMd5Match || key == ChkResultTitleSingerMatch) {
					bundle.putString("tips", tip);
					msg.what = HAS_UPLOADED;
				} else if (key < 0) {
					bundle.putString("tips", tip);
					msg.what = UPLOAD_FAIL;
				}
			} else {
				// The bundle carries failException as tips. The UPLOAD_FAIL case toasts and
				// dismisses the dialog only when tips is non-empty.
				failException = "上传失败";
				// The bundle carries failException as its tips value.
				msg.what = UPLOAD_FAIL;
				bundle.putString("tips", failException);
			}
			msg.obj = ur;
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs after HAS_UPLOADED. It marks the item as source type 5, adds it to a radio through the
	 * application, and then restores the original title and creator. Exceptions are ignored.
	 */
	public Runnable add2RadioRunnable = new Runnable() {
		@Override
		public void run() {
			btn_ok.setClickable(true);
			try {
				uploadItem.setSourceType(5);
				LhbApplication.getInstance().addMusic2Radio(PrivateAllLocalMusicActivity.this, uploadItem);
				uploadItem.setTitle(uploadMusicTitle);
				uploadItem.setCreator(uploadMusicCreator);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Posted by UploadFirstThread on any exception. An empty failException shows nothing and
	 * leaves the dialog open.
	 */
	public Runnable failedRunnable = new Runnable() {
		@Override
		public void run() {
			if (failException.length() > 0) {
				ToastUtil.showMessage(mActivity, "失败:" + failException);
				if (uploadDialog != null && uploadDialog.isShowing()) {
					uploadDialog.dismiss();
				}
			}
		}
	};
	/**
	 * Shows the fixed 100K minimum message and closes the upload dialog if it is showing.
	 */
	public Runnable minFileLimitRunnable = new Runnable() {
		@Override
		public void run() {
			ToastUtil.showMessage(mActivity, "上传文件最小限制100K");
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
		}
	};
	/**
	 * Shows the fixed 15M maximum message and closes the upload dialog if it is showing.
	 */
	public Runnable maxFileLimitRunnable = new Runnable() {
		@Override
		public void run() {
			ToastUtil.showMessage(mActivity, "上传文件最大限制15M");
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
		}
	};

	/**
	 * 返回文件总大小和文件中一段数据的MD5，读取失败时返回null
	 */
	public String[] seekFileContent() {
		String filePath = uploadItem.getLocalUrl();
		File file = new File(filePath);
		String[] str = null;
		if (file.exists() && file.canRead()) {
			str = new String[2];
			// A file of at least 100000 bytes is hashed from offset 100000. A shorter file is read
			// from the start.
			int seekSize = 100000;
			RandomAccessFile r = null;
			try {
				byte[] bs = new byte[seekSize];
				r = new RandomAccessFile(file, "r");
				long totalSize = file.length();
				if (totalSize >= seekSize)
					r.seek(seekSize);
				r.read(bs, 0, seekSize);
				str[0] = "" + totalSize;
				// The MD5 and the total size are what the upload API receives for its duplicate
				// check.
				str[1] = MD5HashUtil.hashCode(bs, true);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
				// Any read failure returns null, which doUploadJob reports as FILE_NOT_FOUND. A
				// missing or unreadable file also returns null because the block is skipped.
				str = null;
			} finally {
				// The file is closed whether the read succeeds or fails, and close failures are
				// only logged.
				if (r != null)
					try {
						r.close();
					} catch (IOException e) {
						LogUtil.d(this.getClass().getName(), "", e);
					}
			}
		}
		return str;
	}

	/**
	 * Sets isCancel first so later upload messages are dropped. The upload thread keeps running,
	 * but its results are not acted on.
	 */
	private View.OnClickListener uploadCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isCancel = true;
			uploadDialog.cancel();
		}
	};

	private View.OnClickListener explainOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Builds the disclaimer page address from the server base, with the display width and
			// height as query parameters. A non-empty configured web URL replaces that base.
			String url = LhbApplication.getInstance().getServer() + "../web/" + "m/explain.html?" + "width="
					+ LhbApplication.getInstance().getDisplayWidth() + "&height=" + LhbApplication.getInstance().getDisplayHeight();
			if (LhbApplication.getInstance().getProperties() != null && LhbApplication.getInstance().getProperties().getWebUrl() != null
					&& LhbApplication.getInstance().getProperties().getWebUrl().length() > 0) {
				url = LhbApplication.getInstance().getProperties().getWebUrl() + "m/explain.html?" + "width="
						+ LhbApplication.getInstance().getDisplayWidth() + "&height=" + LhbApplication.getInstance().getDisplayHeight();
			}
			Intent intent = new Intent();
			intent.setClass(mActivity, PrivateWebviewActivity.class);
			intent.putExtra("title", "免责声明");
			intent.putExtra("url", url);
			startActivity(intent);
		}
	};

	/**
	 * Maps the checked button to a rights code: self is 1, copy is 2, and any other id is 100.
	 */
	private RadioGroup.OnCheckedChangeListener mChangeRadio = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == rb_self.getId()) {
				rightsType = 1;
			} else if (checkedId == rb_copy.getId()) {
				rightsType = 2;
			} else {
				rightsType = 100;
			}
		}
	};


	/**
	 * Called from mHandler on ADD_TO_UPLOAD with the record doUploadJob filled. It adds uploadItem
	 * to the instant upload queue, broadcasts progress on success, and closes the dialog.
	 */
	public void upload(UploadRecord ur) {

		try {
			if (LhbApplication.getInstance().getUploadInterface().getInstantUploadQueue() == null
					|| LhbApplication.getInstance().getUploadInterface().getInstantUploadQueue().size() == 0) {
				// When the queue is empty, the item is added with flag true and the activity
				// finishes, even if adding fails. A non-empty queue uses flag false and keeps the
				// activity open.
				if (LhbApplication.getInstance().getUploadInterface().addToInstantUploadQueue(uploadItem, ur, true)) {
					ToastUtil.showMessage(mActivity, "<" + uploadItem.getTitle() + ">已加到上传队列");
					sendBroadcast(new Intent("upload_adio_progress"));
				}
				finish();
			} else {
				if (LhbApplication.getInstance().getUploadInterface().addToInstantUploadQueue(uploadItem, ur, false)) {
					ToastUtil.showMessage(mActivity, "<" + uploadItem.getTitle() + ">已加到上传队列");
					sendBroadcast(new Intent("upload_adio_progress"));
				}
			}
			// Runs after the queue step in both branches, including after finish() has been
			// called.
			uploadDialog.cancel();
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
}
