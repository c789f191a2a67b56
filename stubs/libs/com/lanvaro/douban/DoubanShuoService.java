// Stand-in for Douban's 广播 (shuo) API: nothing is sent; a new status with a token is accepted,
// one without gets Douban's error 106 (the token has expired).
package com.lanvaro.douban;

import java.io.IOException;

public class DoubanShuoService {

	public boolean postNewStatus(String text, DoubanShuoAttachementObj attachment,
			String apiKey, String token) throws IOException, DoubanException {
		if (token == null || token.length() == 0 || "null".equals(token))
			throw new DoubanException(106, "access_token_has_expired");
		return true;
	}
}
