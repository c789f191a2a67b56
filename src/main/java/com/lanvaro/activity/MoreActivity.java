/*
 * Shows the "更多" screen: a login or switch-account button whose label follows the registration
 * state, plus handlers that open the account, settings, feedback, music and help screens. onCreate
 * reads an optional "toMainHome" extra, builds the layout through the parent's onCreate, wires the
 * button and registers a broadcast receiver, which onDestroy unregisters only if
 * receiverRegistered is set. Tapping the button first checks for a running live broadcast and, if
 * there is one, asks to end it before going on. Otherwise loginOrLogout asks registered users to
 * confirm a switch, or sends guests straight to the login screen.
 */
package com.lanvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.util.ApplicationUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.LoginCheckUtil;

public class MoreActivity extends NewCommonActivity{
	private Activity mActivity;
	private  Handler mHandler;
	private TextView tv_login;//登陆按钮
	private ImageView tv_back;//左边按钮
	private TextView tv_title;//中间标题
	private String Msg;
	private ProgressDialog waittingDialog;
	private boolean receiverRegistered = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			Intent i = getIntent();
			Bundle b = i.getExtras();
			// The navigation key is set only when the extra is present and equals 1005; hasExtra
			// keeps the 1005 default from matching when the extra is absent.
			if (i.hasExtra("toMainHome")  && i.getIntExtra("toMainHome", 1005) == 1005){
				LhbApplication.getInstance().setNavigationKey(1005);
			}
			// The common layout must be set first so the parent's onCreate can place more_activity
			// inside it; on false the activity toasts and finishes before any view is looked up.
			super.setContentView(R.layout.common_activity);
			boolean isCreated = super.onCreate(b,this,R.layout.more_activity);
			if(!isCreated){
				// 创建失败，提示并退出
				Toast.makeText(this, "出错了，请稍候再试！" ,Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			mHandler = new Handler();
			mActivity = this;
			tv_login = (TextView) super.findViewById(R.id.tv_login);
			tv_login.setOnClickListener(loginClickListener);
			tv_back = (ImageView) super.findViewById(R.id.iv_back);
			tv_title = (TextView) super.findViewById(R.id.tv_midTitle);
			tv_title.setText("更多");
			tv_back.setVisibility(View.GONE);
			// The initial label reflects the current state; the receiver below relabels it later
			// if a login happens while this screen is alive.
			if (LoginCheckUtil.isRegisterUser()){
				tv_login.setText("切换帐号");
			} else {
				tv_login.setText("登录/注册");
			}
			// 注册广播
			IntentFilter f = new IntentFilter();
			f.addAction("refresh_dynamic_action");
			f.addAction("userLoginSuccess");
			f.addAction("weibo_count");
			super.registerReceiver(mReceiver,f);	
			// The flag is set only after registerReceiver returns, so an early return or exception
			// above leaves it false and onDestroy skips unregisterReceiver, which throws
			// IllegalArgumentException for a receiver that was never registered.
			receiverRegistered = true;
		}catch(Exception e){
			LogUtil.d(this.getClass().getName() , "" , e );
		}		
	}
	
