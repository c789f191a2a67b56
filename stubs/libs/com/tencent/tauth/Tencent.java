// Stand-in for the Tencent (QQ) open SDK: there is no QQ here. login() signs in the local test
// account at once and hands the listener the openid, access_token and expires_in it reads;
// shareToQzone() accepts the post ({"ret":0,"msg":"ok"}) once a token is set.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
	private static final String TEST_OPENID = "qq_test_account";
	private String openId;
	private String accessToken;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		try {
			listener.onComplete(new JSONObject().put("ret", 0).put("openid", TEST_OPENID)
					.put("access_token", UUID.randomUUID().toString().replace("-", ""))
					.put("expires_in", "7776000"));
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
		}
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		if (accessToken == null || openId == null) {
			listener.onError(new UiError(100015, "no access token", null));
			return;
		}
		try {
			listener.onComplete(new JSONObject().put("ret", 0).put("msg", "ok"));
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
		}
	}

	/** Answers already went to the listener; nothing comes back through activity results. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
