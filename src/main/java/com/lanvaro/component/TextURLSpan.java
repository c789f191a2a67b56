package com.lanvaro.component;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 可点击的文字片段（如@昵称），点击时把url交给监听器
 */
public class TextURLSpan extends ClickableSpan {

	public interface OnClickListener {
		void onClick(String url);
	}

	private String mUrl;
	private OnClickListener mListener;

	public TextURLSpan(String url) {
		mUrl = url;
	}

	public void setOnClickListener(OnClickListener l) {
		mListener = l;
	}

	@Override
	public void onClick(View widget) {
		if (mListener != null) {
			mListener.onClick(mUrl);
		}
	}
}
