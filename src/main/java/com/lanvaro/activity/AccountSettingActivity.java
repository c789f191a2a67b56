/*
 * Shows which outside accounts the signed-in user has linked and lets them link or unlink a QQ,
 * Sina Weibo or type-5 account. On create, and on either registered broadcast, init fills the
 * login header, loads the avatar on a worker thread and queries the bound accounts on another
 * thread. Results reach the UI thread through mHandler: into setAdapter, or into
 * setBindLayoutRunnable after errorMsg is set. Bind and unbind work also runs on worker threads
 * that call the user API, patch the shared accountList, publish it to the application object and
 * post label changes. Each button's current label ("+绑定" or "已绑定") decides whether a tap binds or
 * unbinds.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.model.Account;
import com.lanvaro.model.User;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ToastUtil;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 账号绑定设置
 * 
 */
public class AccountSettingActivity extends NewCommonActivity {
	private ProgressBar pb_loading; // 数据加载中
	private ImageView iv_loginLogo;
	private TextView tv_midTitle, tv_loginTitle;
	/**
	 * Binding labels in order: QQ (tpType 4), Sina (tpType 1) and tpType 5; their text is also the
	 * bound/unbound state read by the tap handlers.
	 */
	private TextView tv_bind1,tv_bind2,tv_bind3;
	/**
	 * Rows for QQ and Sina; a row is hidden when the user logged in through that same provider.
	 */
	private RelativeLayout rl_bind1,rl_bind2;
	/**
	 * Divider that is hidden whenever either provider row is hidden.
	 */
	private LinearLayout ll_line;
	private CommonAdapter adapter;
	/**
	 * Created with the activity on the UI thread, so every Runnable posted from the worker threads
	 * here runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/** 查询数据集合 */
	private ArrayList<HashMap<String, Object>> mData = null;
	/**
	 * Written by the avatar thread in getLoginUserImage and read by the one-second delayed
	 * Runnable in init; stays null if loading has not finished by then.
	 */
	public Bitmap bmp;
	private ImageView ivMoreImg;
	private Tencent mTencent;//QQ腾讯
	private WeiboAuth mWeibo;//微博
	/** 微博授权 token */
	private Oauth2AccessToken accessToken;
	/**
	 * Rebuilt on each Sina bind so onActivityResult can hand request code 1 back to the current
	 * authorization.
	 */
	private SsoHandler mSsoHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The shell layout must be set before super.onCreate, which is passed the inner
		// account_setting_activity layout to place inside it.
		setContentView(R.layout.common_activity);
		
		// A fresh launch has no saved state, so an empty Bundle is made to carry the tab marker.
		if(savedInstanceState == null){
			savedInstanceState = new Bundle();
		}
		savedInstanceState.putString("tabType", "moreTab");
		
		// A false return means the base screen could not be built; the activity then shows an
		// error toast and finishes without touching any views.
		boolean isCreated = super.onCreate(savedInstanceState, this, R.layout.account_setting_activity);

		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
		
			tv_midTitle = (TextView)findViewById(R.id.tv_midTitle);
			tv_midTitle.setText("账号绑定");
			
			pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
			iv_loginLogo = (ImageView) findViewById(R.id.iv_loginLogo);
			tv_loginTitle = (TextView) findViewById(R.id.tv_loginTitle);

			tv_bind1 = (TextView) findViewById(R.id.bt_bind1);
			tv_bind2 = (TextView) findViewById(R.id.bt_bind2);
			tv_bind3 = (TextView) findViewById(R.id.bt_bind3);
			rl_bind1 = (RelativeLayout) findViewById(R.id.rl_bind1);
			rl_bind2 = (RelativeLayout) findViewById(R.id.rl_bind2);
			ll_line = (LinearLayout) findViewById(R.id.ll_line);
			
			ivMoreImg = (ImageView) findViewById(R.id.ivMoreImg); 
			
			// Runs only after every view field is looked up, since init and the Runnables it posts
			// use them.
			init();
			
			// Either action makes the receiver rerun init, refreshing the header, avatar and
			// bindings.
			IntentFilter filter = new IntentFilter("weibo_count");
			filter.addAction("refresh_personalradio_list");
			
			// 注册广播
			registerReceiver(mBReceiver, filter);
			
