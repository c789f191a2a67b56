// Stand-in for the Sina Weibo SDK: nothing is sent; a post with a valid token is accepted and
// answered with the new status as JSON (id, text, and the picture URL when one was given), a post
// with an expired token fails.
package com.sina.weibo.sdk.openapi;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusesAPI {
	private final Oauth2AccessToken token;

	public StatusesAPI(Oauth2AccessToken token) {
		this.token = token;
	}

	public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
		post(content, null, listener);
	}

	public void uploadUrlText(String status, String imageUrl, String picId, String lat, String lon,
			RequestListener listener) {
		post(status, imageUrl, listener);
	}

	private void post(String text, String picUrl, RequestListener listener) {
		if (token == null || !token.isSessionValid()) {
			listener.onWeiboException(new WeiboException("expired_token"));
			return;
		}
		try {
			listener.onComplete(new JSONObject().put("id", System.currentTimeMillis()).put("text", text)
					.putOpt("original_pic", picUrl).toString());
		} catch (JSONException e) {
			listener.onWeiboException(new WeiboException(e.getMessage()));
		}
	}
}
