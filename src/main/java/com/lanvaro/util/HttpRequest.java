/*
 * Performs HTTP requests against the app's configured servers and turns their text replies into
 * JSON, acting on error codes the server reports. The string helpers build a URL from a server
 * base, a path and a query, send the stored session cookie, and read the body line by line. When
 * isLogin is set, they save a new JSESSIONID from Set-Cookie. The JSON wrappers parse that text
 * and throw LhbException for most exId codes; on exId -33 they log in again, store the new user
 * and repeat the request once. Several overloads try the second server first and fall back to the
 * primary one on IOException. The session id and the proxy system properties are process-wide
 * state that requests read and change.
 */
package com.lanvaro.util;

import android.os.Build;
import android.util.Log;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.model.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpRequest {
	/**
	 * Log tag used by the debug logging in the POST and upload helpers and in downloadFile.
	 */
	private static final String TAG = "HttpRequest";

	
	/**
	 * Delegates with fixed 10000 ms connect and read timeouts to the overload that does the
	 * second-server-then-primary fallback.
	 */
	public static JSONObject HttpRequest4JsonObj(String baseURL, String Param, boolean needLogin, boolean isSignatureNeeded)
			throws IOException, LhbException {
		return HttpRequest4JsonObj(baseURL, Param, 10000, 10000, needLogin, isSignatureNeeded);
	}
	
	/**
	 * Same as the four-argument form with request signing turned off.
	 */
	public static JSONObject HttpRequest4JsonObj(String baseURL, String Param, boolean needLogin)
			throws IOException, LhbException {
		return HttpRequest4JsonObj(baseURL, Param, 10000, 10000, needLogin,false);
	}
	
	/**
	 * The second server is tried first; only an IOException moves the call to getServer(), and an
	 * IOException from that second attempt reaches the caller. The result is whatever the
	 * low-level helper returns, which can be an empty string.
	 */
	public static String HttpRequest4String(String baseURL, String Param, boolean isLogin, boolean isSignatureNeeded)
			throws IOException {
		String Server = LhbApplication.getInstance().getSecondServer();
		String retStr = null;
		try {
			retStr = HttpRequest4String(Server, baseURL, Param, 10000, 10000, isLogin,isSignatureNeeded);
		} catch (IOException e) {
			try {
				Server = LhbApplication.getInstance().getServer();
				retStr = HttpRequest4String(Server, baseURL, Param, 10000, 10000, isLogin,isSignatureNeeded);
			} catch (IOException e1) {
				throw e1;
			}
		}
		return retStr;
	}
	
	/**
	 * Same fallback as the signed variant, always with signing off.
	 */
	public static String HttpRequest4String(String baseURL, String Param, boolean needLogin)
			throws IOException {
		String Server = LhbApplication.getInstance().getSecondServer();
		String retStr = null;
		try {
			retStr = HttpRequest4String(Server, baseURL, Param, 10000, 10000, needLogin,false);
		} catch (IOException e) {
			try {
				Server = LhbApplication.getInstance().getServer();
				retStr = HttpRequest4String(Server, baseURL, Param, 10000, 10000, needLogin,false);
			} catch (IOException e1) {
				throw e1;
			}
		}
		return retStr;
	}
	
	/**
	 * Only an IOException triggers the retry on the primary server. An LhbException means a reply
	 * did arrive with a server-reported error, so it propagates at once without trying the other
	 * server.
	 */
	public static JSONObject HttpRequest4JsonObj(String baseURL, String Param, int connectTimeout,
			int readTimeout, boolean needLogin, boolean isSignatureNeeded) throws IOException, LhbException {
		String Server = LhbApplication.getInstance().getSecondServer();
		JSONObject retObj = null;
		try {
			retObj = HttpRequest4JsonObj(Server, baseURL, Param, connectTimeout, readTimeout,needLogin,isSignatureNeeded);
		} catch (IOException e) {
			try {
				Server = LhbApplication.getInstance().getServer();
				retObj = HttpRequest4JsonObj(Server, baseURL, Param, connectTimeout, readTimeout,needLogin,isSignatureNeeded);
			} catch (IOException e1) {
				throw e1;
			} catch (LhbException e1) {
				throw e1;
			}
		} catch (LhbException e) {
			throw e;
		}
		return retObj;

	}

	/**
	 * Unsigned form of the fallback wrapper, with the caller's timeouts.
	 */
	public static JSONObject HttpRequest4JsonObj(String baseURL, String Param, int connectTimeout,
			int readTimeout, boolean isLogin) throws IOException, LhbException {
		String Server = LhbApplication.getInstance().getSecondServer();
		JSONObject retObj = null;
		try {
			retObj = HttpRequest4JsonObj(Server, baseURL, Param, connectTimeout, readTimeout, isLogin,false);
		} catch (IOException e) {
			try {
				Server = LhbApplication.getInstance().getServer();
				retObj = HttpRequest4JsonObj(Server, baseURL, Param, connectTimeout, readTimeout, isLogin,false);
			} catch (IOException e1) {
				throw e1;
			} catch (LhbException e1) {
				throw e1;
			}
		} catch (LhbException e) {
			throw e;
		}
		return retObj;

	}

	
	/**
	 * Single-server call with signing off; there is no fallback at this level.
	 */
	public static JSONObject HttpRequest4JsonObj(String Server, String baseURL,
			String Param, int connectTimeout, int readTimeout, boolean isLogin) throws IOException, LhbException {
		return HttpRequest4JsonObj(Server, baseURL, Param, connectTimeout, readTimeout, isLogin,false);
	}
	
	/**
	 * Core JSON GET on one server. The reply is parsed, and an exId field drives the outcome: -79
	 * and -67 show the login dialog and then throw, -33 re-logs in and retries once, and any other
	 * code throws. A body that does not parse returns null instead of throwing. Successful replies
	 * may carry a ShowUrl block that opens a web view dialog.
	 */
	public static JSONObject HttpRequest4JsonObj(String Server, String baseURL,
			String Param, int connectTimeout, int readTimeout, boolean isLogin, boolean isSignatureNeeded) throws IOException, LhbException {
		JSONObject retObj = null;
		try {
			String retStr = HttpRequest4String(Server, baseURL, Param,
					connectTimeout, readTimeout, isLogin,isSignatureNeeded);
			retObj = new JSONObject(retStr);
			if (!retObj.isNull("exId")) {
				// exId is read as a string and parsed. A non-numeric value raises
				// NumberFormatException, which the generic handler below turns into a null return.
				int exid = Integer.valueOf(retObj.getString("exId"));
				String desc = retObj.getString("exDesc");
				if (exid != -33) {
					if (exid != -79 && exid != -67) {
						throw new LhbException(exid,desc);
					}
					// -79 and -67: ask the user to log in again
					try {
						// The old user id is taken before any re-login, so the dialog gets the id
						// that was active when the error came back.
						int oldUserId = LhbApplication.getInstance().getUserId();
						// When the request was itself a login call, no second login is started
						// from inside it.
						if (!isLogin) {
							User user = LhbApplication.getInstance().getUserApi()
									.login(LhbApplication.getInstance().getImsi());
							// Only -67 replaces the stored user; for -79 the login still runs but
							// its result is dropped.
							if (exid == -67) {
								LhbApplication.getInstance().setUser(user);
							}
						}
						LhbApplication.getInstance().showLoginReqDialog(desc, oldUserId);
					} catch (Exception e) {
					}
					// Any failure while logging in or showing the dialog is swallowed above, so
					// this throw is always reached for -79 and -67.
					throw new LhbException(exid,desc);
				}
				// -33: log in again and retry the request once
				User user = null;
				try {
					// If a stored alternate account id is non-empty, login2 is tried with it and
					// its stored type. An IMSI login follows when that yields null or a user id <=
					// 0, or when anything in this block throws.
					String otherCountId = LhbApplication.getInstance().getDatabaseInterface()
							.queryStringSetting("otherCountId");
					if (!"".equals(otherCountId)) {
						user = LhbApplication.getInstance().getUserApi().login2(otherCountId,
								LhbApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountType"),
								LhbApplication.getInstance().getImsi(), 0);
					}
					if (user == null || user.getUserId() <= 0) {
						user = LhbApplication.getInstance().getUserApi().login(LhbApplication.getInstance().getImsi());
					}
				} catch (Exception e) {
					try {
						user = LhbApplication.getInstance().getUserApi().login(LhbApplication.getInstance().getImsi());
					} catch (Exception e1) {
					}
				}
				// A null user keeps the current user, but the request is still repeated.
				if (user != null) {
					LhbApplication.getInstance().setUser(user);
				}
				// The retried reply is not checked for -33 again, so there is at most one retry. A
				// reply that still carries exId gives null rather than an exception.
				retStr = HttpRequest4String(Server, baseURL, Param,
						connectTimeout, readTimeout, isLogin,isSignatureNeeded);
				retObj = new JSONObject(retStr);
				if (retObj.isNull("exId")) {
					return retObj;
				}
				return null;
			}
		} catch (IOException e) {
			throw e;
		} catch (LhbException e) {
			throw e;
		} catch (Exception e) {
			return null;
		}
		// Only first-try successes reach this check, because the -33 path returns above. A ShowUrl
		// without X, Y or Url throws, the error is ignored, and the object is still returned.
		try {
			if (!retObj.isNull("ShowUrl")) {
				JSONObject obj = retObj.getJSONObject("ShowUrl");
				int x = obj.getInt("X");
				int y = obj.getInt("Y");
				String url = obj.getString("Url");
				LhbApplication.getInstance().showWebViewDialog(url, x, y);

			}
		}catch (Exception e) {
		}
		return retObj;
	}
	
	/**
	 * POST form of the JSON call. It always uses the primary server and has no fallback and no
	 * -79/-67 dialog handling: any exId other than -33 throws. After the -33 retry, a reply that
	 * still has exId becomes null. Unexpected exceptions are logged and also give null.
	 */
	public static JSONObject HttpRequest4JsonObjWithPost(String baseURL,
			JSONObject obj, int connectTimeout, int readTimeout, boolean isLogin) throws IOException, LhbException {
		JSONObject retObj = null;
		try {
			// The POST helper adds Network, NetworkType and OS into obj itself. The same object is
			// sent again on retry, and those keys are overwritten with current values.
			String retStr = HttpRequest4StringWithHttpPost(baseURL, obj, connectTimeout,
					readTimeout, isLogin);
			retObj = new JSONObject(retStr);
			if (!retObj.isNull("exId")) {
				int exid = Integer.valueOf(retObj.getString("exId"));
				String desc = retObj.getString("exDesc");
				if (exid != -33) {
					throw new LhbException(exid,desc);
				}
				// -33: log in again and retry the request once
				User user = null;
				try {
					String otherCountId = LhbApplication.getInstance().getDatabaseInterface()
							.queryStringSetting("otherCountId");
					if (!"".equals(otherCountId)) {
						user = LhbApplication.getInstance().getUserApi().login2(otherCountId,
								LhbApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountType"),
								LhbApplication.getInstance().getImsi(), 0);
					}
					if (user == null || user.getUserId() <= 0) {
						user = LhbApplication.getInstance().getUserApi().login(LhbApplication.getInstance().getImsi());
					}
				} catch (Exception e) {
					try {
						user = LhbApplication.getInstance().getUserApi().login(LhbApplication.getInstance().getImsi());
					} catch (Exception e1) {
					}
				}
				if (user != null) {
					LhbApplication.getInstance().setUser(user);
				}
				retStr = HttpRequest4StringWithHttpPost(baseURL, obj, connectTimeout,
						readTimeout, isLogin);
				retObj = new JSONObject(retStr);
				if (!retObj.isNull("exId")) {
					retObj = null;
				}
			} else {
				try {
					if (!retObj.isNull("ShowUrl")){
						JSONObject obj1 = retObj.getJSONObject("ShowUrl");
						int x = obj1.getInt("X");
						int y = obj1.getInt("Y");
						String url = obj1.getString("Url");
						LhbApplication.getInstance().showWebViewDialog(url, x, y);
					}
				}catch (Exception e) {
					LogUtil.d(TAG, "", e);
				}
			}
		} catch (IOException e) {
			 throw e;
		} catch (LhbException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.e("", "", e);
			retObj = null;
		}
		return retObj;
	}
	
	/**
	 * Upload form: always the primary server and HttpRequest4UploadString, with the same -33
	 * re-login and single retry as the POST call. A reply that still has an exId after the retry
	 * gives null.
	 */
	public static JSONObject HttpRequest4Upload(String baseURL,String Param, int connectTimeout, int readTimeout,
			boolean isLogin, boolean isSignatureNeeded) throws IOException, LhbException {
		JSONObject retObj = null;
		try {
			String Server = LhbApplication.getInstance().getServer();
			// The upload URL gets no OS, IMSI, timestamp or signature, unlike HttpRequest4String.
			String retStr = HttpRequest4UploadString(Server, baseURL, Param,connectTimeout, readTimeout, isLogin);
			retObj = new JSONObject(retStr);
			if (!retObj.isNull("exId")) {
				int exid = Integer.valueOf(retObj.getString("exId"));
				String desc = retObj.getString("exDesc");
				if (exid != -33) {
					throw new LhbException(exid,desc);
				}
				// -33: log in again and retry the request once
				User user = null;
				try {
					String otherCountId = LhbApplication.getInstance().getDatabaseInterface()
							.queryStringSetting("otherCountId");
					if (!"".equals(otherCountId)) {
						user = LhbApplication.getInstance().getUserApi().login2(otherCountId,
								LhbApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountType"),
								LhbApplication.getInstance().getImsi(), 0);
					}
					if (user == null || user.getUserId() <= 0) {
						user = LhbApplication.getInstance().getUserApi().login(LhbApplication.getInstance().getImsi());
					}
				} catch (Exception e) {
					try {
						user = LhbApplication.getInstance().getUserApi().login(LhbApplication.getInstance().getImsi());
					} catch (Exception e1) {
					}
				}
				if (user != null) {
					LhbApplication.getInstance().setUser(user);
				}
				retStr = HttpRequest4UploadString(Server, baseURL, Param, connectTimeout, readTimeout, isLogin);
				retObj = new JSONObject(retStr);
				if (!retObj.isNull("exId")) {
					retObj = null;
				}
			} else {
				try {
					if (!retObj.isNull("ShowUrl")){
						JSONObject obj = retObj.getJSONObject("ShowUrl");
						int x = obj.getInt("X");
						int y = obj.getInt("Y");
						String url = obj.getString("Url");
						LhbApplication.getInstance().showWebViewDialog(url, x, y);
					}
				}catch (Exception e) {
					LogUtil.d(TAG, "", e);
				}
			}
		} catch (IOException e) {
			 throw e;
		} catch (LhbException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.e("", "", e);
			retObj = null;
		}
		return retObj;
	}
	/**
	 * Plain GET that returns the body text. HTTP status 500 or 404 becomes an IOException. Every
	 * IOException is reported as "ApiFailed" with the full URL before being rethrown. Other
	 * exceptions and OutOfMemoryError are only logged, and whatever text was read so far is
	 * returned.
	 */
	public static String HttpRequest4UploadString(String Server, String baseURL,
			String Param, int connectTimeout, int readTimeout,
			boolean isLogin)throws IOException {
		String urlName = "";
		if(baseURL.startsWith("http://")) {
			urlName = baseURL+Param;
		} else {
		urlName = Server + baseURL +Param
		+ "&Network=" + LhbApplication.getInstance().getNetworkStatus()
		+ "&NetworkType=" + LhbApplication.getInstance().getNetworkType();
		}

		URL authUrl;
		String retString = "";
		HttpURLConnection conn = null;
		try {
			authUrl = new URL(urlName);
			conn = (HttpURLConnection) authUrl.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			String apn = LhbApplication.getInstance().getAPN();
			// These are JVM-wide system properties, so they affect every later connection in the
			// process. They are cleared only when the current proxy host is the one set here,
			// which leaves any other proxy setting alone.
			if (apn != null && apn.compareToIgnoreCase("cmwap") == 0) {
				Properties prop = System.getProperties();
				prop.setProperty("http.proxyHost", "10.0.0.172");
				prop.setProperty("http.proxyPort", "80");
			} else if ("10.0.0.172".equals(System.getProperty("http.proxyHost"))) {
				System.clearProperty("http.proxyHost");
				System.clearProperty("http.proxyPort");
			}
			// Only the part before the first ';' of the stored Set-Cookie value is sent. For
			// example, "JSESSIONID=abc; Path=/" becomes "Cookie: JSESSIONID=abc;".
			String session = LhbApplication.getInstance().getSessionId();
			if (session != null && session.length() > 0) {
				String[] s = session.split(";");
				conn.setRequestProperty("Cookie", s[0] + ";");
			}
			conn.connect();
			// The content type is first guessed from the response stream's leading bytes; if that
			// gives null, the Content-Type header is used.
			String type = HttpURLConnection.guessContentTypeFromStream(conn
					.getInputStream());
			String charSet;
			int responseCode = conn.getResponseCode();
			if (responseCode == 500 || responseCode == 404) {
				throw new IOException();
			}
			if (type == null)
				type = conn.getContentType();
			// For example, "text/html; charset=GBK" yields "GBK", taken from 8 characters past the
			// start of "charset=". If "charset=" is missing, or sits at index 0, utf-8 is used.
			if (type == null || type.indexOf("charset=") <= 0) {
				charSet = "utf-8";
			} else {
				charSet = type.substring(type.indexOf("charset=") + 8);
			}

			// On login calls, the header names are matched case-insensitively against Set-Cookie.
			// The first value containing JSESSIONID becomes the session sent by later requests.
			// The null key, which holds the status line, is skipped.
			if (isLogin) {

				Map<String, List<String>> headers = conn.getHeaderFields();
				Iterator<String> i = headers.keySet().iterator();
				while (i.hasNext()) {
					String key = i.next();
					if (key != null && key.compareToIgnoreCase("Set-Cookie") == 0) {
						List<String> sessions = headers.get(key);
						for (int j = 0; j < sessions.size(); j++) {
							if (sessions.get(j).contains("JSESSIONID")) {
								LhbApplication.getInstance().setSessionId(
										sessions.get(j));
								break;
							}
						}

					}
				}
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(conn
					.getInputStream(), charSet));
			String line;
			while ((line = in.readLine()) != null) {
				// Each line gets a leading "\n", so lines "a" and "b" become "\na\nb". JSONObject
				// skips the leading whitespace when parsing.
				retString += "\n" + line;
			}
			
		} catch (IOException e) {
			try {
				// Failures of the "_report.jpg?" path are not reported.
				if(!baseURL.equalsIgnoreCase("_report.jpg?")) {
					LhbApplication.getInstance().report("ApiFailed",urlName);
				}
			} catch(Exception e1) {
			}
			throw e;
		} catch (OutOfMemoryError e) {
			LogUtil.e("", "", e);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		} finally {
			// 关闭输入流
			if (conn != null && conn.getInputStream() != null)
				conn.getInputStream().close();
		}
		return retString;
	
	
	}



	/**
	 * True when the app version string contains "_t".
	 */
	public static boolean isDebug() {
		return LhbApplication.getInstance().getVersion().contains("_t");
	}

	/**
	 * Main GET helper. Relative paths get OS, Network, NetworkType and IMSI appended. Every URL,
	 * absolute or not, gets a millisecond timestamp and, if asked, a signature. Unlike the upload
	 * helper, it neither checks for 404/500 nor reports failures, and it rethrows IOExceptions so
	 * the server-fallback wrappers can act on them.
	 */
	public static String HttpRequest4String(String Server, String baseURL,
			String Param, int connectTimeout, int readTimeout,
			boolean isLogin, boolean isSignatureNeeded) throws IOException {
		String os = Build.VERSION.RELEASE;
		String urlName = "";
		if(baseURL.startsWith("http://")) {
			urlName = baseURL+Param;
		}else {
			urlName = Server + baseURL + Param + "&OS="+os
					+ "&Network=" + LhbApplication.getInstance().getNetworkStatus()
					+ "&NetworkType=" + LhbApplication.getInstance().getNetworkType()
					+ "&IMSI=" + LhbApplication.getInstance().getImsi();
		}
		

			// TS is appended before signing, so the signature covers the whole URL including the
			// timestamp, and Sig must stay the last parameter.
			urlName = urlName+"&TS="+System.currentTimeMillis();
			if(isSignatureNeeded) {
				String sig = Signature.getSignature(urlName, null);
				// The single-argument URLEncoder.encode uses the platform default encoding.
				urlName = urlName+"&Sig="+URLEncoder.encode(sig);
			}

		URL authUrl;
		String retString = "";
		URLConnection conn = null;
		try {

			authUrl = new URL(urlName);
			conn = authUrl.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn
					.setRequestProperty("user-agent","Mozilla/5.0 (Linux; U; "+os+"; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			String apn = LhbApplication.getInstance().getAPN();
			if (apn != null && apn.compareToIgnoreCase("cmwap") == 0) {
				Properties prop = System.getProperties();
				prop.setProperty("http.proxyHost", "10.0.0.172");
				prop.setProperty("http.proxyPort", "80");
			} else if ("10.0.0.172".equals(System.getProperty("http.proxyHost"))) {
				System.clearProperty("http.proxyHost");
				System.clearProperty("http.proxyPort");
			}
			String session = LhbApplication.getInstance().getSessionId();
			if (session != null && session.length() > 0) {
				String[] s = session.split(";");
				conn.setRequestProperty("Cookie", s[0] + ";");
			}
			conn.connect();
			String type = null;
			// A failure while guessing the type is ignored, and the Content-Type header is used
			// instead.
			try {
				type = URLConnection.guessContentTypeFromStream(conn
						.getInputStream());
			} catch (Exception e) {
			}

			String charSet;
			if (type == null)
				type = conn.getContentType();
			if (type == null || type.indexOf("charset=") <= 0) {
				// Default charset when the type has no charset, as in the other helpers.
				charSet = "UTF-8";
			} else {
				charSet = type.substring(type.indexOf("charset=") + 8);
			}

			if (isLogin) {

				Map<String, List<String>> headers = conn.getHeaderFields();
				Iterator<String> i = headers.keySet().iterator();
				while (i.hasNext()) {
					String key = i.next();
					if (key != null && key.compareToIgnoreCase("Set-Cookie") == 0) {
						List<String> sessions = headers.get(key);
						for (int j = 0; j < sessions.size(); j++) {
							if (sessions.get(j).contains("JSESSIONID")) {
								LhbApplication.getInstance().setSessionId(
										sessions.get(j));
								break;
							}
						}

					}
				}
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(conn
					.getInputStream(), charSet));
			String line;
			while ((line = in.readLine()) != null) {
				retString += "\n" + line;
			}
			
		} catch (IOException e) {
			
			// The IOException is rethrown unchanged; this is what the fallback wrappers catch to
			// switch to the primary server.
			throw e;
		} catch (OutOfMemoryError e) {
			LogUtil.e("", "", e);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		} finally {
			// 关闭输入流
			if (conn != null && conn.getInputStream() != null)
				conn.getInputStream().close();
		}
		return retString;
	}

	public static String HttpRequest4StringWithHttpPost(String baseURL, JSONObject obj,
			int connectTimeout, int readTimeout, boolean isLogin) throws IOException {
		String Server = LhbApplication.getInstance().getServer();
		String urlName = "";
		if(baseURL.startsWith("http://")) {
			urlName = baseURL;
		}else {
			urlName = Server + baseURL;
		}	
		
		String retString = "";
		HttpClient client = null;
		try {
			String apn = LhbApplication.getInstance().getAPN();
			if (apn != null && apn.compareToIgnoreCase("cmwap") == 0) {
				Properties prop = System.getProperties();
				prop.setProperty("http.proxyHost", "10.0.0.172");
				prop.setProperty("http.proxyPort", "80");
			} else if ("10.0.0.172".equals(System.getProperty("http.proxyHost"))) {
				System.clearProperty("http.proxyHost");
				System.clearProperty("http.proxyPort");
			}
			HttpPost post = new HttpPost(urlName);
			client = new DefaultHttpClient();
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			obj.put("Network", ""+LhbApplication.getInstance().getNetworkStatus());

			obj.put("NetworkType", ""+ LhbApplication.getInstance().getNetworkType());
			obj.put("OS", ""+Build.VERSION.RELEASE);
			
			Iterator<String> iterator = obj.keys();
			while(iterator.hasNext()) {
				String field = iterator.next();
				String value = obj.getString(field);
				BasicNameValuePair pair = new BasicNameValuePair(field, value);
				list.add(pair);
			}
			post.setEntity(new UrlEncodedFormEntity(list,"UTF-8"));
			String session = LhbApplication.getInstance().getSessionId();
			if (session != null && session.length() > 0) {
				String[] s = session.split(";");
				post.addHeader("Cookie", s[0] + ";");
			}
			// These parameter names set the connect and socket read timeouts in milliseconds.
			client.getParams().setParameter("http.connection.timeout",connectTimeout);
			client.getParams().setParameter("http.socket.timeout",readTimeout);
			// The body is returned whatever the HTTP status; EntityUtils decodes it with the
			// entity's charset or its own default.
			retString = EntityUtils.toString(client.execute(post).getEntity());
			
		} catch (IOException e) {
			try {
				if(!baseURL.equalsIgnoreCase("_report.jpg?")) {
					LhbApplication.getInstance().report("ApiFailed",urlName);
				}
			} catch(Exception e1) {
			}
			// As in the upload helper, IOExceptions are reported as "ApiFailed" unless the path is
			// "_report.jpg?", then rethrown.
			throw e;
		} catch (OutOfMemoryError e) {
			LogUtil.e("", "", e);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		} finally {
			if (client != null)
				client.getConnectionManager().shutdown();
		}
		return retString;
	}
	
	/**
	 * Sessionless GET on baseURL + Param with 3000 ms timeouts and gb2312 as the fallback charset.
	 * Every exception, IOException included, is logged and swallowed, so the caller gets "" or a
	 * partly read body and never an exception.
	 */
	public static String HttpRequest4StringNoSession(String baseURL,
			String Param) {

		String urlName = baseURL + Param;

		URL authUrl;
		String retString = "";
		InputStream is = null;
		try {

			authUrl = new URL(urlName);
			URLConnection conn = authUrl.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.connect();
			is = conn.getInputStream();
			String type = null;
			type = URLConnection.guessContentTypeFromStream(conn
					.getInputStream());

			String charSet;
			if (type == null)
				type = conn.getContentType();
			if (type == null || type.indexOf("charset=") <= 0) {
				charSet = "gb2312";
			} else {
				charSet = type.substring(type.indexOf("charset=") + 8);
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(conn
					.getInputStream(), charSet));
			String line;
			while ((line = in.readLine()) != null)
				retString += "\n" + line;
		} catch (Exception e) {
			LogUtil.e("", "", e);
		} finally {
			FileUtil.closeQuietly(is);
		}
		return retString;
	}

	/**
	 * Sessionless GET like the one above, with 10000 ms timeouts. Status 500 or 404 becomes an
	 * IOException. IOExceptions are rethrown, while other exceptions return null, which callers
	 * can tell apart from "".
	 */
	public static String HttpRequest4StringWithoutSession(String baseURL,
			String Param) throws IOException {

		String urlName = baseURL + Param;

		URL authUrl;
		String retString = "";
		InputStream is = null;
		try {

			authUrl = new URL(urlName);
			HttpURLConnection conn = (HttpURLConnection) authUrl.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.connect();
			is = conn.getInputStream();
			String type = HttpURLConnection.guessContentTypeFromStream(conn
					.getInputStream());
			String charSet;
			int responseCode = conn.getResponseCode();
			Log.i("ccccccccccccccccccccccccccode", responseCode+"");
			if(responseCode==500||responseCode==404){
				throw new IOException();
			}
			if (type == null)
				type = conn.getContentType();
			if (type == null || type.indexOf("charset=") <= 0) {
				// Fallback charset for the sessionless helpers is gb2312, not UTF-8.
				charSet = "gb2312";
			} else {
				charSet = type.substring(type.indexOf("charset=") + 8);
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(conn
					.getInputStream(), charSet));
			String line;
			while ((line = in.readLine()) != null)
				retString += "\n" + line;
		} catch (IOException e) {
			LogUtil.d("HttpRequest", "", e);
			LogUtil.e("", "", e);
			throw e;
		} catch (Exception e) {
			LogUtil.d("HttpRequest", "", e);
			LogUtil.e("", "", e);
			return null;
		} finally {
			FileUtil.closeQuietly(is);
		}
		return retString;
	}

	/**
	 * Saves urlString to picPath/lpath and returns whether the file is present afterwards. An
	 * existing target counts as done and is not downloaded again. The call returns false without
	 * connecting when getNetworkStatus() is 0, and also on any exception. Uses 5000 ms connect and
	 * 10000 ms read timeouts.
	 */
	public static Boolean downloadFile(String picPath, String lpath,
			String urlString) {
		byte[] buffer = new byte[1024];
		try {
			File f = new File(picPath);
			// Creates picPath with any missing parent directories.
			if(!f.exists()) {
				File f1 = new File(picPath);
				f1.mkdirs();
			} 
			File f1 = new File(picPath, lpath);
			if(f1.exists())
				return true;
				
		} catch (Exception e) {
			return false;
		}
	
		if (LhbApplication.getInstance().getNetworkStatus() == 0)
			return false;
		FileOutputStream f = null;
		HttpURLConnection c = null;
		InputStream in = null;
		try {
			URL url = new URL(urlString);
			c = (HttpURLConnection) url.openConnection();
			c.setRequestProperty("accept", "*/*");
			c.setRequestProperty("connection", "Keep-Alive");
			c.setRequestMethod("GET");
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			c.connect();
			// download into a temporary file, renamed once complete
			File f1 = new File(picPath, lpath+".tmp");
			f = new FileOutputStream(f1);
			in = c.getInputStream();
			int lenght = 0;
			System.currentTimeMillis();
			// The loop ends when read returns -1 at end of stream.
			while ((lenght = in.read(buffer)) > 0) {
				f.write(buffer, 0, lenght);
			}
			f.flush();
			f1.renameTo(new File(picPath, lpath));
			f.close();
			f = null;
			return true;
		} catch (Exception e) {
			// A leftover .tmp file from a failed attempt is truncated by the next attempt's
			// FileOutputStream.
			if (f != null)
				try {
					f.close();
					f = null;
				} catch (IOException e1) {
					LogUtil.d(TAG, "", e1);
				}
			return false;
		} finally {
			// The input stream and the connection are released on every path, whether it succeeds,
			// fails or returns early.
			FileUtil.closeQuietly(in);
			if (c != null)
				c.disconnect();
		}
	}


}