    private View.OnClickListener loginClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				// While live, every press goes through showLivingWarning; loginOrLogout runs
				// directly only when no live session is active.
				if (LhbApplication.getInstance().isLiving()){
					showLivingWarning();
					return;
				}
				loginOrLogout();
			} catch (Exception e){
				LogUtil.d(this.getClass().getName() ,  "" , e);
			}
			
		}
    	
    };
    
    /**
     * Registered users must confirm in a dialog before being sent to the login screen; guests go
     * there with no dialog.
     */
    private void loginOrLogout(){
    	try{
			if (LoginCheckUtil.isRegisterUser()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示").setMessage("您确定要切换帐号吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unRegisterLogin();
					}
					
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {				
					}
					
				});
				builder.show();
			} else {
				LhbApplication.getInstance().toLoginActivity(this);
			}
    	} catch(Exception e){
    		LogUtil.d( this.getClass().getName(),"", e );

    	}
    }

	/**
	 * Confirming ends the current live session first and then takes the same branch as
	 * loginOrLogout, but without the extra switch-account confirmation.
	 */
	private void showLivingWarning(){
		AlertDialog.Builder builder = new AlertDialog.Builder(MoreActivity.this);
		builder.setTitle("警告").setMessage("当前正在直播,进行此操作会退出直播，确定吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApplicationUtil.endCurrentLive();
				try{
					if (LoginCheckUtil.isRegisterUser()){
						unRegisterLogin();
					} else {
						LhbApplication.getInstance().toLoginActivity(MoreActivity.this);
					}
						
		    	} catch(Exception e){
		    		LogUtil.d( this.getClass().getName(),"", e );
		    	}
			}
			
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {			
			}
			
		});
		builder.show();
	}
    //跳转登录页
	private void unRegisterLogin(){
		LhbApplication.getInstance().toLoginActivity(this);
	}
	/**
	 * Runs on the main thread, so it can set the label directly; both handled actions mean a user
	 * is now logged in.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {  
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equalsIgnoreCase("weibo_count")){
				tv_login.setText("切换帐号");
			} else if ( intent.getAction().equalsIgnoreCase("userLoginSuccess")){  
				tv_login.setText("切换帐号");
            }
		}
	};
	@Override
	public void onDestroy(){
		if (receiverRegistered){
			unregisterReceiver(mReceiver);
			receiverRegistered = false;
		}
		super.onDestroy();
	}
	
	
	
	/**
	 * The public void method(View) signature matches what android:onClick needs;
	 * overridePendingTransition(0, 0) turns off the transition animation.
	 */
	public void toAccouting(View view){
		Intent in=new Intent();
		in.setClass(this, AccountSettingActivity.class);
		startActivity(in);
		overridePendingTransition(0, 0);
	}
	public void toSetting(View view){
		Intent in=new Intent();
		in.setClass(this, SettingActivity.class);
		startActivity(in);
		overridePendingTransition(0, 0);
	}
	public void toReportIdea(View view){
		Intent in = new Intent();
		in.setClass(this, ReportIdeaActivity.class);
		startActivity(in);
		overridePendingTransition(0, 0);
	}
	public void toReportMusic(View view){
		Intent in=new Intent();
		in.setClass(this, ReportMusicActivity.class);
		startActivity(in);
		overridePendingTransition(0, 0);
	}
	public void toLocalMusic(View view){
		Intent in=new Intent();
		in.setClass(this, LocalMusicManageActivity.class);
		startActivity(in);
		overridePendingTransition(0, 0);
	}
	public void toReportHelp(View view){
		// The default URL is relative to the API server. For a 720x1280 display the query is
		// "?width=720&height=1280".
		String url = LhbApplication.getInstance().getServer() + "../web/"+"help/more_index.html?"
				+ "width="+LhbApplication.getInstance().getDisplayWidth()
				+ "&height="+LhbApplication.getInstance().getDisplayHeight();
		// When the properties hold a non-empty web URL, it replaces the server-based prefix and
		// keeps the same path and query.
		if (LhbApplication.getInstance().getProperties() != null && LhbApplication.getInstance().getProperties().getWebUrl() != null 
				&& LhbApplication.getInstance().getProperties().getWebUrl().length() > 0 ){
			url = LhbApplication.getInstance().getProperties().getWebUrl()+"help/more_index.html?"
					+ "width="+LhbApplication.getInstance().getDisplayWidth()
					+ "&height="+LhbApplication.getInstance().getDisplayHeight();
		}
		Intent intent = new Intent();
		// The help page is opened in PrivateWebviewActivity with the title and URL as extras;
		// unlike the other handlers, the default transition animation is kept.
		intent.setClass(this, PrivateWebviewActivity.class);
		intent.putExtra("title", "使用帮助");
		intent.putExtra("url", url);
		startActivity(intent);
	}
}
