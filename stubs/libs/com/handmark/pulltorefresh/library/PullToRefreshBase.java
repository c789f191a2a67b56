// Replacement for the pull-to-refresh library, written from this app's callers: a vertical layout of
// a header bar, the refreshable view and a footer bar. Pulling the inner view down from its top (or up
// from its end) past a threshold and letting go fires the listener;
// onRefreshComplete() hides the bar again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface ILoadingLayout {
		void setLastUpdatedLabel(CharSequence label);
	}

	private final T refreshableView;
	private final TextView header, footer;
	private final int slop, threshold;
	private Mode mode;
	private OnRefreshListener<T> listener;
	private OnRefreshListener2<T> listener2;
	private TextView bar; // 正在拉动或刷新的那一条，空闲时为null
	private boolean refreshing;
	private float downY;
	private CharSequence lastUpdated;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (56 * getResources().getDisplayMetrics().density);
		header = newBar(context);
		footer = newBar(context);
		refreshableView = createRefreshableView(context, attrs);
		refreshableView.setId(View.NO_ID);
		refreshableView.setVisibility(View.VISIBLE);
		super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	private static TextView newBar(Context context) {
		TextView t = new TextView(context);
		t.setGravity(Gravity.CENTER);
		t.setVisibility(View.GONE);
		return t;
	}

	/** Children written inside the layout tag go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) refreshableView).addView(child, index, params);
	}

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
		listener2 = null;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		listener2 = listener;
		this.listener = null;
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		return label -> lastUpdated = label;
	}

	/** Without setMode, a two-way listener may pull both ways, a plain one only from the start. */
	private Mode mode() {
		return mode != null ? mode : listener2 != null ? Mode.BOTH : Mode.PULL_FROM_START;
	}

	public void onRefreshComplete() {
		if (bar != null) {
			bar.setVisibility(View.GONE);
		}
		bar = null;
		refreshing = false;
	}

	private void refresh() {
		refreshing = true;
		show(threshold, "正在刷新...");
		if (listener != null) {
			listener.onRefresh(this);
		} else if (listener2 != null) {
			if (bar == header) {
				listener2.onPullDownToRefresh(this);
			} else {
				listener2.onPullUpToRefresh(this);
			}
		}
	}

	private void show(int height, String text) {
		bar.setText(lastUpdated == null ? text : text + "\n" + lastUpdated);
		bar.getLayoutParams().height = height;
		bar.setVisibility(View.VISIBLE);
		bar.requestLayout();
	}

	/** A pull starts when the finger moves past the slop toward an edge the inner view has reached. */
	private boolean pulling(float y) {
		if (bar == null && !refreshing) {
			float dy = y - downY;
			Mode m = mode();
			if (dy > slop && m != Mode.PULL_FROM_END && !refreshableView.canScrollVertically(-1)) {
				bar = header;
			} else if (dy < -slop && m != Mode.PULL_FROM_START && !refreshableView.canScrollVertically(1)) {
				bar = footer;
			}
		}
		return bar != null && !refreshing;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && pulling(ev.getY());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int d = (int) Math.abs(ev.getY() - downY) / 2;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (pulling(ev.getY())) {
				show(d, d >= threshold ? "松开刷新" : bar == header ? "下拉刷新" : "上拉加载更多");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (bar != null && !refreshing) {
				if (d >= threshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					refresh();
				} else {
					onRefreshComplete();
				}
			}
			break;
		}
		return true;
	}
}
