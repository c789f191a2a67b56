/*
 * Hosts the main screen as an ActivityGroup whose TabHost embeds five activities: mine, ranking,
 * the home "嗨吧" tab, friends and family. The tag extra picks the starting tab (default "嗨吧"), and
 * params is forwarded only to the ranking tab. Each tab change goes through setNavigationKey,
 * which records codes 1001–1005 on the application singleton and sends unregistered users from
 * "我的" to login. A receiver registered in onCreate and removed in onDestroy refreshes the friends
 * badge from the unread message count.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.service.RemoteService;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.LoginCheckUtil;
import com.lanvaro.util.ScreenManager;

/**
 * 系统主界面tab
 */
public class LhbTabActivity extends ActivityGroup {

	private Activity mInstance;
	private TabHost host;
	/**
	 * Tag of the first tab shown; replaced by the tag extra when the launching intent has one.
	 */
	private String tag ="嗨吧";
	private TextView friend_dynamic_no;
	private String params;

	/**
	 * Created in onCreate in single-activity mode; onPause and onResume forward lifecycle calls
	 * through it.
	 */
	protected LocalActivityManager mLocalActivityManager;

	/**
	 * Both refresh actions only recount the badge, so either broadcast updates the friends tab.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("refresh_message")
					||intent.getAction().equalsIgnoreCase("refresh_message_count")) {
				freshFriendsTab();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhost_layout);
		mInstance = this;
		// 置入ActivityList
		ScreenManager.getActivities().add(mInstance);
		mLocalActivityManager = new LocalActivityManager(this, true);
		Intent intent= getIntent();
		if(intent!=null){
			if(intent.hasExtra("tag")){
				tag = intent.getStringExtra("tag");
			}
			if(intent.hasExtra("params")){
				params = intent.getStringExtra("params");
			}
		}
		host = (TabHost) findViewById(R.id.tabhost);
		host.setup(getLocalActivityManager());
		TabHost.TabSpec tabspec;
		Intent tabitent;
		// 个人中心
		View myView = View.inflate(getApplicationContext(),
				R.layout.tab_item, null);
		ImageView myImage = (ImageView) myView
				.findViewById(R.id.image_tab);
		myImage.setImageResource(R.drawable.ic_tab_mine);
		TextView myText = (TextView) myView
				.findViewById(R.id.tv_tab);
		myText.setText("我的");
		tabspec = host.newTabSpec("我的"); 
		tabitent = new Intent();
		tabitent.putExtra("userId", LhbApplication.getInstance().getUserId()+"");
		// The toMainHome values 1001–1005 match the navigation codes setNavigationKey assigns to
		// the same tabs.
		tabitent.putExtra("toMainHome", 1001);
		tabitent.setClass(this, PersonInfoActivity_new.class);
		tabitent.putExtra("hideTabBar", false);
		tabitent.putExtra("hasPlayerBar", true);
		
		tabspec.setContent(tabitent);
		tabspec.setIndicator(myView);
		host.addTab(tabspec);
		
		// 排名
		View myProfileView = View.inflate(getApplicationContext(),
				R.layout.tab_item, null);
		ImageView myProfileImage = (ImageView) myProfileView
				.findViewById(R.id.image_tab);
		myProfileImage.setImageResource(R.drawable.ic_tab_rank);
		TextView myProfileText = (TextView) myProfileView
				.findViewById(R.id.tv_tab);
		myProfileText.setText("排名");
		tabspec = host.newTabSpec("排名");
		tabitent = new Intent();
		tabitent.setClass(this, TopRadioActivity.class);
		tabitent.putExtra("hideTabBar", false);
		tabitent.putExtra("hasPlayerBar", true);
		tabitent.putExtra("toMainHome", 1002);
		// Only the ranking tab receives params, and only when the launching intent carried it.
		if(this.params!=null)tabitent.putExtra("params", this.params);
		tabspec.setContent(tabitent);
		tabspec.setIndicator(myProfileView);
		host.addTab(tabspec);
		
		// 嗨吧
		View raView = View.inflate(getApplicationContext(),
				R.layout.haiba_tab_item, null);
		ImageView raImage = (ImageView) raView
				.findViewById(R.id.image_tab);
		raImage.setImageResource(R.drawable.ic_tab_index);
		tabspec = host.newTabSpec("嗨吧");
		tabitent = new Intent();
		tabitent.setClass(this, LhbMainActivity.class);
		tabitent.putExtra("hideTabBar", false);
		tabitent.putExtra("hasPlayerBar", true);
		tabitent.putExtra("toMainHome", 1003);
		
		tabspec.setContent(tabitent);
		tabspec.setIndicator(raView);
		host.addTab(tabspec);
		
		// 朋友
		View frindView = View.inflate(getApplicationContext(),
				R.layout.friend_tab_item, null);
		ImageView frindImage = (ImageView) frindView
				.findViewById(R.id.image_tab);
		frindImage.setImageResource(R.drawable.ic_tab_friend);
		TextView frindText = (TextView) frindView
				.findViewById(R.id.tv_tab);
		frindText.setText("朋友");
		friend_dynamic_no = (TextView) frindView
				.findViewById(R.id.friend_dynamic_no);
		// Must run after friend_dynamic_no is looked up, because freshFriendsTab writes to that
		// view.
		freshFriendsTab();
		tabspec = host.newTabSpec("朋友");
		tabitent = new Intent();
		tabitent.setClass(this, FriendsManagerActivity.class);
		tabitent.putExtra("hideTabBar", false);
		// Friends is the only tab launched without the player bar.
		tabitent.putExtra("hasPlayerBar", false);
		tabitent.putExtra("toMainHome", 1004);
		tabspec.setContent(tabitent);
		tabspec.setIndicator(frindView);
		host.addTab(tabspec);
		
		// 家族
		View moreView = View.inflate(getApplicationContext(),
				R.layout.tab_item, null);
		ImageView moreImage = (ImageView) moreView
				.findViewById(R.id.image_tab);
		moreImage.setImageResource(R.drawable.ic_tab_more);
		TextView moreText = (TextView) moreView
				.findViewById(R.id.tv_tab);
		moreText.setText("家族");
		tabspec = host.newTabSpec("家族");
		tabitent = new Intent();
		tabitent.setClass(this, FamilyListActivity.class);
		tabitent.putExtra("hideTabBar", false);
		tabitent.putExtra("hasPlayerBar", true);
		tabitent.putExtra("toMainHome", 1005);
		
		tabspec.setContent(tabitent);
		tabspec.setIndicator(moreView);
		host.addTab(tabspec);
		
		// The change listener is installed only after the first tab is selected, so this direct
		// call sets the starting tab's navigation key.
		setNavigationKey(tag);
		host.setCurrentTabByTag(tag);
		host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tagname) {
				setNavigationKey(tagname);
			}
		});
        
		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_message");
		filter.addAction("refresh_message_count");
		// Registered here and unregistered in onDestroy; the receiver only touches the badge view
		// created above.
		registerReceiver(mReceiver, filter);
		Intent intentService = new Intent(this, RemoteService.class);
		startService(intentService);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing tells the embedded activities whether the group is closing or only pausing.
		mLocalActivityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onResume() {
		// Starts the shared message thread only when it exists and is not already running.
		if (LhbApplication.getInstance().getMessageThread()!=null && !LhbApplication.getInstance().getMessageThread().isAlive()) {
			LhbApplication.getInstance().getMessageThread().start();
		}
		// 本地没有equipment设置时在后台拉取
		if(LhbApplication.getInstance().getDatabaseInterface()
				.queryStringSetting("equipment")==null ||
				LhbApplication.getInstance().getDatabaseInterface()
						.queryStringSetting("equipment").length()==0){
			// The equipment list is fetched on a background thread whenever the setting is null or
			// empty; errors are ignored, so the check repeats on every resume until the setting
			// holds text.
			new Thread() {
				@Override
				public void run() {
					try {
						LhbApplication.getInstance().getUserApi().getAllEquipment();
					} catch (Exception e) {
					}
				}
			}.start();
		}
		mLocalActivityManager.dispatchResume();
		super.onResume();
	}

	public void freshFriendsTab() {
		int unReadMsgCount = LhbApplication.getInstance().getUnReadMessageCount();
		// The badge shows the count for 1–9, shows "N" above 9 and is hidden at 0; for example, 5
		// shows "5" and 12 shows "N".
		if (unReadMsgCount == 0) {
			friend_dynamic_no.setVisibility(View.GONE);
		} else {

			if (unReadMsgCount > 9) {
				friend_dynamic_no.setText("N");
				friend_dynamic_no.setVisibility(View.VISIBLE);
			}else{
				friend_dynamic_no.setText(unReadMsgCount + "");
				friend_dynamic_no.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first ACTION_DOWN of Back (repeat count 0) opens the quit dialog and is
		// consumed; repeats, key-up events and other keys go to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0) {
					ActivityUtil.showQuitDialog(mInstance);
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	public TabHost getTabHost(){
		return host; 
	}
	
	public void setNavigationKey(String tagname){
		// Code 1001 is recorded first; an unregistered user is then sent back to "嗨吧" and taken to
		// the login screen.
		if(tagname.equals("我的")){
			LhbApplication.getInstance().setNavigationKey(1001);
			if(!LoginCheckUtil.isRegisterUser()){
				host.setCurrentTabByTag("嗨吧");
				LhbApplication.getInstance().toLoginActivity(mInstance);
			}
		}else if(tagname.equals("排名")){
			LhbApplication.getInstance().setNavigationKey(1002);
		}else if(tagname.equals("嗨吧")){
			LhbApplication.getInstance().setNavigationKey(1003);
		}else if(tagname.equals("朋友")){
			LhbApplication.getInstance().setNavigationKey(1004);
		}else if(tagname.equals("家族")){
			LhbApplication.getInstance().setNavigationKey(1005);
		}else{
			// Any unknown tag falls back to the home code 1003.
			LhbApplication.getInstance().setNavigationKey(1003);
		}
	}

	@Override
	protected void onDestroy() {
		try{
			// unregisterReceiver throws if the receiver is not registered; the exception is logged
			// so super.onDestroy still runs.
			unregisterReceiver(mReceiver);
		}catch(Exception e){
			LogUtil.d(this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}
}
