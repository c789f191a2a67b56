/*
 * Handles one received gift on a background thread. It fetches the gift's details, loads its image
 * from the local cache or the network, and finds out who sent it: first from the value passed in,
 * then from the live engine's user cache, then from a server query, caching any server result. It
 * then adds a gift comment line to the live comments, broadcasts "showGiftAnim" with the image URL
 * when a bitmap was loaded, and records the gift when the live status allows. If no sender is
 * found, it hands the comment to a QueryLiveUserThread through the handler.
 */
package com.lanvaro.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import com.lanvaro.LhbApplication;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.GiftInfo;
import com.lanvaro.picture.utils.MyImageLoader;

public class QueryGiftInfoAndShowThread extends Thread {
	
	private Handler mHandler;
	
	private short giftId;
	private short fromLiveId;
	private LiveUser fromUser;
	private String content;
	private int radioId;
	private Context mContext;

	public QueryGiftInfoAndShowThread(short giftId, short fromLiveId, LiveUser fromUser, int radioId, Context context, Handler handler) {
		this.giftId = giftId;
		this.fromLiveId = fromLiveId;
		this.fromUser = fromUser;
		// Filled in by run() once the gift name is known; the anonymous Runnable below reads it.
		this.content = "";
		this.radioId = radioId;
		this.mContext = context;
		this.mHandler = handler;
	}

	@Override
	public void run() {
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		} catch(Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		try {
			GiftInfo gift = LhbApplication.getInstance().getUserApi().queryGiftInfo(giftId, LhbApplication.getInstance().getUserId(), (short)2);
			Bitmap bmp = null;
			
			String url = null;
			
			if (gift != null) {
				String bigImg = gift.getBigImg();
				String smallImg = gift.getSmallImg();
				// Prefers the small image and falls back to the big one, accepting only values
				// that contain "http".
				if (smallImg != null && smallImg.contains("http")) {
					url = smallImg;
				} else {
					if (bigImg != null && bigImg.contains("http")) {
						url = bigImg;
					}
				}
				if (url != null && url.contains("http")) {
					// Tries the local image cache first, so an image that was shown before needs
					// no network fetch.
					BitmapDrawable drawable = MyImageLoader.getInstance().getBitmapFromLocal(url);
					if(drawable != null) {
						bmp = drawable.getBitmap();
					}
					if (bmp == null) { 
						drawable = MyImageLoader.getInstance().getDrawable(url, 1, -1);
						if(drawable != null) {
							bmp = drawable.getBitmap();
						}
					}
				}
			}
			
	    	// Lookup order: the sender given to the constructor, then the live engine cache (only
	    	// while living), then the user API.
	    	if (fromUser == null) {
	    		if (LhbApplication.getInstance().isLiving()) {
	    			fromUser = LhbApplication.getInstance().getLiveEngine().getCachedUser(fromLiveId);
	    		}
	    		if (fromUser == null) {
	    			fromUser = LhbApplication.getInstance().getUserApi().queryUserByLiveId(radioId, fromLiveId);
	    			if (fromUser != null) {
	    				if (LhbApplication.getInstance().isLiving()) {
	    					LhbApplication.getInstance().getLiveEngine().putUserToCache(fromUser.getLiveId(), fromUser.getUserId(), 
	    							fromUser.getNick(), fromUser.getSex(), fromUser.getPortraitUrl(), fromUser.getPropId(), fromUser.getClientType());
	    				}
	    			}
	    		}
	    	}
			
			// Fallback name used when no gift details came back.
			String giftName = "一个礼物";
			if (gift != null) {
				giftName = "《" + gift.getGiftName() + "》";
			}
	    	
	    	content = "送了" + giftName + "[礼物]";
			long timeStamp = System.currentTimeMillis();
			
			if (fromUser != null) {
				LhbApplication.getInstance().addLiveCommentData(timeStamp, content, fromUser, false, (byte) 2);
			} else {
				// Posted to the handler so that the retry thread is started from the handler's
				// thread; QueryLiveUserThread queries the sender again and delivers the comment as
				// message 11.
				mHandler.post(new Runnable() {
					public void run() {
						Thread qt = new QueryLiveUserThread(fromLiveId, radioId, content, (byte) 2, mHandler);
						qt.start();
					}
				});
			}
			
			// The broadcast carries only the URL; a receiver has to load the image itself, which
			// is likely cached by now.
			if (bmp != null) {
				Intent showGiftIntent = new Intent("showGiftAnim");
				showGiftIntent.putExtra("imgUrl", url);
				mContext.sendBroadcast(showGiftIntent);				
			}
			
			// Recorded only while DJ living or when the live status is 3 or 2; fromUser may still
			// be null at this point.
			if (LhbApplication.getInstance().isDJLiving() || LhbApplication.getInstance().getLiveStatus() == 3 ||
					LhbApplication.getInstance().getLiveStatus() == 2 ) {
				LhbApplication.getInstance().addLiveGiftData(timeStamp, fromUser, gift);
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

}
