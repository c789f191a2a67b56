/*
 * Drives a username and password login screen. On creation it fetches a server-issued timestamp
 * and random value on a background thread, and samples the accelerometer for five seconds. Both
 * results feed toLogin, which hashes the password with those values, sends a motion or emulator
 * flag, and on success opens the tab activity and finishes. Worker threads report back only
 * through mHandler, posting showTip after writing the shared errorMsg field. Registration opens a
 * web page that carries the same login values, and password recovery shows a dialog that submits
 * an email address.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.db.IDatabase;
import com.lanvaro.model.LoginInfo;
import com.lanvaro.model.User;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MD5HashUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.StringUtils;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;

public class LoginActivity extends NewCommonActivity
{

	private EditText et_name;
	private EditText et_psw;
	private TextView tv_title;
	private ProgressDialog waitingDialog;
	private ProgressBar pb_loading;
	private AlertDialog dialog;
	private CommonAdapter adapter;
	/**
	 * Message shared between the worker threads and showTip. Each worker writes it before posting
	 * showTip, and an empty string means showTip shows no toast and only hides the loading bar.
	 */
	String errorMsg;
	
	private SensorManager sm;
	/**
	 * Last accelerometer readings. They stay 0 if no event arrives before the listener is removed,
	 * and isEmulator then treats the device as not moving.
	 */
	private float x;
	private float y;
	private float z;
	
	/**
	 * Copies the three axis values into x, y and z. Events from any other sensor type are ignored.
	 */
	final SensorEventListener myAccelerometerListener = new SensorEventListener(){

		//复写onSensorChanged方法
		public void onSensorChanged(SensorEvent sensorEvent){
			if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
			{//获取三个方向值
				x = sensorEvent.values[0];
				y = sensorEvent.values[1];
				z = sensorEvent.values[2];
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy){

		}
	};
	/**
	 * Set when the starting intent carries a fromGuide extra, and it changes what the back key
	 * does.
	 */
	private boolean isFromGuide=false;
	
	public void onCreate(Bundle savedInstanceState) {
		
		this.setContentView(R.layout.common_activity); 
		
		// super.onCreate receives this activity and the login layout id and returns whether
		// creation succeeded. On false the activity shows a toast and finishes without binding any
		// views or starting the fetch.
		boolean isCreated=super.onCreate(savedInstanceState,this,R.layout.login_activity);

		if(!isCreated){                  
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		}else{
		
		pb_loading=(ProgressBar)findViewById(R.id.pb_loading);
		
		et_name = (EditText) findViewById(R.id.et_name);
		et_psw = (EditText) findViewById(R.id.et_psw);
		tv_title = (TextView) findViewById(R.id.tv_midTitle);
		Intent intent=this.getIntent();
		if(intent!=null&&intent.hasExtra("fromGuide")){
			isFromGuide=true;
		}
		// A failure while setting the title is swallowed, so start-up continues without it.
		try {
			tv_title.setText("登录");
		} catch (Exception e) {
		 	
		}
		
		sm=(SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
		
		// The accelerometer is sampled only for a limited window. It is registered here, removed
		// 5000 ms later through mHandler, and removed again in onDestroy; each removal catches any
		// exception.
		sm.registerListener(myAccelerometerListener,
				sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		
		mHandler.postDelayed(new Runnable(){
			public void run(){
				try {
					sm.unregisterListener(myAccelerometerListener);
				} catch (Exception ex) {
				}
			}
		}, 5000);
		
		// Runs last, after the views are bound, because the fetch result is shown through
		// pb_loading and showTip.
		init();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the screen was reached from the guide, back sets navigation key 1003 and opens the
		// radio query screen with target 9 and Type 8 parameters, then finishes, and the key is
		// consumed. Every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK&&isFromGuide) {
			 LhbApplication.getInstance().setNavigationKey(1003);
				Intent in=new Intent();
				in.putExtra("fromGuide", "1");
				in.setClass(LoginActivity.this, QueryHomeRadioActivity.class);
				in.putExtra("target", 9);
				in.putExtra("params", "{\"Type\":\"8\"}");
				in.putExtra("title", "直播频道火热进行中");
				startActivity(in);
				finish();
				return true;
		}
		else
		   return super.onKeyDown(keyCode,event);
	}
	
	/**
	 * Filled by init from the server. toLogin refuses to run while the timestamp is null or empty,
	 * and toRegiest forwards both values to the registration page.
	 */
	private String timestamp4Login;
	private String random4Login;
	
	public void init() {
		// The post at the end of the worker runs after the try and every catch branch, so showTip
		// hides this bar whether the fetch succeeds or fails.
		pb_loading.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				try {
					// Cleared first, so a successful fetch posts an empty message and showTip
					// shows no toast.
					errorMsg="";
					LoginInfo loginInfo = LhbApplication.getInstance().getUserApi()
							.queryLoginPageInfo();
					random4Login = loginInfo.getRandom4Login();
					timestamp4Login = loginInfo.getTimestamp4Login();
						
				} catch (LhbException e) {
					// An LhbException carries a description meant for the user. Any other failure
					// maps to the generic network message.
					errorMsg = e.getDesc();
				} catch (IOException e) {
					errorMsg = "你的网络不给力，请稍后再试！";
				} catch (Exception e) {
					errorMsg = "你的网络不给力，请稍后再试！";
				}
				mHandler.post(showTip);
			}
		}.start();
	}
	
	/**
	 * Builds the registration URL. By default it is the server address plus
	 * ../web/mlogin.html#reg?BT=Y&, and a non-empty configured web URL replaces the base. The
	 * display size is appended last, so a base B on a 720x1280 display gives
	 * Bmlogin.html#reg?BT=Y&width=720&height=1280.
	 */
	public void toRegiest(View view) {
		Intent intent = new Intent();
		intent.setClass(this, PrivateWebviewActivity.class);
		intent.putExtra("title", "注册/登录");
		intent.putExtra("random4Login", random4Login);
		intent.putExtra("timestamp4Login", timestamp4Login);
		
		String _baseUrl=LhbApplication.getInstance().getServer() + "../web/";
		String _webUrl="mlogin.html#reg?BT=Y&";
		String _url=_baseUrl+_webUrl;
		

		if (LhbApplication.getInstance().getProperties()!=null&&LhbApplication.getInstance().getProperties().getWebUrl()!=null&&LhbApplication.getInstance().getProperties().getWebUrl().length()>0)
		{
			_baseUrl=LhbApplication.getInstance().getProperties().getWebUrl();
			_url=_baseUrl+_webUrl;
		}
		
		
		intent.putExtra("url",
				_url
				+ "width=" + LhbApplication.getInstance().getDisplayWidth() + "&height="
				+ LhbApplication.getInstance().getDisplayHeight());
		
		startActivity(intent);
		overridePendingTransition(0,0);
	}

	
	/**
	 * Returns 9 when the application reports an emulator. It returns 2 when the last x and y
	 * readings are both within 0.001 of zero, for example never updated and so both 0. It returns
	 * 1 otherwise, or on any exception. z is not consulted.
	 */
	public byte isEmulator(){
		try {
			if (LhbApplication.getInstance().isEmulator())//模拟器
				return (byte) 9;
			if (Math.abs(this.x) <= 0.001 && Math.abs(this.y) <= 0.001)//不动了
				return (byte) 2;
			return (byte) 1;//动了
			
		} catch (Exception ex) {
			return (byte) 1;
		}

	}
	
	public void toLogin(View view) {
		// Computed on the UI thread before the worker starts, using whatever readings arrived
		// during the sampling window.
		final byte emulator=isEmulator();
		final String name = et_name.getText().toString().trim();
		final String pass = et_psw.getText().toString().trim();
		// 判断用户名或密码是否为空
		if (name.trim().length() == 0 || pass.trim().length() == 0) {
			ToastUtil.showMessage(this, "用户名或密码不能为空");
			return;
		}
		// Without the server timestamp the hashed password below cannot be built, so login stops
		// here with a toast.
		if (timestamp4Login == null || timestamp4Login.length() == 0)
		{
			ToastUtil.showMessage(this, "自注册账号的登录时间戳获取失败");
			return;
		}

		// 显示dialog
		waitingDialog = new ProgressDialog(this);
		waitingDialog.setMessage("正在登录...");
		waitingDialog.show();
		new Thread() {
			public void run() {
				try {
					errorMsg="";
					IDatabase db = LhbApplication.getInstance()
							.getDatabaseInterface();
					// Before logging in, the setting key is set to the timestamp, the random
					// value, the uppercase MD5 of the password and a fixed literal suffix, joined
					// together.
					db.addSetting("key", 
							(timestamp4Login + random4Login + MD5HashUtil
                                                .getInstance().hashCode(pass)
                                                .toUpperCase()+"PRODUCT_KEY_PLACEHOLDER"));

					// The value sent is the uppercase MD5 of (timestamp + random + uppercase MD5
					// of the password), so the typed password itself is not passed to login.
					MD5HashUtil md5 = MD5HashUtil.getInstance();
					String p = md5.hashCode(
							timestamp4Login + random4Login
									+ md5.hashCode(pass).toUpperCase())
							.toUpperCase();
					User user = LhbApplication.getInstance().getUserApi()
							.login(name, p,emulator);
					// A null user leaves errorMsg empty and posts nothing, so only the finally
					// block runs and closes the dialog.
					if (user != null) {
						// Every activity tracked by ScreenManager is finished first. The account
						// type is then forced to 99 before afterLogin records the user.
						ScreenManager.getScreenManager().finishAll();	
						user.setOtherCountType("99");
						LhbApplication.getInstance().afterLogin(user,user.getOtherCountId(),user.getOtherCountType());
						
						errorMsg="登录成功";
						mHandler.post(showTip);
						
						Intent in = new Intent();
						in.putExtra("tag", "我的");
						in.setClass(LoginActivity.this, LhbTabActivity.class);
						startActivity(in);
						// The userLoginSuccess broadcast lets other receivers react to the new
						// login.
						sendBroadcast(new Intent ("userLoginSuccess"));
						overridePendingTransition(0, 0);
						// Dismiss and finish are posted to the UI thread. The finally block posts
						// a second dismiss, which the null check and the try tolerate.
						mHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                try {
                                    if(waitingDialog!=null)
                                        waitingDialog.dismiss();
                                        
                                } catch (Exception e) {
                                    LogUtil.d(getClass().getName(), "", e);
                                }                                   
                                LoginActivity.this.finish();
                            }
                        });
					}

				} catch (LhbException e) {
					errorMsg = e.getDesc();
					mHandler.post(showTip);
				} catch (IOException e) {
					errorMsg = "你的网络不给力，请稍后再试！";
					mHandler.post(showTip);
				} catch (Exception e) {
					errorMsg = "你的网络不给力，请稍后再试！";
					mHandler.post(showTip);
				}finally{
                    // Runs on every exit from the try, so the waiting dialog closes after success,
                    // after a null user and after any error.
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            try {
                                if(waitingDialog!=null)
                                    waitingDialog.dismiss();
                                    
                            } catch (Exception e) {
                                LogUtil.d(getClass().getName(), "", e);
                            }
                            
                        }
                    });
                }
			}
		}.start();
	}

	private View dialogView=null;
	private LayoutInflater factory=null;
	/**
	 * Each call inflates a new dialog view, and the shared LayoutInflater is created on first use.
	 * The local et_psw shadows the password field and reads the email input from the dialog
	 * layout.
	 */
	public void toGetPsw(View view) {

	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("找回密码"); 
		if(factory==null)
			factory=LayoutInflater.from(this);
		
		dialogView = factory.inflate(R.layout.get_password_dialog,null);
		final EditText et_psw = (EditText)dialogView.findViewById(R.id.et_psw);
		Button ok_cancel =(Button)dialogView.findViewById(R.id.btn_cancel);
		Button ok_btn =(Button)dialogView.findViewById(R.id.btn_ok);
		ok_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
					// Only input that StringUtils.isEmail accepts starts the request. Any other
					// input shows a format toast and leaves the dialog open.
					if(StringUtils.isEmail(et_psw.getText().toString()))
					{
						// 显示dialog
						if(waitingDialog ==null)
							waitingDialog = new ProgressDialog(LoginActivity.this);
						waitingDialog.setMessage("正在执行...");
						waitingDialog.show();
						dialog.dismiss(); 
						new Thread(){
							public void run(){
								try {
									errorMsg="";
									boolean f=LhbApplication.getInstance().getUserApi().findUserPsw(et_psw.getText().toString());
									
									// A false result shows nothing. Only true reports that the
									// message was sent.
									if (f)
									{
										errorMsg="发送成功";
										mHandler.post(showTip);
									}

								} catch (LhbException e) {
									errorMsg=e.getDesc();
									mHandler.post(showTip);
								} catch (IOException e) {
									errorMsg = "你的网络不给力，请稍后再试！";
									mHandler.post(showTip);
								} catch (Exception e) {
									errorMsg = "你的网络不给力，请稍后再试！";
									mHandler.post(showTip);
								}finally{
									mHandler.post(new Runnable(){
										@Override
										public void run() {
										// isShowing is checked so the dismiss runs only if the
										// dialog is still open.
										if (waitingDialog != null&& waitingDialog.isShowing()){
											waitingDialog.dismiss();
										}	
										
										}
									});
								}
							}
						}.start();
						
					}else{
						Toast.makeText(LoginActivity.this, "输入邮箱格式不对", Toast.LENGTH_SHORT).show();
					}
			};
		});
		ok_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			};
		});
		dialog=builder.create();
		dialog.setView(dialogView, 0, 0, 0, 0);
		dialog.show(); 
			
			
	}
	
	/**
	 * Posted through mHandler to run on the UI thread. It reads errorMsg at run time, so a write
	 * made before it runs changes the toast it shows.
	 */
	public Runnable showTip = new Runnable() {
		@Override
		public void run() {
			if (errorMsg != null && errorMsg.length() > 0) {
				Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT)
						.show();
			}
			pb_loading.setVisibility(View.GONE);
		}
	};

	/**
	 * Created with no Looper argument, so it binds to the thread that constructs the activity.
	 * Posts from the workers therefore run there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Releases the adapter if one was set. The listener is also removed here in case the activity
	 * is destroyed before the five-second removal runs.
	 */
	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.release();
			adapter = null;
		}

		try{
			sm.unregisterListener(myAccelerometerListener);
		} catch (Exception ex) {
		}
		super.onDestroy();
	}
}
