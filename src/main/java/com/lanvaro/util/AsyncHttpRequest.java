package com.lanvaro.util;

import com.lanvaro.LhbApplication;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 异步访问接口服务器：命令地址拼在 ApiUrl 之后，带上当前会话的 Cookie，结果在主线程回调。
 */
public class AsyncHttpRequest {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	static {
		client.setTimeout(10000);
	}

	private static String absoluteUrl(String url) {
		return url.startsWith("http://") ? url : LhbApplication.getInstance()
				.getServer() + url;
	}

	private static Header[] headers() {
		String session = LhbApplication.getInstance().getSessionId();
		if (session == null || session.length() == 0)
			return null;
		return new Header[] { new BasicHeader("Cookie", session.split(";")[0] + ";") };
	}

	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler handler) {
		client.get(null, absoluteUrl(url), headers(), params, handler);
	}

	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler handler) {
		client.post(null, absoluteUrl(url), headers(), params, null, handler);
	}

	/** 个人资料的保存参数，字段名与 queryUserInfo 的应答相同 */
	public static RequestParams makeParams(User user) {
		RequestParams params = new RequestParams();
		params.put("UserId", String.valueOf(user.getUserId()));
		params.put("NickName", nvl(user.getNickName()));
		params.put("UserPhoneNum", nvl(user.getMobileNumber()));
		params.put("Birthday", nvl(user.getBirthday()));
		params.put("City", nvl(user.getCity()));
		params.put("Signing", nvl(user.getSigning()));
		params.put("Interest", nvl(user.getInterest()));
		params.put("Sex", String.valueOf(user.getSex()));
		params.put("HeadPortrait", nvl(user.getImage()));
		params.put("Email", nvl(user.getEmail()));
		return params;
	}

	/** 生活照保存参数：原有张数与新的相册列表(SN 为从 1 开始的序号) */
	public static RequestParams makeUserAlbumParams(User user) {
		RequestParams params = new RequestParams();
		params.put("UserId", String.valueOf(user.getUserId()));
		params.put("UserAlbumListSize", String.valueOf(user.getOldAlbumSize()));
		JSONArray list = new JSONArray();
		try {
			if (user.getImages() != null) {
				int sn = 0;
				for (ImageItem item : user.getImages()) {
					// 没有地址的是"添加"等占位格
					if (item.getBigImageUrl() == null
							|| item.getBigImageUrl().length() == 0)
						continue;
					JSONObject image = new JSONObject();
					image.put("SmallImage", nvl(item.getSmallImageUrl()));
					image.put("BigImage", item.getBigImageUrl());
					image.put("ImageState", nvl(item.getImageState()));
					image.put("SN", "" + (++sn));
					list.put(image);
				}
			}
		} catch (Exception e) {
			LogUtil.d("AsyncHttpRequest", "", e);
		}
		params.put("UserAlbumList", list.toString());
		return params;
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
