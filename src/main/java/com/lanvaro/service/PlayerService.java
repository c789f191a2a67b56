/*
 * Runs media playback as a started service: onCreate builds a PlayerEngineImpl, hands it to
 * LhbApplication, and attaches a local listener that forwards engine events to a remote listener
 * taken from the application, queues downloads and sends UI and widget broadcasts. Commands arrive
 * as Intent actions in onStart, and most of them call the engine on a fresh thread. Alongside
 * playback it pauses for phone calls, holds a Wi-Fi lock once a track starts, skips to the next
 * prepared track on shake broadcasts, and runs a repeating timer that flushes favorite and label
 * database caches. onDestroy undoes the registrations made in onCreate.
 */
package com.lanvaro.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanvaro.LhbApplication;
import com.lanvaro.mediaplayer.IPlayerEngine;
import com.lanvaro.mediaplayer.IPlayerEngineListener;
import com.lanvaro.mediaplayer.PlayerEngineImpl;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.SensorProcessor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * Player Service to play media.
 * 
 */
public class PlayerService extends Service {

	/**
	 * Action strings are compared with equals in onStart; ACTION_PREPARED has no branch of its
	 * own, so it only reaches the common path that runs updateRadio and the engine check.
	 */
	public static final String ACTION_INIT = "init";
	public static final String ACTION_PLAY = "play";
	public static final String ACTION_NEXT = "next";
	public static final String ACTION_PREV = "prev";
	public static final String ACTION_PAUSE = "pause";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_PREPARED = "prepared";
	public static final String ACTION_BIND_LISTENER = "bind_listener";
	public static final String ACTION_PLAY_WODOWNLOAD = "playwodownload";

	public static final String ACTION_PLAY_VOICE = "playVoice";
	public static final String ACTION_WIDGET_RANDOMPLAY = "widget_random_play";
	public static final String ACTION_WIDGET_PLAY_PAUSE = "widget_play_pause";
	/**
	 * Id of the notification that onTrackStop cancels.
	 */
	private static final int PLAYING_NOTIFY_ID = 123456;

	private IPlayerEngine mPlayerEngine;
	private NotificationManager mNotificationManager = null;
	/**
	 * Comes from LhbApplication, is read in onCreate and read again on ACTION_BIND_LISTENER, and
	 * may be null, so each forward checks it first.
	 */
	private IPlayerEngineListener mRemoteEngineListener;
	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener;
	/**
	 * Set when a call begins from idle: true if the engine was not playing at that moment, so the
	 * return to idle pauses again instead of resuming.
	 */
	private boolean onCallPaused = false;
	private WifiManager mWifiManager;
	private WifiManager.WifiLock mWifiLock;

	private SensorProcessor sensorProc;

	/**
	 * Static, so the 3000 ms shake debounce is shared by every instance of this service in the
	 * process.
	 */
	private static long lastShakeTime = 0l;

	private Timer mTimer;
	/**
	 * Periodic cache task, created together with mTimer in onCreate.
	 */
	private HandleDBCacheTimerTask handleDBCacheTimerTask;

	/**
	 * Handles the four shake actions registered in onCreate. A shake skips to the next track only
	 * when more than 3000 ms have passed since the last processed shake and the selected track is
	 * prepared; shakes at 0, 1500 and 3200 ms process the first and the third.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any exception, such as a missing play list or selected track, is only logged, so a
			// failed shake does nothing.
			try {
				if (intent.getAction().equalsIgnoreCase("shake")) {
					long curTime = System.currentTimeMillis();
					LogUtil.d(getClass().getName(), "Shake Broadcast Received!");
					if (curTime - lastShakeTime > 3000) {
						LogUtil.d(getClass().getName(), "Shake Broadcast Processed!");
						lastShakeTime = curTime;
						// Goes through the application's engine interface rather than
						// mPlayerEngine.
						if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack().isPrepared())
							LhbApplication.getInstance().getPlayerEngineInterface().next();
					}
				} else if (intent.getAction().equalsIgnoreCase("stop_shake")) {

				} else if (intent.getAction().equalsIgnoreCase("stop_shake_dect")) {
					// sensorProc is created in onCreate, so it is set here once the service has
					// been created.
					sensorProc.unregShakeSensor();
				} else if (intent.getAction().equalsIgnoreCase("start_shake_dect")) {
					// Recreated if absent before the sensor is registered.
					if (sensorProc == null)
						sensorProc = new SensorProcessor(PlayerService.this);
					sensorProc.regShakeSensor();
				}
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Engine callbacks; most only forward to mRemoteEngineListener when it is set, while track
	 * change and track start also queue downloads and send broadcasts.
	 */
	private IPlayerEngineListener mLocalEngineListener = new IPlayerEngineListener() {

		public void onNext(PlayListItem playlistItem) {
			LogUtil.d(getClass().getName(), "Next! Next!");

			return;
		}

		public void onPrev(PlayListItem cur, PlayListItem prev) {
			LogUtil.d(getClass().getName(), "Prev! Prev!");

			return;
		}

		public void onTrackBuffering(int percent) {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackBuffering(percent);
			}
		}

