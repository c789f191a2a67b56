// Stand-in for the Sina Weibo SDK: the app's key, callback page and scope for a sign-in (unused here).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
