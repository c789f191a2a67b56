/*
 * Sends a live-broadcast request on a background thread and reports the result to the handler in a
 * single message. Before the request, it sets the application's live status to 0 for type 2 and to
 * 1 for type 1. On success the message has what 1 and obj set to the Live; on failure it has what
 * 0 and obj set to an error text, with arg1 holding the LhbException id when there is one. arg2
 * always repeats the request type.
 */
package com.lanvaro.util;

import android.os.Handler;
import android.os.Message;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.live.model.Live;

import java.io.IOException;

public class RequestLiveThread extends Thread {

	private Handler mHandler;
	private int userId;
	private int radioId;
	private int type;
	private String password;
	private String liveException;

	private Live liveInfo;
	private Message msg;
	
	public RequestLiveThread(int userId, int radioId, int type, String password, Handler handler) {
		this.userId = userId;
		this.radioId = radioId;
		this.type = type;
		this.password = password;
		msg = new Message();
		mHandler = handler;
	}

	@Override
	public void run() {
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		// The status is set before the network call, so it has already changed even when the
		// request fails.
		if (type == 2) {
			LhbApplication.getInstance().setLiveStatus((byte) 0);
		} else if (type == 1) {
			LhbApplication.getInstance().setLiveStatus((byte) 1);
		}
		try {
			liveInfo = LhbApplication.getInstance().getRadioApi().requestLive(userId, radioId, type, password);
		} catch (IOException e) {
			LogUtil.d(this.getClass().getName(), "", e);
			liveInfo = null;
			liveException = "网络不给力，请稍后再试";
		} catch (LhbException e) {
			// Only this branch sets arg1; for the other failures it keeps the Message default of
			// 0.
			liveException = e.getDesc();
			msg.arg1 = e.getExceptionId();
			liveInfo = null;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
			liveInfo = null;
			liveException = "哎呀，出错了";
		}
		if (liveInfo != null) {
			msg.what = 1;
			msg.obj = liveInfo;
		} else {
			msg.what = 0;
			msg.obj = liveException;
		}
		msg.arg2 = type;
		mHandler.sendMessage(msg);
	}

}
