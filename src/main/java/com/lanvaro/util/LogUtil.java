package com.lanvaro.util;

import android.util.Log;

import com.lanvaro.BuildConfig;

/**
 * 日志工具：debug 版本才输出 d/i/s，w/e 总是输出。
 */
public class LogUtil {

	private static final String TAG = "lanvaro";

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (BuildConfig.DEBUG)
			Log.d(tag, String.valueOf(msg), tr);
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	public static void s(String msg) {
		if (BuildConfig.DEBUG)
			Log.d(TAG, String.valueOf(msg));
	}

	public static void s(String msg, Throwable tr) {
		if (BuildConfig.DEBUG)
			Log.d(TAG, String.valueOf(msg), tr);
	}
}
