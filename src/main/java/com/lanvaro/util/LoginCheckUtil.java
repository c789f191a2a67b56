package com.lanvaro.util;

import android.content.Context;

import com.lanvaro.LhbApplication;

/**
 * 登录检查：保存的 otherCountType 为空或 "0" 的是游客(按 IMSI 自动登录)。
 */
public class LoginCheckUtil {

	private static String setting(String key) {
		try {
			return LhbApplication.getInstance().getDatabaseInterface()
					.queryStringSetting(key);
		} catch (Exception e) {
			LogUtil.d("LoginCheckUtil", "", e);
			return null;
		}
	}

	/** 是否注册用户(自注册或第三方帐号登录) */
	public static boolean isRegisterUser() {
		String type = setting("otherCountType");
		return type != null && type.length() > 0 && !"0".equals(type);
	}

	/** 是否注册用户；游客被送到登录界面 */
	public static boolean isRegisterUser(Context context) {
		if (isRegisterUser())
			return true;
		ToastUtil.showMessage(context, "请先登录");
		LhbApplication.getInstance().toLoginActivity(context);
		return false;
	}

	/** 是否保存了登录帐号的 otherCountId */
	public static boolean isOtherCountLoginUser() {
		String id = setting("otherCountId");
		return id != null && id.length() > 0;
	}
}
