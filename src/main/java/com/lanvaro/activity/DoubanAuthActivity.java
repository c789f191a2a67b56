/*
 * Runs an OAuth authorization-code flow inside a WebView and binds the resulting token to the
 * user's account list. onCreate configures the WebView and calls testAccessToken, which builds the
 * provider with the API key, secret, scopes and redirect URL, then loads the provider's
 * authorization page. MyWebViewClient watches each navigation. When the redirect URL arrives
 * carrying a "code" query parameter, it starts GetTokenThread, which trades the code for a token
 * off the UI thread and binds it. Results reach the UI thread through handler as mGetTokenSuccess,
 * mGetTokenFail or showTip; showTip reads errorMsg, which the worker sets just before posting.
 */
package com.lanvaro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.douban.AccessToken;
import com.lanvaro.douban.DoubanException;
import com.lanvaro.douban.OAuthDoubanProvider;
import com.lanvaro.douban.RequestGrantScope;
import com.lanvaro.model.Account;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class DoubanAuthActivity extends BaseFragmentActivity {
	private WebView web_auth;
	private ProgressBar pb;
	private Handler handler;
	private OAuthDoubanProvider oauth;
	private AccessToken token;
	private TextView tv_midTitle;
	private String errorMsg = "";
	/**
	 * Posted after a successful bind: returns RESULT_OK to the caller with an intent aimed at
	 * AccountSettingActivity and closes this screen.
	 */
	private Runnable mGetTokenSuccess = new Runnable() {
		@Override
		public void run() {
			Intent i = new Intent();
			i.setClass(DoubanAuthActivity.this, AccountSettingActivity.class);
			DoubanAuthActivity.this.setResult(RESULT_OK, i);
			finish();
		}
	};
	/**
	 * Posted when the token exchange throws DoubanException or the server refuses the binding; it
	 * only shows a toast and leaves the page open.
	 */
	private Runnable mGetTokenFail = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "获取豆瓣认证失败，请稍后再试",
					Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.douban_auth_activity);
		// Created on the UI thread, so every Runnable that GetTokenThread posts through it runs on
		// the UI thread, where touching views and calling finish is allowed.
		handler = new Handler();
		web_auth = (WebView) findViewById(R.id.webview_auth);
		pb = (ProgressBar) findViewById(R.id.loadDataBar);

		web_auth.getSettings().setJavaScriptEnabled(true);
		web_auth.getSettings().setSupportZoom(true);
		web_auth.setWebViewClient(new MyWebViewClient());
		testAccessToken();
	}

	/**
	 * Despite the name, this starts the authorization. The provider it builds is kept in oauth and
	 * later reused by GetTokenThread to exchange the code, so the scopes and redirect URL set here
	 * are the ones the exchange uses. Any failure is only logged, which leaves a blank WebView.
	 */
	private void testAccessToken() {
		try {
			oauth = new OAuthDoubanProvider();
			oauth.setApiKey(LhbConstant.DOUBAN_API_KEY).setSecretKey(
					LhbConstant.DOUBAN_SECRET);
			oauth.addScope(RequestGrantScope.BASIC_COMMON_SCOPE)
					.addScope(RequestGrantScope.SHUO_READ_SCOPE)
					.addScope(RequestGrantScope.SHUO_WRITE_SCOPE)
					.addScope(RequestGrantScope.BASIC_NOTE_SCOPE)
					.addScope(RequestGrantScope.BOOK_READ_SCOPE)
					.addScope(RequestGrantScope.EVENT_READ_SCOPE)
					.addScope(RequestGrantScope.EVENT_WRITE_SCOPE)
					.addScope(RequestGrantScope.MAIL_READ_SCOPE)
					.addScope(RequestGrantScope.MAIL_WRITE_SCOPE)
					.addScope(RequestGrantScope.MOVIE_READ_SCOPE)
					.addScope(RequestGrantScope.MUSIC_READ_SCOPE);
			// Must be the same prefix that shouldOverrideUrlLoading tests for, or the returned
			// code would never be caught.
			oauth.setRedirectUrl("http://uac.example");
			web_auth.loadUrl(oauth.getGetCodeRedirectUrl());
			System.out.println(oauth.getGetCodeRedirectUrl());
		} catch (Exception ex) {
			LogUtil.d(this.getClass().getName(), "", ex);
		}
	}

	public void goBack(View view) {
		finish();
	}

	/**
	 * Shows whatever errorMsg holds when it runs, so each catch in GetTokenThread assigns errorMsg
	 * before posting this.
	 */
	private Runnable showTip = new Runnable() {
		@Override
		public void run() {
			ToastUtil.showMessage(DoubanAuthActivity.this, errorMsg);
		}
	};

	/**
	 * Worker thread for the network calls; it touches no views and reports back only through
	 * handler posts.
	 */
	class GetTokenThread extends Thread {
		private String code;

		public GetTokenThread(String code) {
			this.code = code;
		}

		public void run() {
			try {
				token = oauth.tradeAccessTokenWithCode(code);
				// The new account carries the access token and the token's expiry converted to
				// text.
				Account account = new Account();
				account.setaToken(token.getAccessToken());
				account.setbType(1);
				account.seteTime(String.valueOf(token.getExpiresIn()));
				account.setTpType(5);
				boolean f = LhbApplication.getInstance().getUserApi().bindingAccount(account);
				if (f) {
					// Drops every existing account with tpType 5 and appends the new one, so the
					// list ends with exactly one entry of that type, then stores the list back. A
					// null list from the application is replaced by a new one.
					ArrayList<Account> accountList = LhbApplication.getInstance().getAccountList();
					if (accountList == null) {
						accountList = new ArrayList<Account>();
					}
					if (accountList.size() != 0) {
						Iterator<Account> it = accountList.iterator();
						while (it.hasNext()) {
							if (it.next().getTpType() == 5) {
								it.remove();
							}
						}
						accountList.add(account);
					} else {
						accountList.add(account);
					}
					LhbApplication.getInstance().setAccountList(accountList);
					handler.post(mGetTokenSuccess);
				} else {
					handler.post(mGetTokenFail);
				}
			} catch (DoubanException e) {
				LogUtil.d(this.getClass().getName(), "", e);
				handler.post(mGetTokenFail);
			} catch (LhbException ae) {
				errorMsg = ae.getDesc();
				handler.post(showTip);
			} catch (IOException ie) {
				errorMsg = "你的网络不给力，请稍后再试！";
				handler.post(showTip);
			} catch (Exception e) {
				errorMsg = "未知错误";
				handler.post(showTip);
			}
		}

	}

	class MyWebViewClient extends WebViewClient {

		/**
		 * Returns true for every URL, so this client handles each navigation itself. The redirect
		 * with a code starts the token exchange and is never loaded, a URL containing "error"
		 * closes the screen, and any other URL is loaded into the same view. Example: the redirect
		 * URL ending in ?code=abc starts GetTokenThread("abc").
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url.startsWith("http://uac.example")
					&& Uri.parse(url).getQueryParameter("code") != null) {
				// take the value of the "code" parameter from the redirect url
				String code = Uri.parse(url).getQueryParameter("code");
				if (code != null) {
					// Rebuilds the provider with the same settings when oauth is null, for example
					// if testAccessToken threw before assigning it, so the exchange still has its
					// keys and scopes.
					if (oauth == null) {
						oauth = new OAuthDoubanProvider();
						oauth.setApiKey(LhbConstant.DOUBAN_API_KEY)
								.setSecretKey(LhbConstant.DOUBAN_SECRET);
						oauth.addScope(RequestGrantScope.BASIC_COMMON_SCOPE)
								.addScope(RequestGrantScope.SHUO_READ_SCOPE)
								.addScope(RequestGrantScope.SHUO_WRITE_SCOPE)
								.addScope(RequestGrantScope.BASIC_NOTE_SCOPE)
								.addScope(RequestGrantScope.BOOK_READ_SCOPE)
								.addScope(RequestGrantScope.EVENT_READ_SCOPE)
								.addScope(RequestGrantScope.EVENT_WRITE_SCOPE)
								.addScope(RequestGrantScope.MAIL_READ_SCOPE)
								.addScope(RequestGrantScope.MAIL_WRITE_SCOPE)
								.addScope(RequestGrantScope.MOVIE_READ_SCOPE)
								.addScope(RequestGrantScope.MUSIC_READ_SCOPE);
						oauth.setRedirectUrl("http://uac.example");
					}
					GetTokenThread gtt = new GetTokenThread(code);
					gtt.start();
				} else {
					Toast.makeText(getApplicationContext(), "获取豆瓣认证失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
			} else if (url.contains("error")) {
				finish();
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pb.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pb.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			pb.setVisibility(View.GONE);
			Toast.makeText(DoubanAuthActivity.this, "网页加载出错！" + failingUrl,
					Toast.LENGTH_LONG).show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * Cancels the load on any SSL error, so a page with a certificate problem is never shown.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel();
		}

	}
}
