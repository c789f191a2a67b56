package com.lanvaro.util;

import android.content.Context;

public class AddressBookUtil {
	/**
	 * 按电话号码查询联系人姓名，目前未实现
	 * 
	 * @param mContext
	 * @param tel 电话号码
	 * @return String 始终返回空字符串
	 */
	public static String queryNameByTel(Context mContext, String tel) {
		// Callers get an empty string for any tel, including null.
		return "";
	}
}
