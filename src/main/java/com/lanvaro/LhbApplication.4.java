package com.lanvaro;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;
import com.lanvaro.api.FamilyApiImpl;
import com.lanvaro.api.FriendApiImpl;
import com.lanvaro.api.IFamilyApi;
import com.lanvaro.api.IFriendApi;
import com.lanvaro.api.IRadioApi;
import com.lanvaro.api.ITaskApi;
import com.lanvaro.api.RadioApiImpl;
import com.lanvaro.api.TaskApiImpl;
import com.lanvaro.api.download.DownloaderImpl;
import com.lanvaro.api.download.IDownloader;
import com.lanvaro.api.upload.IUploader;
import com.lanvaro.api.upload.UploaderImpl;
import com.lanvaro.db.DatabaseImpl;
import com.lanvaro.db.IDatabase;
import com.lanvaro.mediaplayer.IPlayerEngine;
import com.lanvaro.mediaplayer.IPlayerEngineListener;
import com.lanvaro.mediaplayer.OnStateChangedListener;
import com.lanvaro.mediaplayer.VoicePlayerImpl;
import com.lanvaro.model.ClientVersion;
import com.lanvaro.model.Feedback;
import com.lanvaro.model.FeedbackRes;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LhbApplication extends Application {
	public IUploader mUploader;

	private RadioInfo mRadioInfo;

	private IDownloader mDownloader;

	private IDatabase mDatabaseIntaface;

	private IRadioApi mRadioApi;
	private IFamilyApi mFamilyApi;
	private ITaskApi mTaskApi;
	private IFriendApi mFriendApi;
	private ArrayList<RadioInfo> mPublicRadioList;
	private ArrayList<RadioInfo> mLocalRadioList;

	private IPlayerEngine mVoicePlayerEngine;

	private IPlayerEngine mIntentPlayerEngine;

	private IPlayerEngine mServicePlayerEngine;

	private IPlayerEngineListener mPlayerEngineListener;

	private OnStateChangedListener mStateChangedListener;

	public void setConcretePlayerEngine(IPlayerEngine playerEngine) {
		if (mServicePlayerEngine != null) {
			LogUtil.i(getClass().getName(),
					"old mServicePlayerEngine is not null:"
							+ mServicePlayerEngine + " " + playerEngine);
		}
		this.mServicePlayerEngine = playerEngine;
	}

	public IPlayerEngine getConcretePlayerEngine() {
		return mServicePlayerEngine;
	}

	public ArrayList<RadioInfo> getPublicRadioList() {
		return mPublicRadioList;
	}

	public void setPublicRadioList(ArrayList<RadioInfo> mRadioList) {
		this.mPublicRadioList = mRadioList;
	}

	public ArrayList<RadioInfo> getLocalRadioList() {
		if (mLocalRadioList == null) {
			mLocalRadioList = new ArrayList<RadioInfo>();
			RadioInfo temp[] = new RadioInfo[2];
			temp[0] = new RadioInfo();
			temp[0].setTitle("本地音乐");
			temp[0].setRadioId(-3);
			temp[0].setType(-101);
			temp[1] = new RadioInfo();
			temp[1].setTitle("收藏夹音乐");
			temp[1].setRadioId(-2);
			temp[1].setType(2);

			mLocalRadioList.add(temp[0]);
			mLocalRadioList.add(temp[1]);
		}
		return mLocalRadioList;
	}

	public IPlayerEngine getPlayerEngineInterface() {
		if (mIntentPlayerEngine == null) {
			mIntentPlayerEngine = new IntentPlayerEngine();
		}
		return mIntentPlayerEngine;
	}

	public IPlayerEngine getVoicePlayerInterface() {
		if (mVoicePlayerEngine == null) {
			mVoicePlayerEngine = new VoicePlayerImpl();
		}
		return mVoicePlayerEngine;
	}

	public void playVoice(String url) {
		try {
			MediaPlayer mPlayer = build(url);

			if (mPlayer != null) {
				mPlayer.start();

				Intent intent = new Intent("playRadioDescSuccess");
				intent.putExtra("duration", mPlayer.getDuration());
				LhbApplication.getInstance().sendBroadcast(intent);

			} else {
				LhbApplication.getInstance().sendBroadcast(
						new Intent("playRadioDescFail"));
			}

		} catch (Exception ex) {
			LogUtil.d(getClass().getName(), "", ex);
			LhbApplication.getInstance().sendBroadcast(
					new Intent("playRadioDescFail"));
		}
	}

	private MediaPlayer build(String uri) throws FileNotFoundException {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			if (uri == null || uri.length() == 0) {
				LogUtil.d(getClass().getName(),
						"Player building: path is null" + uri);
				throw new FileNotFoundException();
			}

			mediaPlayer.setDataSource(uri);

			mediaPlayer.prepare();

			final MediaPlayer player0 = mediaPlayer;

			mediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							LogUtil.w(getClass().getName(), "Player fail, what ("
									+ what + ") extra (" + extra + ")");
							boolean ret = true;

							try {
								player0.stop();
								player0.release();
							} catch (Exception e) {
								ret = false;
								LogUtil.d(getClass().getName(), "", e);
								LogUtil.e(getClass().getName(), "", e);
							}

							return ret;
						}
					});

		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			LogUtil.e(getClass().getName(), "", e);
			mediaPlayer = null;
		}

		return mediaPlayer;
	}

	public IDatabase getDatabaseInterface() {
		if (mDatabaseIntaface == null) {
			mDatabaseIntaface = new DatabaseImpl(this);
		}
		return mDatabaseIntaface;
	}

	public IRadioApi getRadioApi() {
		if (mRadioApi == null) {
			mRadioApi = new RadioApiImpl();
		}
		return mRadioApi;
	}

	public IFamilyApi getFamilyApi() {
		if (mFamilyApi == null) {
			mFamilyApi = new FamilyApiImpl();
		}
		return mFamilyApi;
	}

	public ITaskApi getTaskApi() {
		if (mTaskApi == null) {
			mTaskApi = new TaskApiImpl();
		}
		return mTaskApi;
	}

	public IFriendApi getFriendApi() {
		if (mFriendApi == null) {
			mFriendApi = new FriendApiImpl();
		}
		return mFriendApi;
	}

	public IPlayerEngineListener getPlayerEngineListener() {
		return mPlayerEngineListener;
	}

	public OnStateChangedListener getStateChangedListener() {
		return mStateChangedListener;

	}

	public RadioInfo getCurrentRadio() {
		return mRadioInfo;
	}

	public IDownloader getDownloadInterface() {
		if (mDownloader == null) {
			mDownloader = new DownloaderImpl(this);
		}
		return mDownloader;
	}

	public IUploader getUploadInterface() {
		if (mUploader == null) {
			mUploader = new UploaderImpl(this);
		}
		return mUploader;
	}

	public String getVersion() {
		String version = "0.0.0";
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			LogUtil.e(getClass().getName(), "", nnfe);
		}

		return version;
	}

	public void change2PauseBtn() {
		Intent intent = new Intent("change_to_pause_btn");
		sendBroadcast(intent);
	}

	private void writeLrc2SD() {
		try {
			PlayListItem item = getInstance().getPlayerEngineInterface()
					.getPlayList().getSelectedTrack();

			if (item.getLocalLyricUrl() == null
					|| item.getLocalLyricUrl().length() == 0) {
				if (item.getLrc() != null && item.getLrc().length() > 0) {
					String path = LhbConstant.BASE_PATH + "Buff/";

					if (item.getLocalUrl().contains("Download/")) {
						path = LhbConstant.BASE_PATH + "Download/";
					}

					String filename = item.getTitle() + "-"
							+ item.getCreator() + ".lrc";
					try {
						File lrcFile = new File(path, filename);
						if (!isInsideFolder(new File(path), lrcFile)) {
							return;
						}
						FileOutputStream f = new FileOutputStream(lrcFile);
						f.write(item.getLrc().getBytes(), 0, item.getLrc()
								.getBytes().length);

						f.close();
						item.setLocalLyricUrl(path + filename);
					} catch (IOException e) {
						LogUtil.e("", "FlushViews Error", e);
						LhbApplication.getInstance().onSDReadWriteError();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private static boolean isInsideFolder(File folder, File file)
			throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	public String getAPN() {
		String apn = "";

		try {
			ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = (NetworkInfo) conManager.getActiveNetworkInfo();
			apn = info.getExtraInfo();
		} catch (Exception ex) {
		}

		return apn;
	}

	public short getNetworkType() {
		int type = 0;

		try {

			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			int i = tm.getNetworkType();

			switch (i) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				type = 1;
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				type = 2;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				type = 3;
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				type = 4;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				type = 5;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				type = 6;
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				type = 7;
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				type = 8;
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				type = 9;
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				type = 10;
				break;
			}
		} catch (Exception ex) {
		}

		return (short) type;
	}

	public short getNetworkStatus() {
		int type = 1;

		try {
			if (Build.VERSION.SDK_INT == 6) {
				return (short) type;
			}
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo.State mobile = conMan.getNetworkInfo(0).getState();
			if (mobile == NetworkInfo.State.CONNECTED) {
				return (short) type;
			}

			// wifi
			NetworkInfo.State wifi = conMan.getNetworkInfo(1).getState();
			if (wifi == NetworkInfo.State.CONNECTED) {
				return (short) (type + 1);
			}

		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "", ex);
		}

		return (short) 0;
	}

	public void showBuffProgressBar() {
	}

	public void hideBuffProgressBar() {
	}

	public void onCurrentTrackPrepared() {
		try {
			if (!getPlayerEngineInterface().isPlaying()) {
				LogUtil.d(getClass().getName(), "onCurrentTrackPrepared: to Play!");
				getPlayerEngineInterface().play();
			}
		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "", ex);
		}
	}

	private String[] getFilesList(String folder) {
		String path = LhbConstant.BASE_PATH + folder;
		File filesDir = new File(path);

		return filesDir.list();
	}

	private void cleanFile(String file) {

		try {
			File fc = new File(file);

			if (fc.exists()
					&& (System.currentTimeMillis() - fc.lastModified()) > 1000 * 60 * 60) {
				fc.delete();
			}
		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "FILE delete Error! " + file, null);
		}

	}

	private void cleanFileNow(String file) {

		try {
			File fc = new File(file);

			if (fc.exists()) {
				fc.delete();
			}
		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "FILE delete Error! " + file, null);
		}

	}

	public void cleanUnknow(String folder) {
		try {
			String[] files = getFilesList(folder);

			int type = -1;

			if (folder == "Download/") {
				type = -2;
			}

			PlayListItem item = new PlayListItem();

			for (String f : files) {
				String name = f;
				if (f.contains(".")) {
					name = f.substring(0, f.indexOf("."));
				}

				String[] names = name.split("-");

				if (names.length == 2) {

					if (names[0].compareToIgnoreCase(item.getTitle()) == 0)
						continue;

					PlayList list = LhbApplication
							.getInstance()
							.getDatabaseInterface()
							.queryFromFavoritesOrBuffer(names[0], "", type);

					if (list != null && list.getSize() != 0) {
						boolean canRemove = true;

						for (PlayListItem pi : list.getItems()) {
							if (pi.getCreator().compareToIgnoreCase(names[1]) == 0) {
								canRemove = false;

							}
						}

						if (!canRemove) {
							continue;
						}

						cleanFileNow(LhbConstant.BASE_PATH + folder + name);
						cleanFileNow(LhbConstant.BASE_PATH + folder + name + ".lrc");
						cleanFileNow(LhbConstant.BASE_PATH + folder + name + ".mp3");
						return;
					}

					cleanFileNow(LhbConstant.BASE_PATH + folder + name);
					cleanFileNow(LhbConstant.BASE_PATH + folder + name + ".lrc");
					cleanFileNow(LhbConstant.BASE_PATH + folder + name + ".mp3");
					cleanFileNow(LhbConstant.BASE_PATH + folder + name
							+ ".cache");
				}

			}

		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "", ex);
		}
	}

	/**
	 * 清理超时及超出缓存数量的缓存曲目
	 * 
	 * @param isManual
	 *            true 时不保留任何缓存曲目
	 */
	public void cleanBuffer(boolean isManual) {
		try {
			PlayList db = getDatabaseInterface().loadDownloadFailedPlaylist(
					(short) -1);

			db.setLocal(true);
			if (db != null) {

				for (int i = 0; i < db.getSize(); i++) {
					// 缓存数据超时清理
					if (System.currentTimeMillis()
							- db.getTrack(i).getInsertTime() > 1000 * 60 * 60) {

						if (!db.getTrack(i).isFromFav()
								&& !db.getTrack(i).isSet2Fav()) {

							if (!db.getTrack(i).getLocalUrl()
									.contains("Download/")) {
								cleanBuffer(db.getTrack(i));
							}

							getDatabaseInterface().removeFromBuffer(
									db.getTrack(i));

						}
					}
				}
			}

			int size = 0;
			// 非手动清理时根据设置清理
			if (!isManual) {
				size = getDatabaseInterface().queryIntSetting("cache_size");

				if (size == 0) {
					size = 100;
				}
			}

			db = getDatabaseInterface().loadPlaylist((short) -1);
			db.setLocal(true);
			db.sortItemsAsInsertTime();

			if (db != null && db.getSize() > size) {

				for (int i = 0; i < db.getSize() - size; i++) {
					if (!db.getTrack(i).isSet2Fav()
							&& !db.getTrack(i).isFromFav()) {
						if (!db.getTrack(i).getLocalUrl()
								.contains("Download/")) {
							cleanBuffer(db.getTrack(i));
						}

						getDatabaseInterface().removeFromBuffer(db.getTrack(i));
					}
				}
			}
		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "Clean Error!", ex);
		}
	}

	/**
	 * 根据item删除其图片、歌词和音频文件
	 */
	public void cleanBuffer(PlayListItem item) {
		try {
			File f = new File(item.getLocalImageUrl());
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "FILE delete Error! "
					+ item.getLocalImageUrl(), null);
		}
		try {

			File f = new File(item.getLocalLyricUrl());
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception ex) {

			LogUtil.e(getClass().getName(), "FILE delete Error! "
					+ item.getLocalLyricUrl(), null);
		}
		try {
			File f = new File(item.getLocalUrl());
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception ex) {
			LogUtil.e(getClass().getName(), "FILE delete Error! "
					+ item.getLocalUrl(), null);
		}
	}

	public void report(final String type, final String content) {
		new Thread() {
			@Override
			public void run() {
				try {
					LhbApplication.getInstance().getSystemApi()
							.report(type, content);
				} catch (Exception ex) {
					// 错误，但不处理，不尝试重试
				}
			}
		}.start();
	}

	public void reportUserAction(final Feedback feedback) {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				FeedbackRes ret = new FeedbackRes();
				try {
					ret = LhbApplication.this.getUserApi()
							.feedback(feedback);
				} catch (Exception ex) {
					LogUtil.d(getClass().getName(), "", ex);
				}

				if (feedback.getAction() == 5
						&& ret.getAddExp() > 0) {
					Intent intent = new Intent("refresh_addexp");
					intent.putExtra("AddExp", ret.getAddExp() + "");
					LhbApplication.this.sendBroadcast(intent);
				}

			}
		}.start();

	}

	public void processUpdate() {
		try {
			// 检查是否有可用的网络
			if (LhbApplication.getInstance().getNetworkStatus() == 0) {

				Toast.makeText(LhbApplication.this, "没有找到网络连接",
						Toast.LENGTH_LONG).show();
			} else {
				SystemProperties properties;
				// 获得具体应用参数
				try {
					properties = LhbApplication.getInstance().getSystemApi()
							.querySystemProperties(0);
					LhbApplication.getInstance().setProperties(properties);
				} catch (Exception e) {
					// 失败时以参数 1 再次查询
					properties = LhbApplication.getInstance().getSystemApi()
							.querySystemProperties(1);
					LhbApplication.getInstance().setProperties(properties);
				}

				if (LhbApplication.getInstance().getVersion().contains("S")
						|| properties == null) {
					Toast.makeText(LhbApplication.this, "接口调用失败，请检查网络连接",
							Toast.LENGTH_LONG).show();
				}

				else

				{
					try {
						ClientVersion ver = properties.getCurrentVersion();

						if (ver != null
								&& ver.getVersion().compareToIgnoreCase(
										LhbApplication.getInstance()
												.getVersion()) != 0) {

							mHandler.post(mShowUpdateDialog);
						}
					} catch (Exception ex) {
						LogUtil.e(getClass().getName(), "", ex);
					}
				}
			}
		} catch (Exception ex) {
			Toast.makeText(LhbApplication.this, "接口调用失败，请检查网络连接",
					Toast.LENGTH_LONG).show();
		}
	}

	Runnable mShowUpdateDialog = new Runnable() {
		public void run() {
			showUpdateDialog();
		}
	};

	private ProgressDialog progress;

	private void showUpdateDialog() {
		try {

			final ClientVersion newVer = LhbApplication.getInstance()
					.getProperties().getCurrentVersion();

			new AlertDialog.Builder(ScreenManager.getScreenManager()
					.getCurrentActivity())
					.setTitle("发现新版本客户端")
					.setMessage(
							"是否现在升级？升级内容为：\n" + newVer.getDesc())
					.setCancelable(false)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									update(newVer);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		} catch (Exception ex) {

		}
	}

	private void update(final ClientVersion ver) {

		progress = new ProgressDialog(ScreenManager.getScreenManager()
				.getCurrentActivity());
		progress.setTitle("正在下载");
		progress.setMessage("已下载0%,请稍候...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		donwloadUpdate(ver.getDownloadUrl(), LhbConstant.BASE_PATH + "Update/");
	}
}
