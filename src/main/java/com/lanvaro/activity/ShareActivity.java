/*
 * Lets the user post text with an image to QQ space, Sina Weibo or Douban, picking the target from
 * the shareType extra. init fills the text box, loads the image from a local cache or the network
 * on a worker thread, and loads the bound third-party accounts. share then looks up the account
 * for the chosen target by tpType. With a bound account the post goes out using its stored token;
 * without one, the matching login or authorize flow starts, and its result is bound to the server
 * and added to the application's account list. Worker threads write errorMsg, isShareable and
 * accountList, and every visible result is posted through mHandler to the UI thread.
 */
package com.lanvaro.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.douban.DoubanException;
import com.lanvaro.douban.DoubanShuoAttachementObj;
import com.lanvaro.douban.DoubanShuoMediaObj;
import com.lanvaro.douban.DoubanShuoService;
import com.lanvaro.model.Account;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ShareUtil;
import com.lanvaro.util.ToastUtil;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends NewCommonActivity {
	private ImageView iv_shareImage;
	private EditText et_content;
	private CheckBox cb_syn;
	
	/**
	 * Written both when sharing with a bound Sina account and when an SSO login completes in
	 * AuthDialogListener.
	 */
	public Oauth2AccessToken accessToken;
	private int shareType;// 分享类型 1腾讯空间 2新浪微博 3豆瓣
	
	// QQ空间
	private Tencent mTencent;	
	
	// 新浪微博
	private SsoHandler mSsoHandler;
	private WeiboAuth mWeibo;
	
	/**
	 * Created while the activity is constructed on the UI thread, so every runnable posted from
	 * worker threads and SDK callbacks runs on the UI thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Created lazily by the first share and reused afterwards; the result paths dismiss it only
	 * when it exists.
	 */
	ProgressDialog mProgressDialog;
	
	/**
	 * Text shown by showTip; worker threads set it before posting showTip, so the toast shows
	 * whatever was written last when the runnable finally runs.
	 */
	String errorMsg;
	
	/**
	 * Becomes true once an account list is available, from the application cache, a server query
	 * or a QQ bind; while it is false the three share methods do nothing.
	 */
	public boolean isShareable;
	public ArrayList<Account> accountList;
	
	/**
	 * Never null after init, because a missing imageUrl extra is replaced with the default logo
	 * URL.
	 */
	String imageUrl = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// common_activity is set first; the base onCreate then receives the intent extras rather
		// than the saved state, plus share_activity, and reports whether setup worked.
		this.setContentView(R.layout.common_activity);
		Intent intent = getIntent();
		Bundle savedInstanceS = intent.getExtras();
		
		boolean isCreated=super.onCreate(savedInstanceS, this, R.layout.share_activity);	
		if(!isCreated){
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			et_content = (EditText)findViewById(R.id.et_content);
			iv_shareImage = (ImageView)findViewById(R.id.iv_shareImage);
			
			cb_syn = (CheckBox)findViewById(R.id.cb_syn);
			
			init();
			
			// Registering only when absent keeps ScreenManager's list free of duplicates if
			// onCreate runs again.
			if(!ScreenManager.getActivities().contains(this)){
				ScreenManager.getActivities().add(this);
			}
		}
	}
	
	public void init(){
		Intent intent = getIntent();
		shareType = intent.getIntExtra("shareType", 0);//1QQ空间 2新浪微博 3豆瓣
		//2微博 3豆瓣
		if(shareType==2||shareType==3){
			// The sync checkbox stays visible only for QQ space and for unknown share types.
			cb_syn.setVisibility(View.GONE);
		}
		
		// A missing content extra becomes an empty string, which share later rejects.
		String content = intent.getStringExtra("content")==null?"":intent.getStringExtra("content");
		imageUrl = intent.getStringExtra("imageUrl")==null?"http://www.music.example/ting/web/img/logo200.png":intent.getStringExtra("imageUrl");
		et_content.setText(content);
		// Because imageUrl is never null here, the else branch runs only when the extra is an
		// empty string; accounts are then loaded on the UI thread and no image is shown.
		if(imageUrl!=null && imageUrl.length()>0){
			// 异步加载分享图片
			new Thread() {
				public void run() {								
					// Accounts are loaded on this worker thread first, before the possibly slow
					// image fetch begins.
					queryBindingList();
					bmp=null;
					String fileName = ImageUtil.getLocalImagePath(imageUrl);
					File file = new File(fileName);
					if(file.exists()){
						bmp = FileUtil.getLocalAlbumImg(fileName, 2);
					}
					// A cached file that fails to decode is deleted and downloaded again; if that
					// download fails, the bitmap is read straight from the network and nothing is
					// cached.
					if(bmp==null){
						if(file.exists()){
							file.delete();
						}
						boolean result = ImageUtil.downloadFile(imageUrl);
						if (result) {
							bmp = FileUtil.getLocalAlbumImg(fileName, 2);
						}else{
							bmp = FileUtil.getNetAlbumImg(imageUrl, 2);
						}
					}
					// 异步设置分享图片
					if(bmp!=null){
						// setImageBitmap has to run on the UI thread, so the finished bitmap is
						// posted through mHandler.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								iv_shareImage.setImageBitmap(bmp);
							}
						});
					}
				};
			}.start();
		}else{
			queryBindingList();
		}
	}
	
	public void share(View v){
		// Whitespace alone counts as empty: "  " shows the no-content toast and nothing is sent.
		if(et_content.getText().toString().trim().length()==0){
			Toast.makeText(this, "没有输入分享的内容", Toast.LENGTH_SHORT).show();
		}else{
			// Dispatches on shareType; any value other than 1, 2 or 3 does nothing.
			if(shareType==1){
				//腾讯
				shareToQQZone();
			}else{
				if(shareType==2){
					//新浪
					shareToSina();
				}else{
					if(shareType==3){
						//豆瓣
						shareToDouban();
					}
				}
			}
		}
	}
	
	/**
	 * Permission scope passed to every QQ login that this activity starts.
	 */
	private final String SCOPE = "all";
	
	public void shareToQQZone(){
		try {
			// A new Tencent instance is created on every QQ share, replacing the one an earlier
			// login used.
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
			if(isShareable){
				// tpType 4 marks the QQ space account throughout this class.
				Account bindAccount = getAccount(4);
				if(bindAccount!=null){
					if(mProgressDialog==null){
						mProgressDialog = new ProgressDialog(this);
					}				
					mProgressDialog.setMessage("正在分享中...");
					mProgressDialog.show();
					mTencent.setOpenId(bindAccount.getoId());						
					// BaseUiListener stores eTime as expires_in × 1000, so dividing by 1000 gives
					// back the seconds: expires_in 7776000 is stored as 7776000000 and read back
					// as 7776000. A null or non-numeric eTime falls back to the fixed value.
					String expire="";
 					try{
 						expire=Long.parseLong(bindAccount.geteTime())/1000+"";
 					}catch(Exception e){
 						expire="1296000";
 						LogUtil.d(getClass().getName(), "", e);
 					}
					mTencent.setAccessToken(bindAccount.getaToken(), expire);
					
					Bundle parmas = new Bundle();
					
					// Picks the post title. A user with an empty or null nickname gets 用户 plus the
					// user id (id 42 gives 用户42), no current user gets 游客, and anyone else gets
					// their nickname.
					String nick = "";
					if(LhbApplication.getInstance().getCurrentUser()!=null
							&& LhbApplication.getInstance().getCurrentUser().getNickName()!=null
							&& LhbApplication.getInstance().getCurrentUser().getNickName().length()==0){
						nick = LhbApplication.getInstance().getUserId()+"";
						nick = "用户"+nick;
					}else{
						if(LhbApplication.getInstance().getCurrentUser()==null){
							nick = "游客";
						}else{
							if(LhbApplication.getInstance().getCurrentUser().getNickName()==null){
								nick = LhbApplication.getInstance().getUserId()+"";
								nick = "用户"+nick;
							}else{						
								nick = LhbApplication.getInstance().getCurrentUser().getNickName();
							}
						}
					}
					
					// Qzone share parameters; the single image is passed as a one-element list
					// under imageUrl.
					parmas.putInt("req_type", 1);
					parmas.putString("title", nick);//必填
					parmas.putString("summary", et_content.getText().toString());//选填
					parmas.putString("targetUrl", "http://www.music.example/ting/");//必填
					ArrayList<String> list = new ArrayList<String>();
					list.add(imageUrl);
					parmas.putStringArrayList("imageUrl", list);
					mTencent.shareToQzone(this, parmas, new BaseUiListener() {
						// The share's answer ({"ret","msg"}) is read as a share, not as a login.
						@Override
						public void onComplete(Object response) {
							new BaseApiListener().doComplete((JSONObject) response);
						}
					});
				}else{
					// With no bound QQ account a login starts instead. Its BaseUiListener only
					// binds the account, so the user has to tap share again to actually post.
					mTencent.login(this, SCOPE, new BaseUiListener());
				}
			}
		} catch (Exception e) {
			// Any exception during setup dismisses the dialog and resets the application's share
			// state.
			if(mProgressDialog!=null){
				mProgressDialog.dismiss();
			}
			LogUtil.d(getClass().getName(), "", e);
			LhbApplication.getInstance().setDaultShareState();	
		}
	}
	
	/**
	 * Image loaded by init and recycled in onDestroy; it is written on the worker thread and read
	 * inside the posted runnable.
	 */
	Bitmap bmp = null;	
    
    /**
     * Posts to the UI thread, hides the dialog and shows base and msg in a long toast; used for a
     * cancelled login and for raw API replies.
     */
    private void showResult(final String base, final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mProgressDialog!=null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				Toast.makeText(
						ShareActivity.this,
						"code:" + base + ", msg:"
								+ msg, Toast.LENGTH_LONG).show();
			}
		});
	}
    
    /**
     * Handles QQ login results: onComplete binds the new token to the server, while onError and
     * onCancel only report.
     */
    private class BaseUiListener implements IUiListener{
    	/**
    	 * Reads expires_in, openid and access_token from the login reply and installs them on
    	 * mTencent before binding. A missing key throws JSONException, which is only logged, so
    	 * nothing is bound.
    	 */
    	protected void doComplete(JSONObject values){	        	
        	try{
        		String expires = values.getString("expires_in");
	        	// Stored scaled by 1000; shareToQQZone divides the factor back out when it reuses
	        	// the account.
	        	long e = Long.parseLong(expires)*1000;
	        	mTencent.setOpenId(values.getString("openid"));
	        	mTencent.setAccessToken(values.getString("access_token"), expires);        	
	        	errorMsg="";
	        	final long expire = e;
	        	// Binding is a network call, so it runs on a new thread; each failure sets
	        	// errorMsg and is shown through showTip.
	        	new Thread() {
					public void run() {
						try {
							Account account = new Account();
							account.setaToken(mTencent.getAccessToken());
							account.setbType(1);
							account.seteTime(expire+"");
							account.setoId(mTencent.getOpenId());
							account.setTpType(4);
							
							LhbApplication.getInstance().getUserApi().bindingAccount(account);
							
							// On success the account is appended to the application's cached list
							// (created when absent), and isShareable lets the next share find it
							// via getAccount(4).
							ArrayList<Account> aList = LhbApplication.getInstance().getAccountList();
							if(aList==null){aList = new ArrayList<Account>();}
							aList.add(account);
							accountList = aList;
							isShareable = true;
							LhbApplication.getInstance().setAccountList(aList);
						} catch (LhbException ex) {
							errorMsg = "分享账号绑定失败:" + ex.getDesc();
							mHandler.post(showTip);
						} catch (IOException ioe) {
							errorMsg="分享账号绑定失败:你的网络不给力，请稍后再试！";
							mHandler.post(showTip);
						} catch (Exception ex) {	
							errorMsg = "分享账号绑定失败:未知错误";
							mHandler.post(showTip);
						}
					}
				}.start();
			}catch(Exception e){
    			LogUtil.d(getClass().getName(), "", e);
    		}
        }      
        
    	/**
    	 * The cast expects a JSONObject; any other response type throws ClassCastException out of
    	 * this callback.
    	 */
    	public void onComplete(Object response) {
    		doComplete((JSONObject) response);
    	}
  
        /**
         * Posted to the UI thread, where it dismisses the dialog and shows the SDK's error code,
         * message and detail.
         */
        public void onError(final UiError e) { 
        	mHandler.post(new Runnable() {
    			@Override
    			public void run() {
    				if(mProgressDialog!=null && mProgressDialog.isShowing()){
    					mProgressDialog.dismiss();
    				}
    				Toast.makeText(
    						ShareActivity.this,
    						"code:" + e.errorCode + ", msg:"
    								+ e.errorMessage + ", detail:"
    								+ e.errorDetail, Toast.LENGTH_LONG).show();
    			}
    		});
        }  
        
        
        public void onCancel(){   
        	showResult("onCancel","");
        }  
    }
    
    //返回值如{"msg":"ok","ret":0}，其中“msg”为ok表示请求成功，其他任何值表示请求失败；“ret”表示返回的错误码。
    private class BaseApiListener implements IRequestListener{
    	
    	/**
    	 * These failure callbacks have empty bodies; only onComplete produces any feedback.
    	 */
    	@Override
    	public void onMalformedURLException(MalformedURLException e) {
    	}

    	@Override
    	public void onHttpStatusException(HttpUtils.HttpStatusException e) {
    	}

    	@Override
    	public void onConnectTimeoutException(ConnectTimeoutException e) {
    	}

    	@Override
    	public void onSocketTimeoutException(SocketTimeoutException e) {
    	}

    	@Override
    	public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException e) {
    	}

    	@Override
    	public void onJSONException(JSONException e) {
    	}

    	@Override
    	public void onIOException(IOException e) {
    	}

    	@Override
    	public void onUnknowException(Exception e) {
    	}
    	
    	/**
    	 * Evaluates a Qzone reply on the UI thread. msg equal to ok means success: toast, report
    	 * through ShareUtil.feedback and close. ret 100015 removes the QQ accounts and logs in
    	 * again; ret 3006, 3034, 3021, 3046 and 3064 only show their own message; any other ret
    	 * shows ret and msg, removes the QQ accounts and logs in again.
    	 */
    	protected void doComplete(final JSONObject response){
    		mHandler.post(new Runnable(){
        		public void run(){
        			try {
        				if(mProgressDialog!=null && mProgressDialog.isShowing()){
        					mProgressDialog.dismiss();
        					}
        				if(!response.isNull("msg") && "ok".equals(response.getString("msg"))){
        					Toast.makeText(ShareActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
        					ShareUtil.feedback(LhbApplication.getInstance().getShareRadio(), LhbApplication.getInstance().getShareItem());			
        					finish();
        				}else{
        					// ret is compared as text; getString turns a numeric 100015 into
        					// "100015", so numeric and string codes both match.
        					if(!response.isNull("ret") && response.getString("ret").equals("100015")){
        						Toast.makeText(ShareActivity.this, "授权信息过期了", Toast.LENGTH_SHORT).show();
        						removeAccount(4);
        						mTencent.login(ShareActivity.this, SCOPE, new BaseUiListener());
        					}else{
        						if(!response.isNull("ret") && response.getString("ret").equals("3006")){
        							Toast.makeText(ShareActivity.this, "分享失败：输入的文字内容信息包含敏感词汇", Toast.LENGTH_SHORT).show();
        						}else{
        							if(!response.isNull("ret") && response.getString("ret").equals("3034")){
        								Toast.makeText(ShareActivity.this, "分享失败：QQ号码由于各种原因（例如发布敏感信息）被限制使用，无法发布内容", Toast.LENGTH_SHORT).show();
        							}else{
        								if(!response.isNull("ret") && response.getString("ret").equals("3021")){
        									Toast.makeText(ShareActivity.this, "分享失败：连续发布相同的内容", Toast.LENGTH_SHORT).show();
        								}else{
        									if(!response.isNull("ret") && response.getString("ret").equals("3046")){
        										Toast.makeText(ShareActivity.this, "分享失败：1秒钟内，分享次数超过2次", Toast.LENGTH_SHORT).show();
        									}else{
        										if(!response.isNull("ret") && response.getString("ret").equals("3064")){
        											Toast.makeText(ShareActivity.this, "分享失败：分享信息里包含有安全漏洞，禁止分享", Toast.LENGTH_SHORT).show();
                								}else{
        											// Also reached when ret is missing; getString then
        											// throws, and the catch below shows the generic
        											// failure.
        											Toast.makeText(ShareActivity.this, "分享失败:"+response.getString("ret")+","+response.getString("msg"), Toast.LENGTH_SHORT).show();	
        											removeAccount(4);
        											mTencent.login(ShareActivity.this, SCOPE, new BaseUiListener());
                								}
        									}
        								}
        							}
        						}
        					}
        				}
        			} catch (Exception e) {
        				// Any exception, such as a reply lacking msg or ret, ends with a plain
        				// failure toast and a reset of the share state.
        				Toast.makeText(ShareActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
        				LogUtil.d(getClass().getName(), "", e);
        				LhbApplication.getInstance().setDaultShareState();
        			}	        	
        		}
        	});   	    	
        }

    	@Override
		public void onComplete(final JSONObject response) {
			// Shows the raw reply in a long toast, then evaluates it; both steps post to the UI
			// thread in that order.
			showResult("IRequestListener.onComplete:", response.toString());
			doComplete(response);
		}	

		
    }
    
    /**
     * 查询已绑定的分享账号列表
     */
    public void queryBindingList(){
    	errorMsg = "";
    	
    	// Reset first, so while a server query is still running every share method does nothing. A
    	// non-empty application cache makes it true at once without any request.
    	isShareable=false;
    	if(LhbApplication.getInstance().getAccountList()!=null && LhbApplication.getInstance().getAccountList().size()>0){
    		isShareable=true;
    		accountList = LhbApplication.getInstance().getAccountList();
    	}else{
    		new Thread() {
    			public void run() {
    				// Replaced with an empty list before the request; on failure it stays empty
    				// and isShareable stays false.
    				accountList = new ArrayList<Account>();
    				try {
    					// The result is not written back to the application cache here, so the
    					// next call with an empty cache queries the server again.
    					accountList = LhbApplication.getInstance().getUserApi().queryBindingAccount();
    					isShareable = true;	
    				} catch (LhbException e) {
    					errorMsg = e.getDesc();
    					mHandler.post(showTip);
    				} catch (IOException e) {
    					errorMsg="你的网络不给力，请稍后再试！";
    					mHandler.post(showTip);
    				} catch (Exception e) {	
    					errorMsg = "未知错误";
    					mHandler.post(showTip);
    				}
    			}
    		}.start();
    	}
    }
    
    /**
     * 获取账号对象
     * @param tpType 第三方类型
     * @return Account
     */
    public Account getAccount(int tpType){
    	Account bindAccount=null;
    	// Refreshes the list first; when the application cache is empty that refresh runs on a
    	// thread, and the loop below does not wait for it. Returns the first account with a
    	// matching tpType and bType 1, or null.
    	queryBindingList();
		if(accountList!=null && accountList.size()>0){
			for(Account account:accountList){
				if(account.getTpType()==tpType && account.getbType()==1){
					bindAccount = account;
					break;
				}
			}
		}
		return bindAccount;
    }
    
    public void removeAccount(int tpType){    	
    	try{
    		// Removes every account of the given tpType whatever its bType, using the iterator so
    		// removal during the walk is allowed; exceptions are only logged.
    		if(accountList!=null && accountList.size()>0){
				Iterator<Account> iterator = accountList.iterator();
				while(iterator.hasNext()){
					if(iterator.next().getTpType()==tpType){
						iterator.remove();
					}
				}
			}
    	}catch(Exception e){
    		LogUtil.d(getClass().getName(), "", e);
    	}
    }

    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	try{
	    	// requestCode 1 goes to the Sina SSO handler and every other code to Tencent; if no QQ
	    	// share has run, mTencent is null and the resulting exception is only logged.
	    	if(requestCode==1){
	    		if (mSsoHandler != null) {
					mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
				}
	    	}else{
	    		mTencent.onActivityResult(requestCode, resultCode, data);
	    	}
    	}catch(Exception e){
    		LogUtil.d(getClass().getName(), "", e);
    	}
	}
    
    /**
     * 分享到新浪微博，未绑定账号时通过SSO方式授权
     */
    public void shareToSina(){
    	try{
	    	// 创建微博实例
	    	if(mWeibo==null){
	        	mWeibo = new WeiboAuth(this, "YOUR_SINA_APP_KEY", "http://uac.app.example", "");
	    	}
	        if(isShareable){
		        // tpType 1 marks the Sina account in this class.
		        Account bindAccount = getAccount(1);
		        if (bindAccount!=null) {
		        	if(mProgressDialog==null){
		        		mProgressDialog = new ProgressDialog(ShareActivity.this);
		        	}
				   	mProgressDialog.setMessage("正在分享中...");
				   	mProgressDialog.show();
	                
	                String expire="";
	 				try{
	 					// Same conversion as the QQ path: eTime divided by 1000, or the fixed
	 					// fallback when it is not a number.
	 					expire=Long.parseLong(bindAccount.geteTime())/1000+"";
	 				}catch(Exception e){
	 					expire="1296000";
	 					LogUtil.d(getClass().getName(), "", e);
	 				}
	                
	                accessToken = new Oauth2AccessToken(bindAccount.getaToken(), expire);
	                StatusesAPI statusesApi = new StatusesAPI(accessToken);
	                // A URL is uploaded by reference. Anything else is treated as a local path and
	                // decoded into a local bitmap, which is separate from the bmp field and is not
	                // recycled in onDestroy.
	                if(imageUrl.startsWith("http")){
	                	statusesApi.uploadUrlText(et_content.getText().toString(), imageUrl, null, null, null, new IShareRequest());
	                }else{
		                Bitmap bmp = BitmapFactory.decodeFile(imageUrl);		                
		                statusesApi.upload(et_content.getText().toString(), bmp, null, null, new IShareRequest());
	                }
		        } else {
		        	// No bound Sina account: SSO authorize starts, and its result arrives through
		        	// onActivityResult and AuthDialogListener.
		        	mSsoHandler = new SsoHandler(ShareActivity.this, mWeibo);
			    	mSsoHandler.authorize(new AuthDialogListener());
		        }
	        }
    	}catch(Exception e){
    		// Any exception also starts authorization and resets the application's share state.
    		mSsoHandler = new SsoHandler(ShareActivity.this, mWeibo);
	    	mSsoHandler.authorize(new AuthDialogListener());
			LogUtil.d(getClass().getName(), "", e);
			LhbApplication.getInstance().setDaultShareState();	
		}
    }	  
    
    /**
     * 微博认证授权回调类。
     * 1. SSO 授权时，需要在 onActivityResult 中调用 SsoHandler#authorizeCallBack 后，
     *    该回调才会被执行。
     * 2. 非 SSO 授权时，当授权结束后，该回调就会被执行。
     * 授权成功后，将账号绑定到服务端。
     */
    class AuthDialogListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
        	// Binding happens only when the token is a valid session; an invalid one produces no
        	// message at all.
        	try{
	            String token = values.getString("access_token");
	            String expires_in = values.getString("expires_in");
	            accessToken = new Oauth2AccessToken(token, expires_in);
	            if (accessToken.isSessionValid()) {
	                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(accessToken.getExpiresTime()));
	                Toast.makeText(ShareActivity.this, "认证成功", Toast.LENGTH_SHORT).show();
	                errorMsg="";
	                
	                new Thread() {
	        			public void run() {
	        				try {
	        					Account account = new Account();
	        					account.setaToken(accessToken.getToken());
	        					account.setbType(1);
	        					account.seteTime(accessToken.getExpiresTime()*1000+"");
	        					// Sina accounts are bound with an empty openid; tpType 1 is what
	        					// getAccount(1) looks for.
	        					account.setoId("");
	        					account.setTpType(1);
	        					
	        					LhbApplication.getInstance().getUserApi().bindingAccount(account);
	        					
	        					ArrayList<Account> aList = LhbApplication.getInstance().getAccountList();
	        					if(aList==null){aList = new ArrayList<Account>();}
	        					aList.add(account);	
	        					accountList = aList;
	        					LhbApplication.getInstance().setAccountList(aList);
	        				} catch (LhbException e) {
	        					errorMsg = "分享账号绑定失败:" + e.getDesc();
	        					mHandler.post(showTip);
	        				} catch (IOException e) {
	        					errorMsg="分享账号绑定失败:你的网络不给力，请稍后再试！";
	        					mHandler.post(showTip);
	        				} catch (Exception e) {	
	        					errorMsg = "分享账号绑定失败:未知错误";
	        					mHandler.post(showTip);
	        				}
	        			}
	        		}.start();
	                
	            }
        	}catch(Exception e){
    			LogUtil.d(getClass().getName(), "", e);
    		}
        }

        @Override
        public void onCancel() {
            // Cancel and error only toast, using the application context.
            Toast.makeText(getApplicationContext(), "Auth cancel", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(getApplicationContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * 微博分享结果回调
     */
    class IShareRequest implements RequestListener {

    	 @Override
         public void onComplete(final String response) {
         	 mHandler.post(new Runnable(){
         		public void run(){
		        	System.out.println("response="+response.toString());
		        	if(mProgressDialog!=null && mProgressDialog.isShowing()){
		  				mProgressDialog.dismiss();
		  			}
		        	Toast.makeText(ShareActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
		        	ShareUtil.feedback(LhbApplication.getInstance().getShareRadio(), LhbApplication.getInstance().getShareItem());
		        	finish();
                }            	
             });         	 
         }

         @Override
         public void onWeiboException(final WeiboException e) {
        	 mHandler.post(new Runnable(){
         		public void run(){
		        	if(mProgressDialog!=null && mProgressDialog.isShowing()){
		  				mProgressDialog.dismiss();
		  			}
		        	System.out.println(e.getMessage()+","+e.getCause());
		        	Toast.makeText(ShareActivity.this, "分享失败："+e.getMessage(), Toast.LENGTH_SHORT).show();
		        	removeAccount(1);
		        	mSsoHandler = new SsoHandler(ShareActivity.this, mWeibo);
			    	mSsoHandler.authorize(new AuthDialogListener());
                }            	
             });
         }
    }
    
    /**
     * Shared by all worker threads: it dismisses the dialog if one exists and shows the current
     * errorMsg through ToastUtil.
     */
    public Runnable showTip= new Runnable(){
		public void run(){	
			if(mProgressDialog!=null){
  				mProgressDialog.dismiss();
  			}			
			ToastUtil.showMessage(ShareActivity.this, errorMsg);
        }
	};	
	
	private void shareToDouban(){
		try{
			// As with the other targets, nothing happens until the account list has loaded.
			if(isShareable){
		        // tpType 5 marks the Douban account.
		        Account bindAccount = getAccount(5);
		        if (bindAccount!=null) {
		        	if(mProgressDialog==null){
		        		mProgressDialog = new ProgressDialog(ShareActivity.this);
		        	}
				   	mProgressDialog.setMessage("正在分享中...");
				   	mProgressDialog.show();               
	                
	                DoubanShuoAttachementObj obj = null;
	                // The attachment holds one image item pointing at imageUrl; with an empty
	                // imageUrl obj stays null and only text is posted.
	                if(imageUrl!=null && imageUrl.length()>0){
	                	obj = new DoubanShuoAttachementObj();
	                	DoubanShuoMediaObj mediaObj = null;
	                	List<DoubanShuoMediaObj> list = new ArrayList<DoubanShuoMediaObj>();
	                	mediaObj = new DoubanShuoMediaObj();
	                	mediaObj.setSrc(imageUrl);
	                	mediaObj.setType("image");
	                	list.add(mediaObj);
	                	obj.setMedias(list);
	                }
	                
		            // The text is trimmed before posting, and the network call runs on
		            // ShareDoubanThread.
		            ShareDoubanThread sdt = new ShareDoubanThread(et_content.getText().toString().trim(),obj,bindAccount.getaToken());
		    	    sdt.start();	    	    
		        } else {
		        	// Without a bound Douban account DoubanAuthActivity opens, with this screen
		        	// left underneath.
		        	Intent i = new Intent();
					i.setClass(this, DoubanAuthActivity.class);
					startActivity(i);
		        }
	        }
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}
	}
	
	/**
	 * 分享线程类
	 */
	class ShareDoubanThread extends Thread {
		private String content;
		private DoubanShuoAttachementObj obj;
		private String token;

		public ShareDoubanThread(String content, DoubanShuoAttachementObj obj,
				String token) {
			this.content = content;
			this.obj = obj;
			this.token = token;
		}

		/**
		 * Posts once and, on IOException, retries exactly once. A second IOException shows the
		 * network message; DoubanException and other errors are reported the same way as on the
		 * first attempt.
		 */
		public void run() {
			try {
				DoubanShuoService dss = new DoubanShuoService();
				boolean isSuccess = dss.postNewStatus(content, obj,
						LhbConstant.DOUBAN_API_KEY, token);
				// A false result from postNewStatus is a plain failure. Success reports feedback
				// and closes the activity.
				if (isSuccess) {
					showSuccessMsg();
				} else {
					showFailMsg();
				}
			} catch (IOException e) {
				LogUtil.d(getClass().getName(), "", e);
				try {
					DoubanShuoService dss = new DoubanShuoService();
					boolean isSuccess = dss.postNewStatus(content, obj,
							LhbConstant.DOUBAN_API_KEY, token);
					if (isSuccess) {
						showSuccessMsg();
					} else {
						showFailMsg();
					}
				} catch (IOException ex) {
					LogUtil.d(getClass().getName(), "", ex);
					errorMsg="你的网络不给力，请稍后再试！";
					mHandler.post(showTip);
				} catch (DoubanException ex) {
					LogUtil.d(getClass().getName(), "", e);
					showDoubanExceptionMsg(ex);
				} catch (Exception ex) {
					LogUtil.d(getClass().getName(), "", ex);
					showUnknownError();
				}
			} catch (DoubanException e) {
				LogUtil.d(getClass().getName(), "", e);
				showDoubanExceptionMsg(e);
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
				showUnknownError();
			}
		}
	}
	
	private void showUnknownError() {
		// These helpers route through errorMsg and showTip, so their toast appears on the UI
		// thread even when called from ShareDoubanThread.
		errorMsg = "未知错误";
		mHandler.post(showTip);
	}
	
	private void showSuccessMsg() {
		ShareUtil.feedback(LhbApplication.getInstance().getShareRadio(), LhbApplication.getInstance().getShareItem());
		errorMsg = "分享成功";
		mHandler.post(showTip);
		// showTip is queued on the handler before finish, so it still runs after the activity
		// starts closing.
		finish();
	}
	
	private void showFailMsg() {
		errorMsg = "分享失败，请稍后再试";
		mHandler.post(showTip);
	}
	
	private void showDoubanExceptionMsg(DoubanException ex) {
		errorMsg = ex.getErrorMsg();
		mHandler.post(showTip);
		// Error code 106 also opens DoubanAuthActivity after the message is queued.
		if (ex.getErrorCode() == 106) {
			Intent i = new Intent();
			i.setClass(ShareActivity.this, DoubanAuthActivity.class);
			startActivity(i);
		}
	}

	@Override	
	public void onDestroy(){
		try{
			// Recycles only the image field loaded by init; the isRecycled check prevents a second
			// recycle.
			if(bmp!=null && !bmp.isRecycled()){
				bmp.recycle();
				bmp = null;
			}
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "", e);
		}
		super.onDestroy();
	}
}
