// Stand-in for the Sina Weibo SDK: there is no Weibo app here. authorize() signs in the local test
// account at once and hands the listener the uid, access_token and expires_in it reads.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {
	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	public void authorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("uid", "weibo_test_account");
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", "1296000");
		listener.onComplete(values);
	}

	/** Answers already went to the listener; nothing comes back through activity results. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
