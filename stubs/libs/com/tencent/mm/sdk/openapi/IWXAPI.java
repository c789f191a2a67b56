// Stand-in for the WeChat open SDK: the handle the app asks whether WeChat is installed.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();
}
