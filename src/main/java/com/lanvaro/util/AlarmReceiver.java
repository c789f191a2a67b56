package com.lanvaro.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        // Only logs the action. Nothing else is started or scheduled here.
        LogUtil.d(getClass().getName(), "Alarm intent received: " + intent.getAction());
	}

}
