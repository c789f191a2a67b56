package com.lanvaro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.MyFragmentPagerAdapter;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;

public class FriendsManagerActivity extends BaseFragmentActivity {

	private View messagetab;
	private View youlintab;
	private View myFriendtab;
	private View dynamictab;

	private TextView message_text;
	private TextView youlin_text;
	private TextView myFriend_text;
	private TextView dynamic_text;
	private ViewPager mPager;
	private ArrayList<Fragment> fragmentsList;
	private TextView message_text_count;
	private TextView dynamic_text_count;
	private int currIndex = 0;

	private TextView tv_title;
	private TextView tv_right;
	private TextView tv_back;
	private TextView tv_uploaded;
	private TextView tv_uploading;
	
	private Context mContext;
	private String title = "看看热闹";
	
	protected void onCreate(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.friends_manager_activity);
			Bundle b = getIntent().getExtras();
			if (getIntent().hasExtra("toMainHome")&&getIntent().getIntExtra("toMainHome", 1004)==1004) {
				LhbApplication.getInstance().setNavigationKey(1004);
			}
			super.onCreate(b,this);
			this.mContext = this;
			
			mPager = (ViewPager) findViewById(R.id.friend_viewpage);
			
			tv_title = (TextView)findViewById(R.id.tv_midTitle);
			tv_title.setText("朋友");
			
			tv_right = (TextView)findViewById(R.id.tv_rightOperation);
			int tvWidth = tv_right.getLayoutParams().width;
			tv_right.getLayoutParams().width = tvWidth/2+tvWidth;
			tv_right.setText(title);	
			
			message_text_count = (TextView) findViewById(R.id.message_text_count);
			dynamic_text_count = (TextView) findViewById(R.id.dynamic_text_count);

			tv_right.setVisibility(View.VISIBLE);
			tv_right.setOnClickListener(onClickListener);
			
			message_text = (TextView)findViewById(R.id.message_text);
			youlin_text = (TextView)findViewById(R.id.youlin_text);
			dynamic_text = (TextView)findViewById(R.id.dynamic_text);
			myFriend_text = (TextView)findViewById(R.id.myFriend_text);
			findViewById(R.id.iv_back).setVisibility(View.GONE);
			
			messagetab = findViewById(R.id.messagetab);
			youlintab = findViewById(R.id.youlintab);
			myFriendtab = findViewById(R.id.myFriendtab);
			dynamictab = findViewById(R.id.dynamictab);
			
			initViewPager();
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("refresh_message");
			filter.addAction("refresh_message_count");
			this.registerReceiver(bReceiver, filter);
			
			freshFriendsTab();
			freshDynamicTab();			

		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {	
			
			
			Intent intent = new Intent();
			intent.putExtra("dynamicType", 3);
			intent.putExtra("title", title);
			intent.setClass(mContext, PersoninfoDynamicActivity.class);
			startActivity(intent);
			overridePendingTransition(0,0);
	
		}
	};

	public void initViewPager() {
		try {
			fragmentsList = new ArrayList<Fragment>();
	
			fragmentsList.add(new MessageActivity());
			fragmentsList.add(new YoulinDynamicActivity());
			fragmentsList.add(new YoulinActivity());
			fragmentsList.add(new MyFriendsActivity());
		
			mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));

			messagetab.setOnClickListener(new MyOnClickListener(0));
			dynamictab.setOnClickListener(new MyOnClickListener(1));
			youlintab.setOnClickListener(new MyOnClickListener(2));
			myFriendtab.setOnClickListener(new MyOnClickListener(3));
			mPager.setOnPageChangeListener(new MyOnPageChangeListener());

			mPager.setCurrentItem(0);
			message_text.setBackgroundResource(R.drawable.selected_down_button);
			youlin_text.setBackgroundDrawable(null);
			myFriend_text.setBackgroundDrawable(null);
			dynamic_text.setBackgroundDrawable(null);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
			if(index==1){
				LhbApplication.getInstance().setNewActionCount(0);
				freshDynamicTab();
			}
		}
	};

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {

			case 0:
				try {
					message_text.setBackgroundResource(R.drawable.selected_down_button);
					youlin_text.setBackgroundDrawable(null);
					dynamic_text.setBackgroundDrawable(null);
					myFriend_text.setBackgroundDrawable(null);
				} catch (OutOfMemoryError e) {
					System.gc();
					LogUtil.d(getClass().getName(), "", e);
				}
				break;
			case 1:
				try {
					message_text.setBackgroundDrawable(null);
					youlin_text.setBackgroundDrawable(null);
					myFriend_text.setBackgroundDrawable(null);
					dynamic_text.setBackgroundResource(R.drawable.selected_down_button);
					LhbApplication.getInstance().setNewActionCount(0);
					freshDynamicTab();
				} catch (OutOfMemoryError e) {
					System.gc();
					LogUtil.d(getClass().getName(), "", e);
				}
				break;
			case 2:
				try {
					message_text.setBackgroundDrawable(null);
					youlin_text.setBackgroundResource(R.drawable.selected_down_button);
					dynamic_text.setBackgroundDrawable(null);
					myFriend_text.setBackgroundDrawable(null);
				} catch (OutOfMemoryError e) {
					System.gc();
					LogUtil.d(getClass().getName(), "", e);
				}
				break;
			case 3:
				try {
					message_text.setBackgroundDrawable(null);
					youlin_text.setBackgroundDrawable(null);
					myFriend_text.setBackgroundResource(R.drawable.selected_down_button);
					dynamic_text.setBackgroundDrawable(null);
				} catch (OutOfMemoryError e) {
					System.gc();
					LogUtil.d(getClass().getName(), "", e);
				}
				break;
			}
			currIndex = arg0;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

	};
	
	public BroadcastReceiver bReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equalsIgnoreCase("refresh_message")||intent.getAction().equalsIgnoreCase("refresh_message_count")){
				freshFriendsTab();
			}else if(intent.getAction().equalsIgnoreCase("refresh_action_count")){
				freshDynamicTab();
			}
		}
	};
	
	public void freshFriendsTab(){
		int unReadMsgCount = LhbApplication.getInstance().getUnReadMessageCount();
		if (unReadMsgCount == 0) {
			message_text_count.setVisibility(View.GONE);
		} else if (unReadMsgCount > 9) {
			message_text_count.setText("N");
			message_text_count.setVisibility(View.VISIBLE);
		} else {
			message_text_count.setText(unReadMsgCount+"");
			message_text_count.setVisibility(View.VISIBLE);
		}
	}
	
	public void freshDynamicTab(){
	    int dynamicCount = LhbApplication.getInstance().getNewActionCount();
		if (dynamicCount == 0) {
			dynamic_text_count.setVisibility(View.GONE);
		} else if (dynamicCount > 9) {
			dynamic_text_count.setText("N");
			dynamic_text_count.setVisibility(View.VISIBLE);
		} else {
			dynamic_text_count.setText(dynamicCount+"");
			dynamic_text_count.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(bReceiver);
		super.onDestroy();
	}
}
