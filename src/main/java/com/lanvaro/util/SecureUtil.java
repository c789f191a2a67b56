package com.lanvaro.util;

import android.util.Base64;

import com.lanvaro.LhbApplication;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 网页调用的加密：按页面地址从帐号的 key 种子算出 AES 密钥，加密结果转 Base64。
 */
public class SecureUtil {

	/** MD5(key 种子 + url) 的 16 字节作密钥；失败时返回 null(签名时退回默认密钥) */
	public static byte[] calcKey(String url) {
		try {
			String seed = LhbApplication.getInstance().getDatabaseInterface()
					.queryStringSetting("key");
			return MessageDigest.getInstance("MD5").digest(
					((seed == null ? "" : seed) + (url == null ? "" : url))
							.getBytes("UTF-8"));
		} catch (Exception e) {
			LogUtil.d("SecureUtil", "", e);
			return null;
		}
	}

	/** AES/ECB/PKCS5Padding 加密 UTF-8 文本 */
	public static String encryptToBase64(String str, byte[] key)
			throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return Base64.encodeToString(cipher.doFinal(str.getBytes("UTF-8")),
				Base64.DEFAULT);
	}
}
