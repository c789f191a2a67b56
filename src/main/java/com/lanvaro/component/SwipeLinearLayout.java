/*
 * A LinearLayout that slides sideways when swiped, driven by a SwipeLinearLayoutTouchListener that
 * it creates and registers as its own OnTouchListener. DOWN and UP events reach that listener a
 * second time through onTouchEvent, and the listener calls back into onOpened, onClosed and
 * onClick. Those calls are forwarded to an optional SwipeLinearLayoutListener. isClicked is shared
 * state between the two classes: onClick sets it on a tap, and the next DOWN clears it.
 */
package com.lanvaro.component;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class SwipeLinearLayout extends LinearLayout {
	
	private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING_X = 1;
    private static final int TOUCH_STATE_SCROLLING_Y = 2;
    
    private int touchSlop;
    private int touchState = TOUCH_STATE_REST;
    private float lastMotionX;
    private float lastMotionY;
    
    private boolean isClicked = false;

    // Listener
    private SwipeLinearLayoutListener swipeLinearLayoutListener;

	private SwipeLinearLayoutTouchListener touchListener;
    
	public SwipeLinearLayout(Context context) {
		super(context);
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// The paging touch slop is only read by checkInMoving, as the distance a finger must
		// travel before it counts as scrolling.
		touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		touchListener = new SwipeLinearLayoutTouchListener(this);
		setOnTouchListener(touchListener);
	}

	public SwipeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		touchListener = new SwipeLinearLayoutTouchListener(this);
		setOnTouchListener(touchListener);
	}
	
	/**
	 * The touch listener stops a rightward slide at viewWidth minus this offset, so that many
	 * pixels stay on screen.
	 */
	public void setOffsetRight (float offsetRight){
		touchListener.setRightOffset(offsetRight);
	}
	
	public boolean isClicked() {
		return isClicked;
	}
	
	public void hide() {
		// This runs the animation back to translationX 0, which fires onOpened when it starts.
		touchListener.generateAnimate(this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

        // DOWN reaches the listener twice, because the registered OnTouchListener returns false
        // for it and the view then calls onTouchEvent. The second call only restarts the velocity
        // tracker. On a repeated UP the tracker is already null, so that call does nothing.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
            	isClicked = false;
            	touchListener.onTouch(this,event);
                break;
            case MotionEvent.ACTION_UP:
            	touchListener.onTouch(this,event);
            	
                break;
            // Returning true for DOWN and UP consumes them, while every other action keeps
            // LinearLayout's default handling.
            default:
                return super.onTouchEvent(event);
        }
        return true;
	}
	
    public void onOpened() {
        if (swipeLinearLayoutListener != null) {
            swipeLinearLayoutListener.onOpened();
        }
    }
    
    public void onClosed() {
        if (swipeLinearLayoutListener != null) {
            swipeLinearLayoutListener.onClosed();
        }
    }

    /**
     * isClicked becomes true only when a listener is registered, and goes back to false on the
     * next DOWN. While it is true the touch listener skips its animation on UP.
     */
    protected void onClick() {
        if (swipeLinearLayoutListener != null) {
            swipeLinearLayoutListener.onClick();
            isClicked = true;
        }
    }
    
    public void setSwipeLinearLayoutListener(SwipeLinearLayoutListener swipeLinearLayoutListener) {
        this.swipeLinearLayoutListener = swipeLinearLayoutListener;
    }
    
    /**
     * When both axes pass the slop, the Y check runs last and wins. For example, with touchSlop 16
     * and moves of 20 and 30, the state ends as SCROLLING_Y. Either move also resets the reference
     * point.
     */
    private void checkInMoving(float x, float y) {
        final int xDiff = (int) Math.abs(x - lastMotionX);
        final int yDiff = (int) Math.abs(y - lastMotionY);

        final int touchSlop = this.touchSlop;
        boolean xMoved = xDiff > touchSlop;
        boolean yMoved = yDiff > touchSlop;

        if (xMoved) {
            touchState = TOUCH_STATE_SCROLLING_X;
            lastMotionX = x;
            lastMotionY = y;
        }
        if (yMoved) {
            touchState = TOUCH_STATE_SCROLLING_Y;
            lastMotionX = x;
            lastMotionY = y;
        }
    }
}
