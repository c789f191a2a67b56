package com.lanvaro.douban;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 豆瓣 OAuth2 授权码流程：生成授权页地址，用回调带回的 code 换取令牌。
 */
public class OAuthDoubanProvider {

	static final String AUTH_URL = "https://www.douban.com/service/auth2/auth";
	static final String TOKEN_URL = "https://www.douban.com/service/auth2/token";

	private String apiKey;
	private String secretKey;
	private String redirectUrl;
	private final List<RequestGrantScope> scopes = new ArrayList<RequestGrantScope>();

	public OAuthDoubanProvider setApiKey(String apiKey) {
		this.apiKey = apiKey;
		return this;
	}

	public OAuthDoubanProvider setSecretKey(String secretKey) {
		this.secretKey = secretKey;
		return this;
	}

	public OAuthDoubanProvider addScope(RequestGrantScope scope) {
		if (!scopes.contains(scope))
			scopes.add(scope);
		return this;
	}

	public OAuthDoubanProvider setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
		return this;
	}

	/** 授权页地址，用户同意后跳到 redirectUrl?code=... */
	public String getGetCodeRedirectUrl() {
		StringBuilder scope = new StringBuilder();
		for (RequestGrantScope s : scopes) {
			if (scope.length() > 0)
				scope.append(',');
			scope.append(s.getValue());
		}
		return AUTH_URL + "?client_id=" + enc(apiKey) + "&redirect_uri="
				+ enc(redirectUrl) + "&response_type=code&scope="
				+ enc(scope.toString());
	}

	public AccessToken tradeAccessTokenWithCode(String code)
			throws IOException, DoubanException {
		String form = "client_id=" + enc(apiKey) + "&client_secret="
				+ enc(secretKey) + "&redirect_uri=" + enc(redirectUrl)
				+ "&grant_type=authorization_code&code=" + enc(code);
		JSONObject obj = post(TOKEN_URL, form, null);
		try {
			return new AccessToken(obj.getString("access_token"),
					obj.optLong("expires_in"));
		} catch (JSONException e) {
			throw new IOException("bad token answer: " + obj);
		}
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * 表单 POST，token 不为空时带 Bearer 头。出错的应答按 {code, msg} 抛 DoubanException，
	 * 连不上或应答不是 JSON 时抛 IOException。
	 */
	static JSONObject post(String url, String form, String token)
			throws IOException, DoubanException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			if (token != null)
				conn.setRequestProperty("Authorization", "Bearer " + token);
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) > 0)
					buf.write(b, 0, n);
				in.close();
			}
			String body = buf.toString("UTF-8");
			JSONObject obj;
			try {
				obj = new JSONObject(body);
			} catch (JSONException e) {
				throw new IOException("HTTP " + status + ": " + body);
			}
			if (status >= 400 || obj.has("code"))
				throw new DoubanException(obj.optInt("code", status), obj.optString("msg", body));
			return obj;
		} finally {
			conn.disconnect();
		}
	}
}
