/*
 * Shows a URL passed in the launching Intent inside a JavaScript-enabled WebView, signing the user
 * in first when needed. onCreate reads the Intent extras, starts a five-second accelerometer
 * sample for isEmulator(), then calls init(). init() resets the WebView, attaches the script
 * bridge and clients, and runs a worker thread that logs in if needed before posting loadUrl,
 * mNetworkError or mUserError to the main-thread handler. setNickNameToLocal runs a second,
 * third-party login on its own thread and leaves for a result screen. The two Handler fields must
 * exist before init() runs, because every UI step is posted through them.
 */
package com.lanvaro.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.model.User;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MD5HashUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.net.URLDecoder;

@SuppressLint("JavascriptInterface")
public class PrivateWebviewActivity extends BaseFragmentActivity
{
	private WebView webView;

	private TextView tv_title;

	private RelativeLayout rl_comment;
	private boolean isFromShake = false;
	private boolean isFromGuide = false;
	private ProgressDialog progressDialog;

	private Handler mHandler;

	private ProgressBar progressbar;

	/**
	 * Kept so each JS dialog handler can dismiss its previous dialog and onDestroy can close
	 * whichever is still showing.
	 */
	private Dialog alertDialog;
	private Dialog confirmDialog;
	private String url;
	/**
	 * Label sent with the StartActivity user-action report in onCreate.
	 */
	private String STRING_NAVIGATIONLABEL = "WebView";
	/**
	 * When false, the back key no longer leaves the screen through onKeyDown's own branches once
	 * the WebView has no history.
	 */
	private boolean canReturn=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.private_webview_activity);
		Intent intent = getIntent();
		
		if (intent != null&&intent.hasExtra("url"))
		{
			this.url = intent.getStringExtra("url");
		}
		
		tv_title = (TextView) findViewById(R.id.tv_midTitle);
		if (intent != null&&intent.hasExtra("title"))
		{
		   tv_title.setText(intent.getStringExtra("title"));
		}
		LhbApplication.getInstance().reportUserAction("StartActivity", this.STRING_NAVIGATIONLABEL,
				getClass().getName());
		// Only the presence of the extra is checked, so a "canReturn" extra of any value, even
		// true, turns returning off.
		if (intent != null&&intent.hasExtra("canReturn"))
		{
			canReturn=false;
		}
		if (intent != null&&intent.hasExtra("isFromShake"))
		{
		   this.isFromShake = true;
		}
		if (intent != null&&intent.hasExtra("fromGuide"))
		{
		   this.isFromGuide = true;
		}
		if (intent != null&&intent.hasExtra("random4Login"))
		{
		   this.random4Login = intent.getStringExtra("random4Login");
		}
		if (intent != null&&intent.hasExtra("timestamp4Login"))
		{
		   this.timestamp4Login = intent.getStringExtra("timestamp4Login");
		}
		// Runs after the extras are read, so the base class already sees url, the title and the
		// login values.
		super.onCreate(savedInstanceState,this);
		mHandler = new Handler();
		webView = (WebView) findViewById(R.id.webView);
		webView.requestFocus();
		// A second Handler on the main thread; init()'s worker and loadUrl rely on it being set
		// before init() is called.
		handler = new Handler();
		progressbar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		rl_comment = (RelativeLayout) findViewById(R.id.rl_comment);
		
 	   // "radioId" wins when both spellings are present; with neither, radioId stays 0.
 	   if(intent.hasExtra("radioId")) {
 		  radioId = intent.getIntExtra("radioId",0);
 	   }else if(intent.hasExtra("RadioId")) {
 		  radioId = intent.getIntExtra("RadioId",0); 
 	   }
		// Only the exact value "postComment" shows the comment bar; any other value, or no extra,
		// hides it.
		if(intent.hasExtra("comment_type")) {
			comment_type = intent.getStringExtra("comment_type");
			if(comment_type.equals("postComment")) {
				rl_comment.setVisibility(View.VISIBLE);
				rl_comment.setOnClickListener(comment_listener);
			}else {
                rl_comment.setVisibility(View.GONE);
			}
		}else {
			rl_comment.setVisibility(View.GONE);
		}
		
		// Sample the accelerometer briefly so isEmulator() can check for a motionless device
		sm = (SensorManager) getSystemService(SENSOR_SERVICE); 
		sm.registerListener(myAccelerometerListener,sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
		// After 5000 ms the listener is removed, so x and y keep the last reading from that window
		// (or 0 if none came).
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				try{
					sm.unregisterListener(myAccelerometerListener); 
				}catch(Exception e){
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		}, 5000L);
		
		init();
	}
	
	private SensorManager sm;  
	private float x;
	private float y;
	private float z;
	/**
	 * Returns true when the application-level check says so (reported as AN_EM1) or when neither x
	 * nor y has moved past 0.001 (reported as AN_EM2). Before any sensor event x and y are 0, so a
	 * call that early reports AN_EM2 and returns true. Any exception gives false.
	 */
	public boolean isEmulator(){
		try{
			if (LhbApplication.getInstance().isEmulator()) {
				LhbApplication.getInstance().report("AN_EM1", "");
				return true;
			}
			
			if (Math.abs(x)>0.001||Math.abs(y)>0.001){
				return false;
			}
			LhbApplication.getInstance().report("AN_EM2", "");
			return true;
		}catch (Exception e){
			return false;
		}
	}
    
    /**
     * Runs on the sensor thread and writes x, y and z, which isEmulator() reads without
     * synchronization.
     */
    final SensorEventListener myAccelerometerListener = new SensorEventListener(){  
       
        public void onSensorChanged(SensorEvent sensorEvent){   
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { 
    		  x = sensorEvent.values[SensorManager.DATA_X]; 
    		  y = sensorEvent.values[SensorManager.DATA_Y]; 
    		  z = sensorEvent.values[SensorManager.DATA_Z]; 
            } 
        }   
          
        public void onAccuracyChanged(Sensor sensor, int accuracy) {   
              
        } 
    };   
	/**
	 * Written by the login thread just before showError is posted, then read by showError on the
	 * main thread.
	 */
	private String loginError;
	/**
	 * User id recorded just before a non-login page is loaded.
	 */
	private int beforeLoginUserId;
	/**
	 * Upper-case hash set by buildTag(); stays null if buildTag never ran or failed.
	 */
	private String build;
	private Handler handler;
	private int radioId;
	private String comment_type;
	private User user;
	
	public Handler getHandler() {
		return handler;
	}

	public ProgressBar getProgressbar() {
		return progressbar;
	}

	
	public int getBeforeLoginUserId() {
		return beforeLoginUserId;
	}

	public String getBuild() {
		return build;
	}

	// Splits the server tag into three parts and hashes them, reordered, together with the IMSI
	private void buildTag(){
		try{
			String tag = LhbApplication.getInstance().getSystemApi().buildTag();
			
			int len = tag.length();
			
			// Example: tag "abcdefgh" gives imsi_suffix "fgh", then from "abcde" deviceId_suffix
			// "de", leaving "abc"; the hash input is "abc" + IMSI + "fgh" + "de".
			String imsi_suffix = tag.substring(len-3);
			tag = tag.substring(0,len-3);
			len = tag.length();
			String deviceId_suffix = tag.substring(len-2);
			tag = tag.substring(0,len-2);
			
			build = MD5HashUtil.hashCode(tag+
					LhbApplication.getInstance().getImsi()+imsi_suffix+deviceId_suffix).toUpperCase();
		}catch (Exception e){
			// A tag shorter than five characters throws here and is reported, leaving build at its
			// previous value.
			LhbApplication.getInstance().report("buildTagErr",e.toString());
		}
	}
	/**
	 * Request code matched in onActivityResult to reload the page with a returned URL.
	 */
	private static final int SEND_COMMENT = 123;
	private View.OnClickListener comment_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, and super is not called for them.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				
			case SEND_COMMENT:
				if (data != null)
				{
					try
					{
						this.url = data.getStringExtra("url");
						init();
					}
					catch (Exception e)
					{
						LogUtil.d(getClass().getName(), "", e);
					}
				}
				else
				{
					// Returns before super.onActivityResult when the SEND_COMMENT result carries
					// no data.
					return;
				}
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Posted to the main thread when init() finds no network; it hides the spinner and shows a
	 * long toast.
	 */
	Runnable mNetworkError = new Runnable()
	{

		public void run()
		{
			try
			{
				progressbar.setVisibility(View.GONE);
				Toast.makeText(PrivateWebviewActivity.this, "没有检测到网络连接", Toast.LENGTH_LONG).show();
			}
			catch (Exception e)
			{
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Posted when no usable user is available or the login thread throws.
	 */
	Runnable mUserError = new Runnable()
	{
		public void run()
		{
			try
			{
				progressbar.setVisibility(View.GONE);
				Toast.makeText(PrivateWebviewActivity.this, "获取用户信息失败，请检查网络连接", Toast.LENGTH_LONG).show();
			}
			catch (Exception e)
			{
				LogUtil.e("", "", e);
			}
		}
	};

	public Runnable getLoadUrl() {
		return loadUrl;
	}

	/**
	 * Runs on the main thread through handler, so webView is touched only from the UI thread.
	 */
	Runnable loadUrl = new Runnable()
	{

		public void run()
		{
			// Computes build before the load whenever the URL carries the BT=Y marker.
			if (url.contains("BT=Y"))
			{
				buildTag();
			}
			// The decoded value is written back to url, so a later run decodes again: "%2520"
			// becomes "%20", then " ".
			url=URLDecoder.decode(url);
			webView.loadUrl(url);
		}
	};

	/**
	 * Can run more than once (onCreate and onActivityResult); each run clears cache and cookies,
	 * re-adds the bridge and starts a new login thread.
	 */
	private void init()
	{
		progressbar.setVisibility(View.VISIBLE);
		// A network status of 0 is treated as offline; the WebView is not set up at all in that
		// case.
		if (LhbApplication.getInstance().getNetworkStatus() == 0)
		{
			handler.post(mNetworkError);
			return;
		}

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
	    // Cache and every cookie are cleared before each load, so the page starts without earlier
	    // session data.
	    webView.clearCache(true);
	    try {
	       CookieSyncManager.createInstance(PrivateWebviewActivity.this.getApplicationContext());  
	       CookieManager.getInstance().removeAllCookie(); 
	    }catch(Exception e) {
	    	
	    }
       	webView.clearView();
	   
		setZoom();

		// Empty strings are passed when the launching Intent had no login timestamp or random
		// value, from the field defaults.
		JSInterface jsInter = new JSInterface(timestamp4Login,random4Login);
		jsInter.setTheActivity(this);
		webView.addJavascriptInterface(jsInter, "partner4java");
		webView.setWebViewClient(new MyWebViewClient());

		webView.setWebChromeClient(new MYWebChromeClient());

		
		// Login calls block, so they run off the main thread and hand back only through
		// handler.post.
		Thread th = new Thread()
		{

			@Override
			public void run()
			{
				try
				{
					// Login pages load at once with no user check. A null url throws here and ends
					// in mUserError.
					if (url.contains("mlogin.html"))
					{
						handler.post(loadUrl);
					}
					else
					{
						// Logs in only when there is no current user or its id is 0.
						if (LhbApplication.getInstance().getCurrentUser() == null
								|| LhbApplication.getInstance().getCurrentUser().getUserId() == 0)
						{
							User user = null;
							
							String otherCountId = LhbApplication
									.getInstance()
									.getDatabaseInterface()
									.queryStringSetting("otherCountId");
							
							// A stored third-party account is tried first; an empty stored id
							// skips straight to the IMSI login below.
							if (!"".equals(otherCountId))
							{
								user = LhbApplication
										.getInstance()
										.getUserApi()
										.login2(
										        otherCountId,
												LhbApplication
														.getInstance()
														.getDatabaseInterface()
														.queryStringSetting(
																"otherCountType"),
												LhbApplication.getInstance()
														.getImsi(),
												0);
							}
							// Falls back to IMSI login when the third-party attempt gave nothing
							// or a non-positive id.
							if (user == null || user.getUserId() <= 0)
							{

								user = LhbApplication.getInstance().getUserApi().login(
										LhbApplication.getInstance().getImsi());
							}

							if (user != null)
								LhbApplication.getInstance().setUser(user);
						}

						// Network status is checked again because it may have changed during the
						// login calls.
						if (LhbApplication.getInstance().getCurrentUser() != null
								&& LhbApplication.getInstance().getNetworkStatus() != 0)
						{
							beforeLoginUserId = new Integer(LhbApplication.getInstance().getCurrentUser()
									.getUserId());
							handler.post(loadUrl);
						}
						else
						{
							handler.post(mUserError);
						}
					}

				}
				catch (Exception e)
				{
					// Any failure in the thread, including a failed login, ends in the user-error
					// toast.
					LogUtil.d(getClass().getName(), "", e);
					handler.post(mUserError);
					
				}

			}
		};
		th.start();
	}

	public void setZoom()
	{
	}
	/**
	 * Back first steps through WebView history; only when it has none do the exit branches apply.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		if ((keyCode == KeyEvent.KEYCODE_BACK) && canReturn)
		{
			
			// Coming from the guide, back opens the home radio list with fixed extras instead of
			// the previous screen.
			if (keyCode == KeyEvent.KEYCODE_BACK && isFromGuide) {
				Intent intent = new Intent();
				
				intent.putExtra("fromGuide","1");
				intent.putExtra("target",9);
				intent.putExtra("params","{\"Type\":\"8\"}");
				intent.putExtra("title","直播频道火热进行中");
				intent.setClass(PrivateWebviewActivity.this,QueryHomeRadioActivity.class);
				startActivity(intent);
				finish();
				return true;
			}
			
			// With more than one tracked activity, this one is dropped from the ScreenManager list
			// and closed with no animation; otherwise the event goes to super.
			if (ScreenManager.getScreenManager().getActivities().size() > 1)
			{
				ScreenManager.getScreenManager().getActivities().remove(PrivateWebviewActivity.this);
				finish();
				this.overridePendingTransition(0, 0);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Defaults used when the Intent lacks the login extras; field initializers run before onCreate
	 * reads them.
	 */
	private String timestamp4Login = "";
	private String random4Login = "";
	/**
	 * Runs a third-party login and, on success, opens either LoginSuccessActivity or the tab
	 * screen, then finishes this one. Errors are shown through showError.
	 */
	public void setNickNameToLocal(String thirdPartyId, int userId, String nickName, String thirdPartyType, String isReg)
	{
		try
		{
			// Captured before the login, so updateUploadNumber below gets the previous user's id.
			int user_id  = LhbApplication.getInstance().getUserId();
			// Stored for init(), whose auto-login reads these two settings back.
			LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", thirdPartyId);
			LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", thirdPartyType);

			// Any spinner already showing is closed so only one login dialog is visible.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = new ProgressDialog(PrivateWebviewActivity.this);
			progressDialog.setMessage("正在登录,请稍后...");
			progressDialog.show();	
			loginError = "";
			// The thread runs on its own; the calls after start() do not wait for it.
			new Thread() {
    				@Override
    		public void run()
    		{
    			try
    			{
					user = new User();
					user = LhbApplication
							.getInstance()
							.getUserApi()
							.login2(
									thirdPartyId,
									thirdPartyType, LhbApplication.getInstance()
											.getImsi(),1);
					
					System.out.println("user.getOtherType="+user.getOtherCountType());
    				LhbApplication.getInstance().setUser(user);
    				Intent intent = new Intent("weibo_count");
					sendBroadcast(intent);
					sendBroadcast(new Intent("refresh_message"));
					sendBroadcast(new Intent("refresh_dynamic_action"));
					int unReadMsgCount = LhbApplication.getInstance().getDatabaseInterface().countAllUnReadedMessage();
					LhbApplication.getInstance().setUnReadMessageCount(unReadMsgCount);
					LhbApplication.getInstance().setAccountList(null);
					Intent in = new Intent();
					if(isFromGuide) {
						in.putExtra("isFromReg",true);
					}
					// isReg equal to "1" opens LoginSuccessActivity; a null isReg throws and is
					// shown as the unknown-error message.
					if(isReg.equals("1")) {
						in.setClass(PrivateWebviewActivity.this,LoginSuccessActivity.class);
					} else {
						in.putExtra("userId",LhbApplication.getInstance().getUserId());
						in.putExtra("hideTabBar",false);
						in.putExtra("hasPlayerBar",true);
		      			in.putExtra("tag","我的");
		      			in.putExtra("toMainHome",1001);
		      			in.setClass(PrivateWebviewActivity.this,LhbTabActivity.class);
					}
	      			startActivity(in);
					// The dialog is dismissed and the activity finished on the main thread, after
					// the next screen has been started.
					mHandler.post(new Runnable() {
						public void run() {
							if (progressDialog != null
									&& progressDialog.isShowing())
								progressDialog.dismiss();
							finish();
						}
					});

    			}
    			catch (IOException e)
    			{
    				// Network failures, server errors with a description, and everything else each
    				// set loginError before posting showError.
    				loginError = "你的网络不给力，请稍后在试！";
    				mHandler.post(showError);
    			}
    			catch (LhbException e)
    			{
    				loginError = e.getDesc();
    				mHandler.post(showError);
    			}
    			catch (Exception e)
    			{
    				loginError = "未知错误";
    				mHandler.post(showError);
    			}
    		}
    	}.start();
			// Runs right after the thread starts, before the login result is known.
			LhbApplication.getInstance().setPersonalRadioList(null);
			LhbApplication.getInstance().updateUploadNumber(user_id);
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}

	}
	
	/**
	 * Shows loginError and hides the page spinner; the login ProgressDialog is left as it is.
	 */
	public Runnable showError = new Runnable()
	{
		public void run()
		{
			ToastUtil.showMessage(PrivateWebviewActivity.this, loginError);
			progressbar.setVisibility(View.GONE);	
		}
	};
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try{	
			if (progressDialog != null)
			{
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}	
			if (confirmDialog != null)
			{
				if (confirmDialog.isShowing())
					confirmDialog.dismiss();
			}
			if (alertDialog != null) {
				if(alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
			}
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
		// Kept in its own try block so a dialog failure above cannot skip removing this activity
		// and the sensor listener.
		try
		{
			ScreenManager.getScreenManager().getActivities().remove(PrivateWebviewActivity.this);
			sm.unregisterListener(myAccelerometerListener);
		}
		catch (Exception e)
		{
			LogUtil.d(getClass().getName(), "", e);
		}
	}
	
	
	/**
	 * Replaces the WebView's script dialogs with native ones; each handler returns true, so only
	 * this dialog is shown.
	 */
	class MYWebChromeClient extends WebChromeClient
	{
		 @Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			 // Closes the previous alert so a page firing several alerts shows one at a time.
			 if(alertDialog != null) {
				 if(alertDialog.isShowing()) {
					 alertDialog.dismiss();
				 }
			 }
			 AlertDialog.Builder builder = new AlertDialog.Builder(PrivateWebviewActivity.this);
		      builder.setTitle("提示");
		      builder.setMessage(message);
		      builder.setPositiveButton(android.R.string.ok,
		              new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int which) {
		                      result.confirm();
		                  }
		              });
		      // Not cancelable, so the page's script result is resolved only by the OK button.
		      builder.setCancelable(false);
		      builder.create();
		      alertDialog = builder.show();
		    return true;
		}

		// A message of the form "left|right|text" sets the button labels and the dialog text
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			if(confirmDialog != null) {
				 if(confirmDialog.isShowing()) {
					 confirmDialog.dismiss();
				 }
			 }
		      AlertDialog.Builder builder = new AlertDialog.Builder(PrivateWebviewActivity.this);
		      builder.setTitle("提示");
		      String lb = "确认";
		      String rb = "取消";
		      String dialogMessage = message;
		      if(message != null) {
		    	  // Example: "Yes|No|Delete?" gives buttons Yes and No with text "Delete?"; "a|b"
		    	  // keeps the whole message and the default labels; for "a|b|c|d" the text is "c".
		    	  String[] parts = message.split("\\|");
		    	  int length = parts.length;
		    	  if(length > 2) {
		    		  lb = parts[0];  
		    		  rb = parts[1];
		    		  dialogMessage = parts[2];
		    	  }
		      }
		      builder.setMessage(dialogMessage);
              builder.setPositiveButton(lb,
                      new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                              result.confirm();
                          }
                      });
              // The second label is a neutral button that cancels; with no back-cancel, each
              // confirm is answered by one of the two buttons.
              builder.setNeutralButton(rb, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      result.cancel();
                  }
              });
		      builder.setCancelable(false);
		      builder.create();
		      confirmDialog = builder.show();
		       
		     return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			 // Prompts keep the default WebView handling.
			 return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		
	}

	


	/**
	 * Keeps all navigation inside this WebView and ties the spinner to page loading.
	 */
	class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{

			// Every link, any scheme, is loaded in the same WebView, and returning true stops the
			// system from handling it.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			progressbar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		public void onPageFinished(WebView view, String url)
		{
			progressbar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		/**
		 * Hides the spinner and shows a long toast with the failing URL appended.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			progressbar.setVisibility(View.GONE);
			Toast.makeText(PrivateWebviewActivity.this,
					"网页加载出错！" + failingUrl, Toast.LENGTH_LONG)
					.show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// Any certificate error cancels the load, so such pages are never shown.
			handler.cancel();
		}
	}
}
