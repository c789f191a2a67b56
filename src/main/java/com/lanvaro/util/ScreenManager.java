/*
 * Keeps static records of activities: a global list, the current activity, the current live
 * activity, and a map from navigation group number to that group's stack of activities.
 * finishNavigationActivity unwinds a group down to its root activity and opens the tab home screen
 * when the root is something else. All state is static; the instance from getScreenManager only
 * gives access to finishAll and the current-activity accessors. The wake-lock helpers return the
 * lock a caller should keep.
 */
package com.lanvaro.util;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;

import com.lanvaro.activity.LhbTabActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ScreenManager {

	private static final String TAG = "ScreenManager";

	private static ScreenManager instance;
	private static ArrayList<Activity> activities = null;

	private static Activity currentActivity;
	private static Activity currentLiveActivity; // 直播时的当前窗口

	public static HashMap<Integer, ArrayList<Activity>> navigationActivityMap;

	/**
	 * Creates the list on first use; the shared list itself is returned, so callers register
	 * activities by adding to it.
	 */
	public static ArrayList<Activity> getActivities() {
		if (activities == null) {
			activities = new ArrayList<Activity>();
		}
		return activities;
	}

	public static ScreenManager getScreenManager() {

		if (instance == null) {
			instance = new ScreenManager();
		}

		return instance;
	}

	/**
	 * Clears the navigation map first, then finishes each registered activity; the global list
	 * itself is left unchanged.
	 */
	public void finishAll() {
		try {
			clearNavigationActivityMap();
			if (activities != null) {
				for (int i = 0; i < activities.size(); i++) {
					activities.get(i).finish();
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
			LogUtil.e("", "", e);
		}
	}

	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * When a PowerManager is given, the wakeLock argument is ignored and a new screen-bright lock,
	 * tagged with the activity's class name, is acquired and returned; otherwise the argument
	 * comes back unchanged.
	 */
	public static PowerManager.WakeLock acquireWakeLock(
			PowerManager powerManager, Activity activity,
			PowerManager.WakeLock wakeLock) {
		if (powerManager != null) {
			wakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK, activity.getClass()
							.getCanonicalName());
			wakeLock.acquire();
		}
		return wakeLock;
	}

	/**
	 * Returns null after releasing so the caller can assign the result back; a null or unheld lock
	 * is returned as it is.
	 */
	public static PowerManager.WakeLock releaseWakeLock(
			PowerManager.WakeLock wakeLock) {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			return null;
		}
		return wakeLock;
	}

	/**
	 * For an unknown group the new list is not stored; only addActivityToNavigationMap puts it in
	 * the map, so removeNavigationMap on such a group acts on a throwaway list.
	 */
	public static ArrayList<Activity> getActivitysByNavigation(int navigationGroup) {

		if (navigationActivityMap == null) {
			navigationActivityMap = new HashMap<Integer, ArrayList<Activity>>();
		}
		ArrayList<Activity> acts = navigationActivityMap.get(navigationGroup);
		if (acts == null) {
			acts = new ArrayList<Activity>();
		}

		return acts;
	}

	public static void addActivityToNavigationMap(int navigationGroup, Activity activity) {

		ArrayList<Activity> navigationActivitys = getActivitysByNavigation(navigationGroup);
		navigationActivitys.add(activity);
		navigationActivityMap.put(navigationGroup, navigationActivitys);
	}

	public static void finishNavigationActivity(int navigationGroup) {
		if (navigationActivityMap != null) {
			try {
				ArrayList<Activity> activitiesArray = navigationActivityMap.get(navigationGroup);

				// Walks from the top down to index 1, keeping the root at index 0; [A, B, C]
				// finishes C and then B, leaving [A]. An entry is removed even if finishing it
				// threw, and the whole unwind stops once the global list holds exactly one
				// activity.
				for (int i = activitiesArray.size() - 1; i > 0; i--) {
					try {
						if (getActivities().size() == 1) {
							return;
						}
						activitiesArray.get(i).finish();

					} catch (Exception e) {
						LogUtil.d(TAG, "", e);
					}
					activitiesArray.remove(i);
				}

				// When only the root is left and it is not the tab activity, opens the tab
				// activity in a new task with home-tab extras. A group missing from the map throws
				// above and is only logged.
				if (activitiesArray.size() == 1) {
					if (!activitiesArray.get(0).getClass().getName().endsWith(LhbTabActivity.class.getName())) {
						Intent intent = new Intent();
						intent.setClass(activitiesArray.get(0), LhbTabActivity.class);
						intent.putExtra("canPlay", false);
						intent.putExtra("tabType", "homeTab");
						intent.putExtra("isClickable", false);
						intent.putExtra("hasPlayerBar",true);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activitiesArray.get(0).startActivity(intent);
					}
				}
			} catch (Exception e) {
				LogUtil.d(TAG, "", e);
			}
		}
	}

	public static void removeNavigationMap(int navigationGroup, Activity activity) {
		ArrayList<Activity> list = getActivitysByNavigation(navigationGroup);
		if (list != null) {
			if (list.size() > 0) {
				list.remove(activity);
			}
		}
	}

	public static void clearNavigationActivityMap() {
		if (navigationActivityMap != null) {
			navigationActivityMap.clear();
		}
	}

	public static Activity getCurrentLiveActivity() {
		return currentLiveActivity;
	}

	public static void setCurrentLiveActivity(Activity currentLiveActivity) {
		ScreenManager.currentLiveActivity = currentLiveActivity;
	}
}
