/*
 * Signs request URLs with HMAC-SHA1 and returns the result in Base64. getSignature parses the
 * query string into a map and has Auth build the base string from it. calculateRFC2104HMAC then
 * signs that string. When no key is given, the key becomes the MD5 digest of the "key" setting
 * read from the app database. generateKey returns a random HMAC-SHA1 key.
 */
package com.lanvaro.util;

import android.util.Base64;

import com.lanvaro.LhbApplication;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Signature {
	public static String calculateRFC2104HMAC(String data, byte[] key)
			throws SignatureException {
		try {
			// A null or empty key is replaced by the 16-byte MD5 of the stored seed, so signing
			// then depends on the database being reachable.
			if (key==null || key.length==0) {
				MessageDigest md = MessageDigest.getInstance( "MD5" );
				key = md.digest(getKeySeed().getBytes("UTF-8"));
			}
			SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_SHA1_ALGORITHM);

			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(signingKey);

			byte[] rawHmac = mac.doFinal(data.getBytes());

			// Base64.DEFAULT adds line breaks, so the 20-byte HMAC becomes 28 characters followed
			// by a newline.
			String result = Base64.encodeToString(rawHmac,Base64.DEFAULT);

			return result;

		} catch (Exception e) {
			// Every failure, including a missing seed, reaches the caller as SignatureException.
			throw new SignatureException("Failed to generate HMAC : "
					+ e.getMessage());
		}
	}

	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	public static byte[] generateKey() throws NoSuchAlgorithmException {
		KeyGenerator keyGen = KeyGenerator.getInstance(HMAC_SHA1_ALGORITHM);
		SecretKey key = keyGen.generateKey();
		key.getEncoded();
		return key.getEncoded();
	}
	
	
	public static void main(String[] args) throws SignatureException {

		String data = "02012345678__5__1";

		String signature = calculateRFC2104HMAC(data, null);
		System.out.println(signature);

	}
	
	public static String getSignature(String url, byte[] key)
	{
		String signature = "";
		try {
			Map<String,String> paramMap = new HashMap<String, String>();
			String[] urls = url.split("\\?");
			// Only a URL with exactly one '?' and text after it is signed; anything else returns
			// "".
			if (urls != null && urls.length == 2) {
				String[] params = urls[1].split("&");
				if (params != null) {
					for (int i=0; i<params.length; i++) {
						// "a=1=2" splits into three parts and is dropped, while "a" and "a=" both
						// map to "" because split discards trailing empty parts. A repeated name
						// keeps its last value. Values are URL-decoded but names are not.
						String[] param = params[i].split("=");
						if (param != null) {
							if (param.length == 2) {
								paramMap.put(param[0], URLDecoder.decode(param[1]));
							} else if (param.length == 1) {
								paramMap.put(param[0], "");
							}
						}
					}
					String baseString = Auth.getSimpleBaseString(paramMap);
					signature = calculateRFC2104HMAC(baseString, key);
				}
			}
		} catch (Exception e) {
			// On failure the empty initial signature is returned.
			LogUtil.e("", "", e);
		}
		return signature;
	}
	
	private static String getKeySeed()
	{
		return LhbApplication.getInstance().getDatabaseInterface().queryStringSetting("key");
	}
}
