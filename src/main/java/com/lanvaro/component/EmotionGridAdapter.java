package com.lanvaro.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * 表情面板的适配器：第i格显示表情图片res[i]，与LhbConstant.EMOTION_TEXT的顺序一一对应
 */
public class EmotionGridAdapter extends BaseAdapter {

	private Context mContext;
	private int[] mRes;
	private int faceWidth, faceHeight;

	public EmotionGridAdapter(Context context, int[] res, int faceWidth, int faceHeight) {
		this.mContext = context;
		this.mRes = res;
		this.faceWidth = faceWidth;
		this.faceHeight = faceHeight;
	}

	public void release() {
		mRes = null;
		mContext = null;
	}

	@Override
	public int getCount() {
		return mRes == null ? 0 : mRes.length;
	}

	@Override
	public Object getItem(int position) {
		return mRes[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv;
		if (convertView == null) {
			iv = new ImageView(mContext);
			iv.setLayoutParams(new AbsListView.LayoutParams(faceWidth, faceHeight));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			iv = (ImageView) convertView;
		}
		iv.setImageResource(mRes[position]);
		return iv;
	}
}
