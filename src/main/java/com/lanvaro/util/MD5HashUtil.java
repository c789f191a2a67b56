package com.lanvaro.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要，结果为 32 位十六进制小写字符串
 */
public class MD5HashUtil {

	private static MD5HashUtil instance;

	public static synchronized MD5HashUtil getInstance() {
		if (instance == null)
			instance = new MD5HashUtil();
		return instance;
	}

	/** 字符串按 UTF-8 取摘要；null 返回 null */
	public static String hashCode(String str) {
		if (str == null)
			return null;
		try {
			return hashCode(str.getBytes("UTF-8"), true);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** lowerCase 为 false 时返回大写十六进制 */
	public static String hashCode(byte[] data, boolean lowerCase) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder(32);
			for (byte b : d) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(
						Character.forDigit(b & 0xF, 16));
			}
			return lowerCase ? sb.toString() : sb.toString().toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
