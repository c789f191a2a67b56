package com.lanvaro.picture.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.lanvaro.R;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：内存 LruCache(按 KB 计，占最大堆的八分之一) -> 本地缓存文件
 * (ImageUtil.getLocalImagePath) -> 网络下载。界面按 tag 登记用过的图片，
 * 离开时 releaseImageResource(tag) 把它们移出内存缓存。
 */
public class MyImageLoader {

	private static final String TAG = "MyImageLoader";

	/** DisplayImage 带回调时，图片加载完(失败时 bitmap 为 null)在加载线程回调 */
	public interface MyImageCallBack {
		void onImageLoader(Bitmap bitmap, String path);
	}

	private static MyImageLoader instance;

	private final Context context;
	private final LruCache<String, BitmapDrawable> cache;
	private final HashMap<String, HashSet<String>> tagKeys = new HashMap<String, HashSet<String>>();
	/** 每个 ImageView 最后一次请求的地址，列表复用的视图以它为准 */
	private final Map<ImageView, String> viewUrls = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	private MyImageLoader(Context context) {
		this.context = context.getApplicationContext();
		cache = new LruCache<String, BitmapDrawable>(
				(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				Bitmap b = value.getBitmap();
				return Math.max(1, b.getRowBytes() * b.getHeight() / 1024);
			}
		};
	}

	public static synchronized void init(Context context) {
		if (instance == null)
			instance = new MyImageLoader(context);
	}

	public static MyImageLoader getInstance() {
		return instance;
	}

	private static String key(String url, int w, int h) {
		return w > 0 && h > 0 ? url + "#" + w + "x" + h : url;
	}

	private BitmapDrawable fromCache(String key, String tag) {
		BitmapDrawable d = cache.get(key);
		if (d != null && tag != null)
			register(tag, key);
		return d;
	}

	private BitmapDrawable toCache(String key, Bitmap bitmap, String tag) {
		if (bitmap == null)
			return null;
		BitmapDrawable d = new BitmapDrawable(context.getResources(), bitmap);
		cache.put(key, d);
		if (tag != null)
			register(tag, key);
		return d;
	}

	private void register(String tag, String key) {
		synchronized (tagKeys) {
			HashSet<String> keys = tagKeys.get(tag);
			if (keys == null) {
				keys = new HashSet<String>();
				tagKeys.put(tag, keys);
			}
			keys.add(key);
		}
	}

	/** 本地文件：url 本身是存在的文件时用它，否则用下载缓存文件 */
	private static String localPath(String url) {
		if (new File(url).isFile())
			return url;
		return ImageUtil.getLocalImagePath(url);
	}

	private static Bitmap decode(String path, int w, int h) {
		if (!new File(path).isFile())
			return null;
		return w > 0 && h > 0 ? ImageUtil.decodeSampledBitmapFromFile(path, w, h)
				: ImageUtil.decodeSampledBitmapFromFile(path, 1);
	}

	private BitmapDrawable load(String url, int w, int h, boolean download,
			String tag) {
		if (url == null || url.length() == 0)
			return null;
		String key = key(url, w, h);
		BitmapDrawable d = fromCache(key, tag);
		if (d != null)
			return d;
		try {
			String path = localPath(url);
			Bitmap b = decode(path, w, h);
			if (b == null && download && url.startsWith("http")) {
				// 坏的缓存文件删掉重下
				new File(path).delete();
				if (ImageUtil.downloadFile(url))
					b = decode(path, w, h);
			}
			return toCache(key, b, tag);
		} catch (Exception e) {
			LogUtil.d(TAG, url, e);
			return null;
		}
	}

	/** 只查内存和本地文件，不联网 */
	public BitmapDrawable getBitmapFromLocal(String url) {
		return load(url, 0, 0, false, null);
	}

	public BitmapDrawable getBitmapFromLocal(String url, int width, int height) {
		return load(url, width, height, false, null);
	}

	/** 本地没有时同步下载，须在后台线程调用 */
	public BitmapDrawable getBitmap(String url) {
		return load(url, 0, 0, true, null);
	}

	public BitmapDrawable getBitmap(String url, int width, int height) {
		return load(url, width, height, true, null);
	}

	public BitmapDrawable getDrawable(String url) {
		return getDrawable(url, 1, -1);
	}

