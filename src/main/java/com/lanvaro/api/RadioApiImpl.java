/*
 * Implements the radio, live, comment and home-page queries of IRadioApi as blocking HTTP calls.
 * Every network-backed method builds a command path and a query string from its arguments and
 * hands both to HttpRequest.HttpRequest4JsonObj. It then picks one field out of the returned
 * JSONObject and either passes it to a JsonPaser routine or, in QueryActionsByRadioId, maps it
 * inline into User objects. Most methods let IOException and LhbException reach the caller and
 * turn any other failure into a logged null; QueryActionsByRadioId and deleteComment fall back to
 * an empty list or false instead. The only instance state is totalRadioListSize.
 */
package com.lanvaro.api;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.live.model.Live;
import com.lanvaro.model.HotRadio;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.TopRadio;
import com.lanvaro.model.User;
import com.lanvaro.model.UserAction;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.JsonPaser;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioApiImpl implements IRadioApi {
	private int totalRadioListSize;

	@Override
	public int getRadioTotalNum() {
		return totalRadioListSize;
	}

	@Override
	public RadioInfo queryRadioInfo(int userid, int radioid)
			throws IOException, LhbException {
		String url = "auth.do?cmd=queryRadioDetailInfo&";
		String param = "UserId=" + userid + "&RadioId=" + radioid;
		// This placeholder is always replaced, by the parsed object on success or by null in the
		// catch.
		RadioInfo info = new RadioInfo();
		// The request runs outside the try block, so IOException and LhbException from it reach
		// the caller; only failures while parsing are turned into a null result.
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			info = JsonPaser.parseRadioInfo(retObj);
		} catch (Exception e) {
			info = null;
			LogUtil.d(getClass().getName(), "queryTrackInfo Error: url=" + url
					+ " param=" + param);
		}
		return info;
	}

	@Override
	public RadioInfo queryRadioInfo(int userid, int radioid, int start,
			int size) throws IOException, LhbException {
		String url = "auth.do?cmd=queryRadioDetailInfo&";
		// Unlike the unpaged overload this sends ReturnLRC=0, and start and size go out as Page
		// and Pagesize without any range check.
		String param = "UserId=" + userid + "&ReturnLRC=0&RadioId="
				+ radioid + "&Page=" + start + "&Pagesize=" + size;
		RadioInfo info = new RadioInfo();
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			info = JsonPaser.parseRadioInfo(retObj);

		} catch (Exception e) {
			// Any exception from parsing gives null rather than a partly filled object, and only
			// the request is logged.
			info = null;
			LogUtil.d(getClass().getName(), "queryTrackInfo Error: url=" + url
					+ " param=" + param);
		}
		return info;
	}

	@Override
	public PlayListItem queryTrackInfo(int userid, int trackid)
			throws IOException, LhbException {
		String url = "auth.do?cmd=queryTrackInfo&";
		// QueryType is always 1 for this command.
		String param = "UserId=" + userid + "&TrackId=" + trackid
				+ "&QueryType=1";
		PlayListItem info = new PlayListItem();
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			info = JsonPaser.parsePlayListItem(retObj);
		} catch (Exception e) {
			info = null;
			LogUtil.d(getClass().getName(), "queryTrackInfo Error: url=" + url
					+ " param=" + param);
		}
		return info;
	}

	@Override
	public Live requestLive(int userid, int radioid, int type, String password)
			throws IOException, LhbException {
		String url = "auth.do?cmd=RequestLive&";
		// The live password is URL-encoded with the one-argument URLEncoder.encode, which uses the
		// platform default charset. A null password throws before the try block. Version and IMSI
		// are read from the application singleton at call time.
		String param = "UserId=" + userid + "&RadioId=" + radioid + "&Type="
				+ type + "&LivePwd=" + URLEncoder.encode(password)
				+ "&ClientType=1&Version="
				+ LhbApplication.getInstance().getVersion() + "&IMSI="
				+ LhbApplication.getInstance().getImsi();
		// Stays null when the response is null, so in that case the caller gets null without an
		// exception.
		Live info = null;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (retObj != null) {
				// A Result of -97 becomes an LhbException with code -97, carrying the server's
				// Desc when present and a built-in message otherwise. A non-numeric Result makes
				// parseInt throw, which the generic catch maps to null.
				if (!retObj.isNull("Result")
						&& -97 == Integer.parseInt(retObj.getString("Result"))) {
					String desc = "您的系统版本过低，请升级后再试试吧";
					if (!retObj.isNull("Desc")) {
						desc = retObj.getString("Desc");
					}
					throw new LhbException(-97, desc);
				} else {
					// For type 4 the parsed live info has its desc replaced by the server's Desc
					// or a built-in success message. Every other type returns the parsed info
					// unchanged.
					if (type == 4) {
						String desc = "修改密码成功";
						if (!retObj.isNull("Desc")) {
							desc = retObj.getString("Desc");
						}
						info = JsonPaser.parseLiveInfo(retObj);
						info.setDesc(desc);
					} else {
						info = JsonPaser.parseLiveInfo(retObj);
					}
				}
			}
		} catch (LhbException e) {
			// Rethrown explicitly so that the -97 error is not swallowed by the generic catch
			// below.
			throw e;
		} catch (Exception e) {
			info = null;
			// the request parameters carry the live password, so only the url is logged
			LogUtil.d(getClass().getName(), "queryLiveInfo Error: url=" + url);
		}
		return info;
	}

	@Override
	public ArrayList<RadioInfo> GetLiveRadios(int userid, int sort, int start,
			int size) throws IOException, LhbException {
		String url = "auth.do?cmd=GetLiveRadios&";
		String param = "UserId=" + userid + "&Sort=" + sort + "&Page="
				+ start + "&Pagesize=" + size;
		// Starts as an empty list, so a ListItems array that parses to null or to no entries
		// returns an empty list rather than null.
		ArrayList<RadioInfo> retList = new ArrayList<RadioInfo>();
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			// A null response or a missing ListItems key throws inside the try and is mapped to
			// null by the last catch.
			JSONArray radioList = retObj.getJSONArray("ListItems");
			RadioInfo[] list = JsonPaser.parseRadioInfoList(radioList);
			if (!(list == null) && (list.length > 0)) {
				retList = new ArrayList<RadioInfo>();
				for (int i = 0; i < list.length; ++i) {
					RadioInfo radioInfo = list[i];
					retList.add(radioInfo);
				}
			}
		} catch (LhbException e) {
			// LhbException and IOException are rethrown so that only JSON and parsing failures
			// become a null result; the methods below repeat this pattern.
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			retList = null;
			LogUtil.d(getClass().getName(), "queryPublicRadioList Error: url="
					+ url + " param=" + param);
		}
		return retList;
	}

	@Override
	public ArrayList<TopRadio> queryRadioTopList(int userId, int topType,
			int page, int pageSize) throws IOException, LhbException {
		String url = "auth.do?cmd=GetTopList&";
		// The key spelling differs between commands, PageSize here and Pagesize in GetLiveRadios,
		// so each command must keep its own spelling. ClientType=1 is always sent.
		String param = "UserId=" + userId + "&TypeId=" + topType + "&Page="
				+ page + "&PageSize=" + pageSize + "&ClientType=1";
		ArrayList<TopRadio> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			JSONArray radioList = retObj.getJSONArray("List");
			list = JsonPaser.parseTopRadio(radioList);
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "GetTopPRadios Error: url=" + url
					+ " param=" + param);
		}
		return list;
	}

	/**
	 * 
	 * @param userId
	 * @return 获取热门统计类型
	 * @throws IOException
	 * @throws LhbException
	 */
	@Override
	public ArrayList<HotRadio> queryHotRadioMenu(int userId)
			throws IOException, LhbException {
		String url = "auth.do?cmd=GetTopMenu&";
		String param = "UserId=" + userId + "&ClientType=1";
		ArrayList<HotRadio> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			// The menu entries come from the List key and are parsed by parseTopRadioMenu.
			JSONArray radioList = retObj.getJSONArray("List");
			list = JsonPaser.parseTopRadioMenu(radioList);
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(),
					"auth.do?cmd=GetTopMenu& error url=" + url + " param="
							+ param);
		}
		return list;
	}

	@Override
	public ArrayList<HashMap<String, Object>> GetHomeModules(int userid,
			String clientType, String version, String deviceType)
			throws IOException, LhbException {
		String url = "auth.do?cmd=GetHomeModules&";
		String param = "UserId=" + userid;
		// Each optional argument is URL-encoded and appended only when it is non-null and
		// non-empty. For example, userid 5 with clientType "1", version null and deviceType ""
		// gives UserId=5&ClientType=1.
		if (clientType != null && !"".equals(clientType))
			param += "&ClientType=" + URLEncoder.encode(clientType);
		if (version != null && !"".equals(version))
			param += "&Version=" + URLEncoder.encode(version);
		if (deviceType != null && !"".equals(deviceType))
			param += "&DeviceType=" + URLEncoder.encode(deviceType);

		ArrayList<HashMap<String, Object>> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			JSONArray radioList = retObj.getJSONArray("ListItems");
			ArrayList<HashMap<String, Object>> retList = JsonPaser
					.parseModuleList(radioList);
			list = retList;
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "queryPublicRadioList Error: url="
					+ url + " param=" + param);
		}
		return list;
	}

	@Override
	public ArrayList<HashMap<String, Object>> GetHomeModulesAsync(int userid,
			String clientType, String version, String deviceType)
			throws IOException, LhbException {
		return null;
	}

	@Override
	public ArrayList<HashMap<String, Object>> queryRadioAction(int userid,
			int radioid, int type, int start, int size) throws IOException,
			LhbException {
		String url = "auth.do?cmd=QueryPRadioAction&";
		// The start argument is sent as Page and size as PageSize, with Type appended last.
		String param = "UserId=" + userid + "&RadioId=" + radioid + "&Page="
				+ start + "&PageSize=" + size + "&Type=" + type;
		ArrayList<HashMap<String, Object>> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			// The action entries are read from List and parsed by parseRadioActionList; on a
			// parsing failure the result is null.
			JSONArray radioList = retObj.getJSONArray("List");
			ArrayList<HashMap<String, Object>> retList = JsonPaser
					.parseRadioActionList(radioList);
			list = retList;
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "queryPublicRadioList Error: url="
					+ url + " param=" + param);
		}
		return list;
	}

	@Override
	public ArrayList<HashMap<String, Object>> getComment(int userid,
			int radioid, int type, int start, int size) throws IOException,
			LhbException {
		String url = "share.do?cmd=GetComment&";
		// The radio id is sent under the generic key Id, and this command spells the page size as
		// Pagesize.
		String param = "UserId=" + userid + "&Id=" + radioid + "&Page=" + start
				+ "&Pagesize=" + size + "&Type=" + type;
		ArrayList<HashMap<String, Object>> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			// This command's array sits under the lowercase key list; a reply without it throws
			// and yields null.
			JSONArray radioList = retObj.getJSONArray("list");
			ArrayList<HashMap<String, Object>> retList = JsonPaser
					.parseRadioCommentList(radioList);
			list = retList;
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "queryPublicRadioList Error: url="
					+ url + " param=" + param);
		}
		return list;
	}

	/**
	 * 根据radioId查询用户动态
	 */
	@Override
	public ArrayList<User> QueryActionsByRadioId(int userId, int radioId,
			int page, int pagesize) throws IOException, LhbException {
		// Created up front, so the method returns an empty list, never null, when the reply has no
		// entries or parsing fails.
		ArrayList<User> users = new ArrayList<User>();
		String url = "auth.do?cmd=QueryActionsByRadioId&";
		String param = "RadioId=" + radioId + "&UserId=" + userId + "&Page="
				+ page + "&PageSize=" + pagesize;
		// Unlike the other calls in this class, the third argument here is true. The call sits
		// outside the try, so its IOException and LhbException reach the caller.
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		JSONArray list;
		// Any exception inside the loop, such as a non-numeric ActionId, stops the mapping and is
		// only logged. The users already added are still returned.
		try {
			list = object.getJSONArray("List");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject userObj = list.getJSONObject(i);
					User user = new User();
					user.setUserId(userObj.isNull("UserId") ? 0 : userObj
							.getInt("UserId"));
					user.setNickName(userObj.isNull("NickName") ? "" : userObj
							.getString("NickName"));
					// Sex becomes 1 for any value other than "" or "0", so "2" gives 1. A missing
					// Sex leaves the User default untouched.
					if (!userObj.isNull("Sex")) {
						if (!userObj.getString("Sex").equals("")
								&& !userObj.getString("Sex").equals("0")) {
							user.setSex((byte) 1);
						} else {
							user.setSex((byte) 0);
						}
					}
					user.setImage(userObj.isNull("HeadPortrait") ? "" : userObj
							.getString("HeadPortrait"));
					if (!userObj.isNull("Distance"))
						user.setDistanceStr(userObj.getString("Distance"));
					if (!userObj.isNull("Signing"))
						user.setSigning(userObj.getString("Signing"));
					// ActionId and ActionType arrive as strings and are parsed with
					// Integer.valueOf; each field is set only when present.
					UserAction action = new UserAction();
					if (!userObj.isNull("ActionId"))
						action.setTargetId(Integer.valueOf(userObj
								.getString("ActionId")));
					if (!userObj.isNull("ActionType"))
						action.setType(Integer.valueOf(userObj
								.getString("ActionType")));
					if (!userObj.isNull("ActionName"))
						action.setTypeName(userObj.getString("ActionName"));
					if (!userObj.isNull("Content"))
						action.setContent(userObj.getString("Content"));
					if (!userObj.isNull("ActionTime"))
						action.setActionTime(userObj.getString("ActionTime"));
					user.setUserAction(action);
					// Only the exact string "1" counts as online or followed; a missing or any
					// other value sets false.
					if (!userObj.isNull("IsOnline")
							&& "1".equals(userObj.getString("IsOnline"))) {
						user.setOnline(true);
					} else {
						user.setOnline(false);
					}
					if (!userObj.isNull("IsFollowed")
							&& "1".equals(userObj.getString("IsFollowed"))) {
						user.setFollowed(true);
					} else {
						user.setFollowed(false);
					}
					if (!userObj.isNull("VIP"))
						user.setVip(Integer.valueOf(userObj.getString("VIP")));
					if (!userObj.isNull("propImg"))
						user.setEquipmentUrl(userObj.getString("propImg"));
					users.add(user);
				}
				return users;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		return users;
	}

	@Override
	public ArrayList<HashMap<String, Object>> getCommentsById(int userid,
			int radioid, int type, int start, int size) throws IOException,
			LhbException {
		String url = "share.do?cmd=GetCommentsById&";
		// The type argument is sent as QueryType, and this command uses PageSize where getComment
		// uses Pagesize.
		String param = "UserId=" + userid + "&Id=" + radioid + "&Page=" + start
				+ "&PageSize=" + size + "&QueryType=" + type;
		ArrayList<HashMap<String, Object>> list = null;

		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			JSONArray radioList = retObj.getJSONArray("List");
			ArrayList<HashMap<String, Object>> retList = JsonPaser
					.parseRadioComments(radioList);
			list = retList;
			// On success the method returns here; the trailing return is reached only after a
			// logged parsing failure, with null.
			return list;
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "queryPublicRadioList Error: url="
					+ url + " param=" + param);
		}
		return list;
	}

	@Override
	public boolean deleteComment(int radioid) throws IOException, LhbException {
		String url = "share.do?cmd=DeleteComment&";
		// The argument is sent to the server under the key Id.
		String param = "Id=" + radioid;
		boolean result = false;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			// The lowercase result field is parsed as an int, and any value of 0 or more means
			// success: "0" gives true, "-1" gives false. A missing or non-numeric value is logged
			// and leaves false.
			String jString = retObj.getString("result");
			int i = Integer.valueOf(jString);
			result = (i >= 0);

		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryPublicRadioList Error: url="
					+ url + " param=" + param);
		}
		return result;
	}

	@Override
	public ArrayList<HashMap<String, Object>> queryHomePRadioList(int userId,
			int type, int page, int pagesize) throws IOException, LhbException {
		String url = "auth.do?cmd=QueryHomePRadioList&";
		String param = "UserId=" + userId + "&Type=" + type + "&Page=" + page
				+ "&PageSize=" + pagesize;
		ArrayList<HashMap<String, Object>> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			// The home radio entries come from ListItems and are parsed by parseHomePageRadio.
			JSONArray radioList = retObj.getJSONArray("ListItems");
			ArrayList<HashMap<String, Object>> retList = JsonPaser
					.parseHomePageRadio(radioList);
			list = retList;
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(),
					"auth.do?cmd=QueryHomeUserList& Error: url=" + url
							+ " param=" + param);
		}
		return list;
	}

	@Override
	public ArrayList<HashMap<String, Object>> queryHomeUserList(int userId,
			int type, int page, int pagesize) throws IOException, LhbException {
		String url = "auth.do?cmd=QueryHomeUserList&";
		String param = "UserId=" + userId + "&Type=" + type + "&Page=" + page
				+ "&PageSize=" + pagesize;
		ArrayList<HashMap<String, Object>> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			JSONArray radioList = retObj.getJSONArray("ListItems");
			// Same request shape as queryHomePRadioList, but the ListItems array is parsed by
			// parseHomePageUser.
			ArrayList<HashMap<String, Object>> retList = JsonPaser
					.parseHomePageUser(radioList);
			list = retList;
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(),
					"auth.do?cmd=QueryHomeUserList& Error: url=" + url
							+ " param=" + param);
		}
		return list;
	}
}
