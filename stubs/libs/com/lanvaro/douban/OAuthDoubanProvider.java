// Stand-in for Douban's OAuth2 sign-in: there is no Douban here. The authorization page is a local
// page that sends the WebView at once to the redirect address with a code, as Douban does once the
// user agrees, and that code is traded for a local test account's token; any other code gets
// Douban's error.
package com.lanvaro.douban;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class OAuthDoubanProvider {
	static final String TEST_CODE = "douban_test_account";
	/** A token lasts a week, as Douban's do. */
	static final long EXPIRES_IN = 604800;

	private String redirectUrl;

	public OAuthDoubanProvider setApiKey(String apiKey) {
		return this;
	}

	public OAuthDoubanProvider setSecretKey(String secretKey) {
		return this;
	}

	public OAuthDoubanProvider addScope(RequestGrantScope scope) {
		return this;
	}

	public OAuthDoubanProvider setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
		return this;
	}

	/** The authorization page: it goes on at once to redirectUrl?code=... */
	public String getGetCodeRedirectUrl() {
		try {
			return "data:text/html;charset=utf-8," + URLEncoder.encode("<p>豆瓣授权</p><script>location.replace('"
					+ redirectUrl + "?code=" + TEST_CODE + "')</script>", "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public AccessToken tradeAccessTokenWithCode(String code) throws IOException, DoubanException {
		if (!TEST_CODE.equals(code))
			throw new DoubanException(113, "invalid_authorization_code");
		return new AccessToken(UUID.randomUUID().toString().replace("-", ""), EXPIRES_IN);
	}
}
