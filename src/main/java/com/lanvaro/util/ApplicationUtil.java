/*
 * Helpers on app-wide state: ending the current live broadcast on a background thread, reading the
 * wired headset state, and checking or finishing activities tracked by ScreenManager.
 */
package com.lanvaro.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.lanvaro.LhbApplication;
import com.lanvaro.activity.ShakeActivity;

public class ApplicationUtil {
	private static final String TAG = "ApplicationUtil";
	
	/**
	 * 结束当前直播频道
	 */
	public static void endCurrentLive() {
		// Does nothing unless a live is on; the bless array is cleared at once on the caller's
		// thread, while endLive runs on a named thread so the caller is not blocked.
		if (LhbApplication.getInstance().isLiving()) {
			LhbApplication.getInstance().setAllBlessArray(null);
			Thread endLiveThread = new Thread() {
				public void run() {
					try {
						setName("EndLiveThread");
						LhbApplication.getInstance().getLiveEngine().endLive();
					} catch (Exception e) {
						LogUtil.d(TAG, "", e);
					}
				}
			};
			endLiveThread.start();
		}
	}
	
	// 耳机是否插上
	public static boolean isWiredHeadsetOn(Context mContext) {
		boolean isHeadsetPlug = false;
		try {
			AudioManager audoManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			// Stays false when the AudioManager cannot be obtained or the call throws.
			isHeadsetPlug = audoManager.isWiredHeadsetOn();
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return isHeadsetPlug;
	}
	
	
	/**
	 * 判断当前Activity是否为指定类名
	 * @param className
	 * @return
	 */
	public static boolean isCurrentActivity(String className){
		boolean active = false;
		if(className!=null && className.length()>0){
			Activity currentActivity = ScreenManager.getScreenManager().getCurrentActivity();
			if(currentActivity!=null){
				String currentClass = currentActivity.getClass().getName();
				// Full class names are compared ignoring case, so
				// "com.lanvaro.activity.shakeactivity" matches ShakeActivity; a null or empty
				// name, or no current activity, gives false.
				if(currentClass.equalsIgnoreCase(className)){
					active = true;
				}
			}
		}
		
		return active;
	}
	
	public static void finishAllShakeActivity() {
		try {
			// The list and its size are read again on every pass, and each entry has its own try,
			// so one failing finish does not stop the loop.
			for (int i = 0; i < ScreenManager.getActivities().size(); i++) {
				try {
					Activity activity = ScreenManager.getActivities().get(i);
					if (activity.getClass().getName().equalsIgnoreCase(ShakeActivity.class.getName())) {
						activity.finish();
					}
				} catch (Exception e) {
					LogUtil.d(TAG, "", e);
				}

			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}

	}
}
