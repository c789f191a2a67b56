/*
 * Shows toasts from any thread by posting to the main looper, cancelling the previous toast so
 * only the newest message stays on screen. The shared toast field is read and replaced under
 * synObj.
 */
package com.lanvaro.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
	/**
	 * Bound to the main looper so Toast creation and show run on the UI thread.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());
	static Toast toast = null;
	static Object synObj = new Object();

	public static void showMessage(final Context act, final String msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * msg is a string resource id.
	 */
	public static void showMessage(final Context act, final int msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	public static void showMessage(final Context act, final String msg,
			final int len) {
		// The worker thread only posts to handler; the toast work itself runs on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							synchronized (synObj) {
								if (toast != null) {
									toast.cancel();
									toast = Toast.makeText(act, msg, len);
								} else {
									toast = Toast.makeText(act, msg, len);
								}
								toast.show();
							}
						} catch (Exception e) {
							// getClass() here is the anonymous Runnable's class, used as the log
							// tag.
							LogUtil.d(getClass().getName(), "", e);
						}
					}
				});
			}
		}).start();

	}

	public static void showMessage(final Context act, final int msg,
			final int len) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try {
							synchronized (synObj) {
								if (toast != null) {
									toast.cancel();
									toast = Toast.makeText(act, msg, len);
								} else {
									toast = Toast.makeText(act, msg, len);
								}
								toast.show();
							}
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "", e);
						}

					}
				});
			}
		}).start();

	}

}
