/*
 * Checks once a day whether a week has passed since a time stored in shared preferences and, if no
 * process named com.lanvaro is running then, posts a notification that opens WelcomeActivity. The
 * timer starts on the first onStartCommand, and the stored time is reset each time a week is
 * reached. Binding returns the AIDL stub only for intents whose action is the IRemoteService class
 * name, and onDestroy starts the service again.
 */
package com.lanvaro.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.lanvaro.R;
import com.lanvaro.activity.WelcomeActivity;
import com.lanvaro.util.LogUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 监听程序是否每周使用过一次
 */

public class RemoteService extends Service {

	// 这里面就是实现的IRemoteService的AIDL接口
	private final IRemoteService.Stub mRemoteServiceBinder = new IRemoteService.Stub() {
		// Fixed string returned to bound clients.
		public String getName() {
			return "RemoteService diaomao......";
		}

		// Returns the id of the process that hosts this service.
		public int getPid() {
			Log.i(TAG, "Remote Service ----> IRemoteService & getPid()");
			return android.os.Process.myPid();
		}
	};

	private static final String TAG = "BindRemoteService";
	private NotificationManager notificationManager;
	/**
	 * A single id, so a new reminder replaces one still shown.
	 */
	int notificationId = 1000001;
	private static final int REPORT_MSG = 1;

	@Override
	public IBinder onBind(Intent t) {
		// Any other action gets null, so such a bind fails.
		return IRemoteService.class.getName().equals(t.getAction()) ? mRemoteServiceBinder : null;
	}

	@Override
	public void onCreate() {
		// 获取系统的通知管理器
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the daily check before the service starts itself again, so the new instance
		// builds its own timer.
		if (mTimer != null) {
			try {
				mTimer.cancel();
				mTimer = null;
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}

		// 服务被销毁时重新启动自身
		startService(new Intent(this, RemoteService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		showNotify();

		return super.onStartCommand(intent, flags, startId);
	}

	private Timer mTimer;

	public void showNotify() {
		// The timer is made only once per instance, so repeated start commands do not add more
		// checks.
		if (mTimer == null) {

			mTimer = new Timer();

			// The first check runs 20 s after scheduling, then every 24 hours.
			mTimer.schedule(new TimerTask() {
				public void run() {
					try {
						// 0 means no stored time; the current time is saved as the start of the
						// first week.
						long lastTime = querySetting("scheduletime");
						if (lastTime == 0) {
							lastTime = System.currentTimeMillis();
							addSetting("scheduletime", lastTime);
						}
						// 每天检查一次，距上次记录超过一周且程序未运行时通知一下
						if (System.currentTimeMillis() - lastTime >= 7 * 24 * 3600 * 1000) {
							ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
							List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
							appProcesses.size();
							boolean flag = false;
							for (int i = 0; i < appProcesses.size(); i++) {
								// If a process named "com.lanvaro" is running, the week restarts and
								// no notice is shown.
								if (appProcesses.get(i).processName.equals("com.lanvaro")) {
									addSetting("scheduletime", System.currentTimeMillis());
									flag = true;
									break;
								}
							}
							// The time is reset before notifying, so the next notice needs another
							// full week.
							if (!flag) {
								addSetting("scheduletime", System.currentTimeMillis());
								// 显示通知
								showNotification("\u60a8\u5df2\u7ecf\u6709\u4e00\u4e2a\u661f\u671f\u6ca1\u767b\u5f55\u201c\u6765\u55e8\u5427\u201d\u4e86\u54e6\uff01");

							}
						}

					} catch (Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}
			}, 20000, 24 * 3600 * 1000);
		}
	}

	/**
	 * 显示提醒通知
	 */
	private void showNotification(String message) {
		try {
			Notification notification = new Notification(R.drawable.icon, "\u6765\u55e8\u5427\u7684\u670b\u53cb\u4eec\u60f3\u4f60\u4e86", System.currentTimeMillis());
			Intent intent = new Intent(this, WelcomeActivity.class);
			// Tapping opens WelcomeActivity, and FLAG_AUTO_CANCEL removes the notification on tap.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(this, "\u6765\u55e8\u5427-\u901a\u77e5", message, contentIntent);
			notificationManager.notify(notificationId, notification);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * Stores a long in the private Settings preferences and commits it synchronously; failures are
	 * logged.
	 */
	public void addSetting(String key, long value) {
		try {
			String STORE_NAME = "Settings";
			SharedPreferences mySharedPreferences = getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = mySharedPreferences.edit();

			editor.putLong(key, value);

			editor.commit();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);

		}

	}

	/**
	 * Returns 0 when the key is missing or the read fails, which the timer treats as no stored
	 * time.
	 */
	public long querySetting(String key) {
		long value = 0;
		try {
			String STORE_NAME = "Settings";
			SharedPreferences mySharedPreferences = getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);

			value = mySharedPreferences.getLong(key, 0);
		} catch (Exception e) {

		}
		return value;
	}
}
