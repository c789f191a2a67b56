/*
 * Shows each BaseAdapter item as a child of this LinearLayout, with footers placed after them.
 * setAdapter builds the rows, and footers are counted in mFooterCount. notifyDataSetChanged uses
 * that count to insert new rows ahead of the footers.
 */
package com.lanvaro.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.lanvaro.util.LogUtil;

public class LinearLayoutForListView extends LinearLayout {
	private BaseAdapter adapter;
	private OnClickListener onClickListener = null;

	public LinearLayoutForListView(Context context) {
		super(context);
	}

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Existing children are kept, so clearOldView must run before rebinding. Each view is built
	 * fresh, with no recycled view and no parent.
	 */
	public void bindLinearLayout() {
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View v = adapter.getView(i, null, null);
			v.setOnClickListener(onClickListener);
			addView(v, i);
		}
	}

	public BaseAdapter getAdpater() {
		return adapter;
	}

	public void setAdapter(BaseAdapter adpater) {
		this.adapter = adpater;
		bindLinearLayout();
	}

	public OnClickListener getOnclickListner() {
		return onClickListener;
	}

	/**
	 * Set this before setAdapter, because views built earlier keep the listener they were given.
	 */
	public void setOnclickLinstener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	
	private int mFooterCount = 0;
	
	public int getFooterViewsCount() {
		return mFooterCount;
	}

	public void addFooterView(View view) {
		if (view != null) {
			this.addView(view);
			mFooterCount++;
		}
	}

	public void removeFooterView(View view) {
		if (view != null) {
			this.removeView(view);
			mFooterCount--;
		}
	}


	/**
	 * Only appends rows. With 5 children and 1 footer, insertIndex is 4, so an adapter count of 7
	 * adds positions 4 to 6 before the footer, and a count of 4 or less changes nothing.
	 */
	public void notifyDataSetChanged() {
		int i = getChildCount();
		int j = adapter.getCount();
		int footerCount = mFooterCount;
		int insertIndex = i - footerCount;
		if(j<=insertIndex) return;
		for(i = insertIndex; i < j; i++) {
			View v = adapter.getView(i, null, null);
			v.setOnClickListener(onClickListener);
			this.addView(v, i);
		}
	}
	
	public void clearOldView(){
		this.removeAllViews();
	}
	
	public void removeView(int index){
		try{
			removeViewAt(index);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}
}
