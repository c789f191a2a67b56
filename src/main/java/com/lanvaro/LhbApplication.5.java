package com.lanvaro;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.WindowManager;
import com.lanvaro.api.FileUpdateApiImpl;
import com.lanvaro.api.GameApiImpl;
import com.lanvaro.api.IFileUpdateApi;
import com.lanvaro.api.IFriendApi;
import com.lanvaro.api.IGameApi;
import com.lanvaro.api.IPersonalRadioApi;
import com.lanvaro.api.ISearchApi;
import com.lanvaro.api.ISystemApi;
import com.lanvaro.api.IUserApi;
import com.lanvaro.api.PersonalRadioApiImpl;
import com.lanvaro.api.SearchApiImpl;
import com.lanvaro.api.SystemApiImpl;
import com.lanvaro.api.UserApiImpl;
import com.lanvaro.db.IDatabase;
import com.lanvaro.model.Feedback;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Application-wide holder for the session, the signed-in user, the current radio, the update
 * download and the pending favorite and label database writes.
 */
public class LhbApplication extends Application {
	private static LhbApplication instance;

	private String mSessionId = "";
	private User mUser;
	private RadioInfo mRadioInfo;

	private boolean toExit = false;

	private boolean errorStart = false;
	private Map<Integer, PlayListItem> addFavoriteDBCache;
	private Map<Integer, PlayListItem> removeFavoriteDBCache;

	private Map<Integer, ArrayList<PlayListItem>> addLabeDBCache;
	private Map<Integer, ArrayList<PlayListItem>> removeLabeDBCache;

	/**
	 * Asks the UI to show the login request by broadcasting "show_loginrequest" with the message
	 * text; both catch paths send the same broadcast.
	 */
	private class ShowLoginReqDialog implements Runnable {
		private com.lanvaro.model.Message msg;

		public ShowLoginReqDialog(com.lanvaro.model.Message msg) {
			this.msg = msg;
		}

		@Override
		public void run() {
			try {
				Intent intent = new Intent("show_loginrequest");
				intent.putExtra("msg", msg.getContent());
				LhbApplication.this.sendBroadcast(intent);
			} catch (WindowManager.BadTokenException e) {
				Intent intent = new Intent("show_loginrequest");
				intent.putExtra("msg", msg.getContent());
				LhbApplication.this.sendBroadcast(intent);
			} catch (Exception e) {
				LogUtil.e("", "mShowMusicGiftDialog Error", e);
			}
		}
	}

