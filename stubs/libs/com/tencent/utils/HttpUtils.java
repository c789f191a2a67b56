// Stand-in for the Tencent (QQ) open SDK: the failures an API request reports.
package com.tencent.utils;

public class HttpUtils {
	public static class HttpStatusException extends Exception {
	}

	public static class NetworkUnavailableException extends Exception {
	}
}
