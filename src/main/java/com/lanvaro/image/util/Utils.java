package com.lanvaro.image.util;

import android.os.Build;

/**
 * 系统版本判断
 */
public class Utils {

	/** Android 3.1(API 12)及以上，有 Bitmap.getByteCount() */
	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
}
