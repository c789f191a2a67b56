package com.lanvaro.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 本地图片选择格子：每格显示一张图的缩略图，点击勾选或取消。
 * 选中项变化时给handler发1，超过上传限额时发2；getSelectItems按勾选顺序返回位置。
 */
public class ChildAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> mList;
	private GridView mGridView;
	private int limit;
	private Handler mHandler;
	private List<Integer> selectItems = new ArrayList<Integer>();
	private LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(60);
	private ExecutorService mExecutor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ChildAdapter");
			t.setDaemon(true);
			return t;
		}
	});

	public ChildAdapter(Context context, List<String> list, GridView gridView, int limit,
			Handler handler) {
		this.mContext = context;
		this.mList = list == null ? new ArrayList<String>() : list;
		this.mGridView = gridView;
		this.limit = limit;
		this.mHandler = handler;
	}

	public List<Integer> getSelectItems() {
		return selectItems;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class ViewHolder {
		ImageView image;
		CheckBox check;
		String path;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			// 正方形格子
			FrameLayout cell = new FrameLayout(mContext) {
				@Override
				protected void onMeasure(int w, int h) {
					super.onMeasure(w, w);
				}
			};
			holder = new ViewHolder();
			holder.image = new ImageView(mContext);
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.image.setBackgroundColor(Color.DKGRAY);
			cell.addView(holder.image, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			holder.check = new CheckBox(mContext);
			holder.check.setClickable(false);
			holder.check.setFocusable(false);
			cell.addView(holder.check, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.RIGHT));
			cell.setTag(holder);
			convertView = cell;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final String path = mList.get(position);
		holder.path = path;
		holder.check.setChecked(selectItems.contains(position));
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Integer pos = position;
				if (selectItems.contains(pos)) {
					selectItems.remove(pos);
				} else if (selectItems.size() >= limit) {
					mHandler.sendEmptyMessage(2);
					return;
				} else {
					selectItems.add(pos);
				}
				holder.check.setChecked(selectItems.contains(pos));
				mHandler.sendEmptyMessage(1);
			}
		});
		Bitmap bm = mCache.get(path);
		holder.image.setImageBitmap(bm);
		if (bm == null) {
			loadThumb(holder, path);
		}
		return convertView;
	}

	private void loadThumb(final ViewHolder holder, final String path) {
		final int size = Math.max(mGridView.getWidth() / 3, 100);
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					final Bitmap bm = ImageUtil.decodeSampledBitmapFromFile(path, size, size);
					if (bm == null) {
						return;
					}
					mCache.put(path, bm);
					mHandler.post(new Runnable() {
						public void run() {
							if (path.equals(holder.path)) {
								holder.image.setImageBitmap(bm);
							}
						}
					});
				} catch (Throwable e) {
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		});
	}
}
