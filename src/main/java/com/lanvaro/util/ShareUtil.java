/*
 * Sharing helpers. Every WeChat, picture and radio share method only shows a "coming soon" toast
 * through shareNotYet. sendSong checks the current track and then opens SendSongActivity with
 * either a privilege or a user. isCanBeSend applies a per-calendar-day limit, and feedback reports
 * a share action with action code 6.
 */
package com.lanvaro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.activity.SendSongActivity;
import com.lanvaro.model.Feedback;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.Privilege;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ShareUtil {
    private static final int THUMB_SIZE = 150;
    private static final String TAG = "ShareUtil";

    /**
     * Builds a sample text ACTION_SEND intent and asks PackageManager which activities resolve it.
     * Returns true only if one matches both the package and the activity class name, ignoring
     * case. A null or empty result gives false.
     */
    public static boolean isInstalled(Context context, String packageName, String name) {
    	Intent sendIntent = new Intent();
    	sendIntent.setAction(Intent.ACTION_SEND);
    	sendIntent.setType("text/plain");
    	sendIntent.putExtra(Intent.EXTRA_TEXT, "你好");
    	sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    	PackageManager manager = context.getPackageManager();
    	List<ResolveInfo> resInfo = manager.queryIntentActivities(sendIntent, 0);
    	if (resInfo != null) {
    		for (ResolveInfo ri : resInfo) {
    			if (ri.activityInfo.packageName.compareToIgnoreCase(packageName) == 0
    					&& ri.activityInfo.name.compareToIgnoreCase(name) == 0) {
    				return true;
    			}
    		}
    	}
    	return false;
    }

    public static void share(Context context, String packageName, String name, String title, String text)
    {
    	// When the target activity does not resolve, nothing happens at all, not even the toast.
    	if (isInstalled(context, packageName, name)) {
        	String[] extraName = new String[] { Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT };
        	String[] extraTxt = new String[] { title, text };
        	share(context, packageName, name, extraName, extraTxt);
    	}
    }

    public static void shareNotYet(Context context)
    {
    	Toast.makeText(context, "分享功能即将推出，敬请期待，谢谢！", Toast.LENGTH_SHORT).show();
    }

    public static void share(Context context, String packageName, String name, String[] extraName, String[] extraTxt)
    {
    	shareNotYet(context);
    }
    
    public static void tianyiShare()
    {
    }
    
    
    public static void sendToWX (boolean isFriends, Context context, IWXAPI api, RadioInfo radio, int type)
    {
    	shareNotYet(context);
    }
    
    public static void sendToWX (boolean isFriends, Context context, IWXAPI api, String text , String imgUrl)
    {
    	shareNotYet(context);
    }
    
    public static void doWXShare(boolean isFriends, Context context, IWXAPI api, String text , String imgUrl)
    {
    	shareNotYet(context);
    }
    
    public static void doWXShare(boolean isFriends, Context context, IWXAPI api, RadioInfo radio, int type)
    {
    	shareNotYet(context);
    }
    
    /**
     * A type of "img" at 1000 ms gives "img1000"; a null type gives just the millisecond count.
     */
    private static String buildTransaction(final String type)
    {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    public static void shareToWX(Context context, IWXAPI api, String text , String imgUrl)
    {
    	shareNotYet(context);
    }
    
    public static void shareToWX(Context context, IWXAPI api, RadioInfo radio, int type)
    {
    	shareNotYet(context);
    }
    
    private static char HEX_CHARS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'}; 
    // Hex-encodes the bytes of the path, two characters per byte
    private static String encodeUrl(String path)
	{
		StringBuilder urlBuilder = new StringBuilder();
		for(byte b : path.getBytes())
		{
			// Bytes come from the platform default charset; the shift and mask pick the high then
			// low nibble. For example, 'a' (0x61) gives "61", and a negative byte such as -1 gives
			// "FF" because of the mask.
			urlBuilder.append(HEX_CHARS[(b >> 4) & 0xf]).append(HEX_CHARS[b & 0xf]);
		}
		return urlBuilder.toString();
	}
    
    public static void doWXShare(boolean isFriends, Context context, IWXAPI api, RadioInfo radio)
    {
    	shareNotYet(context);
    }
    
    public static void sendToWX(boolean isFriends, Context context, IWXAPI api, RadioInfo radio)
    {
    	shareNotYet(context);
    }
    
    /**
     * Scales a downloaded image to 150 by 150. A null download or any non-IO failure falls back to
     * the app icon, while an IOException is logged and rethrown to the caller.
     */
    private static Bitmap getBitmapFromNet(Context context, String imgUrl) throws IOException
    {
        Bitmap bitmap = null;
        try {
            bitmap = FileUtil.getBitmapFromNet(imgUrl, 1, 10000, 20000);
            if (bitmap != null) {
            	bitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            } else {
            	bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
            }
        } catch (IOException e) {
        	LogUtil.d("ShareUtil", "", e);
        	throw e;
        } catch (Exception e) {
        	LogUtil.d("ShareUtil", "", e);
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		}
        return bitmap;
    }
    
    /**
     * Requires a player engine, playlist and selected track, with the voice player idle; otherwise
     * a toast is shown. Tracks with source type 4 and radios with permission 9 are refused with a
     * toast. A non-null privilege takes precedence, and user is checked for null only when
     * privilege is null.
     */
    public static void sendSong(Context context, final User user, int msgType, final Privilege privilege)
    {
        try {
        	if(LhbApplication.getInstance().getPlayerEngineInterface() != null &&
        			LhbApplication.getInstance().getPlayerEngineInterface().getPlayList() != null &&
        			LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() != null &&
        			!LhbApplication.getInstance().getVoicePlayerInterface().isPlaying()) {
        		PlayListItem item = LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
        		if(item.getSourceType() == 4){
        			Toast.makeText(context, "本地音乐不支持分享", Toast.LENGTH_SHORT).show();
        			return;
        		}
        		if(LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null && 9 == LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPermission()){
        			ToastUtil.showMessage(context, "私密频道不支持分享", Toast.LENGTH_SHORT);
        			return;
        		}

        		Intent intent = new Intent();
        		intent.setClass(context, SendSongActivity.class);
        		if (privilege != null) {
        			intent.putExtra("privilege", privilege);
        		} else {
            		if (user == null) {
            			Toast.makeText(context, "获取用户失败", Toast.LENGTH_SHORT).show();
                		return;
            		}
            		intent.putExtra("user", user);
        		}
        		intent.putExtra("PlayListItem", item);
        		intent.putExtra("msgType", msgType);
        		// Assumes getRadioInfo is non-null; if it is null the exception goes to the catch
        		// below, which logs it and shows a toast.
        		intent.putExtra("radioId", LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getRadioId());
        		context.startActivity(intent);
        	} else {
        		ToastUtil.showMessage(context, "您当前没有播放歌曲，无法将当前播放歌曲送给朋友！", Toast.LENGTH_SHORT);
        	}
		} catch (Exception e) {
	    	LogUtil.d("ShareUtil", "", e);
	    	Toast.makeText(context, "你还没播放歌曲！", Toast.LENGTH_SHORT).show();
		}
    }    
    
    /**
     * Compares calendar days in the default time zone as yyyyMMdd integers. A later day always
     * allows sending. On the same day, sending is allowed only while collectTimes is below
     * dailyLimit: with collectTimes 3 and dailyLimit 3 the result is false, and with 2 it is true.
     */
    public static boolean isCanBeSend(long lastTime, int collectTimes, int dailyLimit)
    {
    	long time = System.currentTimeMillis();
    	SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
    	boolean flag = false;
    	try {
    		 Date curDate2 = new Date(time);
    		 Date lastDate2 = new Date(lastTime);
    		 String curDate3 = simpleDateFormat2.format(curDate2);
    		 String curDate4 = curDate3.replace("-","");
    		 String lastDate3 = simpleDateFormat2.format(lastDate2);
    		 String lastDate4 = lastDate3.replace("-", "");
    		 // The digit difference is not a day count across month ends, but only whether it
    		 // reaches 1 matters. A lastTime in the future gives a negative value and is handled
    		 // like the same day.
    		 int timeInterval = Integer.valueOf(curDate4) - Integer.valueOf(lastDate4);
    		 if(timeInterval < 1){
    			 if(collectTimes < dailyLimit) {
        			flag = true;
    			 }
    		 }else{
    			flag = true;
    		 }
		} catch (Exception e) {
			
		}
		// Stays false if formatting or parsing throws.
		return flag;
    }
    
    /**
     * Sends action 6 with the current playback position, and uses id 0 for a null radio or item.
     * Any failure, such as a missing player engine, is logged and the report is dropped.
     */
    public static void feedback(RadioInfo radio, PlayListItem item)
    {
        try {
    		Feedback feedback = new Feedback();
    		feedback.setAction(6);
    		feedback.setPlayedTime(LhbApplication.getInstance().getPlayerEngineInterface().getCurrentPosition());
    		if (radio != null) {
    			feedback.setRadioId(radio.getRadioId());
    		} else {
    			feedback.setRadioId(0);
    		}
    		if (item != null) {
        		feedback.setTrackId(item.getTrackId());
    		} else {
        		feedback.setTrackId(0);
    		}
    		feedback.setPreTrackId(0);
    		feedback.setUserId(LhbApplication.getInstance().getUserId());
    		LhbApplication.getInstance().reportUserAction(feedback);
    	} catch (Exception e) {
        	LogUtil.d("ShareUtil", "", e);
    	}
    }
    
    public static void shareThePic(Activity mContext, String text, String imgUrl) {
		shareNotYet(mContext);
    }
    
    public static void shareTheRadio(Activity mContext, RadioInfo radio) {
    	shareNotYet(mContext);
    }
}
