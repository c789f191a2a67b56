/*
 * Looks up a live user by radio id and live id on a background-priority thread. If found, the
 * user, the comment text and the message type are sent to the handler as a CommentUser in a
 * message with what 11. Nothing is sent when the lookup returns null or throws.
 */
package com.lanvaro.util;

import android.os.Handler;
import android.os.Message;

import com.lanvaro.LhbApplication;
import com.lanvaro.live.model.CommentUser;
import com.lanvaro.live.model.LiveUser;

public class QueryLiveUserThread extends Thread {
	
	private short liveId;
	private int radioId;
	private String text;
	private byte type;
	private Handler mHandler;

	public QueryLiveUserThread(short liveId, int radioId, String text, byte type,Handler handler) {
		this.liveId = liveId;
		this.radioId = radioId;
		this.text = text;
		this.type = type;
		this.mHandler = handler;
	}

	@Override
	public void run() {
		try {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		try {
			LiveUser user = LhbApplication.getInstance().getUserApi()
					.queryUserByLiveId(radioId, liveId);
			if (user != null) {
				Message msg = new Message();
				msg.what = 11;
				CommentUser cUser = new CommentUser();
				cUser.setComment(text);
				cUser.setUser(user);
				cUser.setMsgType(type);
				msg.obj = cUser;
				mHandler.sendMessage(msg);
			}

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

}
