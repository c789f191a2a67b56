package com.lanvaro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanvaro.LhbApplication;
import com.lanvaro.activity.LiveActivity;
import com.lanvaro.live.LiveConstants;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 直播辅助：设备类型与编码参数、主播直播中的跳转、当前直播的评论记录。
 */
public class LiveUtil {

	/** 本场直播收到的评论，供直播界面重新打开时恢复 */
	private static final ArrayList<HashMap<String, Object>> liveDatas = new ArrayList<HashMap<String, Object>>();

	/** 4.1 及以上有 MediaCodec，才能做主播和连线 */
	public static boolean canBeDJ() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/** 能做主播的设备报类型 4(混音器按它选 LC 编码)，其他报 1 */
	public static byte getClientType() {
		return (byte) (canBeDJ() ? LiveConstants.CLIENT_TYPE_ANDROID_ELDNOT512 : 1);
	}

	/**
	 * 连线解码用的 AAC-ELD csd-0(AudioSpecificConfig)：对方各类型的连线都是 44.1kHz 单声道 ELD，
	 * 帧长 512，无 SBR。
	 */
	public static byte[] buildELDCsd0(byte peerType) {
		// 5 位 31 + 6 位 (39-32)：对象类型 ELD；4 位采样率序号 4(44100)；4 位声道 1；
		// 其后 ELDSpecificConfig 与 epConfig 全为 0
		long bits = (31L << 27) | (7L << 21) | (4L << 17) | (1L << 13);
		return new byte[] { (byte) (bits >> 24), (byte) (bits >> 16),
				(byte) (bits >> 8), (byte) bits };
	}

	/**
	 * 自己正在这个频道做主播时回到主播界面并返回 true，调用者不再打开播放器。
	 */
	public static boolean checkDJLiving(Context context, int radioId) {
		try {
			LhbApplication app = LhbApplication.getInstance();
			if (app.isDJLiving()
					&& app.getLiveEngine().getLiveInfo().getRadioId() == radioId) {
				backToDJLivingActivity(context);
				return true;
			}
		} catch (Exception e) {
			LogUtil.d("LiveUtil", "", e);
		}
		return false;
	}

	/** 把已打开的主播直播界面调到最前 */
	public static void backToDJLivingActivity(Context context) {
		Intent intent = new Intent(context, LiveActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void addLiveData(HashMap<String, Object> map) {
		synchronized (liveDatas) {
			liveDatas.add(map);
		}
	}

	/** 按收到的顺序返回全部评论；没有时返回 null */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object>[] getLiveDatas() {
		synchronized (liveDatas) {
			if (liveDatas.isEmpty())
				return null;
			return liveDatas.toArray(new HashMap[liveDatas.size()]);
		}
	}

	/** 直播结束时清空 */
	public static void clear() {
		synchronized (liveDatas) {
			liveDatas.clear();
		}
	}
}
