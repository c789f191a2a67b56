/*
 * Receives broadcasts and maps their action onto the player engine held by LhbApplication: one
 * action stops playback, and the other resumes it.
 */
package com.lanvaro.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvaro.LhbApplication;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        // Every received action is logged; any other action matches neither branch and is ignored.
        LogUtil.d(getClass().getName(), "Alarm intent received: " + intent.getAction());
        // The timers of SettingActivity: auto_stop stops the music, auto_start plays it again.
        if ("auto_stop".equals(intent.getAction())) {
            LhbApplication.getInstance().getPlayerEngineInterface().stop();
        } else if ("auto_start".equals(intent.getAction())) {
            LhbApplication.getInstance().getPlayerEngineInterface().play();
        }
	}

}
