package com.lanvaro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.R;
import com.lanvaro.component.HackyViewPager;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LogUtil;

import uk.co.senab.photoview.PhotoView;

/**
 * 查看大图：image_urls为全部大图地址，extra_image为先显示的序号，左右滑动翻看
 */
public class ImageDetailActivity extends NewCommonActivity {

	private String[] urls;
	private ViewPager mViewPager;
	private TextView tv_gallerypage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent intent = getIntent();
		boolean isCreated = super.onCreate(intent.getExtras(), this, R.layout.image_detail_activity);
		urls = intent.getStringArrayExtra("image_urls");
		if (!isCreated || urls == null || urls.length == 0) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		int position = intent.getIntExtra("extra_image", 0);
		if (position < 0 || position >= urls.length) {
			position = 0;
		}
		tv_gallerypage = (TextView) findViewById(R.id.tv_gallerypage);
		mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
		mViewPager.setAdapter(new ImagePagerAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		mViewPager.setCurrentItem(position);
		showPage(position);
	}

	// 页码从1开始，如 "3/10"
	private void showPage(int position) {
		tv_gallerypage.setText((position + 1) + "/" + urls.length);
	}

	@Override
	public void onDestroy() {
		try {
			if (mViewPager != null) {
				mViewPager.setAdapter(null);
			}
			MyImageLoader.getInstance().releaseImageResource(getClass().getName());
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		super.onDestroy();
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(ImageDetailActivity.this);
			photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			MyImageLoader.getInstance().DisplayImage(urls[position], photoView,
					ImageDetailActivity.this.getClass().getName());
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