			// Registers this screen once in the shared activity list that onKeyDown counts and
			// onDestroy cleans up.
			if (!ScreenManager.getActivities().contains(this)) {
				ScreenManager.getActivities().add(this);
			}

		}
	}

	/**
	 * Refreshes the header from the current user, starts the avatar load, then starts the binding
	 * query. A non-numeric stored login type makes Integer.valueOf throw; the outer catch logs it
	 * and the query is then never started.
	 */
	public void init() {

		try {
			User user = LhbApplication.getInstance().getCurrentUser();
			ivMoreImg.setVisibility(View.VISIBLE);
			iv_loginLogo.setImageResource(R.drawable.icon);
			if (user != null) {
				if ((user.getSex() + "").equalsIgnoreCase("0")) {
					iv_loginLogo.setImageResource(R.drawable.default_avatar_sml);
				} else {
					iv_loginLogo.setImageResource(R.drawable.default_avatar_sml);
				}
				// The login type comes from the stored setting "otherCountType", not from the user
				// object, and overwrites the user's value. For example "3" gives the QQ title and
				// hides the arrow; an unlisted value such as "4" leaves the title and arrow as
				// they were.
				user.setOtherCountType(LhbApplication.getInstance()
						.getDatabaseInterface().queryStringSetting("otherCountType"));

				
				if (user.getOtherCountType()==null||user.getOtherCountType().length()==0) {
					tv_loginTitle.setText("你还没有登录哦");
				}else if (Integer.valueOf(user.getOtherCountType()) == 1) {
					tv_loginTitle.setText("你现在用新浪账号登录");
					ivMoreImg.setVisibility(View.GONE);
				} else if (Integer.valueOf(user.getOtherCountType()) == 3) {
					tv_loginTitle.setText("你现在用QQ账号登录");
					ivMoreImg.setVisibility(View.GONE);
				} else if (Integer.valueOf(user.getOtherCountType()) == 5) {
					tv_loginTitle.setText("你现在用豆瓣账号登录");
					ivMoreImg.setVisibility(View.GONE);
				}else if (Integer.valueOf(user.getOtherCountType()) == 99) {
					tv_loginTitle.setText("你现在用自注册账号登录");
					ivMoreImg.setVisibility(View.GONE);
				}else if (Integer.valueOf(user.getOtherCountType()) == 2) {
					tv_loginTitle.setText("你现在用天翼账号登录");
					ivMoreImg.setVisibility(View.GONE);
				}else if (Integer.valueOf(user.getOtherCountType()) == 0) {
					tv_loginTitle.setText("你还没有登录哦");
				}
				
				getLoginUserImage();

				// 延迟1秒操作
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (bmp != null)
							iv_loginLogo.setImageBitmap(bmp);
					}
				}, 1000);

			} else {
				iv_loginLogo.setImageResource(R.drawable.icon);
				tv_loginTitle.setText("你现在是游客");
			}
			
			// The spinner stays visible until setAdapter, setBindLayoutRunnable or showTip hides
			// it.
			pb_loading.setVisibility(View.VISIBLE);
			errorMsg="";
			new Thread(){
				@Override
				public void run(){
					// accountList is replaced whole here; the query result is also published to
					// the application before the labels are redrawn.
					accountList= new ArrayList<Account>();
					try{
						accountList = LhbApplication.getInstance().getUserApi().queryBindingAccount();
						LhbApplication.getInstance().setAccountList(accountList);
						mHandler.post(setAdapter);
					}catch(LhbException e1){
						errorMsg = e1.getDesc();
						mHandler.post(setBindLayoutRunnable);
					}catch(IOException e2){
						errorMsg = "你的网络不给力，请稍后再试！";
						mHandler.post(setBindLayoutRunnable);
					}catch(Exception e3){
						errorMsg = "未知错误";
						mHandler.post(setBindLayoutRunnable);
					}
				}
			}.start();
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	/**
	 * A "+绑定" label starts QQ binding; any other label asks to unbind tpType 4.
	 */
	public void qqBind(View v) {
		if (tv_bind1.getText().toString().equals("+绑定")) {
			binding(4);
		}else{
			releaseBind(4);
		}
	}
	public void sinaBind(View v) {
		if (tv_bind2.getText().toString().equals("+绑定")) {
			binding(1);
		}else{
			releaseBind(1);
		}
	}
	/**
	 * Type 5 binds through its own activity using request code 5, which onActivityResult answers
	 * by redrawing the labels.
	 */
	public void doubanBind(View v) {
		if (tv_bind3.getText().toString().equals("+绑定")) {
			Intent in = new Intent();
			in.setClass(this, DoubanAuthActivity.class);
			startActivityForResult(in, 5);
		}else{
			releaseBind(5);
		}
	}
	/** 解除绑定 **/
	public void releaseBind(final int ptType) {
		// After confirmation, a worker thread sends the matching account back to bindingAccount
		// with bType 0, drops it from accountList and resets the matching label; the progress
		// dialog is dismissed in finally whatever the outcome.
		new AlertDialog.Builder(this).setTitle("提示")
		.setMessage("你确定要解除绑定吗？").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try{
		    		// One dialog instance is kept and reused across unbind attempts.
		    		if(progressDialog==null){
		    			progressDialog = new ProgressDialog(AccountSettingActivity.this);
		    		}
		    		progressDialog.setMessage("正在解除绑定中...");
		    		progressDialog.show();
		    		errorMsg="";
		    	}catch(Exception e){
		    		LogUtil.d(getClass().getName(),"",e);
		    	}
				new Thread() {
					@Override
					public void run() {
						try {
							Account ac2 = new Account();
							// The loop does not stop at the first hit, so the last account in the
							// list with this tpType is the one sent.
							for(Account ac:accountList){
								if(ptType==ac.getTpType()){
									ac2 = ac;
								}
							}
							// bType 0 is the unbound state; setAdapter shows "已绑定" only for bType
							// 1.
							ac2.setbType(0);
							LhbApplication.getInstance().getUserApi().bindingAccount(ac2);
							//修改列表中的数据
							removeAccount(ac2.getTpType());
							mHandler.post(new Runnable() {
								public void run() {
									if(ptType==4){
										tv_bind1.setText("+绑定");
									}else if(ptType==1){
										tv_bind2.setText("+绑定");
									}else if(ptType==5){
										tv_bind3.setText("+绑定");
									}
								}
							});
						}catch(LhbException e1){
							errorMsg = e1.getDesc();
							mHandler.post(showTip);
						}catch(IOException e2){
							errorMsg = "你的网络不给力，请稍后再试！";
							mHandler.post(showTip);
						}catch(Exception e3){
							errorMsg = "未知错误";
							mHandler.post(showTip);
						}finally{
							mHandler.post(new Runnable() {
								public void run() {
									if(progressDialog!=null){
										progressDialog.dismiss();
									}
								}
							});
						}
					}
				}.start();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/** 按类型发起绑定：4 为QQ，1 为新浪*/
	public void binding(int type) {
		if (type==4) {
			setQQBind();
		}else if(type==1){
			setSinaBind();
		}
	}
	/**
	 * Logs in through the Tencent SDK with scope "all"; the listener turns the returned token into
	 * a tpType 4 Account and sends it to the user API.
	 */
	public void setQQBind(){
		try{
			String appID = "YOUR_QQ_APP_ID";
			// The Tencent instance is created once and reused; onActivityResult forwards other
			// request codes to it.
			if(mTencent==null){
				mTencent = Tencent.createInstance(appID, this.getApplicationContext());
			}
		    IUiListener listener = new BaseUiListener() {
                @Override
                protected void doComplete(JSONObject values) {
                	try{
                    	String expiresIn = values.getString("expires_in");
                    	// expires_in is in seconds and becomes an absolute millisecond time; for
                    	// example "7776000" gives now plus 7,776,000,000 ms.
                    	final long expires = System.currentTimeMillis() + Long.parseLong(expiresIn)*1000L;//过期时间
                    	mTencent.setOpenId(values.getString("openid"));
                    	mTencent.setAccessToken(values.getString("access_token"), expiresIn);
                      	errorMsg="";
                    	new Thread(){
                    		public void run(){
                    			try{
                    				Account ac = new Account();
                    				ac.setaToken(mTencent.getAccessToken());
                    				ac.setbType(1);
                    				ac.seteTime(expires+"");
                    				ac.setoId(mTencent.getOpenId());
                    				ac.setTpType(4);
            						LhbApplication.getInstance().getUserApi().bindingAccount(ac);
            							 // The label is posted before the local list is updated;
            							 // both happen only after bindingAccount succeeds.
            							 mHandler.post(new Runnable() {
                                                 public void run() {
                                                     tv_bind1.setText("已绑定");
                                                 }
                                             });
            							 // Removes the first entry with the same tpType before
            							 // appending, so the list holds one QQ entry afterwards.
            							 if(accountList!=null){
            								 for(Account ac2:accountList){
            									 if(ac2.getTpType()==ac.getTpType()){
            										 accountList.remove(ac2);
            										 break;
            									 }
            								 }
            							 }
            							 accountList.add(ac);
            							 LhbApplication.getInstance().setAccountList(accountList);
                    			}catch(LhbException e1){
									errorMsg = e1.getDesc();
									mHandler.post(showTip);
								}catch(IOException e2){
									errorMsg = "你的网络不给力，请稍后再试！";
									mHandler.post(showTip);
								}catch(Exception e3){
									errorMsg = "未知错误";
									mHandler.post(showTip);
								}
                    		}
                    	}.start();
            		}catch(Exception e){
            			LogUtil.d(getClass().getName(),"",e);
            		}
                }
            };
            mTencent.login(this,"all", listener);
		}catch(Exception e){
			LogUtil.e("","",e);
		}
	}
	/** 显示返回的结果集*/
	private void showResult(final String base, final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AccountSettingActivity.this, "code:" + base
						+ ", msg:" + msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The Weibo auth object is made once; a new SsoHandler is made on every call and authorization
	 * results reach AuthDialogListener.
	 */
	public void setSinaBind() {
		if(mWeibo==null){
			mWeibo = new WeiboAuth(this, /* 授权界面入口Activity */
        			"YOUR_WEIBO_APP_KEY", /* 应用的appkey */
        			"http://auth.example", /* 应用的回调页 */
        			""); /* 应用申请到的权限 */
		}
        mSsoHandler = new SsoHandler(AccountSettingActivity.this, mWeibo);  //auth成功后返回的token就是accessToken。
		mSsoHandler.authorize(new AuthDialogListener());
	}
    /**
     * Turns the authorization bundle into an access token and, when it is valid, binds it as a
     * tpType 1 account on a worker thread.
     */
    class AuthDialogListener implements WeiboAuthListener {     // 获取 Token

        @Override
        public void onComplete(Bundle values) {
        	try{
	            String token = values.getString("access_token");
	            String expires_in = values.getString("expires_in");
	            accessToken = new Oauth2AccessToken(token, expires_in);
	            // An invalid session ends the flow silently, with no toast and no server call.
	            if (accessToken.isSessionValid()) {
	                Toast.makeText(AccountSettingActivity.this, "认证成功", Toast.LENGTH_SHORT).show();//accessToken
	                new Thread(){
	                	@Override
	                	public void run(){
	                		try{
	                			Account ac = new Account();
	                			ac.setaToken(accessToken.getToken());
	                			ac.setbType(1);
	                			// The SDK's expiry time is multiplied by 1000 and stored as a
	                			// string in eTime.
	                			ac.seteTime((accessToken.getExpiresTime()*1000L)+"");
	                			// No open id is sent for Sina, unlike the QQ path.
	                			ac.setoId("");
	                			ac.setTpType(1);
	                			LhbApplication.getInstance().getUserApi().bindingAccount(ac);
	                			mHandler.post(new Runnable() {
	                                public void run() {
	                                    tv_bind2.setText("已绑定");
	                                }
	                            });
	                			if(accountList!=null){
	                				for(Account ac2:accountList){
	                					if(ac2.getTpType()==ac.getTpType()){
	                						accountList.remove(ac2);
	                						break;
	                					}
	                				}
	                			}
	                			accountList.add(ac);
	                			LhbApplication.getInstance().setAccountList(accountList);
	                		}catch(LhbException e1){
								errorMsg = e1.getDesc();
								mHandler.post(showTip);
							}catch(IOException e2){
								errorMsg = "你的网络不给力，请稍后再试！";
								mHandler.post(showTip);
							}catch(Exception e3){
								errorMsg = "未知错误";
								mHandler.post(showTip);
							}
	                	}
	                }.start();
	            }
        	}catch(Exception e){
        		LogUtil.d(getClass().getName(),"",e);
        	}
        }

        @Override
        public void onCancel() {
            Toast.makeText(getApplicationContext(), "Auth cancel",
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(getApplicationContext(),
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Code 5 redraws the labels from the current accountList without querying again; code 1 goes
	 * to the Sina handler; any other code goes to the Tencent SDK, where a null mTencent throws
	 * and is logged.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		if (requestCode==5) {
			mHandler.post(setAdapter);
		}else if(requestCode==1){
			if (mSsoHandler != null) {
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
	        }
		}else{
			try{
				mTencent.onActivityResult(requestCode, resultCode, data);
			}catch(Exception e){
				LogUtil.d(getClass().getName(),"",e);
			}
		}
    }
	/**
	 * Adapts the Tencent callbacks: a successful response is cast to JSONObject and passed to
	 * doComplete, which setQQBind overrides; errors and cancels are shown as toasts on the UI
	 * thread.
	 */
	public class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            doComplete((JSONObject)response);
        }
        protected void doComplete(JSONObject values) {
        	// 返回内容含授权令牌，不输出具体内容
        	System.out.println("values received");
        }
        @Override
        public void onError(UiError e) {
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(AccountSettingActivity.this, "code:" + e.errorCode
        					+ ", msg:" + e.errorMessage+ ", detail:" + e.errorDetail, Toast.LENGTH_LONG).show();
        		}
        	});
        }
        @Override
        public void onCancel() {
            showResult("onCancel", "");
        }
    }

	/**
	 * Does nothing when the user has no image URL. Otherwise a worker thread tries the cached file
	 * first; if that file is absent or does not decode, it deletes the file, downloads again and
	 * decodes the fresh file, or decodes straight from the network when the download fails.
	 */
	public void getLoginUserImage() {
		try {
			String imageUrl = LhbApplication.getInstance().getCurrentUser().getImage();
			if (imageUrl != null && imageUrl.length() > 0) {
				new Thread() {
					public void run() {
						// Cleared first so the delayed check in init never shows a previous user's
						// avatar.
						bmp = null;
						String fileName = ImageUtil.getLocalImagePath(imageUrl);
						File imageFile = new File(fileName);
						if (imageFile.exists()) {
							bmp = FileUtil.getLocalAlbumImg(fileName, 3);
						}
						// A cached file that exists but cannot be decoded is treated as broken and
						// removed before downloading again.
						if (bmp == null) {
							if (imageFile.exists()) {
								imageFile.delete();
							}
							boolean result = ImageUtil.downloadFile(imageUrl);
							if (result) {
								bmp = FileUtil.getLocalAlbumImg(fileName, 3);
							} else {
								bmp = FileUtil.getNetAlbumImg(imageUrl, 3);
							}
						}
					}
				}.start();
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
	}

	public void toLogin(View v) {
		User user = LhbApplication.getInstance().getCurrentUser();
		// A guest with no stored user, or the exact login type "0", opens the login screen; an
		// empty type does nothing.
		if (user == null || (user.getOtherCountType()!=null&&user.getOtherCountType().equals("0"))) {
			LhbApplication.getInstance().toLoginActivity(this);
		}
	}
	private ArrayList<Account> accountList;
	/**
	 * Removes entries with the given tpType from the shared list; an empty or null list is skipped
	 * and any exception is logged, not thrown.
	 */
	public void removeAccount(int tpType) {
		try{
			if(accountList!=null&&accountList.size()>0){
				for(Account ac:accountList){
					if(ac.getTpType()==tpType){
						accountList.remove(ac);
					}
				}
			}
		}catch(Exception e){
			LogUtil.d(getClass().getName(),"",e);
		}
	}

	/**
	 * Registered in onCreate for the same two actions it checks here.
	 */
	BroadcastReceiver mBReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("weibo_count")
					|| intent.getAction().equalsIgnoreCase("refresh_personalradio_list")) {
				init();
			}
		}
	};
	
	/**
	 * Shared by every unbind; created on first use in releaseBind.
	 */
	private ProgressDialog progressDialog;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen only when another tracked activity exists; the event is always
		// also passed to the base class.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(ScreenManager.getActivities().size() > 1){
				this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		
		try {
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}

		try{
			// The adapter is released once and nulled so a second release cannot happen.
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}
		
		super.onDestroy();
	}
	
	
	
	/** 查询失败时提示并重置绑定布局 */
	Runnable setBindLayoutRunnable = new Runnable() {
		@Override
		public void run() {
			try{
				ToastUtil.showMessage(AccountSettingActivity.this, errorMsg);
				pb_loading.setVisibility(View.GONE);
				//已绑定账号显示
				rl_bind1.setVisibility(View.VISIBLE);
				// Both provider rows are shown with unbound labels, then the row matching the
				// login provider is hidden. A blank login type makes Integer.valueOf throw; that
				// is logged after the rows are already reset.
				rl_bind2.setVisibility(View.VISIBLE);
				ll_line.setVisibility(View.VISIBLE);
				tv_bind1.setText("+绑定");
				tv_bind2.setText("+绑定");
				
				//本地账号显示
    			User user = LhbApplication.getInstance().getCurrentUser();
    			if (Integer.valueOf(user.getOtherCountType()) == 1) {
					//如果是新浪第三方登录则屏蔽新浪账号绑定
					rl_bind2.setVisibility(View.GONE);
					ll_line.setVisibility(View.GONE);
				}else if (Integer.valueOf(user.getOtherCountType()) == 3) {
					//如果是QQ第三方登录则屏蔽QQ账号绑定
					rl_bind1.setVisibility(View.GONE);
					ll_line.setVisibility(View.GONE);
				}
			}catch(Exception e){
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	};
	/**
	 * Set by a worker thread just before it posts showTip or setBindLayoutRunnable, which toast
	 * it.
	 */
	String errorMsg;
	
	
	/** 按查询结果刷新绑定状态 */
	Runnable setAdapter = new Runnable() {
		@Override
		public void run() {
			// Resets QQ and Sina to visible and unbound, then applies each account in accountList.
			// The tpType 5 label is not reset, only updated when such an entry exists.
			try{
				//已绑定账号显示
				rl_bind1.setVisibility(View.VISIBLE);
				rl_bind2.setVisibility(View.VISIBLE);
				ll_line.setVisibility(View.VISIBLE);
				tv_bind1.setText("+绑定");
				tv_bind2.setText("+绑定");
				//本地账号显示
    			User user = LhbApplication.getInstance().getCurrentUser();
    			//未设置登录类型时默认为0
    			if (user.getOtherCountType()==null||user.getOtherCountType().length()==0) {
    				// Stores "0" on the user object so the Integer.valueOf checks below cannot
    				// fail on a blank type.
    				user.setOtherCountType("0");
				}
    			if (accountList!=null&&accountList.size()>0) {
    				// Worked case: login type "3" and list [tp4 b1, tp1 b0] hides the QQ row and
    				// divider and sets the Sina label to "+绑定". Login type 3 pairs with account
    				// type 4, and login type 1 with account type 1.
    				for(Account ac:accountList){
    					//先判断登录类型如果也是微博则屏蔽
    					if (ac.getTpType()==1&&Integer.valueOf(user.getOtherCountType()) == 1) {
    						//如果是新浪第三方登录则屏蔽新浪账号绑定
    						rl_bind2.setVisibility(View.GONE);
    						ll_line.setVisibility(View.GONE);
    					}else if (ac.getTpType()==4&&Integer.valueOf(user.getOtherCountType()) == 3) {
    						//如果是QQ第三方登录则屏蔽QQ账号绑定
    						rl_bind1.setVisibility(View.GONE);
    						ll_line.setVisibility(View.GONE);
    					}else{
    						//是否绑定
        					if(ac.getTpType()==5){
        						// Only bType 1 counts as bound; any other value shows the bind
        						// label.
        						if(ac.getbType()==1){
        							tv_bind3.setText("已绑定");
        						}else{
        							tv_bind3.setText("+绑定");
        						}
        					}else if(ac.getTpType()==4){
        						if(ac.getbType()==1){
        							tv_bind1.setText("已绑定");
        						}else{
        							tv_bind1.setText("+绑定");
        						}
        						rl_bind1.setVisibility(View.VISIBLE);
        					}else if(ac.getTpType()==1){
        						if(ac.getbType()==1){
        							tv_bind2.setText("已绑定");
        						}else{
        							tv_bind2.setText("+绑定");
        						}
        						rl_bind2.setVisibility(View.VISIBLE);
        					}
    					}
    				}
    			}
				if(pb_loading!=null)
					pb_loading.setVisibility(View.GONE);
			}catch(Exception e){
				LogUtil.d(getClass().getName(),"",e);
			}
		}
	};
	
	 /** 提示Runnable */
    public Runnable showTip = new Runnable() {
        // Toasts the last stored error and stops the spinner; used by bind and unbind failures.
        public void run() {
        	ToastUtil.showMessage(AccountSettingActivity.this, errorMsg);
        	pb_loading.setVisibility(View.GONE);
        }
    };
}