	/**
	 * 按采样率加载(本地没有时下载)；失败时解码 defaultResId，为 -1 时返回 null
	 */
	public BitmapDrawable getDrawable(String url, int sampleSize, int defaultResId) {
		BitmapDrawable d = null;
		if (url != null && url.length() > 0) {
			String key = sampleSize > 1 ? url + "#/" + sampleSize : url;
			d = fromCache(key, null);
			if (d == null) {
				String path = localPath(url);
				Bitmap b = ImageUtil.decodeSampledBitmapFromFile(path, sampleSize);
				if (b == null && url.startsWith("http")) {
					new File(path).delete();
					if (ImageUtil.downloadFile(url))
						b = ImageUtil.decodeSampledBitmapFromFile(path, sampleSize);
				}
				d = toCache(key, b, null);
			}
		}
		if (d == null && defaultResId != -1)
			d = decodeBitmapFromResource(defaultResId, sampleSize);
		return d;
	}

	public BitmapDrawable decodeBitmapFromFile(String path, int width, int height) {
		Bitmap b = ImageUtil.decodeSampledBitmapFromFile(path, width, height);
		return b == null ? null : new BitmapDrawable(context.getResources(), b);
	}

	public BitmapDrawable decodeBitmapFromResource(int resId, int sampleSize) {
		Bitmap b = ImageUtil.decodeSampledBitmapFromResource(
				context.getResources(), resId, sampleSize);
		return b == null ? null : new BitmapDrawable(context.getResources(), b);
	}

	public BitmapDrawable decodeBitmapFromResource(int resId, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, options);
		return decodeBitmapFromResource(resId,
				ImageUtil.calculateInSampleSize(options, width, height));
	}

	public void DisplayImage(String url, ImageView imageView, String tag) {
		display(url, imageView, tag, null, 0, 0, false, 0);
	}

	/** 加载完成后回调 callback；imageView 可为 null */
	public void DisplayImage(String url, ImageView imageView, String tag,
			MyImageCallBack callback, int width, int height) {
		display(url, imageView, tag, callback, width, height, false, 0);
	}

	/** 显示为圆形 */
	public void DisplayRoundImage(String url, ImageView imageView, String tag) {
		display(url, imageView, tag, null, 0, 0, true, 0);
	}

	/** 圆形显示，加载完成前和失败时显示默认头像 */
	public void DisplayRoundImageWithDefaultPortrait(String url,
			ImageView imageView, String tag) {
		display(url, imageView, tag, null, 0, 0, true, R.drawable.default_avatar_sml);
	}

	private void display(final String url, final ImageView imageView,
			final String tag, final MyImageCallBack callback, final int width,
			final int height, final boolean round, final int defaultResId) {
		if (imageView != null) {
			viewUrls.put(imageView, url);
			if (defaultResId != 0)
				show(imageView, url, decodeBitmapFromResource(defaultResId, 1), round);
		}
		if (url == null || url.length() == 0) {
			if (imageView != null && defaultResId == 0)
				imageView.setImageDrawable(null);
			if (callback != null)
				callback.onImageLoader(null, null);
			return;
		}
		final String key = key(url, width, height);
		BitmapDrawable cached = fromCache(key, tag);
		if (cached != null && callback == null) {
			show(imageView, url, cached, round);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final BitmapDrawable d = load(url, width, height, true, tag);
				if (callback != null)
					callback.onImageLoader(d == null ? null : d.getBitmap(),
							localPath(url));
				if (d != null && imageView != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							show(imageView, url, d, round);
						}
					});
				}
			}
		});
	}

	private void show(ImageView imageView, String url, BitmapDrawable d,
			boolean round) {
		if (imageView == null || d == null
				|| !String.valueOf(url).equals(String.valueOf(viewUrls.get(imageView))))
			return;
		try {
			if (round)
				imageView.setImageBitmap(ImageUtil.toRoundBitmap(d.getBitmap()));
			else
				imageView.setImageDrawable(d);
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
	}

	/** 界面离开时，把它登记过的图片移出内存缓存 */
	public void releaseImageResource(String tag) {
		HashSet<String> keys;
		synchronized (tagKeys) {
			keys = tagKeys.remove(tag);
		}
		if (keys != null) {
			for (String k : keys)
				cache.remove(k);
		}
	}
}
