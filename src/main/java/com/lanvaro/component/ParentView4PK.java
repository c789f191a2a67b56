/*
 * A falling gift view for a PK screen. When tapped, it either flies the gift like its parent
 * (giftId 0 or -1) or clears every view in a shared list and shows the gift in a separate
 * ImageView for three seconds. The creator passes in the list and that ImageView, and sibling
 * views share them, so one showGift hit removes all of them. Hits are reported as in the parent
 * but with type 4.
 */
package com.lanvaro.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;

public class ParentView4PK extends ParentView {
	private ImageView imageView;
	private ArrayList<ParentView4PK> pvList;
	/**
	 * Bound to the constructing thread's Looper, so construction must happen on a thread that has
	 * one, normally the UI thread; showGift uses it to schedule the hide.
	 */
	private Handler mHandler = new Handler();

	public ParentView4PK(Context context, int width, int height, ImageView iv,
			ArrayList<ParentView4PK> pvList) {
		super(context, width, height);
		imageView = iv;
		this.pvList = pvList;
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (this.containPoint(this.getChildAt(0), x, y)) {
				try {
					ImageView iv_gift = (ImageView) this.getChildAt(0);
					// 0 and -1 keep the parent's fly-up; any other id takes the showGift path.
					if (giftId == 0 || giftId == -1)
						flyGift(iv_gift, x, y);
					else
						showGift(iv_gift, x, y);

					if (giftId != 0 && !isGiftHit
							&& LhbApplication.getInstance().isLiving()) {
						// The same once-per-view report as the parent, with type 4 instead of 3
						// and a lock on this class.
						isGiftHit = true;
						new Thread() {
							public void run() {
								try {
									LhbApplication.getInstance()
											.getLiveEngine()
											.hitRockGift(giftId,
													(byte) 4);
									if(giftId == -1)
									{
										synchronized (ParentView4PK.class) {
											LhbApplication.getInstance().getCurrentUser().setFlowers(LhbApplication.getInstance().getCurrentUser().getFlowers()+1);
										}
									}
								} catch (Exception e) {
									LogUtil.d(this.getClass().getName(), "", e);
								}
							};
						}.start();
					}
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
				ret = true;
			} else {
				Log.d("seker", "Hit faild.");
				ret = false;
			}
			break;
		default:
			ret = super.onTouchEvent(event);
			break;
		}
		return ret;
	}

	private void showGift(ImageView iv_gift, float x, float y) {
		try {
			// A ClassCastException, caught below, is thrown if pkgift_in is not a set;
			// setFillAfter keeps its final state until cleared.
			AnimationSet as = (AnimationSet) AnimationUtils.loadAnimation(
					iv_gift.getContext(), R.anim.pkgift_in);
			as.setFillAfter(true);
			// Null entries are skipped; every other listed view, this one included if present,
			// loses its child, so their later touches miss.
			for (int i = 0; i < pvList.size(); i++) {
				ParentView4PK pv = pvList.get(i);
				if (pv == null)
					continue;
				ImageView iv = (ImageView) pv.getChildAt(0);
				if (iv != null) {
					iv.clearAnimation();
					Drawable img = iv.getDrawable();
					if (img != null) {
						img.setCallback(null);
					}
					iv.setVisibility(View.GONE);
				}
				pv.removeAllViews();

			}
			// Cleared so that a second showGift does not revisit removed views.
			pvList.clear();
			if (imageObject instanceof Integer) {
				imageView.setImageResource((Integer) imageObject);
			} else if (imageObject instanceof Bitmap) {
				imageView.setImageBitmap((Bitmap) imageObject);
			} else if (imageObject instanceof Drawable) {
				imageView.setImageDrawable((Drawable) imageObject);
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setAnimation(as);
			imageView.setVisibility(View.VISIBLE);
			as.start();
			// After 3000 ms the shared image is hidden however long the animation runs; a second
			// showGift within that time posts its own hide, and the earlier one still fires.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						imageView.clearAnimation();
						Drawable img = imageView.getDrawable();
						if (img != null) {
							img.setCallback(null);
						}
						imageView.setVisibility(View.GONE);
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(), "", e);
					}
					System.gc();
				}
			}, 3000);

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
			LogUtil.s("", e);
			// On failure the shared image is hidden so that no half-set image stays visible.
			imageView.setVisibility(View.GONE);
		} catch (OutOfMemoryError e) {
			imageView.setVisibility(View.GONE);
			System.gc();
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}
}
