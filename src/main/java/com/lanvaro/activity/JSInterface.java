/*
 * Exposes methods annotated for WebView JavaScript. Page script uses them to read device and user
 * details held by the LhbApplication singleton and to drive the hosting PrivateWebviewActivity:
 * sharing, finishing, the progress bar and page reloads. Script also reports login results through
 * them. The login callbacks share the timestamp4Login and random4Login pair: when it is empty they
 * fetch it through queryLoginPageInfo, then store a "key" setting built from that pair and a fixed
 * suffix, and pass the parsed identity to setNickNameToLocal. setTheActivity must run before
 * script calls any method that uses theActivity, because that field starts out null.
 */
package com.lanvaro.activity;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.model.AdvItem;
import com.lanvaro.model.LoginInfo;
import com.lanvaro.model.User;
import com.lanvaro.util.ActivityUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.LoginCheckUtil;
import com.lanvaro.util.SecureUtil;
import com.lanvaro.util.Signature;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSInterface {
	
	/**
	 * Host activity set through setTheActivity; every UI action, broadcast and nickname save below
	 * goes through it.
	 */
	private PrivateWebviewActivity theActivity;
	/**
	 * Login pair set by the constructor or, when the timestamp is empty, by queryLoginPageInfo on
	 * the first login callback; once set it is reused for later key saves.
	 */
	private String timestamp4Login;
	private String random4Login;
	/**
	 * Set to true only after a successful autoLogin; from then on getBackData saves the nickname
	 * only for registration replies (isReg "1").
	 */
	private boolean isLogin;
	
	public void setTheActivity(PrivateWebviewActivity theActivity) {
		this.theActivity = theActivity;
	}
	
	/**
	 * The first argument becomes the timestamp and the second the random value.
	 */
	public JSInterface(String t, String r){
		this.random4Login = r;
		this.timestamp4Login = t;
	}
	
	@android.webkit.JavascriptInterface
	public String getBuild(){
		return theActivity.getBuild();
	}
	
	@android.webkit.JavascriptInterface
	public void shouldLogin(){
		// Only sets the application-wide flag; nothing here opens a login screen.
		LhbApplication.getInstance().setShouldLogin(true);
	}
	
	/**
	 * 分享
	 */
	@android.webkit.JavascriptInterface
	public void getBackData(String desc) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain"); 
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "邀请赚积分");
        shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
        // The page supplies only the body text; the subject is fixed and the chooser is titled
        // with the activity title.
        theActivity.startActivity(Intent.createChooser(shareIntent, theActivity.getTitle())); 
	}
	
	@android.webkit.JavascriptInterface
	public void getBackData(String otherId, String weiboType, String nickName,
			String userId, String isReg, String keySeed) {
		// userId stays 0 when it is null, empty or not a number: "abc" is logged and ignored,
		// while "42" gives 42.
		int uId = 0;
		if(userId != null){
			try{
				if(userId.length()>0){
					uId = Integer.valueOf(userId);
				}
			}catch(Exception ee){
				LogUtil.d(this.getClass().getName(), "", ee);
			}
		}
		
		if("1".equals(isReg)){
			if(keySeed != null && keySeed.length()>0){
            	try{
            		// The login pair is fetched only when the timestamp is missing; a failed fetch
            		// is logged and leaves it empty, so no key is saved.
            		if(timestamp4Login==null || timestamp4Login.length()==0){
            			LoginInfo loginInfo = LhbApplication.getInstance().getUserApi().queryLoginPageInfo();
						timestamp4Login = loginInfo.getTimestamp4Login();
						random4Login = loginInfo.getRandom4Login();
            		}
            	}catch(Exception ee){
            		LogUtil.d(this.getClass().getName(), "", ee);
            	}
            	if(timestamp4Login!=null && timestamp4Login.length()>0){
    			// The key is the timestamp, random value, keySeed and fixed suffix joined in that
    			// order; a null random value is appended as the text "null" by StringBuilder.
    			LhbApplication.getInstance().getDatabaseInterface().addSetting("key", new StringBuilder(String.valueOf(timestamp4Login)).append(random4Login).append(keySeed).append("NSlTwmOTd1O9qS6r+s/NdB0MXj/cEfn5xpNN4ot7bGyG77PiMlS7KDmVRStS/BZE8rdfCPd9Tl6BkhgK6Pqb0Q==").toString());
    			LogUtil.s("getBackData key saved");
            	}
			}
    	}
		
		// After autoLogin succeeds, plain third-party replies are ignored and only registrations
		// still reach setNickNameToLocal.
		if(!isLogin || "1".equals(isReg)){
			theActivity.setNickNameToLocal(otherId, uId, nickName, weiboType, isReg);
		}
	}
	
	/**
	 * 登录返回数据
	 */
	@android.webkit.JavascriptInterface
	public void loginReturn(String loginStr){
		// Uses the same lazy fetch of the login pair as getBackData.
		try{
    		if(timestamp4Login==null || timestamp4Login.length()==0){
    			LoginInfo loginInfo = LhbApplication.getInstance().getUserApi().queryLoginPageInfo();
				timestamp4Login = loginInfo.getTimestamp4Login();
				random4Login = loginInfo.getRandom4Login();
    		}
    	}catch(Exception ee){
    		LogUtil.d(this.getClass().getName(), "", ee);
    	}
		try{
			// Unlike getBackData, this key has no seed part, only the timestamp, random value and
			// suffix. It is written before the JSON is parsed, so it is saved even when loginStr
			// is malformed.
			if(timestamp4Login!=null && timestamp4Login.length()>0)
			LhbApplication.getInstance().getDatabaseInterface().addSetting("key", new StringBuilder(String.valueOf(timestamp4Login)).append(random4Login).append("NSlTwmOTd1O9qS6r+s/NdB0MXj/cEfn5xpNN4ot7bGyG77PiMlS7KDmVRStS/BZE8rdfCPd9Tl6BkhgK6Pqb0Q==").toString());
			// The reply arrives URL-encoded and is decoded with the platform default charset
			// before parsing; any failure is logged and skips the nickname save.
			JSONObject jsonObject = new JSONObject(URLDecoder.decode(loginStr));
			String ThirdPartyType = null;
			String ThirdPartyId = null;
			String NickName = null;
			// Missing or null fields stay null, and UserId stays 0 when it is missing, empty or
			// not numeric, so setNickNameToLocal can receive partial data.
			int UserId = 0;
			String IsReg = null;
			if(!jsonObject.isNull("TPType")){
				ThirdPartyType = jsonObject.getString("TPType");
			}
			if(!jsonObject.isNull("IsReg")){
				IsReg = jsonObject.getString("IsReg");
			}
			if(!jsonObject.isNull("UserId")){
				try{
					if(jsonObject.getString("UserId").length()>0){
						UserId = Integer.valueOf(jsonObject.getString("UserId"));
					}
				}catch(Exception e){
					LogUtil.d(this.getClass().getName(), "", e);
				}
			}
			if(!jsonObject.isNull("TPId")){
				ThirdPartyId = jsonObject.getString("TPId");
			}
			if(!jsonObject.isNull("NickName")){
				NickName = jsonObject.getString("NickName");
			}
			theActivity.setNickNameToLocal(ThirdPartyId, UserId, NickName, ThirdPartyType, IsReg);
		}catch (Exception e){
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
	
	@android.webkit.JavascriptInterface
	public void toRegistUrl(){
		// Runs the activity's load runnable through its handler instead of on the calling bridge
		// thread.
		theActivity.getHandler().post(theActivity.getLoadUrl());
	}
	@android.webkit.JavascriptInterface
	public void cancelThis(){
		theActivity.finish();
		// Passing zero resources right after finish closes the page with no transition animation.
		theActivity.overridePendingTransition(0, 0);
	}
	@android.webkit.JavascriptInterface
	public void processClick(String str){
		try{
			// All four fields are required: a missing tType, content, target or cType throws
			// JSONException, which is logged, and no click is processed. The content value is
			// stored as the item's image URL.
			JSONObject advObj = new JSONObject(str);
			AdvItem tmpAdv = new AdvItem();
			tmpAdv.setActionType(advObj.getInt("tType"));
			tmpAdv.setImageUrl(advObj.getString("content"));
			tmpAdv.setTarget(advObj.getString("target"));
			tmpAdv.setTargetType(advObj.getInt("cType"));
			ActivityUtil.processAdvClick(tmpAdv, theActivity);
        }catch(Exception e){
        	LogUtil.e("", "", e);
        }
	}
	@android.webkit.JavascriptInterface
	public String getParam(){
		// Joins IMSI, version and device model with "#" and adds a trailing "#1"; for example,
		// values A, B and C give "A#B#C#1".
		return LhbApplication.getInstance().getImsi()+"#"+LhbApplication.getInstance().getVersion()+"#"+Build.MODEL+"#1";
	}
	@android.webkit.JavascriptInterface
	public void webPrint(String msg){
		try{
			Toast.makeText(theActivity, msg, Toast.LENGTH_LONG).show();
		}catch(Exception e){
			LogUtil.e("", "", e);
		}
	}
	@android.webkit.JavascriptInterface
	public String AESEncrypt(String str, String url) {
		String returnStr = "";
		try{
			// The key is derived from the url argument; any failure is swallowed and the caller
			// gets an empty string.
			byte[] key = SecureUtil.calcKey(url);
			returnStr = SecureUtil.encryptToBase64(str, key);
		}catch(Exception e){			
		}
		return returnStr;
	}
	@android.webkit.JavascriptInterface
	public String getSignature(String url, String urlForKye){
		// The key comes from urlForKye while the signature covers url; exceptions are not caught
		// here.
		byte[] key = SecureUtil.calcKey(urlForKye);
		return Signature.getSignature(url, key);
	}
	@android.webkit.JavascriptInterface
	public void chgPwdSuccess(String pwd){
		// Keeps the first 19 characters of the stored key; a stored value shorter than that makes
		// substring throw, so the new key is not written.
		String tr = LhbApplication.getInstance().getDatabaseInterface().queryStringSetting("key").substring(0, 19);
		// The new key is that prefix, the password in upper case and the fixed suffix; for
		// example, prefix P and password "abc" give P + "ABC" + suffix.
		LhbApplication.getInstance().getDatabaseInterface().addSetting("key", new StringBuilder(tr).append(pwd.toUpperCase()).append("NSlTwmOTd1O9qS6r+s/NdB0MXj/cEfn5xpNN4ot7bGyG77PiMlS7KDmVRStS/BZE8rdfCPd9Tl6BkhgK6Pqb0Q==").toString());
	}
	@android.webkit.JavascriptInterface
	public String getSignature(String url) {
		// Signs with a null key, unlike the two-argument overload that derives one.
		return Signature.getSignature(url, null);
	}
	@android.webkit.JavascriptInterface
	public String getModel(){
		return Build.MODEL;
	}
	
	@android.webkit.JavascriptInterface
	public String getUserId(){
		// Appending "" hands the numeric id to script as text.
		return LhbApplication.getInstance().getUserId()+"";
	}
	
	@android.webkit.JavascriptInterface
	public String getImsi(){
		return LhbApplication.getInstance().getImsi();
	}
	
	@android.webkit.JavascriptInterface
	public String getSource(){
		return LhbApplication.getInstance().getSource();
	}
	
	@android.webkit.JavascriptInterface
	public String getA1(){
		return LhbApplication.getInstance().getImsi();
	}
	@android.webkit.JavascriptInterface
	public String getA3(){
		return LhbApplication.getInstance().getMAC();
	}
	@android.webkit.JavascriptInterface
	public String getA4(){
		return LhbApplication.getInstance().getSimSerialNumber();
	}
	@android.webkit.JavascriptInterface
	public String getA2(){
		return LhbApplication.getInstance().getRingImsi();
	}
	@android.webkit.JavascriptInterface
	public String getVesion(){
		return LhbApplication.getInstance().getVersion();
	}
	@android.webkit.JavascriptInterface
	public String getDeviceType(){
		return Build.MODEL;
	}
	@android.webkit.JavascriptInterface
	public String getSession(){
		// Returns an empty string rather than null when no user is logged in.
		return LhbApplication.getInstance().getCurrentUser()==null?"":LhbApplication.getInstance().getCurrentUser().getSessionId();
	}
	@android.webkit.JavascriptInterface
	public String clientType(){
		return "1";
	}
	/**自动登录*/
	@android.webkit.JavascriptInterface
	public void autoLogin(String loginStr) {
		try{
			String otherCountId = "";
			String otherCountType = "";
			JSONObject jsonObject = new JSONObject(loginStr);
			if(!jsonObject.isNull("userType")){
				otherCountType = jsonObject.getString("userType");
			}
			if(!jsonObject.isNull("otherId")){
				otherCountId = jsonObject.getString("otherId");
			}
			LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", otherCountId);
			LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", otherCountType);
			// The ids are stored as settings before any attempt. login2 is called a second time
			// when the first result is null or has no user name.
			User user = LhbApplication.getInstance().getUserApi().login2(otherCountId, otherCountType, LhbApplication.getInstance().getImsi(), 1);
			if(user==null || user.getUserName()==null){
				user = LhbApplication.getInstance().getUserApi().login2(otherCountId, otherCountType, LhbApplication.getInstance().getImsi(), 1);
			}
			if(user!=null && user.getUserName()!=null){
				LhbApplication.getInstance().setPersonalRadioList(null);
				LhbApplication.getInstance().setUser(user);
	    		isLogin = true;
			}
			// The weibo_count broadcast is sent even when both attempts fail; loginUserId is added
			// only when login2 returned a user, even one without a user name.
			Intent intent = new Intent("weibo_count");
			if(user!=null){
				intent.putExtra("loginUserId", theActivity.getBeforeLoginUserId());
			}
	        theActivity.sendBroadcast(intent);
		}catch(Exception e){
			LogUtil.d(this.getClass().getName(), "", e);
    	}
	}
	@android.webkit.JavascriptInterface
	public void showProgressBar2(){
		try{
			new Thread() {
				@Override
				public void run() {					
					// Visibility changes inside a runnable posted to the activity's handler, so
					// the view is touched on that handler's thread; a missing progress bar is
					// ignored.
					theActivity.getHandler().post(new Runnable() {
						@Override
						public void run() {
							if(theActivity.getProgressbar()!=null){
								theActivity.getProgressbar().setVisibility(View.VISIBLE);
							}	
						}
					});
				}
			}.start();
		}catch(Exception e){
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
	@android.webkit.JavascriptInterface
	public void hideProgressBar2(){
		try{
			new Thread() {
				@Override
				public void run() {					
					theActivity.getHandler().post(new Runnable() {
						@Override
						public void run() {
							if(theActivity.getProgressbar()!=null){
								theActivity.getProgressbar().setVisibility(View.GONE);
							}	
						}
					});
				}
			}.start();
		}catch(Exception e){
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
	@android.webkit.JavascriptInterface
	public void sendBrocast(String intent){
		// Page script picks the action string, and the broadcast carries no extras.
		theActivity.sendBroadcast(new Intent(intent));
	}
	@android.webkit.JavascriptInterface
	public boolean isLoginUser(){
		return LoginCheckUtil.isRegisterUser();
	}
	@android.webkit.JavascriptInterface
	public int getDisplayWidth(){
		return LhbApplication.getInstance().getDisplayWidth();
	}
	@android.webkit.JavascriptInterface
	public int getDisplayHeight(){
		return LhbApplication.getInstance().getDisplayHeight();
	}
	@android.webkit.JavascriptInterface
	public boolean isEmulator() {
		return theActivity.isEmulator();
	}
	@android.webkit.JavascriptInterface
	public void doReply(String str1, String str2) {
	}
	@android.webkit.JavascriptInterface
	public void share(String shareStr){
		try{
			JSONObject jsonObject = new JSONObject(shareStr);
			//shareMsg	String
			//shareImgList[{imageUrl}]
			StringBuilder msg = new StringBuilder();
			// The message text comes first, then each imageUrl after a space; for example, "hi"
			// with images a and b gives "hi a b".
			if(!jsonObject.isNull("shareMsg")){
				msg.append(jsonObject.getString("shareMsg"));
			}
			if(!jsonObject.isNull("shareImgList")){
				JSONArray shareImgList = jsonObject.getJSONArray("shareImgList");
				if(shareImgList!=null && shareImgList.length()>0){
					for(int i=0; i<shareImgList.length(); i++){
						JSONObject imodel = (JSONObject)shareImgList.get(i);
						msg.append(" ").append(imodel.get("imageUrl"));
					}
				}
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain"); 
	        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
	        shareIntent.putExtra(Intent.EXTRA_TEXT, msg.toString());
	        // Any parse or cast failure above is silently dropped, and no chooser opens.
	        theActivity.startActivity(Intent.createChooser(shareIntent, theActivity.getTitle()));
		}catch(Exception e){			
		}
	}
	@android.webkit.JavascriptInterface
	public String getRI(){
		return LhbApplication.getInstance().getRingImsi();
	}
	@android.webkit.JavascriptInterface
	public String getUser() {
		// Returns an empty string when no user is logged in, otherwise the User object's toString
		// text.
		return LhbApplication.getInstance().getCurrentUser()==null?"":LhbApplication.getInstance().getCurrentUser().toString();
	}
}
