package com.lanvaro.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanvaro.LhbApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 碰一碰请求用到的设备网络信息
 */
public class HardwareInfo {

	/** 当前基站号，取不到时为 0 */
	public static int getCellId(Context context) {
		return LhbApplication.getInstance().getCellId();
	}

	/** 第一个非回环的 IPv4 地址，没有时为 "" */
	public static String getIPAddress() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface
					.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				Enumeration<InetAddress> as = nis.nextElement().getInetAddresses();
				while (as.hasMoreElements()) {
					InetAddress a = as.nextElement();
					if (!a.isLoopbackAddress() && a instanceof Inet4Address)
						return a.getHostAddress();
				}
			}
		} catch (Exception e) {
			LogUtil.d("HardwareInfo", "", e);
		}
		return "";
	}

	/**
	 * Wi-Fi 信息：type 1 为所连接入点的 MAC(BSSID)，2 为本机在 Wi-Fi 上的 IP；取不到时为 ""
	 */
	public static String getWifiInfo(Context context, int type) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			if (info != null) {
				if (type == 1)
					return info.getBSSID() == null ? "" : info.getBSSID();
				if (type == 2) {
					int ip = info.getIpAddress();
					return ip == 0 ? "" : (ip & 0xFF) + "." + (ip >> 8 & 0xFF)
							+ "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
				}
			}
		} catch (Exception e) {
			LogUtil.d("HardwareInfo", "", e);
		}
		return "";
	}
}
