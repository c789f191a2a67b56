/*
 * A RelativeLayout that drops one randomly chosen gift-box image from above its top edge down its
 * height over a random time, and lets the user tap the image while it falls. The constructor
 * builds the image and its fall through init. onTouchEvent hit-tests a down touch against the
 * image's current animated position through containPoint. A hit calls flyGift to swap in
 * imageObject and move it, and reports the hit once per view on a worker thread. The end of either
 * animation removes the child, and touches after that count as misses.
 */
package com.lanvaro.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.util.LogUtil;

import java.util.Random;

public class ParentView extends RelativeLayout {
	/**
	 * Twice the fall time picked in init; it is set only there and through setDuration.
	 */
	public int duration;
	/**
	 * Set on the first qualifying hit so hitRockGift is sent at most once per view; nothing here
	 * resets it.
	 */
	protected boolean isGiftHit = false;
	public OnClickListener onClickListener;
	public ParentView parentView;
	/**
	 * Image shown after a hit: an Integer resource id, a Bitmap or a Drawable. Any other type, or
	 * null, leaves the current image.
	 */
	public Object imageObject;
	/**
	 * 0 means no hit is reported; -1 also adds one flower to the current user.
	 */
	public short giftId;
	
	public interface OnClickListener {
		public void breaking(float x, float y);
	}
	
	
	public ParentView(Context context, int width, int height) {
		super(context);
		init(context, width, height);
		LayoutParams rlp = new LayoutParams(width, LayoutParams.FILL_PARENT);
		this.setLayoutParams(rlp);
	}
	
	public void setOnClickListener(OnClickListener ocl){
		this.onClickListener = ocl;
	}	
	
	private void init(Context context, int animWidth, int initAnimHeight) {
		// Vertical-only motion from animWidth pixels above the top to initAnimHeight pixels below
		// it, e.g. width 200 and height 1200 fall from y=-200 to y=1200.
		final TranslateAnimation tranAnim = new TranslateAnimation(0, 0,
				-animWidth, initAnimHeight);
		int t = 1600;

		// Taller areas get a longer minimum fall: height 1200 gives t=1800, so the fall lasts 1800
		// to 5000 ms.
		if (1500 < initAnimHeight) {
			t = 2000;
		} else if (1000 < initAnimHeight) {
			t = 1800;
		} else {
			t = 1600;
		}
		int time = getRandomValue(t, 5000);
		tranAnim.setDuration(time);
		tranAnim.setFillAfter(false);
		this.setDuration(time * 2);

		final ImageView imageview = new ImageView(context);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageview.setLayoutParams(rlp);
		// Both bounds are inclusive, so gift_box is picked only for 1 (one in three) and gift_box2
		// for 0 or 2.
		int ret = getRandomValue(0, 2);
		try {
			if (ret == 1)
				imageview.setImageResource(R.drawable.gift_box);
			else
				imageview.setImageResource(R.drawable.gift_box2);
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError the ImageView is still added, just without an image.
			System.gc();
			LogUtil.d(this.getClass().getName(), "", e);
		}
		this.addView(imageview, new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tranAnim.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				try {
					if (imageview != null) {
						imageview.clearAnimation();
					}
					// With the layout empty, getChildAt(0) returns null, so later touches fail in
					// containPoint and count as misses.
					ParentView.this.removeAllViews();
				} catch (Exception e) {
					LogUtil.d(this.getClass().getName(), "", e);
				}
			}
		});
		// The fall starts after one twenty-fifth of its length, e.g. 80 ms for a 2000 ms fall.
		tranAnim.setStartOffset(time / 25);
		imageview.setAnimation(tranAnim);
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only ACTION_DOWN is hit-tested; returning true claims the gesture, while false lets
			// it pass to views below.
			if (this.containPoint(this.getChildAt(0), x, y)) {
				try {
					ImageView iv_gift = (ImageView) this.getChildAt(0);
					flyGift(iv_gift, x, y);

					if (giftId != 0 && !isGiftHit
							&& LhbApplication.getInstance().isLiving()) {
						isGiftHit = true;
						// The report runs off the UI thread; exceptions are only logged, and
						// isGiftHit stays true even if the call fails.
						new Thread() {
							@Override
							public void run() {
								try {
									LhbApplication.getInstance()
											.getLiveEngine()
											.hitRockGift(giftId,
													(byte) 3);
									if(giftId == -1)
									{
										// The flower count is read and written under the class
										// lock so that concurrent hits from this class don't lose
										// increments.
										synchronized (ParentView.class) {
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

	protected void flyGift(ImageView iv_gift, float x, float y) {
		try {
			// Moves from the touch's y offset to 100 px over one second and replaces the fall
			// animation.
			TranslateAnimation tranAnim = new TranslateAnimation(0, 0, y, 100);
			tranAnim.setDuration(1000);
			tranAnim.setFillAfter(false);
			if (imageObject instanceof Integer) {
				iv_gift.setImageResource((Integer) imageObject);
			} else if (imageObject instanceof Bitmap) {
				iv_gift.setImageBitmap((Bitmap) imageObject);
			} else if (imageObject instanceof Drawable) {
				iv_gift.setImageDrawable((Drawable) imageObject);
			}
			iv_gift.setAnimation(tranAnim);
			tranAnim.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					try {
						iv_gift.clearAnimation();
						// Removing the child ends this view's gift; clearing the drawable callback
						// detaches the drawable from the removed ImageView.
						ParentView.this.removeAllViews();
						Drawable img = iv_gift.getDrawable();
						if (img != null) {
							img.setCallback(null);
						}
					} catch (Exception e) {
						LogUtil.d(this.getClass().getName(), "", e);
					}
					System.gc();
				}
			});
			tranAnim.start();
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		} catch (OutOfMemoryError e) {
			System.gc();
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	// Maps the touch point back through the view's current animation
	// transformation and tests it against the view's hit rectangle.
	protected boolean containPoint(View pView, float x, float y) {
		try {
			Matrix originMatrix = new Matrix();
			Transformation transformation = new Transformation();
			Animation animation = pView.getAnimation();
			// Samples the animation at the view's drawing time to get the matrix applied right
			// now; a null child or animation throws here and yields false.
			animation.getTransformation(pView.getDrawingTime(), transformation);
			Matrix currentMatrix = transformation.getMatrix();
			int diffx = pView.getLeft();
			int diffy = pView.getTop();
			// The matrix works in the child's own coordinates, so the touch is shifted by left/top
			// before inverting and shifted back after. E.g. left 10, top 20, current dy 300 and
			// touch (50,350) give (40,330), which maps to (40,30) and then (50,50).
			float newx = x - diffx;
			float newy = y - diffy;
			originMatrix.reset();
			// A matrix that can't be inverted leaves the point untransformed.
			if (currentMatrix.invert(originMatrix)) {
				float[] src = { newx, newy };
				float[] dst = { 0, 0 };
				originMatrix.mapPoints(dst, src);
				newx = dst[0] + diffx;
				newy = dst[1] + diffy;
			}
			Rect rect = new Rect();
			pView.getHitRect(rect);
			return rect.contains((int) newx, (int) newy);
		} catch (Exception e) {
			return false;
		}
	}
	
	
	public void setImageObject(Object obj){
		this.imageObject = obj;
	}
	
	public int getRandomValue(int minimum,int maximum){
		Random rand = new Random();
		// Both bounds are inclusive; maximum must be at least minimum or nextInt throws
		// IllegalArgumentException.
		int randomNum = rand.nextInt((maximum - minimum) + 1) + minimum;
		return randomNum;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}


	public void setGiftId(short giftId) {
		this.giftId = giftId;
	}
}
