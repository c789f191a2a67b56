package com.lanvaro.image.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

/**
 * 记录自己被几个内存缓存持有的 BitmapDrawable：被放进过缓存、又已移出所有缓存，
 * 且从未画到界面上时，回收它的 Bitmap。
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	private int cacheRefCount = 0;
	private boolean hasBeenCached;
	private boolean hasBeenDrawn;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public void setIsCached(boolean isCached) {
		synchronized (this) {
			if (isCached) {
				cacheRefCount++;
				hasBeenCached = true;
			} else if (cacheRefCount > 0) {
				cacheRefCount--;
			}
		}
		checkState();
	}

	@Override
	public void draw(Canvas canvas) {
		synchronized (this) {
			hasBeenDrawn = true;
		}
		super.draw(canvas);
	}

	private synchronized void checkState() {
		Bitmap bitmap = getBitmap();
		if (cacheRefCount <= 0 && hasBeenCached && !hasBeenDrawn
				&& bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
