/*
 * Hosts a two-page pager of uploaded and uploading tracks, switched by swiping or by tapping two
 * radio-button tabs that are kept in step with the current page. Upload quota values (size limit,
 * count limit, current total and a djSec string) arrive by broadcast and are passed on when the
 * upload button is tapped. The button opens the local music picker only while the count limit is
 * above the current total. The same receiver refreshes the uploading tab's count from the
 * application's upload queue.
 */
package com.lanvaro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.MyFragmentPagerAdapter;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ToastUtil;

import java.util.ArrayList;

/**
 * 音乐上传管理界面
 * 
 */
public class UploadManagerActivity extends NewCommonActivity {

	private RadioButton rb_uploaded, rb_uploading;
	private TextView tv_title, tv_upload;
	private String dJSec;
	private int sizeLimit;
	private int limit;
	/**
	 * Uploads already counted against the limit; set by reset_upload_info, then raised or lowered
	 * by one on later upload broadcasts.
	 */
	private int totalNum;
	private int duraLimit;

	/*
	 * ViewPager
	 */
	private ViewPager mPager;// 页卡内容

	private ArrayList<Fragment> fragmentsList;

	/**
	 * Page last chosen by swipe or tab tap; onResume uses it to restore the tab highlight.
	 */
	private int currIndex = 0;// 当前页卡编号
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle b = getIntent().getExtras();
		setContentView(R.layout.common_activity);
		// The base class returns false when setup fails; the activity then finishes without
		// finding views or registering the receiver, which is why onDestroy tolerates an
		// unregistered receiver.
		boolean result = super.onCreate(b, UploadManagerActivity.this,
				R.layout.uploadedmusic_activity);
		if (!result) {
			Toast.makeText(UploadManagerActivity.this, "出错了，请稍候再试！", Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {

			rb_uploaded = (RadioButton) findViewById(R.id.rb_uploaded);
			rb_uploading = (RadioButton) findViewById(R.id.rb_uploading);
			mPager = (ViewPager) findViewById(R.id.uploadViewpage);// 页卡内容
			
			tv_upload = (TextView) findViewById(R.id.tv_rightOperation);
			tv_upload.setText("上传");
			tv_upload.setVisibility(View.VISIBLE);
			tv_upload.setOnClickListener(uploadListener);
			
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			tv_title.setText("上传音乐");
			
			initViewPager();// 滑动页面初始化

			// Registered only after the tab views are found, since the receiver writes to
			// rb_uploading.
			IntentFilter filter = new IntentFilter("reset_upload_info");
			filter.addAction("upload_adio_progress");
			filter.addAction("upload_adio_complete");
			filter.addAction("reset_uploading_number");
			filter.addAction("upload_adio_delete");
			registerReceiver(bReceiver, filter);
		}
	}
	
	public View.OnClickListener uploadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Until reset_upload_info arrives both values are 0, so 0 > 0 fails and only the limit
			// message shows. With limit 5, a totalNum of 4 opens the picker and a totalNum of 5
			// does not.
			if(limit > totalNum){
				Intent i = new Intent();
				i.setClass(getApplicationContext(), PrivateAllLocalMusicActivity.class);
				i.putExtra("tabType", "myTab");
				i.putExtra("isClickable", false);
				i.putExtra("toActivity", 1);
				i.putExtra("duraLimit", 0);
				i.putExtra("sizeLimit", sizeLimit);
				i.putExtra("limit", limit);
				i.putExtra("totalNum", totalNum);
				i.putExtra("djSec", dJSec);
				startActivity(i);
				overridePendingTransition(0, 0);
			}else{
				ToastUtil.showMessage(getApplicationContext(), "你可以上传的文件已达到了限制，最高可上传" + limit + "个！");
			}
		}
	};

	/**
	 * 上传状态广播接收器
	 */
	public BroadcastReceiver bReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("reset_upload_info")) {
				// Missing extras fall back to 15 × 1024 × 1024 = 15728640 for the size limit and
				// to 0 for the limit and the total, which keeps the upload button blocked.
				sizeLimit = intent.getIntExtra("sizeLimit", 15 * 1024 * 1024);
				limit = intent.getIntExtra("limit", 0);
				totalNum = intent.getIntExtra("totalNum", 0);
				dJSec = intent.getStringExtra("djSec");
			} else if (intent.getAction().equalsIgnoreCase(
					"upload_adio_progress")
					|| intent.getAction().equalsIgnoreCase(
							"upload_adio_complete")
					|| intent.getAction().equalsIgnoreCase(
							"reset_uploading_number")) {
				
				// A null queue shows a count of 0. Each of these three actions also adds one to
				// totalNum.
				int queueSize = 0;
				if(LhbApplication.getInstance().getUploadInterface().getInstantUploadQueue() != null){
					queueSize = LhbApplication.getInstance().getUploadInterface().getInstantUploadQueue().size();
				}
				rb_uploading.setText("正在上传(" + queueSize + ")");
				totalNum++;
			}else if(intent.getAction().equalsIgnoreCase(
					"upload_adio_delete")){
				
				int queueSize = 0;
				if(LhbApplication.getInstance().getUploadInterface().getInstantUploadQueue() != null){
					queueSize = LhbApplication.getInstance().getUploadInterface().getInstantUploadQueue().size();
				}
				rb_uploading.setText("正在上传(" + queueSize + ")");
				// A deletion lowers totalNum by one, freeing a slot for the upload button check.
				totalNum--;
			}
		}
	};

	/**
	 * 初始化ViewPager组件
	 */
	public void initViewPager() {

		try {

			// Page order matters: index 0 is the uploaded list and index 1 the uploading list,
			// matching the tab indexes given to MyOnClickListener and the cases in setPressed.
			fragmentsList = new ArrayList<Fragment>();
			fragmentsList.add(new uploadedActivity());
			fragmentsList.add(new UploadingActivity());

			mPager.setAdapter(new MyFragmentPagerAdapter(
					getSupportFragmentManager(), fragmentsList));
			rb_uploaded.setOnClickListener(new MyOnClickListener(0));
			rb_uploading.setOnClickListener(new MyOnClickListener(1));
			mPager.setOnPageChangeListener(new MyOnPageChangeListener());
			mPager.setCurrentItem(0);

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	/**
	 * 页卡切换监听
	 * 
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			setPressed(arg0);
			currIndex = arg0;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	}

	/**
	 * 头标点击监听
	 * 
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
			// Recorded directly so that onResume restores this tab.
			currIndex = index;
		}
	}

	/**
	 * Marks one tab pressed, checked and focusable and clears the other. An index of 1 selects the
	 * uploading tab; 0 or any other index falls back to the uploaded tab.
	 */
	private void setPressed(int index) {

		try {
			switch (index) {
			case 0:
				rb_uploaded.setPressed(true);
				rb_uploaded.setChecked(true);
				rb_uploaded.setFocusable(true);
				rb_uploading.setPressed(false);
				rb_uploading.setChecked(false);
				rb_uploading.setFocusable(false);
				break;
			case 1:
				rb_uploaded.setPressed(false);
				rb_uploaded.setFocusable(false);
				rb_uploaded.setChecked(false);
				rb_uploading.setPressed(true);
				rb_uploading.setChecked(true);
				rb_uploading.setFocusable(true);
				break;

			default:
				rb_uploaded.setPressed(true);
				rb_uploaded.setChecked(true);
				rb_uploaded.setFocusable(true);
				rb_uploading.setPressed(false);
				rb_uploading.setChecked(false);
				rb_uploading.setFocusable(false);
				break;
			}

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 注销广播接收器
	 */
	@Override
	public void onDestroy() {
		try {
			// Throws IllegalArgumentException when the receiver was never registered, as after a
			// failed setup in onCreate; that case is only logged.
			unregisterReceiver(bReceiver);
		} catch (IllegalArgumentException e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setPressed(currIndex);
	}

}
