/*
 * Reports screen power changes to the live engine. The constructor registers a receiver for
 * screen-on, screen-off and user-present broadcasts, then reports the current state right away. It
 * reads that state through PowerManager.isScreenOn, looked up by reflection. Screen-off reports
 * "1", user-present reports "0", and screen-on reports nothing. Each constructor call stores the
 * new object in a static field that getScreenPowerManager returns. stopScreenStateUpdate
 * unregisters the receiver.
 */
package com.lanvaro.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.lanvaro.LhbApplication;
import com.lanvaro.live.message.ControlReq;

import java.lang.reflect.Method;
import java.util.List;

public class ScreenPowerManager {

	public class ScreenStateListener {

		public void onScreenOn() {
		}

		/**
		 * Reports "1" under SCREENPOWER_INFO; any failure, including a missing application or
		 * engine, is swallowed so the broadcast callback never throws.
		 */
		public void onScreenOff() {
			try {
				if (LhbApplication.getInstance().getLiveEngine() != null) {
					LhbApplication.getInstance().getLiveEngine().sendReport(ControlReq.SCREENPOWER_INFO, "1");
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Reports "0" only when the keyguard is dismissed, not on plain screen-on, so a lit but
		 * still locked screen keeps the last "1".
		 */
		public void onUserPresent() {
			try {
				if (LhbApplication.getInstance().getLiveEngine() != null) {
					LhbApplication.getInstance().getLiveEngine().sendReport(ControlReq.SCREENPOWER_INFO, "0");
				}
			} catch (Exception e) {
			}
		}
	}

	private Context mContext;
	private ScreenStateListener mScreenStateListener;
	private ScreenBroadcastReceiver mScreenReceiver;
	/**
	 * Static so the static isScreenOn can use it; each constructor call sets it again, and it
	 * stays null if the lookup fails.
	 */
	private static Method mReflectScreenState;

	private class ScreenBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				mScreenStateListener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				mScreenStateListener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				mScreenStateListener.onUserPresent();
			}
		}

	}

	public ScreenPowerManager(Context context) {
		mContext = context;
		mScreenReceiver = new ScreenBroadcastReceiver();
		mScreenStateListener = new ScreenStateListener();
		// Published before the receiver is registered; every new instance replaces the one
		// getScreenPowerManager returned before.
		instance = this;
		try {
			mReflectScreenState = PowerManager.class
					.getMethod("isScreenOn");
		} catch (Exception nsme) {
			LogUtil.e("", "", nsme);
		}

		try {
			// Registers first, then pushes the initial state, so building the object already sends
			// "1" when the screen is dark.
			requestScreenStateUpdate();
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	
	private static ScreenPowerManager instance;
	
	public static ScreenPowerManager getScreenPowerManager() {
		return instance;
	}

	public void requestScreenStateUpdate() {
		startScreenBroadcastReceiver();
		firstGetScreenState();
	}

	/**
	 * Broadcasts only report changes, so the current state is pushed once here; when isScreenOn
	 * fails it returns false and "1" is reported.
	 */
	private void firstGetScreenState() {
		PowerManager manager = ((PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE));
		if (isScreenOn(manager)) {
			if (mScreenStateListener != null) {
				mScreenStateListener.onScreenOn();
			}
		} else {
			if (mScreenStateListener != null) {
				mScreenStateListener.onScreenOff();
			}
		}
	}

	/**
	 * Unregistering a receiver that is not registered, for example on a second call, makes Context
	 * throw IllegalArgumentException.
	 */
	public void stopScreenStateUpdate() {
		mContext.unregisterReceiver(mScreenReceiver);
	}

	/**
	 * Screen-on and screen-off broadcasts are delivered only to receivers registered at runtime,
	 * which is why registration happens here on mContext.
	 */
	private void startScreenBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mContext.registerReceiver(mScreenReceiver, filter);
	}

	private static boolean isScreenOn(PowerManager pm) {
		boolean screenState = false;
		try {
			// A null method, a failed invoke or a null result all fall through to the default
			// false.
			screenState = (Boolean) mReflectScreenState.invoke(pm);
		} catch (Exception e) {
		}
		return screenState;
	}

	/**
	 * True while the keyguard is showing and input is restricted.
	 */
	public static final boolean isScreenLocked(Context c) {
		android.app.KeyguardManager mKeyguardManager = (KeyguardManager) c
				.getSystemService(Context.KEYGUARD_SERVICE);
		return mKeyguardManager.inKeyguardRestrictedInputMode();

	}
	
	public static boolean isActive = false;

	/**
	 * Looks for a running process whose name equals this app's package and whose importance is
	 * FOREGROUND. A null process list gives false, but any exception is treated as foreground and
	 * gives true.
	 */
	public boolean isAppOnForeground() {
		try {
	        ActivityManager activityManager = (ActivityManager) mContext
	                .getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	        String packageName = mContext.getApplicationContext().getPackageName();
	        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
	                .getRunningAppProcesses();
	        if (appProcesses == null)
	                return false;
	        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	                if (appProcess.processName.equals(packageName)
	                                && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	                        return true;
	                }
	        }
		} catch (Exception e) {
			return true;
		}

        return false;
	}

}
