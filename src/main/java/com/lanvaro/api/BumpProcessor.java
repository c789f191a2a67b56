/*
 * Watches the accelerometer for a phone-bump gesture and, once one is detected, stops the sensor
 * and sends the current track to the server on a background thread. A match builds share items and
 * shows a share dialog on the handler's thread. Other outcomes wait and then re-register the
 * sensor. Each state change goes into the static listState queue and a log runnable is posted to
 * the handler. The volatile mIsLastBumpEnd flag lets only one request run at a time, and
 * mDestroyed stops the sensor from being restarted once onDestory has run. Callers construct the
 * processor, call run to start detection, and call onDestory to stop it.
 */
package com.lanvaro.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.Toast;

import com.lanvaro.BumpConstant;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.dialog.BumpShareDialog;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.ShareItem;
import com.lanvaro.model.bump.BumpReq;
import com.lanvaro.model.bump.BumpRes;
import com.lanvaro.model.bump.Candidate;
import com.lanvaro.util.AddressBookUtil;
import com.lanvaro.util.BumpDetector;
import com.lanvaro.util.HardwareInfo;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 碰一碰处理类
 */
public class BumpProcessor {

	// 应用唯一碰一碰状态列表
	public static LinkedBlockingQueue<Integer> listState;

	// 碰撞动作检测器
	private BumpDetector mBumpDetector;
	// 上下文
	private Context mContext;
	// 碰一碰接口类
	private IBumpApi mBumpApi;
	// 传感器变化监听器
	private SensorEventListener mSel;

	// 成功时显示结果
	private ArrayList<ShareItem> mBumpResult = null;

	/**
	 * Written by ThreadRequestBump, then read by setResult and by the success dialog on the
	 * handler's thread.
	 */
	private BumpRes mBumpRes;

	// UI线程Handler
	private Handler mHandler;
	// 防止在上次未结束之前，又开始
	volatile boolean mIsLastBumpEnd = true;
	// 已销毁后不再启动传感器
	private volatile boolean mDestroyed = false;

	/**
	 * The handler receives every posted runnable, dialogs and toasts included, so it has to belong
	 * to a thread that can show UI. Each construction replaces the static state queue.
	 */
	public BumpProcessor(Context context, final Handler hand) {
		mContext = context;
		mHandler = hand;
		// 初始化碰一碰接口
		mBumpApi = new BumpApiImpl();
		// 初始化碰一碰处理
		mBumpDetector = new BumpDetector();
		// 初始化状态队列
		listState = new LinkedBlockingQueue<Integer>();
	}

	/**
	 * States are only added to the queue here. mBumpMessage logs the head with peek and does not
	 * remove it.
	 */
	private void setState(int state) {
		LogUtil.d("BUMP", "BumpProcessor.setState()" + state);
		listState.add(state);
		mHandler.post(mBumpMessage);
	}

	public void run() {
		mDestroyed = false;
		prepareSensor();
	}

	/**
	 * Locking on this shares the monitor with startSensor, so a restart from the request thread
	 * cannot register the listener after mDestroyed has been set.
	 */
	public void onDestory() {
		synchronized (this) {
			mDestroyed = true;
			stopSensor();
		}
		// 广播,重新开始摇一摇检测
		Intent intent = new Intent("start_shake_dect");
		LhbApplication.getInstance().sendBroadcast(intent);
	}

	/**
	 * The listener is created once and reused, so stopSensor always unregisters the same instance
	 * that startSensor registered.
	 */
	private void prepareSensor() {
		// 准备Sensor
		if (mSel == null) {
			// 重力传感器变化监听器 ：如果重力变化很大，就发起碰一碰申请
			mSel = new SensorEventListener() {
				@Override
				public void onSensorChanged(SensorEvent e) {
					sensorChanged(e);
				}

				@Override
				public void onAccuracyChanged(Sensor s, int accuracy) {
				}
			};
		}
		// 启动传感器
		startSensor();
	}

	private Long lastBumpActionTime = new Long(0);

