package com.lanvaro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lanvaro.service.RemoteService;

/**
 * 接收开机完成广播，启动service
 */
public class RebootReceiver extends BroadcastReceiver {

	/**
	 * Matches only the boot-completed broadcast.
	 */
	private static final String ACTION = "android.intent.action.BOOT_COMPLETED";

	private Handler mHandler = new Handler();

	@Override
	public void onReceive(final Context context, Intent intent) {

		if (intent.getAction().equals(ACTION)) {
			// The service starts 120000 ms (two minutes) after the broadcast, through a Handler
			// created with the receiver.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					Intent i = new Intent("android.intent.action.RUN");
					i.setClass(context, RemoteService.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startService(i);
				}
			}, 120000);
		}
	}
}
