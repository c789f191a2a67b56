package com.lanvaro.util;

import java.util.regex.Pattern;

/**
 * 字符串校验与长度计算
 */
public class StringUtils {

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * 按字节宽度计长度：ASCII 字符算 1，中文等其他字符算 2
	 */
	public static int getStrLen(String str) {
		if (str == null)
			return 0;
		int len = 0;
		for (int i = 0; i < str.length(); i++) {
			len += str.charAt(i) < 0x80 ? 1 : 2;
		}
		return len;
	}

	/** 非空且全为数字 */
	public static boolean isNumeric(String str) {
		if (str == null || str.length() == 0)
			return false;
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i)))
				return false;
		}
		return true;
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str.trim()).matches();
	}
}
