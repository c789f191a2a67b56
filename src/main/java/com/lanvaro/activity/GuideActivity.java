/*
 * Shows three introductory pages in a ViewPager. From the last page the user can go to
 * registration, login or a live-channel list, and each choice first records the "isNotFirstTime"
 * setting. Each exit first checks whether app properties are null and network status is 0; in that
 * case it shows a toast and opens LhbTabActivity with CLEAR_TOP instead. Registration opens a web
 * view whose URL uses the configured web URL when it is non-empty, and otherwise a path relative
 * to the server, with the display width and height appended. onDestroy unbinds drawables from the
 * pages and the root view.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页
 */
public class GuideActivity extends Activity {
	private ViewPager vp;
	private ViewPagerAdapter vpAdapter;
	private List<View> views;

	// 所属Activity
	private Activity mActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);
		// 赋值
		mActivity = this;
		initViews();
	}	
	
	/**
	 * 释放资源
	 */
	@Override
	protected void onDestroy() {
		try{
			// Each page's drawables and background are cleared, then the root layout's, inside one
			// try block so a failure is logged and super.onDestroy still runs.
			if(views != null && views.size() > 0){
				for(int i=0;i<views.size();i++){
					LhbApplication.getInstance().unbindDrawables(views.get(i));
					views.get(i).setBackgroundDrawable(null);
				}
			}
			LhbApplication.getInstance().unbindDrawables(findViewById(R.id.RootView));
			findViewById(R.id.RootView).setBackgroundDrawable(null);
		}catch(Exception e){
			LogUtil.d(this.getClass().getName(), "", e);
		}
		super.onDestroy();  		
	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(this);

		views = new ArrayList<View>();
		// The order of these adds fixes the page order: index 2, the third layout, is the last
		// page where the exit buttons are wired.
		views.add(inflater.inflate(R.layout.what_new_one, null));
		views.add(inflater.inflate(R.layout.what_new_two, null));
		views.add(inflater.inflate(R.layout.what_new_three, null));

		vpAdapter = new ViewPagerAdapter(views, this);
		vp = (ViewPager) findViewById(R.id.vPager);
		vp.setAdapter(vpAdapter);
	}

	class ViewPagerAdapter extends PagerAdapter {

		private List<View> views;
		private Activity activity;

		/**
		 * Holds the activity's own list instance, so both refer to the same pages.
		 */
		public ViewPagerAdapter(List<View> views, Activity activity) {
			this.views = views;
			this.activity = activity;
		}

		// 销毁arg1位置的界面
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(views.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		// 获得当前界面数
		public int getCount() {
			// Returns 0 for a null list so the pager shows no pages instead of failing.
			if (views != null) {
				return views.size();
			}
			return 0;
		}

		// 初始化arg1位置的界面
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(views.get(arg1), 0);
			
			try{
				// Buttons are wired only when the last page is instantiated. Lookup goes through
				// the pager, so it finds ivReg, ivLogin and tvSkip in any attached page; if one is
				// missing, the resulting exception is caught and logged.
				if (arg1 == views.size() - 1) {
					View button = arg0.findViewById(R.id.ivReg);
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// 设置已经引导
							LhbApplication.getInstance().getDatabaseInterface().addSetting("isNotFirstTime",
									true);
							goSign();
						}
					});
					button = arg0.findViewById(R.id.ivLogin);
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// 设置已经引导
							LhbApplication.getInstance().getDatabaseInterface().addSetting("isNotFirstTime",
									true);
							goLogin();
						}
					});					
					button = arg0.findViewById(R.id.tvSkip);
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// 设置已经引导
							LhbApplication.getInstance().getDatabaseInterface().addSetting("isNotFirstTime",
									true);
							goHome();
						}
					});					
				}
			}catch(Exception e){
				LogUtil.d(this.getClass().getName(), "", e);
			}
			// The returned view is the key that isViewFromObject later compares against the page
			// view.
			return views.get(arg1);
		}

		private void goSign() {	
			// The offline fallback needs both conditions; with properties loaded, a status of 0
			// alone still continues to registration.
			if (LhbApplication.getInstance()
					.getProperties() == null
					&& LhbApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(mActivity, "亲，您好像没上网哦~", Toast.LENGTH_SHORT).show();
				//返回首页
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tag", "嗨吧");	
				intent.setClass(mActivity, LhbTabActivity.class);
				intent.putExtra("fromGuide", "1");
				startActivity(intent);		
				finish();
				return;
			} else {
				// Default registration URL, built from the server address with "../web/" plus the
				// page, width and height query.
				String url = LhbApplication.getInstance().getServer()
						+ "../web/"+ "mlogin.html#reg?BT=Y&" + "width="+ LhbApplication.getInstance().getDisplayWidth()+"&height="+ LhbApplication.getInstance().getDisplayHeight();				
				if (LhbApplication.getInstance()
						.getProperties() != null) {
					if (LhbApplication.getInstance()
							.getProperties().getWebUrl() != null
							&& LhbApplication.getInstance()
									.getProperties().getWebUrl().length() > 0) {
						// A non-empty configured web URL replaces the default base, and the same
						// registration path and size query are kept.
						url = LhbApplication.getInstance()
								.getProperties().getWebUrl()
								+ "mlogin.html#reg?BT=Y&" + "width="+ LhbApplication.getInstance().getDisplayWidth()+"&height="+ LhbApplication.getInstance().getDisplayHeight();
					}
				}
				Intent intent = new Intent();
				intent.setClass(mActivity, PrivateWebviewActivity.class);
				intent.putExtra("title", "注册/登录");	
				intent.putExtra("fromGuide", "1");
				intent.putExtra("url", url);
				startActivity(intent);
				// Passing 0 for both animations opens the web view without a transition before the
				// guide finishes.
				overridePendingTransition(0, 0);
				finish();
				
				return;
			}
		}		

		private void goLogin() {	
			if (LhbApplication.getInstance()
					.getProperties() == null
					&& LhbApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(mActivity, "亲，您好像没上网哦~", Toast.LENGTH_SHORT).show();
				//返回首页
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tag", "嗨吧");	
				intent.setClass(mActivity, LhbTabActivity.class);
				startActivity(intent);		
				finish();
				return;
			} else {
				Intent intent = new Intent();
				intent.putExtra("fromGuide", "1");
				intent.setClass(mActivity, LoginActivity.class);
				startActivity(intent);		
				finish();
				return;
			}
		}			
		
		private void goHome() {	
			if (LhbApplication.getInstance()
					.getProperties() == null
					&& LhbApplication.getInstance().getNetworkStatus() == 0) {
				Toast.makeText(mActivity, "亲，您好像没上网哦~", Toast.LENGTH_SHORT).show();
				//返回首页
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tag", "嗨吧");	
				intent.setClass(mActivity, LhbTabActivity.class);
				startActivity(intent);		
				finish();
				return;
			} else {
				// Sets navigation key 1003 before opening the list, whose params extra evaluates
				// to {"Type":"8"}.
				LhbApplication.getInstance().setNavigationKey(1003);	
				Intent intent = new Intent();
				intent.putExtra("fromGuide", "1");
				intent.setClass(mActivity, QueryHomeRadioActivity.class);
				intent.putExtra("target", 9);
				intent.putExtra("params", "{\"Type\":\"" + 8 + "\"}");
				intent.putExtra("title", "直播频道火热进行中");		
				startActivity(intent);
				finish();				
			}
		}				
		
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// the key.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null saves no pager state, and restoreState ignores whatever it receives.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}
}