	// Downloads the update package into path/update.apk, showing progress while it runs
	private void donwloadUpdate(final String url, final String path) {
		try {
			progress.show();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "Error creating folder", e);
		}
		// The download runs off the main thread, and every dialog change is posted through
		// mHandler.
		new Thread() {
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					File dir = new File(path);
					if (!dir.exists()) {
						boolean success = new File(path).mkdirs();
						if (success) {
							LogUtil.i(this.getClass().getName(), "Directory: " + path + " created");
						}
					}
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "Error creating folder", e);
				}
				try {
					// Drops a package left by an earlier download. Errors are ignored because the
					// output stream below overwrites the file anyway.
					File oldFile = new File(path, "update.apk");
					if (oldFile.exists()) {
						oldFile.delete();
					}
				} catch (Exception e) {
				}
				try {
					total = 0;
					downloaded = 0;
					URL u = new URL(url);
					HttpURLConnection c = (HttpURLConnection) u.openConnection();
					c.setRequestMethod("GET");
					// Zero means no If-Modified-Since header is sent, so the server returns the
					// full body.
					c.setIfModifiedSince(0L);
					c.connect();
					FileOutputStream out = new FileOutputStream(new File(path, "update.apk"));
					InputStream in = c.getInputStream();
					// Content-Length, which is -1 when the server does not send one. Progress is
					// downloaded / total * 100, so 512000 of 2048000 bytes shows 25.
					total = c.getContentLength();
					while (true) {
						int length = in.read(buffer);
						// read returns -1 at end of stream; the file is closed before install
						// starts.
						if (length <= 0) {
							out.close();
							onDownloadFinish();
							return;
						}
						out.write(buffer, 0, length);
						downloaded += length;
						// One post per chunk of up to 1024 bytes.
						mHandler.post(new Runnable() {
							public void run() {
								float process = (float) downloaded / total * 100.0F;
								progress.setMessage("\u5df2\u4e0b\u8f7d" + (int) process
										+ "%,\u8bf7\u7a0d\u5019...");
							}
						});
					}
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
			};
		}.start();
	}

	/**
	 * Closes the dialog, then installs, both on mHandler's thread.
	 */
	private void onDownloadFinish() {
		mHandler.post(new Runnable() {
			public void run() {
				try {
					progress.cancel();
					update();
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		});
	}

	// Opens the downloaded package with the system installer
	private void update() {
		try {
			// Must match the folder passed to donwloadUpdate: BASE_PATH + "Update/".
			File apk = new File(LhbConstant.BASE_PATH + "Update/" + "update.apk");
			// Nothing is handed to the installer unless it carries this app's signature; a
			// rejected file is deleted.
			if (!isSignedAsThisApp(apk)) {
				LogUtil.i(this.getClass().getName(), "Update package signature does not match, not installing");
				apk.delete();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk),
					"application/vnd.android.package-archive");
			ScreenManager.getScreenManager().getCurrentActivity().startActivity(intent);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * True only if the archive parses, has this app's package name, and has a non-empty signature
	 * array equal element by element to the installed one. Any exception gives false.
	 */
	private boolean isSignedAsThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, own.signatures);
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
			return false;
		}
	}

	/**
	 * Refreshes the previous user's info before the login request is shown.
	 */
	public void showLoginReqDialog(String strMsg, int oldUserId) {
		Intent intent = new Intent("refresh_user_info_by_id");
		intent.putExtra("userId", oldUserId);
		sendBroadcast(intent);
		com.lanvaro.model.Message msg = new com.lanvaro.model.Message();
		msg.setContent(strMsg);
		mHandler.post(new ShowLoginReqDialog(msg));
	}

	private int mBufferErrTimes = 0;

	/**
	 * Reports a trash action (action 1) with the current play position. The previous track is 0,
	 * and the user is 0 when nobody is signed in.
	 */
	public void add2Trash(PlayListItem playListItem) {
		try {
			Feedback fb = new Feedback();
			fb.setAction(1);
			fb.setPlayedTime(getPlayerEngineInterface().getCurrentPosition());
			fb.setRadioId(mRadioInfo.getRadioId());
			fb.setTrackId(playListItem.getTrackId());
			fb.setPreTrackId(0);
			fb.setUserId(mUser != null ? mUser.getUserId() : 0);
			this.reportUserAction(fb);
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * The database write runs on its own thread so the caller is not blocked.
	 */
	public void add2Favorites(final PlayListItem item) {
		new Thread() {
			public void run() {

				try {
					getInstance().getDatabaseInterface().addToFavorites(item);
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
			};
		}.start();

	}

	/**
	 * Tries CDMA first. On a GSM network the cast throws, and the GSM cell id is used instead.
	 * Returns 0 if both fail.
	 */
	public int getCellId() {
		int cellId = 0;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) telephonyManager
					.getCellLocation();
			cellId = cdmaCellLocation.getBaseStationId();

		} catch (Exception ex) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) this
						.getSystemService(Context.TELEPHONY_SERVICE);
				GsmCellLocation location = (GsmCellLocation) telephonyManager
						.getCellLocation();
				cellId = location.getCid();
			} catch (Exception e) {
			}
		}
		return cellId;
	}

	/**
	 * Appends the next page of tracks to the current radio in the background.
	 */
	public void refreshPlaylist() {
		new Thread() {
			public void run() {
				try {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Exception e) {
					try {
						LogUtil.d(this.getClass().getName(), "", e);
					} catch (Exception e1) {
						LogUtil.e(this.getClass().getName(), "", e1);
						return;
					}
				}
				try {
					RadioInfo radioInfo = null;
					// A repeating playlist or a negative radio id means no more pages are fetched.
					if (getPlayerEngineInterface().getPlayList().isRepeat()
							|| getPlayerEngineInterface().getRadioInfo()
									.getRadioId() < 0)
						return;

					// Radio id 0 loads page 0 with 20 items; only types 5 and 3 page forward.
					if (getPlayerEngineInterface().getRadioInfo().getRadioId() == 0)
						radioInfo = getRadioApi().queryRadioInfo(
								mUser != null ? mUser.getUserId() : 0, 0, 0, 20);
					else {
						if (getPlayerEngineInterface().getRadioInfo()
								.getType() == 5
								|| getPlayerEngineInterface().getRadioInfo()
										.getType() == 3) {
							int radioId = getPlayerEngineInterface()
									.getRadioInfo().getRadioId();
							int page = getPlayerEngineInterface()
									.getRadioInfo().getPage() + 1;
							radioInfo = getRadioApi()
									.queryRadioInfo(
											mUser != null ? mUser.getUserId()
													: 0, radioId, page, 20);
							// The page advances even when the query returns nothing.
							getPlayerEngineInterface().getRadioInfo().setPage(
									page);

						}
					}
					if (radioInfo != null && radioInfo.getPlayList() != null
							&& radioInfo.getPlayList().getSize() > 0) {
						for (int i = 0; i < radioInfo.getPlayList().getSize(); i++) {
							getPlayerEngineInterface().getRadioInfo()
									.getPlayList()
									.addItem(radioInfo.getPlayList().getTrack(i));
						}
					} else {
						// An empty page marks the list as repeating, so later calls return at the
						// check above.
						getPlayerEngineInterface().getRadioInfo()
								.getPlayList().setRepeat(true);
					}
				} catch (Exception e) {
					LogUtil.e(this.getClass().getName(), "", e);
				}
			};
		}.start();

	}

	private Timer mTimer;
	private TimeoutDetectTimerTask mTimeoutTask;
	int timeoutTrackId;

	/**
	 * Keeps at most one pending 20-second timeout by cancelling the previous task. It records the
	 * selected track id so the task can tell whether the track changed. The timer is a daemon and
	 * does not keep the process alive.
	 */
	public void TimeoutDetect() {
		try {
			if (mTimer == null) {
				mTimer = new Timer(true);
			}

			if (mTimer != null && mTimeoutTask != null) {
				mTimeoutTask.cancel();
			}

			timeoutTrackId = getInstance().getPlayerEngineInterface()
					.getPlayList().getSelectedTrack().getTrackId();

			mTimeoutTask = new TimeoutDetectTimerTask();
			mTimer.schedule(mTimeoutTask, 20 * 1000);
		} catch (Exception e) {
		}

	}

	/**
	 * The first process whose name starts with "com.lanvaro" decides. It counts as background when it
	 * is neither foreground nor visible, or when the keyguard is up. Returns false if no such
	 * process is found or on error.
	 */
	public boolean isBackgroundRunning() {
		boolean isBackground = false;
		String packageName = "com.lanvaro";
		try {
			ActivityManager am = (ActivityManager) this
					.getSystemService(Context.ACTIVITY_SERVICE);
			KeyguardManager km = (KeyguardManager) this
					.getSystemService(Context.KEYGUARD_SERVICE);

			if (am != null) {
				List<ActivityManager.RunningAppProcessInfo> tasks = am
						.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo appProcess : tasks) {
					if (appProcess.processName.startsWith(packageName)) {
						boolean inBackground = (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
						boolean locking = km.inKeyguardRestrictedInputMode();
						if (inBackground || locking) {
							isBackground = true;
						}
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		return isBackground;
	}

	/**
	 * Only acts while nothing is playing. With a network, it skips to the next track at most 3
	 * times. After that, or with no network, it reports failure unless the playlist's source type
	 * is 4.
	 */
	public void onBufferingTimeout() {
		if (!getPlayerEngineInterface().isPlaying()) {
			try {
				// The counter only grows here; setBufferErrTimes is the way to reset it.
				if (getNetworkStatus() != 0 && mBufferErrTimes < 3) {
					if (getPlayerEngineInterface().getPlayList()
							.getSelectedTrack().isPlaySingle()) {
						informNetworkFail("network_fail");
					}
					getPlayerEngineInterface().next();
					mBufferErrTimes++;
				}
				else {
					LogUtil.d(this.getClass().getName(),
							"Change to local music " + (int) getNetworkStatus() + " "
									+ mBufferErrTimes);
					if (getCurrentRadio()
							.getPlayList().getSourceType() != 4) {
						informNetworkFail("network_fail_3times");
					}
				}

				hideBuffProgressBar();
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Broadcasts s as the intent action, then reports the failure; report errors are ignored.
	 */
	public void informNetworkFail(String s) {
		Intent it = new Intent(s);
		sendBroadcast(it);
		try {
			getInstance().report("BuGeiLi", "");

		} catch (Exception e) {
		}
	}

	public void setBufferErrTimes(int barTimes) {
		mBufferErrTimes = barTimes;
	}

	@Override
	public int getUserId() {
		// 0 stands for no signed-in user.
		return mUser == null ? 0 : mUser.getUserId();
	}

	public String getNickName() {
		return mUser == null ? "" : mUser.getNickName();
	}

	public String getSessionId() {
		return mSessionId;
	}

	public int getVoiceLimit() {
		return mUser == null ? 0 : mUser.getVoiceLimit();
	}

	public void setSessionId(String sessionId) {
		this.mSessionId = sessionId;
	}

	private IGameApi mGameApi;
	private IFileUpdateApi mFileUpdateApi;
	private IUserApi mUserApi;
	private IPersonalRadioApi mPersonalRadioApi;
	private ISystemApi mSystemApi;
	private IFriendApi mFriendApi;

	private ISearchApi iSearchApi;

	/**
	 * Created on first call and reused afterwards.
	 */
	public IGameApi getGameApi() {
		if (mGameApi == null) {
			mGameApi = new GameApiImpl();
		}

		return mGameApi;
	}

	public IFileUpdateApi getFileUpdateApi() {
		if (mFileUpdateApi == null) {
			mFileUpdateApi = new FileUpdateApiImpl();
		}

		return mFileUpdateApi;
	}

	public IUserApi getUserApi() {
		if (mUserApi == null) {
			mUserApi = new UserApiImpl();
		}
		return mUserApi;
	}

	public IPersonalRadioApi getPersonalRadioApi() {
		if (mPersonalRadioApi == null) {
			mPersonalRadioApi = new PersonalRadioApiImpl();
		}

		return mPersonalRadioApi;
	}

	public ISystemApi getSystemApi() {
		if (mSystemApi == null) {
			mSystemApi = new SystemApiImpl();
		}
		return mSystemApi;
	}

	public void setToExit(boolean toExit) {
		this.toExit = toExit;
	}

	public boolean isToExit() {
		return toExit;
	}

	private ArrayList<com.lanvaro.model.Message> mMessages;

	public ArrayList<com.lanvaro.model.Message> getMessages() {
		return mMessages;
	}

	public ISearchApi getSearchApi() {
		if (iSearchApi == null) {
			iSearchApi = new SearchApiImpl(this);
		}
		return iSearchApi;
	}

	public IFriendApi getmFriendApi() {
		return mFriendApi;
	}

	private boolean inited = false;

	public boolean isInited() {
		return inited;
	}

	public void setInited(boolean inited) {
		this.inited = inited;
	}

	private String mSearchContent;

	public String getSearchContent() {
		return mSearchContent;
	}

	public void setSearchContent(String mSearchContent) {
		this.mSearchContent = mSearchContent;
	}

	private List<Map<String, Object>> mNetSearchRes = new ArrayList<Map<String, Object>>();

	public List<Map<String, Object>> getNetSearchRes() {
		return mNetSearchRes;
	}

	public void setNetSearchRes(List<Map<String, Object>> mNetSearchRes) {
		this.mNetSearchRes = mNetSearchRes;
	}

	private boolean isKeepScreenLight = false;

	public void finishActivity() {
	}

	private NotificationManager mNotificationManager;

	public NotificationManager getNotificationManager() {
		return mNotificationManager;
	}

	public void setNotificationManager(
			NotificationManager mNotificationManager) {
		this.mNotificationManager = mNotificationManager;
	}

	private int searchModle;

	public int getSearchModle() {
		return searchModle;
	}

	public void setSearchModle(int currentModle) {
		this.searchModle = currentModle;
	}

	public void pauseWidget() {
		Intent it_pause = new Intent("widget_pause");
		sendBroadcast(it_pause);
	}

	public void playWidget() {
		Intent it_play = new Intent("widget_play");
		sendBroadcast(it_play);
	}

	public void stopWidget() {
		Intent it_play = new Intent("widget_app_stop");
		sendBroadcast(it_play);
	}

	public Context friendsContext;
	/**
	 * Created on first call for "com.lanvaro". Stays null if the package is not found, and the next
	 * call tries again.
	 */
	public Context getFriendsContext() {
		if (friendsContext == null) {
			try {
				friendsContext = createPackageContext("com.lanvaro",
						Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
		return friendsContext;
	}

	public void setFriendsContext(String packageName) {
		try {
			friendsContext = createPackageContext(packageName,
					Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * find() matches anywhere in the name, and each unescaped dot matches any character. One word
	 * character must follow "skins", so "com.skins1" matches and "com.skins" does not.
	 */
	private boolean isSkinPackage(String packageName) {
		String rex = "com.skins\\w";
		Pattern p = Pattern.compile(rex);
		Matcher m = p.matcher(packageName);
		return m.find();
	}

	public boolean isErrorStart() {
		return errorStart;
	}

	public void setErrorStart(boolean errorStart) {
		this.errorStart = errorStart;
	}

	public Map<Integer, PlayListItem> getAddFavoriteDBCache() {
		return addFavoriteDBCache;
	}

	public Map<Integer, PlayListItem> getRemoveFavoriteDBCache() {
		return removeFavoriteDBCache;
	}

	public Map<Integer, ArrayList<PlayListItem>> getAddLabeDBCache() {
		return addLabeDBCache;
	}

	public void setAddLabeDBCache(
			Map<Integer, ArrayList<PlayListItem>> addLabeDBCache) {
		this.addLabeDBCache = addLabeDBCache;
	}

	public Map<Integer, ArrayList<PlayListItem>> getRemoveLabeDBCache() {
		return removeLabeDBCache;
	}

	public void setRemoveLabeDBCache(
			Map<Integer, ArrayList<PlayListItem>> removeLabeDBCache) {
		this.removeLabeDBCache = removeLabeDBCache;
	}

	/**
	 * A label entry is removed only after all its songs are written. If one fails, the whole list
	 * stays and is written again on the next call, including songs already added. The remaining
	 * labels are still processed.
	 */
	public void executeAddLabelDBCache() {

		try {
			if (addLabeDBCache.size() == 0)
				return;
			IDatabase iDatabase = instance.getDatabaseInterface();
			Set<Integer> key = addLabeDBCache.keySet();
			Iterator<Integer> its = key.iterator();
			while (its.hasNext()) {
				try {
					Integer it = its.next();
					ArrayList<PlayListItem> playListItems = addLabeDBCache
							.get(it);
					for (int i = 0; i < playListItems.size(); i++) {
						iDatabase.addSongToLabelDB(it, playListItems.get(i));
					}
					its.remove();
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Same rules as executeAddLabelDBCache, for removals.
	 */
	public void executeRemoveLabelDBCache() {
		try {
			if (removeLabeDBCache.size() == 0)
				return;
			IDatabase iDatabase = instance.getDatabaseInterface();
			Set<Integer> key = removeLabeDBCache.keySet();
			Iterator<Integer> its = key.iterator();
			while (its.hasNext()) {
				try {
					Integer it = its.next();
					ArrayList<PlayListItem> playListItems = removeLabeDBCache
							.get(it);
					for (int i = 0; i < playListItems.size(); i++) {
						iDatabase.delSongByLabelIdDB(it, playListItems.get(i));
					}
					its.remove();
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}

			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * An entry is dropped only when the database reports success, so failed items stay queued. An
	 * exception ends this pass early.
	 */
	public void executeAddFavoriteDBCache() {
		try {
			if (addFavoriteDBCache.size() == 0)
				return;
			IDatabase iDatabase = instance.getDatabaseInterface();
			Set<Integer> key = addFavoriteDBCache.keySet();
			Iterator<Integer> its = key.iterator();
			while (its.hasNext()) {
				Integer it = its.next();
				PlayListItem playListItem = addFavoriteDBCache.get(it);
				boolean flag = iDatabase.addItemToFavoriteTable(playListItem);
				if (flag) {
					its.remove();
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	public void executeRemoveFavoriteDBCache() {
		try {
			if (removeFavoriteDBCache.size() == 0)
				return;
			IDatabase iDatabase = instance.getDatabaseInterface();
			Set<Integer> key = removeFavoriteDBCache.keySet();
			Iterator<Integer> its = key.iterator();
			while (its.hasNext()) {
				Integer it = its.next();
				PlayListItem playListItem = removeFavoriteDBCache.get(it);
				boolean flag = iDatabase.removeItemFromFavoritesTable(playListItem);
				if (flag) {
					its.remove();
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}
	/**
	 * If the add is still queued, cancelling it is enough. Otherwise the item is already stored,
	 * so a removal is queued. Both maps are keyed by track id.
	 */
	public void cancelAddFavoriteCache(PlayListItem playListItem){
		int tackId = playListItem.getTrackId();
		PlayListItem deletePlayListItem = addFavoriteDBCache.remove(tackId);
		if(deletePlayListItem==null){
			removeFavoriteDBCache.put(tackId, playListItem);
		}
	}

	public void setUser(User user) {
		this.mUser = user;
	}

	public User getUser_2() {
		return mUser;
	}

	public boolean isKeepScreenLight() {
		return isKeepScreenLight;
	}

	public void setKeepScreenLight(boolean isKeepScreenLight) {
		this.isKeepScreenLight = isKeepScreenLight;
	}

	private int total = 0;
	private int downloaded = 0;
	private ProgressDialog progress;
}
