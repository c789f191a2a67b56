package com.lanvaro.douban;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 豆瓣广播：发一条新广播
 */
public class DoubanShuoService {

	static final String STATUSES_URL = "https://api.douban.com/shuo/v2/statuses/";

	/**
	 * 发送文字和可选的附件(媒体列表以 JSON 放在 attachments 里)，应答带 id 即成功
	 */
	public boolean postNewStatus(String text, DoubanShuoAttachementObj attachment,
			String apiKey, String token) throws IOException, DoubanException {
		StringBuilder form = new StringBuilder();
		form.append("source=").append(OAuthDoubanProvider.enc(apiKey))
				.append("&text=").append(OAuthDoubanProvider.enc(text));
		if (attachment != null && attachment.getMedias() != null) {
			try {
				JSONArray media = new JSONArray();
				for (DoubanShuoMediaObj m : attachment.getMedias()) {
					media.put(new JSONObject().put("type", m.getType()).put("src",
							m.getSrc()));
				}
				JSONArray attachments = new JSONArray().put(new JSONObject().put(
						"media", media));
				form.append("&attachments=").append(
						OAuthDoubanProvider.enc(attachments.toString()));
			} catch (JSONException e) {
				throw new IOException(e.toString());
			}
		}
		JSONObject obj = OAuthDoubanProvider.post(STATUSES_URL, form.toString(), token);
		return obj.has("id");
	}
}
