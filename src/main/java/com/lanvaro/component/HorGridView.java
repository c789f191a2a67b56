package com.lanvaro.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * 横向翻页（ViewPager）中的一页相片格子：高度由调用者给定，自己不上下滚动，滑动交给外层翻页
 */
public class HorGridView extends GridView {

	public HorGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
