package com.lanvaro.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * 签名原串：参数按名称排序后以 name=value 用 & 连接。
 */
public class Auth {

	public static String getSimpleBaseString(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> en : new TreeMap<String, String>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(en.getKey()).append('=').append(en.getValue());
		}
		return sb.toString();
	}
}
