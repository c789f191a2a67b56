package com.lanvaro.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 只显示进度、不能拖动的进度条（直播时进度由主播端决定）
 */
public class UndragableSeekBar extends SeekBar {

	public UndragableSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
