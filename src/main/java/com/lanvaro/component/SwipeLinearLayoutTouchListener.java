/*
 * Turns touches on a SwipeLinearLayout into horizontal slide animations through
 * ViewPropertyAnimator. A VelocityTracker is obtained on DOWN, fed on MOVE and UP, and recycled on
 * UP, and downX keeps the raw X of the DOWN. Rightward gestures slide the view to viewWidth minus
 * rightOffset and report onClosed when the slide ends. Every other gesture slides it back to 0 and
 * reports onOpened when that slide starts. On UP, a slow short touch counts as a tap and goes to
 * the layout's onClick instead.
 */
package com.lanvaro.component;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class SwipeLinearLayoutTouchListener implements View.OnTouchListener {
	
	private SwipeLinearLayout swipeLinearLayout;
	
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private long configShortAnimationTime;
	private long animationTime;
	private float rightOffset = 0;
	/**
	 * The width is unknown until layout, when getWidth still returns 0, so onTouch re-reads it
	 * while the value is below 2.
	 */
	private int viewWidth = 1;

	private VelocityTracker velocityTracker;
	private float downX;

	public SwipeLinearLayoutTouchListener(SwipeLinearLayout swipeLinearLayout) {
		ViewConfiguration vc = ViewConfiguration.get(swipeLinearLayout.getContext());
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		configShortAnimationTime = swipeLinearLayout.getContext().getResources()
				.getInteger(android.R.integer.config_shortAnimTime);
		animationTime = configShortAnimationTime;
		this.swipeLinearLayout = swipeLinearLayout;
		viewWidth = swipeLinearLayout.getWidth();
	}

	/**
	 * A zero or negative value restores the platform's short animation time.
	 */
	public void setAnimationTime(long animationTime) {
		if (animationTime > 0) {
			this.animationTime = animationTime;
		} else {
			this.animationTime = configShortAnimationTime;
		}
	}

	public void setRightOffset(float rightOffset) {
		this.rightOffset = rightOffset;
	}

	public void generateAnimate(final View view, final boolean swapRight) {
		if (!swapRight) {
			generateRevealAnimate(view);

		} else {
			generateDismissAnimate(view);
		}
	}
	
	private void generateDismissAnimate(View view){
		// The cast truncates toward zero. For example, with viewWidth 720 and rightOffset 120 the
		// view stops at 600, leaving 120 px visible.
		final int moveTo = (int) (viewWidth - rightOffset);

		ViewPropertyAnimator.animate(view)
				.translationX(moveTo)
				.alpha(1)
				.setDuration(animationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						swipeLinearLayout.onClosed();
					}
				});
	}
	
	private void generateRevealAnimate(View view) {
		ViewPropertyAnimator.animate(view)
				.translationX(0)
				.setDuration(animationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						// The open callback fires at the start of the slide, not at its end.
						swipeLinearLayout.onOpened();
					}
				});

	}
	
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (viewWidth < 2) {
			viewWidth = swipeLinearLayout.getWidth();
		}

		switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
					downX = motionEvent.getRawX();
					if (velocityTracker != null) {
						velocityTracker.recycle();
					}
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(motionEvent);
					return false;

			}

			case MotionEvent.ACTION_UP: {
				// This is null on the second UP, which arrives through onTouchEvent after the
				// first call has recycled the tracker.
				if (velocityTracker == null) {
					return false;
				}

				float deltaX = motionEvent.getRawX() - downX;
				velocityTracker.addMovement(motionEvent);
				// Velocities are in pixels per second.
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = Math.abs(velocityTracker.getXVelocity());
				float velocityY = Math.abs(velocityTracker.getYVelocity());

				boolean swipeRight = false;
				// A fling counts when the X speed lies within the platform's fling range and beats
				// the Y speed, and its direction comes from the signed X velocity. Otherwise a
				// drag of more than 100 raw pixels decides, so -150 gives a leftward move.
				if ((minFlingVelocity <= velocityX) && (velocityX <= maxFlingVelocity) && (velocityY < velocityX)) {
					swipeRight = velocityTracker.getXVelocity() > 0;

				} else if (Math.abs(deltaX) > 100) {
					swipeRight = deltaX > 0;

				}else {
					// On a tap, swipeRight stays false. If no listener is set, isClicked stays
					// false and the slide back to 0 still runs.
					swipeLinearLayout.onClick();
				}

				// This is read after onClick, because onClick is what sets the flag.
				if (!swipeLinearLayout.isClicked()) {
					generateAnimate(swipeLinearLayout, swipeRight);
				}

				velocityTracker.recycle();
				velocityTracker = null;
				downX = 0;

				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if (velocityTracker == null )
					break;

				velocityTracker.addMovement(motionEvent);
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = Math.abs(velocityTracker.getXVelocity());
				float velocityY = Math.abs(velocityTracker.getYVelocity());
				float deltaX = motionEvent.getRawX() - downX;

				boolean swiping = false;
				boolean swipingRight = false;
				
				if (velocityY < velocityX) {
					swiping = true;
					swipingRight = deltaX > 0;
				}
				
				if (swiping) {
					if (swipingRight){
						// move ignores its deltaX argument, so the view does not follow the
						// finger. Each horizontally dominant MOVE restarts a full animation toward
						// the side given by the sign of the total drag.
						deltaX = viewWidth - rightOffset;
					} else {
						deltaX = 0;
					}
					move(deltaX, swipingRight);
				}
				// Returning true even when not swiping keeps the view's onTouchEvent from seeing
				// MOVE.
				return true;
			}
		}

		// For other actions such as CANCEL the tracker is kept until the next DOWN recycles it.
		return false;
	}
	
	public void move(float deltaX, boolean swapRight) {
		generateAnimate(swipeLinearLayout, swapRight);
	}
}