		// Forwards the change, then queues the new track with argument 0 when it is not prepared,
		// and queues the play list's next track with argument 1 in every case.
		public void onTrackChanged(PlayListItem playlistItem) {

			displayNotifcation(playlistItem);
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackChanged(playlistItem);
			}

			PlayList tlist = LhbApplication.getInstance().getPlayerEngineInterface().getPlayList();
			if (!playlistItem.isPrepared()) {

				LhbApplication.getInstance().getDownloadInterface().addToDownloadQueue((short) 0, playlistItem);
			}
			LhbApplication.getInstance().getDownloadInterface().addToDownloadQueue((short) 1, tlist.getNextTrack());

			// 通知界面高亮当前歌曲
			Intent showIntent = new Intent("songname_hightlight");
			sendBroadcast(showIntent);
		}

		public void onTrackProgress(int progress) {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackProgress(progress);
			}
		}

		// Releases the Wi-Fi lock taken in onTrackStart; since the lock is not reference counted,
		// one release undoes any number of acquires.
		public void onTrackStop() {
			mWifiLock.release();
			mNotificationManager.cancel(PLAYING_NOTIFY_ID);
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackStop();
			}
		}

		// Returns false to stop playback when the remote listener refuses or there is no play
		// list. Otherwise it queues the selected track with argument 0 if unprepared and sends
		// title and creator to the widget. An exception there is logged, and the lock is still
		// taken and true returned.
		public boolean onTrackStart() {
			try {
				if ((mRemoteEngineListener != null) && (!mRemoteEngineListener.onTrackStart())) {
					return false;
				} else {
					if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList() != null) {
						PlayListItem tpli = LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
						if (!tpli.isPrepared()) {
							LhbApplication.getInstance().getDownloadInterface().addToDownloadQueue((short) 0, tpli);
						}
						// 开始播放一首歌曲之后，通知组件更新曲目信息
						Intent updatewidgetIntent = new Intent("widget_update_trackinfo");
						// A track titled "Song" by "Band" gives "Song - Band".
						String widget_trackinfo = tpli.getTitle() + " - " + tpli.getCreator();
						updatewidgetIntent.putExtra("trackinfo", widget_trackinfo);
						sendBroadcast(updatewidgetIntent);
					} else {
						return false;
					}
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}

			mWifiLock.acquire();
			return true;
		}

		public void onTrackPause() {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackPause();
			}
		}

		public void onTrackStreamError() {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackStreamError();
			}
		}

	};

	/**
	 * Returning null means the service cannot be bound; it is driven only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The engine and its listeners are set up before the engine is handed to LhbApplication, so
	 * callers of the application's engine interface never see a half-built engine.
	 */
	@Override
	public void onCreate() {
		LogUtil.i(getClass().getName(), "Player Service onCreate");
		// Cancels a cache task left from an earlier setup before the timer and task are replaced.
		if (mTimer != null && handleDBCacheTimerTask != null) {
			handleDBCacheTimerTask.cancel();
		}
		mTimer = new Timer(true);
		handleDBCacheTimerTask = new HandleDBCacheTimerTask();
		// Daemon timer: the first cache flush runs after 120 s, then every 60 s.
		mTimer.schedule(handleDBCacheTimerTask, 120000L, 60000L);
		//New a Player.
		mPlayerEngine = new PlayerEngineImpl();
		LogUtil.d(getClass().getName(), "Creating new mPlayerEngine:" + mPlayerEngine);
		// The local listener receives engine events first and decides what reaches the remote one.
		mPlayerEngine.setListener(mLocalEngineListener);
		mPlayerEngine.setOnStateChangedListener(LhbApplication.getInstance().getStateChangedListener());

		//To manage call-in.
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Keeps the previous call state so playback is sampled only on the step out of idle, not
		// on a later change such as ringing to off-hook.
		mPhoneStateListener = new PhoneStateListener() {
			private int lastState = TelephonyManager.CALL_STATE_IDLE;

			public void onCallStateChanged(int state, String incomingNumber) {
				LogUtil.e(getClass().getName(), "onCallStateChanged");
				int prevState = lastState;
				lastState = state;
				// Back to idle: pause again if playback was not running when the call began,
				// otherwise resume.
				if (TelephonyManager.CALL_STATE_IDLE == state) {
					if (onCallPaused && mPlayerEngine != null) {
						mPlayerEngine.pause();
					} else {
						if (mPlayerEngine != null) {
							mPlayerEngine.play();
						}
					}
				} else {
					if (mPlayerEngine != null) {
						if (prevState == TelephonyManager.CALL_STATE_IDLE) {
							if (!mPlayerEngine.isPlaying()) {
								onCallPaused = true;
							} else {
								onCallPaused = false;
							}
						}
						// Every non-idle state pauses the engine and, below, the voice player,
						// whatever the earlier state.
						mPlayerEngine.pause();
					}
					// 来电话时暂停语音播放
					try {
						if (LhbApplication.getInstance().getVoicePlayerInterface() != null) {
							LhbApplication.getInstance().getVoicePlayerInterface().pause();
						}
					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}

				}
			}
		};

		// Removed in onDestroy with LISTEN_NONE.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		LhbApplication.getInstance().setNotificationManager(mNotificationManager);

		//Make sure the device can be play after lock screen.
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		// The lock is made non-counted so the acquire on each track start needs no matching
		// release.
		mWifiLock = mWifiManager.createWifiLock("lhb Client: ");
		mWifiLock.setReferenceCounted(false);

		// Publishes this engine for code that uses the application's engine interface, such as the
		// shake receiver; onDestroy clears it.
		LhbApplication.getInstance().setConcretePlayerEngine(mPlayerEngine);

		mRemoteEngineListener = LhbApplication.getInstance().getPlayerEngineListener();

		// The same receiver is registered once per action; the single unregisterReceiver in
		// onDestroy removes all four.
		IntentFilter sfilter = new IntentFilter("shake");
		registerReceiver(mReceiver, sfilter);

		sfilter = new IntentFilter("stop_shake");
		registerReceiver(mReceiver, sfilter);

		sfilter = new IntentFilter("stop_shake_dect");
		registerReceiver(mReceiver, sfilter);

		sfilter = new IntentFilter("start_shake_dect");
		registerReceiver(mReceiver, sfilter);

		sensorProc = new SensorProcessor(this);

		try {
			// Shake detection starts only if the stored shake_detect setting is true; a failed
			// query leaves it off.
			if (LhbApplication.getInstance().getDatabaseInterface().queryBooleanSetting("shake_detect")) {
				sensorProc.regShakeSensor();
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}

	}

	/**
	 * Runs on the timer thread and flushes the add and remove caches for favorites, then for
	 * labels, in that order.
	 */
	class HandleDBCacheTimerTask extends TimerTask {
		@Override
		public void run() {
			LhbApplication.getInstance().executeAddFavoriteDBCache();
			LhbApplication.getInstance().executeRemoveFavoriteDBCache();
			LhbApplication.getInstance().executeAddLabelDBCache();
			LhbApplication.getInstance().executeRemoveLabelDBCache();
		}
	}

	/**
	 * A null intent or action does nothing. Stop and bind listener are handled alone; every other
	 * action first syncs the radio play list.
	 */
	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);
		if (intent != null) {

			String action = intent.getAction();

			LogUtil.i(getClass().getName(), "Player Service onStart - " + action + " " + this);

			if (action != null) {

				if (action.equals(ACTION_STOP)) {

					if (mNotificationManager != null) {
						mNotificationManager.cancelAll();
					}

					// Pause and stop run on another thread, and stopSelfResult is called at once
					// without waiting for them.
					new Thread() {
						public void run() {
							try {
								mPlayerEngine.pause();
								mPlayerEngine.stop();
							} catch (Exception e) {
								LogUtil.e(getClass().getName(), "", e);
							}
						}
					}.start();

					// Stops only if startId is the latest start request, so a newer command keeps
					// the service running.
					stopSelfResult(startId);

				} else if (action.equals(ACTION_BIND_LISTENER)) {
					// Picks up the listener the application holds now, replacing the one read in
					// onCreate.
					mRemoteEngineListener = LhbApplication.getInstance().getPlayerEngineListener();

				} else {
					updateRadio();

					// With no engine, the app's launch activity is started by package name.
					if (mPlayerEngine == null) {
						// 根据包名重启应用
						PackageManager packageManager = getPackageManager();
						Intent intent2 = new Intent();
						Intent intent3 = packageManager.getLaunchIntentForPackage("com.lanvaro");
						startActivity(intent3);
					}
					// Sits outside the else-if chain below; playWoDownload gets the position
					// extra, which defaults to 0.
					if (action.equals(ACTION_PLAY_WODOWNLOAD)) {
						int tpos = intent.getIntExtra("position", 0);
						mPlayerEngine.playWoDownload(tpos);
					}
					if (action.equals(ACTION_PLAY)) {
						// Play, next, prev and pause each run on a new thread and then update the
						// widget.
						new Thread() {
							public void run() {

								mPlayerEngine.play();
								//Send Message to Widget
								LhbApplication.getInstance().playWidget();
							}
						}.start();
					} else if (action.equals(ACTION_PLAY_VOICE)) {

						LogUtil.i(getClass().getName(), "PlayVoice Service onStart - " + action + " " + this);

					} else if (action.equals(ACTION_NEXT)) {
						new Thread() {
							public void run() {
								mPlayerEngine.next();
								//Send Message to Widget
								LhbApplication.getInstance().playWidget();
							}
						}.start();
					} else if (action.equals(ACTION_PREV)) {
						new Thread() {
							public void run() {
								mPlayerEngine.prev();
								//Send Message to Widget
								LhbApplication.getInstance().playWidget();
							}
						}.start();
					} else if (action.equals(ACTION_PAUSE)) {
						new Thread() {
							public void run() {
								mPlayerEngine.pause();
								//Send Message to Widget
								LhbApplication.getInstance().pauseWidget();
							}
						}.start();
					} else if (action.equals(ACTION_INIT)) {
						// nothing to do on init
					} else if (action.equals(ACTION_WIDGET_PLAY_PAUSE)) {
						// Runs on the calling thread, unlike the buttons above; with no play list
						// it also broadcasts widget_start_localmusic before calling play.
						if (mPlayerEngine.isPlaying()) {
							mPlayerEngine.pause();
							//Send Message to Widget			
							LhbApplication.getInstance().pauseWidget();
						} else {
							if (mPlayerEngine.getPlayList() == null) {

								Intent startLocalMusicIntent = new Intent("widget_start_localmusic");
								sendBroadcast(startLocalMusicIntent);
								System.out.println("sendBroadcast(startLocalMusicIntent)");

							}
							mPlayerEngine.play();
							//Send Message to Widget			
							LhbApplication.getInstance().playWidget();
						}
					} else if (action.equals(ACTION_WIDGET_RANDOMPLAY)) {
						// With a play list, random play uses the engine's radio info; without one
						// the same action is broadcast instead.
						PlayList currentPlayList = mPlayerEngine.getPlayList();
						if (currentPlayList != null) {
							mPlayerEngine.randomPlay(mPlayerEngine.getRadioInfo(), currentPlayList);
							//Send Message to Widget
							LhbApplication.getInstance().playWidget();
						} else {
							Intent randomPlayIntent = new Intent(ACTION_WIDGET_RANDOMPLAY);
							sendBroadcast(randomPlayIntent);
						}
					}
				}
			}

		}

	}

	/**
	 * Opens the application's current radio only when its play list is a different object from the
	 * engine's, compared by reference; errors are logged.
	 */
	private void updateRadio() {
		try {
			if (LhbApplication.getInstance().getCurrentRadio() != null) {
				if (mPlayerEngine.getPlayList() != LhbApplication.getInstance().getCurrentRadio().getPlayList()) {
					mPlayerEngine.openRadio(LhbApplication.getInstance().getCurrentRadio());
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}

	}

	/**
	 * Stops playback and the voice player, withdraws the engine from LhbApplication, then releases
	 * the call listener, notifications, receiver, timer and shake sensor set up in onCreate.
	 */
	@Override
	public void onDestroy() {
		LogUtil.i(getClass().getName(), "Player Service onDestroy");
		mPlayerEngine.stop();
		// 服务销毁时停止语音播放
		try {
			if (LhbApplication.getInstance().getVoicePlayerInterface() != null) {
				LhbApplication.getInstance().getVoicePlayerInterface().stop();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		LhbApplication.getInstance().setConcretePlayerEngine(null);

		LogUtil.d(getClass().getName(), "Destory new mPlayerEngine:" + mPlayerEngine);
		mPlayerEngine = null;

		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
		}

		unregisterReceiver(mReceiver);

		if (mTimer != null) {
			mTimer.cancel();
		}

		if (sensorProc != null) {
			sensorProc.unregShakeSensor();
		}

		super.onDestroy();
	}

	private void displayNotifcation(PlayListItem playlistItem) {
	}

}