	private synchronized void sensorChanged(SensorEvent e) {
		if (mBumpDetector.isBumpAction(e)) {
			// 防止快速的触发事件
			synchronized (lastBumpActionTime) {
				// 单位纳秒，1毫秒=1,000,000纳秒
				boolean isTimeEnough = e.timestamp - lastBumpActionTime > 2250000L ? true : false;
				LogUtil.d("BUMP", "BumpProcessor.prepareSensor:isTimeEnough=" + isTimeEnough + ",isLastBumpOk="
						+ mIsLastBumpEnd);
				// The gate closes here and opens again only when ThreadRequestBump finishes or
				// varifyBump fails.
				if (isTimeEnough && mIsLastBumpEnd) {
					mIsLastBumpEnd = false;
					// The VibrateThread is posted as a Runnable, so its run method executes on the
					// handler's thread and no new thread is started.
					mHandler.post(new VibrateThread(VibrateThread.TYPE_SHORT));
					// 检测到碰手机动作,停止传感器
					stopSensor();
					// 开始请求后台服务器
					varifyBump();
					// 记录最近一次发起碰一碰申请的时间
					lastBumpActionTime = e.timestamp;
				}
			}
		}
	}

	/**
	 * Needs mBumpRes to hold a non-null candidate array, which analyBumpRes has already checked. A
	 * name is chosen in this order: a non-blank nick, then an address-book name looked up by
	 * phone, then the user id. For example, a blank nick with no matching contact and user id 42
	 * is shown as "42".
	 */
	private void setResult() {
		// 选择分享信息展示.
		mBumpResult = new ArrayList<ShareItem>();
		Candidate[] cands = mBumpRes.getCandidate();
		for (int i = 0; i < cands.length; i++) {
			Candidate cand = cands[i];
			
			ShareItem shareItem = new ShareItem();
			PlayListItem item = new PlayListItem();
			item.setTrackId(cand.getMusicId());
			item.setTitle(cand.getMusicName());
			item.setCreator(cand.getSinger());
			item.setSmallImageUrl(cand.getImageUrl());
			shareItem.setItem(item);
			shareItem.setSharerId(cand.getBumpId());
			shareItem.setSharerTel(cand.getPhone());

			String dispName = null;
			if (cand.getNick() != null && !cand.getNick().trim().equals(""))
				dispName = cand.getNick();
			else {
				// 假如和地址薄有关系的话就去地址簿按号码查名字。
				if (cand.getPhone() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
					dispName = AddressBookUtil.queryNameByTel(mContext, cand.getPhone());
				// 和地址薄没有关系的话就用UserId做显示
				if (dispName == null || dispName.trim().equals(""))
					dispName = String.valueOf(cand.getUserId());
			}
			shareItem.setSharerName(dispName);

			LogUtil.d("BUMP", "setResult,phone=" + cand.getPhone());
			mBumpResult.add(shareItem);
		}
	}

	// 测试发请求
	private BumpReq getTestBumpReq() {
		// Fills the request from hardware info plus fixed track strings, and reads nothing from
		// the player state.
		BumpReq req = new BumpReq();
		req.setEndTime(System.currentTimeMillis());
		req.setCellId(HardwareInfo.getCellId(mContext));
		req.setClientIP(HardwareInfo.getWifiInfo(mContext, 2));
		int musicId = (int) Math.random() * 10000;
		String musicName = "Bump_Music_Name_" + musicId;
		String singer = "Bump_Singer";
		String imageUrl = "http://bump.com";
		req.setImageUrl(imageUrl);
		req.setMusicId(musicId);
		req.setMusicName(musicName);
		req.setSinger(singer);
		req.setWifiAPMac(HardwareInfo.getWifiInfo(mContext, 1));
		return req;
	}

	// 填充请求
	private BumpReq initBumpReq() {
		// A null radio info, play list or selected track makes this method throw, and varifyBump
		// catches the exception.
		BumpReq req = new BumpReq();
		// endTime is the wall-clock time in milliseconds when the request is built, not when the
		// sensor event arrived.
		req.setEndTime(System.currentTimeMillis());
		req.setCellId(HardwareInfo.getCellId(mContext));
		req.setClientIP(HardwareInfo.getIPAddress());
		req.setRadioId(LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getRadioId());
		PlayListItem currentSong = LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList()
				.getSelectedTrack();

		String musicName = currentSong.getTitle();
		String singer = currentSong.getCreator();
		String imageUrl = currentSong.getSmallImageUrl();
		int musicId = currentSong.getTrackId();
		
		req.setImageUrl(imageUrl);
		req.setMusicId(musicId);
		req.setMusicName(musicName);
		req.setSinger(singer);
		req.setWifiAPMac(HardwareInfo.getWifiInfo(mContext, 1));
		LogUtil.d("BUMP", "BumpProcessor.getBumpReq.req=" + req.getClientIP());
		return req;
	}

	/**
	 * Registration is refused when no listener exists or the processor is destroyed. In that case
	 * STATE_EXCEPTION is queued. It is called from the sensor path and from the request thread.
	 */
	private synchronized boolean startSensor() {
		LogUtil.d("BUMP", "start sensor.");
		boolean ret;
		if (mSel != null && !mDestroyed) {
			SensorManager sensorMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// 设置 Sensor采样频率SENSOR_DELAY_GAME=20ms
			ret = sensorMgr.registerListener(mSel, sensor, SensorManager.SENSOR_DELAY_GAME);
			// 启动传感器成功
			setState(BumpConstant.STATE_BUMP_DETECTING);
		} else {
			ret = false;
			setState(BumpConstant.STATE_EXCEPTION);
		}
		return ret;
	}

	public void stopSensor() {
		LogUtil.d("BUMP", "stop sensor.");
		if (mSel != null) {
			SensorManager sensorMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			sensorMgr.unregisterListener(mSel);
		}
	}

	/**
	 * 发api请求
	 */
	private void varifyBump() {
		// Runs inside sensorChanged after the sensor has stopped. If building the request throws,
		// the sensor restarts and the gate opens again straight away, with no request sent.
		try {
			// 检测到碰手机动作，正在准备请求
			setState(BumpConstant.STATE_BUMP_DETECTED);
			BumpReq bumpReq = initBumpReq();
			// 请求发送，正在和后台连接
			setState(BumpConstant.STATE_BUMP_VARIFYING);
			ThreadRequestBump threadRequestBump = new ThreadRequestBump(bumpReq);
			// The HTTP call in requestBump runs on this separate thread, not in the sensor
			// callback.
			threadRequestBump.start();
			LogUtil.d("BUMP", "threadRequestBump running.");
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
			startSensor();
			mIsLastBumpEnd = true;
		}
	}

	/**
	 * 分析api返回结果
	 */
	private boolean analyBumpRes(BumpRes res) {
		// Returns true only when the response exists, its bump id is positive, and its candidate
		// array is non-null. An empty array still counts as success. For example, bumpId 0 is
		// logged as an error and gives false.
		boolean ret = false;
		if (res != null) {
			StringBuilder sb = new StringBuilder();
			if (res.getBumpId() > 0) {
				int miBumpId = res.getBumpId();
				sb.append("bumpId=").append(miBumpId);
				if (res.getCandidate() != null) {
					Candidate[] cands = res.getCandidate();
					sb.append(getCandidates(cands));
					ret = true;
				}
			} else
				sb.append("handleBumpRes,Exception!bumpid error.bumpid=" + res.getBumpId());
			LogUtil.d("BUMP", "handleBumpRes:" + sb.toString());
		} else
			LogUtil.d("BUMP", "handleBumpRes,BumpRes is null.");
		return ret;
	}

	/**
	 * Builds a debug string only, with one "No.i" segment for each candidate and the phone left
	 * out when it is null.
	 */
	private StringBuilder getCandidates(Candidate[] cands) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cands.length; i++) {
			Candidate cand = cands[i];
			sb.append("No.").append(i).append(",bumpId=").append(cand.getBumpId());
			if (cand.getPhone() != null)
				sb.append(", phone=").append(cand.getPhone());
			sb.append(", musicId=").append(cand.getMusicId());
			sb.append(", title=").append(cand.getMusicName());
			sb.append(", singer=").append(cand.getSinger());
			sb.append(", imageUrl=").append(cand.getImageUrl());
		}
		return sb;
	}

	/**
	 * mContext must be an Activity for the cast. A failed cast or a failed dialog is logged and
	 * not rethrown.
	 */
	Runnable mBumpSuccess = new Runnable() {
		@Override
		public void run() {
			try {
				BumpShareDialog bumpShareDialog = new BumpShareDialog((Activity) mContext, mBumpResult, mBumpRes);
				bumpShareDialog.setTitle("碰碰乐-对方可能在听:");
				bumpShareDialog.show();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	
	

	Runnable mBumpFail = new Runnable() {
		@Override
		public void run() {
			try {
				// The long toast is shown from the context passed in. Exceptions are only logged.
				Toast.makeText(mContext, "碰撞无法匹配，请重新尝试", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	Runnable mBumpMessage = new Runnable() {
		@Override
		public void run() {
			try {
				LogUtil.d("BUMP", "mBumpMessage.run.BumpProcessor.state=:" + listState.peek());
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * TYPE_SHORT vibrates once for 100 ms. TYPE_TWICE uses the pattern off 100, on 100, off 100,
	 * on 350, and -1 means no repeat.
	 */
	class VibrateThread extends Thread {
		public static final int TYPE_SHORT = 1;
		public static final int TYPE_TWICE = 2;
		private int mType = -1;

		VibrateThread(int type) {
			mType = type;
		}

		@Override
		public void run() {
			Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			switch (mType) {
			case TYPE_SHORT:
				vibrator.vibrate(100);
				break;
			case TYPE_TWICE:
				vibrator.vibrate(new long[] { 100, 100, 100, 350 }, -1);
				break;
			default:
				LogUtil.d("BUMP", "BumpProcessor.mVibrate.error type=" + mType);
			}
		}

	}

	// 继承了Thread 的内部类，在后台发送碰一碰请求。
	class ThreadRequestBump extends Thread {
		private BumpReq req;

		public ThreadRequestBump(BumpReq req) {
			this.req = req;
		}

		@Override
		public void run() {
			// Every path ends by setting mIsLastBumpEnd to true. On success the sensor stays
			// unregistered, while on failure it is re-registered.
			try {
				mBumpRes = mBumpApi.requestBump(req);
				// setResult runs before mBumpSuccess is posted, so the dialog gets the filled
				// share list.
				if (analyBumpRes(mBumpRes)) {
					// 匹配成功，正在处理返回结果
					setState(BumpConstant.STATE_BUMP_VARIFY_SUCCESS);
					// 选择分享信息展示.
					setResult();
					mHandler.post(new VibrateThread(VibrateThread.TYPE_TWICE));
					mHandler.post(mBumpSuccess);
				} else {
					// 未匹配到
					setState(BumpConstant.STATE_BUMP_VARIFY_FAILED);
					try {
						// The 1500 ms pause keeps the sensor off for a while after a failed match
						// before detection resumes.
						Thread.sleep(1500);
					} catch (Exception ex) {
						LogUtil.e(getClass().getName(), "", ex);
					}
					// 休眠1.5后重启传感器
					startSensor();
				}
				mIsLastBumpEnd = true;
			} catch (final LhbException e) {
				// 服务器返回出错状态
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ToastUtil.showMessage(mContext, e.getDesc());
					}
				});
				setState(BumpConstant.STATE_EXCEPTION);
				try {
					Thread.sleep(1500);
				} catch (Exception ex) {
					LogUtil.e(getClass().getName(), "", ex);
				}
				// 休眠1.5后重启传感器
				startSensor();
				mIsLastBumpEnd = true;
			} catch (IOException e) {
				// 到后台服务器的网络故障
				setState(BumpConstant.STATE_NETWORK_FAILED);
				try {
					Thread.sleep(1500);
				} catch (Exception ex) {
					LogUtil.e(getClass().getName(), "", ex);
				}
				// 休眠1.5后重启传感器
				startSensor();
				mIsLastBumpEnd = true;
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
				startSensor();
				mIsLastBumpEnd = true;
			}
		}
	}

}
