/*
 * Shows a full-screen, swipeable gallery of the family album images held by the application,
 * starting at the index passed in the launching intent. Each image has a page counter, a
 * description, an uploader line, and a delete button shown only when the item allows deletion.
 * selectedPosition is the shared cursor into mImageItems: onCreate sets it, onPageSelected updates
 * it, and showNextImg sets it again after a delete and refreshes the captions from it. Each page
 * first shows a spinner with a loading label, and the image loader callback later replaces them
 * with a zoomable PhotoView. A "familyKickOut" broadcast closes the screen, and the pager's lock
 * flag is saved and restored across recreation.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.HackyViewPager;
import com.lanvaro.model.ImageItem;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class FamilyAlbumGalleryActivity extends NewCommonActivity {
	
	/**
	 * Key under which the HackyViewPager lock flag is written in onSaveInstanceState and read back
	 * in onCreate.
	 */
	private static final String ISLOCKED_ARG = "isLocked";
	/**
	 * Parsed from the string extra "familyId"; it stays 0 when the extra is missing and is set to
	 * 0 when parsing fails.
	 */
	private int familyId;
	/**
	 * Static, so every instance shares one parser; each onCreate reassigns it.
	 */
	private static MessageParser mParser;
	/**
	 * List reference taken from the application in onCreate; the pager count, the captions and the
	 * delete step all index into this same reference.
	 */
	private ArrayList<ImageItem> mImageItems;
	private ViewPager mViewPager;
	private Dialog alertDialog;
	private TextView tv_gallerypage, tv_galleryCreator,tv_gallerytitle, tv_gallerycontent;
	private ImageButton ib_return;
	private ImageView iv_delete;
	/**
	 * selectedPosition is the index of the page now shown; position is the launch index read from
	 * the "index" extra.
	 */
	private int selectedPosition,position;
	/**
	 * Written by the delete worker thread just before showErrorMsg is posted, then read by that
	 * runnable on the main thread.
	 */
	private String errMsg;
	private SamplePagerAdapter mAdapter;
	private Handler mHandler = new Handler();
	Runnable showErrorMsg = new Runnable() {
		public void run() {
			Toast.makeText(FamilyAlbumGalleryActivity.this, errMsg, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Runs on the main thread after a confirmed delete, once the item has already been removed
	 * from mImageItems.
	 */
	Runnable showNextImg = new Runnable() {
		public void run() {
			try {
				// With the last image deleted there is nothing to show: the album is refreshed
				// and the gallery closes.
				if (mImageItems.isEmpty()) {
					sendBroadcast(new Intent("addFamilyAlbumSuccess"));
					finish();
					return;
				}
				// A fresh adapter makes the pager rebuild its pages against the shortened list, so
				// no page still refers to the removed index.
				mAdapter = new SamplePagerAdapter();
				mViewPager.setAdapter(mAdapter);
				// When the position is past the last index of the shortened list, the pager steps
				// back one; otherwise the same index now shows the item that followed.
				// Example: 5 items, index 4 deleted, size becomes 4, so index 3 is shown as "4/4".
				if (selectedPosition >= mImageItems.size()) {
					mViewPager.setCurrentItem(selectedPosition - 1);
					selectedPosition = selectedPosition - 1;
				} else {
					mViewPager.setCurrentItem(selectedPosition);
				}
				tv_gallerypage.setText(String.valueOf(selectedPosition + 1) + "/" + mImageItems.size());
                // A null item or a null description leaves the description area empty instead of
                // showing stale text.
                if(mImageItems.get(selectedPosition)!=null&&mImageItems.get(selectedPosition).getImageDesc()!=null){
                	tv_gallerycontent.setText(mImageItems.get(selectedPosition).getImageDesc());
                }else{
                	tv_gallerycontent.setText("");
                }
				// The uploader nick and the update time are joined with a fixed label and passed
				// through the message parser before display.
				tv_galleryCreator.setText(mParser.parseHtmlMessage(mImageItems.get(selectedPosition).getCreatorNick() + "上传于" + mImageItems.get(selectedPosition).getUpdateTime()));
				if(mImageItems.get(selectedPosition).isCanDelete()){
					iv_delete.setVisibility(View.VISIBLE);
				}else{
					iv_delete.setVisibility(View.GONE);
				}
				sendBroadcast(new Intent("addFamilyAlbumSuccess")); //发送刷新相册的消息
			} catch (Exception e) {
				// Any failure here, such as an index error, is only logged, and the screen stays
				// as it was.
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Confirms and performs deletion of the image at selectedPosition.
	 */
	class OnImageDeleteListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Prevents a second dialog from stacking on top of one that is still showing when the
			// button is tapped again.
			if (alertDialog == null || !alertDialog.isShowing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FamilyAlbumGalleryActivity.this);
				builder.setTitle("提示");
				builder.setMessage("确认删除这张图片吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The removal call runs off the UI thread; every outcome is posted back
						// through mHandler because the toast, the list and the pager must be
						// touched on the main thread. The image is the one shown at the tap.
						final ImageItem item = mImageItems.get(selectedPosition);
						new Thread() {
							@Override
							public void run() {
								try {
									int res = LhbApplication.getInstance().getFamilyApi().removeFamilyAlbum(LhbApplication.getInstance().getUserId(), familyId,
											item.getAlbumId());
									// A non-negative result counts as success; a negative one
									// shows the generic failure message.
									if (res >= 0) {
										mHandler.post(new Runnable() {
											public void run() {
												// The item is removed by object, not by index, so
												// the image captured at confirmation is the one
												// taken out even if the page changed while the call
												// ran.
												mImageItems.remove(item);
												showNextImg.run();
											}
										});
									} else {
										errMsg = "删除失败，请稍候再试";
										mHandler.post(showErrorMsg);
									}
								} catch (LhbException e) {
									errMsg = e.getDesc();
									mHandler.post(showErrorMsg);
								} catch (Exception e) {
									errMsg = "删除失败，请稍候再试";
									mHandler.post(showErrorMsg);
								}
							}
						}.start();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog = builder.create();
				alertDialog.show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The common layout is set before the base setup, which receives the intent extras and the
		// page layout and reports whether it succeeded.
		setContentView(R.layout.common_activity);
		final Intent intent = getIntent();
		final Bundle b = intent.getExtras();
		boolean isCreated = super.onCreate(b, this, R.layout.family_albumgallery_activity);
		if (!isCreated) {
			Toast.makeText(FamilyAlbumGalleryActivity.this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			FamilyAlbumGalleryActivity.this.finish();
		} else {
			try {
				// Extras arrive as strings and are parsed, so "3" gives 3; a value that cannot be
				// parsed falls back to 0.
				if (intent.hasExtra("familyId")) {
					familyId = Integer.parseInt(intent.getStringExtra("familyId"));
				}
			} catch (Exception e) {
				familyId = 0;
			}
			try {
				if (intent.hasExtra("index")) {
					position = Integer.parseInt(intent.getStringExtra("index"));
				}
			} catch (Exception e) {
				position = 0;
			}
			// Makes the root view fully transparent.
			findViewById(R.id.RootView).setBackgroundColor(Color.parseColor("#00000000"));
			mParser = MessageParser.getInstance(FamilyAlbumGalleryActivity.this);
			mImageItems = LhbApplication.getInstance().getFamilyImageItems();
			mViewPager = ((HackyViewPager) findViewById(R.id.view_pager));
			tv_gallerypage = (TextView) findViewById(R.id.tv_gallerypage);
			tv_gallerytitle = (TextView) findViewById(R.id.tv_gallerytitle);
			tv_gallerycontent = (TextView) findViewById(R.id.tv_gallerycontent);
			tv_galleryCreator = (TextView) findViewById(R.id.tv_galleryCreator);
			ib_return = (ImageButton) findViewById(R.id.ib_return);
			iv_delete = (ImageView) findViewById(R.id.iv_delete);
			mAdapter = new SamplePagerAdapter();
			mViewPager.setAdapter(mAdapter);
			// Keeps selectedPosition, the counter, the captions and the delete button in step with
			// each swipe.
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageSelected(int position) {
					selectedPosition = position;
					tv_gallerypage.setText(String.valueOf(selectedPosition + 1) + "/" + mImageItems.size());
					if(mImageItems.get(position)!=null&&mImageItems.get(position).getImageDesc()!=null){
	                	tv_gallerycontent.setText(mImageItems.get(position).getImageDesc());
	                }else{
	                	tv_gallerycontent.setText("");
	                }
					tv_galleryCreator.setText(mParser.parseHtmlMessage(mImageItems.get(position).getCreatorNick() + "上传于" + mImageItems.get(position).getUpdateTime()));
					if(mImageItems.get(position).isCanDelete()){
						iv_delete.setVisibility(View.VISIBLE);
					}else{
						iv_delete.setVisibility(View.GONE);
					}
				}
			});
			// selectedPosition and the captions are set here directly, so they match the launch
			// index without relying on a page-change callback.
			mViewPager.setCurrentItem(position);
			selectedPosition = position;
			tv_gallerypage.setText(String.valueOf(selectedPosition + 1) + "/" + mImageItems.size());
			if(mImageItems.get(position)!=null&&mImageItems.get(position).getImageDesc()!=null){
            	tv_gallerycontent.setText(mImageItems.get(position).getImageDesc());
            }else{
            	tv_gallerycontent.setText("");
            }
			tv_galleryCreator.setText(mParser.parseHtmlMessage(mImageItems.get(position).getCreatorNick() + "上传于" + mImageItems.get(position).getUpdateTime()));
			if(mImageItems.get(position).isCanDelete()){
				iv_delete.setVisibility(View.VISIBLE);
			}else{
				iv_delete.setVisibility(View.GONE);
			}
			iv_delete.setOnClickListener(new OnImageDeleteListener());
			ib_return.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FamilyAlbumGalleryActivity.this.finish();
				}
			});
			// The lock flag is restored only on recreation; a fresh start keeps the pager's
			// default.
			if (savedInstanceState != null) {
				boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG, false);
				((HackyViewPager) mViewPager).setLocked(isLocked);
			}
			// Registered only when setup succeeded; onDestroy unregisters it inside a try, which
			// also covers the case where onCreate returned early and never registered it.
			IntentFilter filter = new IntentFilter();
			filter.addAction("familyKickOut");
			registerReceiver(mFamilyReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Detaching the adapter lets the pager drop its page views before the activity goes
			// away.
			mViewPager.setAdapter(null);
			mAdapter = null;
			if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			unregisterReceiver(mFamilyReceiver);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		super.onDestroy();
	}

	/**
	 * Closes the gallery when a "familyKickOut" broadcast arrives; other actions are ignored.
	 */
	BroadcastReceiver mFamilyReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	try{
        		if (intent.getAction().equalsIgnoreCase("familyKickOut")) {
        			FamilyAlbumGalleryActivity.this.finish();
                }
        	}catch(Exception e){
        		LogUtil.e("", "", e);
        	}
        }
    };

	/**
	 * Builds each page in code: an outer layout as wide as the display holds a spinner and a label
	 * until the image loads.
	 */
	private class SamplePagerAdapter extends PagerAdapter {
		/**
		 * Overwritten on each instantiateItem; each page keeps its own holder in its view tag and
		 * in its Callback.
		 */
		private ViewHolder holder;
		@Override
		public int getCount() {
			return mImageItems.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			LinearLayout convertView = new LinearLayout(FamilyAlbumGalleryActivity.this);
			// Each page is as wide as the display, so one image fills the pager width.
			Gallery.LayoutParams lp = new Gallery.LayoutParams(LhbApplication.getInstance().getDisplayWidth(), ViewGroup.LayoutParams.FILL_PARENT);
			convertView.setLayoutParams(lp);
			holder = new ViewHolder();
			holder.view = new LinearLayout(FamilyAlbumGalleryActivity.this);
			convertView.addView(holder.view);
			ViewGroup.LayoutParams vlp = holder.view.getLayoutParams();
			vlp.height = ViewGroup.LayoutParams.FILL_PARENT;
			vlp.width = LhbApplication.getInstance().getDisplayWidth();
			holder.view.setLayoutParams(vlp);
			holder.view.setGravity(Gravity.CENTER);
			ProgressBar pb = new ProgressBar(FamilyAlbumGalleryActivity.this);
			pb.setPadding(5, 5, 5, 5);
			// The spinner is added at 35 by 35 pixels, centred by the inner layout's gravity.
			holder.view.addView(pb, 35, 35);
			TextView text = new TextView(FamilyAlbumGalleryActivity.this);
			text.setText("加载中...");
			text.setTextColor(Color.parseColor("#FFFFFFFF"));
			holder.view.addView(text);
			convertView.setTag(holder);
			// The Callback receives this page's outer view and holder, so the loaded bitmap lands
			// on the right page even after other pages are created.
			MyImageLoader.getInstance().DisplayImage(mImageItems.get(position).getBigImageUrl(), null, FamilyAlbumGalleryActivity.this.getClass().getName(), new Callback(convertView, holder), 0, 0);
			container.addView(convertView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			return convertView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}

		/**
		 * Holds the inner placeholder layout and, once loaded, the PhotoView for one page.
		 */
		public final class ViewHolder {
			LinearLayout view;
			PhotoView photoView;
		}

		public class Callback implements MyImageLoader.MyImageCallBack {
			private View convertView;
			private ViewHolder holder;

			public Callback(View convertView, ViewHolder holder) {
				this.convertView = convertView;
				this.holder = holder;
			}

			@Override
			public void onImageLoader(final Bitmap bitmap, final String path) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Gallery.LayoutParams lp = new Gallery.LayoutParams(LhbApplication.getInstance().getDisplayWidth(), ViewGroup.LayoutParams.FILL_PARENT);
							((LinearLayout) convertView).removeAllViews();
							holder.photoView = new PhotoView(FamilyAlbumGalleryActivity.this);
							((LinearLayout) convertView).setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
							holder.photoView.setPadding(0, 0, 0, 0);

							holder.photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							// With a null bitmap the PhotoView stays empty, but the spinner and
							// label are still removed.
							if (bitmap != null) {
								holder.photoView.setImageBitmap(bitmap);
							}
							((LinearLayout) convertView).removeAllViews();
							((LinearLayout) convertView).addView(holder.photoView, lp);
						} catch (Exception e) {
							LogUtil.e("", "", e);
						}
					}
				});
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The flag is saved only when the pager exists and is a HackyViewPager; it is null when
		// onCreate finished early.
		if (isViewPagerActive()) {
			outState.putBoolean(ISLOCKED_ARG, ((HackyViewPager) mViewPager).isLocked());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Checks both that the pager exists and that it is a HackyViewPager, so the lock flag is never
	 * read from a missing or other pager.
	 */
	private boolean isViewPagerActive() {
		return (mViewPager != null && mViewPager instanceof HackyViewPager);
	}
}
