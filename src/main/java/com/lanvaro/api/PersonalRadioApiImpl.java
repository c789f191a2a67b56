/*
 * Client calls for personal radios: listing, reading, publishing, editing, favoriting and removing
 * radios, adding tracks, uploading a radio picture, voting and feedback. Each method builds an
 * "auth.do?cmd=..." command plus a parameter string, sends it through HttpRequest and reads named
 * fields from the JSON that comes back. LhbException and IOException are rethrown as they are;
 * most other exceptions, such as a missing field, are logged and turned into a null result, -1 or
 * false, so callers must check for those values. saveRadioPic instead posts files to the upload
 * URL from the application properties and turns other failures into an LhbException. The class
 * keeps no state, so calls need no order.
 */
package com.lanvaro.api;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.JsonPaser;
import com.lanvaro.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalRadioApiImpl implements IPersonalRadioApi {

	@Override
	public ArrayList<RadioInfo> queryRadioList(int UserType, int OrderType,
			int Page, int Pagesize) throws IOException, LhbException {
		String url = "auth.do?cmd=QueryPRadioList&";
		// The UserType argument is sent as the UserId parameter and OrderType as Sort.
		String param = "UserId=" + UserType + "&Sort=" + OrderType + "&Page="
				+ Page + "&Pagesize=" + Pagesize;
		ArrayList<RadioInfo> list = new ArrayList<RadioInfo>();

		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			list.clear();
			JSONArray radioList = retObj.getJSONArray("ListItems");
			// On page 0 or 1 the response must carry TotalRadioListSize as a numeric string; if it
			// is missing or not a number, the general catch below makes this method return null.
			if(Page == 1 || Page == 0){
				int TotalRadioListSize = Integer.valueOf(retObj
						.getString("TotalRadioListSize"));
			}
			list = JsonPaser
					.parsePersonalRadioInfoList(radioList);
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryRadioList Error: url="
					+ url + " param=" + param);
			// A null list marks a response that could not be read, while network and server errors
			// reach the caller as exceptions.
			list = null;
		}
		return list;
	}
	
	@Override
	public ArrayList<RadioInfo> queryRadioListByUser(int UserType,
			int TargetUserId, int Page, int Pagesize) throws IOException,
			LhbException {
		String url = "auth.do?cmd=QueryPRadioListByUser&";
		// Same request shape as queryRadioList, plus TargetUserId to pick whose radios are listed;
		// UserType again travels as UserId.
		String param = "UserId=" + UserType + "&TargetUserId=" + TargetUserId
				 + "&Page="
				+ Page + "&Pagesize=" + Pagesize;
		ArrayList<RadioInfo> list = new ArrayList<RadioInfo>();

		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			list.clear();
			JSONArray radioList = retObj.getJSONArray("ListItems");
			if(Page == 1 || Page == 0){
				int TotalRadioListSize = Integer.valueOf(retObj
						.getString("TotalRadioListSize"));
			}
			list = JsonPaser
					.parsePersonalRadioInfoList(radioList);
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryRadioList Error: url="
					+ url + " param=" + param);
			list = null;
		}
		return list;
	}

	@Override
	public RadioInfo queryRadioInfo(int UserId, int RadioId, int ReturnAnno,
			int Page, int Pagesize) throws IOException, LhbException {
		String url = "auth.do?cmd=QueryPRadioInfo&";
		// ReturnLRC is always sent as 0; ReturnAnno and the paging values come from the caller.
		String param = "UserId=" + UserId + "&ReturnLRC=0&RadioId=" + RadioId
				+ "&Page=" + Page + "&Pagesize=" + Pagesize + "&ReturnAnno="
				+ ReturnAnno;
		RadioInfo info = new RadioInfo();
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			info = JsonPaser.parsePersonalRadioInfo(retObj);

		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryRadioInfo Error: url="
					+ url + " param=" + param);
			// null is returned in place of the default RadioInfo created above when the reply
			// cannot be parsed.
			info = null;
		}
		return info;
	}

	@Override
	public int PublishRadio(int UserId, RadioInfo radio) throws IOException,
			LhbException {
		String url = "auth.do?cmd=PublishPRadio";
		// -1 stays the result unless the reply carries an integer RadioId.
		int RadioId = -1;
		try {
			JSONObject obj = new JSONObject();
			obj.put("UserId", UserId);
			// Unlike the other calls, this one posts a JSON body in which the radio is stored as
			// an already serialized JSON string under Radio, next to UserId.
			obj.put("Radio", JsonPaser.toJSONString(radio));
			JSONObject retObj = HttpRequest.HttpRequest4JsonObjWithPost(url,
					obj, 10000, 10000, false);
			RadioId = retObj.getInt("RadioId");
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "PublishRadio Error: url="
					+ url);
			LogUtil.d(this.getClass().getName(), "", e);
			RadioId = -1;
		}
		return RadioId;
	}

	@Override
	public int updateRadioInfo(int UserId, RadioInfo radio) throws IOException,
			LhbException {
		// Same PublishPRadio command as PublishRadio, but the radio JSON is URL-encoded into
		// the query string.
		String url = "auth.do?cmd=PublishPRadio&";
		// The one-argument URLEncoder.encode uses the platform default charset to escape the radio
		// JSON.
		String param = "UserId=" + UserId + "&Radio="
				+ URLEncoder.encode(JsonPaser.toJSONString(radio));
		int RadioId = -1;

		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			RadioId = retObj.getInt("RadioId");

		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "PublishRadio Error: url="
					+ url + " param=" + param);
			RadioId = -1;
		}
		return RadioId;
	}

	@Override
	public String[] actionFeedback(int userId, int radioId, int action,
			int trackId, int isUseScore) throws IOException, LhbException {
		String url = "auth.do?cmd=TopdownPRadio&";
		String param = "UserId=" + userId + "&Action=" + action + "&RadioId="
				+ radioId + "&TrackId=" + trackId + "&IsUseScore=" + isUseScore;
		// The request is made outside the try block, so any exception it throws reaches the caller
		// directly instead of being logged.
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		String[] ret = null;
		try {
			// Slot layout: 0 Top, 1 Down, 2 AddExp, 3 SendMsg, 4 UserScore, 5 Flowers, 6 Eggs, all
			// as strings; for example {"Top":3,"Down":1,"SendMsg":"ok","UserScore":50} gives
			// ["3","1",null,"ok","50",null,null].
			ret = new String[7];
			ret[0] = retObj.getInt("Top") + ""; // 顶
			ret[1] = retObj.getInt("Down") + ""; // 踩
			ret[3] = retObj.getString("SendMsg");
			ret[4] = retObj.getInt("UserScore") + "";
			// Flowers and Eggs are optional; when absent or JSON null their slots stay null.
			if (!retObj.isNull("Flowers")) {
				ret[5] = retObj.getInt("Flowers") + "";
			}
			if (!retObj.isNull("Eggs")) {
				ret[6] = retObj.getInt("Eggs") + "";
			}

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "PublishRadio Error: url="
					+ url + " param=" + param);
			// If any of Top, Down, SendMsg or UserScore is missing or of the wrong type, the whole
			// result is null.
			return null;
		}
		try {
			// AddExp is read in its own try so that its absence only leaves slot 2 null and keeps
			// the other fields.
			ret[2] = retObj.getInt("AddExp") + "";
		} catch (Exception e) {
		}
		return ret;
	}

	@Override
	public String saveRadioPic(int userId, int radioId, String oldURL,
			String smallPic, String bigPic) throws IOException, LhbException {
		// 上传图像
		String url = null;
		// The upload endpoint is the portrait upload URL from the application properties with
		// "UpFile3?" appended.
		if (LhbApplication.getInstance().getProperties() != null) {
			url = LhbApplication.getInstance().getProperties()
					.getPortaitUpUrl()
					+ "UpFile3?";
		}

		// FileType is fixed at 2, a null oldURL is sent as an empty value, and the radio id
		// travels as Pid.
		String param = "UserId=" + userId + "&FileType=2&OldURL="
				+ URLEncoder.encode(oldURL == null ? "" : oldURL) + "&Pid="
				+ radioId;
		Map<String, File> fileParams = new HashMap<String, File>();
		File sFile = new File(smallPic);
		File lFile = new File(bigPic);
		// Both pictures go in one multipart request under the field names PortraitFile and
		// BigPortraitFile, sent as image/jpeg.
		fileParams.put("PortraitFile", sFile);
		fileParams.put("BigPortraitFile", lFile);
		try {
			String retStr = FileUtil.HttpUpload(url + param, null, fileParams,
					"image/jpeg");
			// 解析json数据
			JSONObject retObj = new JSONObject(retStr);
			
			// The server reports failure inside the body through exId and exDesc; that pair
			// becomes an LhbException, which the next catch rethrows unchanged.
			if(!retObj.isNull("exId")){
				int exid = Integer.valueOf(retObj.getString("exId"));
				String desc = retObj.getString("exDesc");
				throw new LhbException(exid, desc);
			}
			String smallUrl = retObj.getString("URL");
			String bigUrl = retObj.getString("Big");
			// Both URLs are joined with '|', so "a.jpg" and "b.jpg" come back as "a.jpg|b.jpg" for
			// the caller to split.
			return smallUrl + "|" + bigUrl;
		} catch (LhbException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a body that is not JSON or lacks URL or Big, becomes an
			// LhbException with code 0 and a fixed message asking the user to upload again.
			throw new LhbException(0, "上传头像失败，请重新上传");
		}

	}

	@Override
	public int removeRadio(int userId, int radioId) throws IOException,
			LhbException {
		String url = "auth.do?cmd=RemovePRadio&";
		String param = "UserId=" + userId + "&RadioId=" + radioId;

		// The server's Rt value is returned as it is; -1 remains when the reply cannot be read.
		int retVal = -1;

		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			retVal = retObj.getInt("Rt");

		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "removeRadio Error: url=" + url
					+ " param=" + param);

		}
		return retVal;
	}

	@Override
	public int addMusicToRadio(int userId, int radioId, int trackId)
			throws IOException, LhbException {
		String url = "auth.do?cmd=UpdatePRadioPlaylist&";
		// Builds a Radio JSON naming the radio and the tracks to add; radioId 5 and trackId 9 give
		// {"RadioId":5,"Add":[{"TrackId":9}]}, which is URL-encoded into the parameters.
		String param = "UserId=" + userId;
		int retVal = -1;
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("RadioId", radioId);
			JSONArray array = new JSONArray();
			JSONObject Trackobj = new JSONObject();
			Trackobj.put("TrackId", trackId);
			array.put(Trackobj);
			obj.put("Add", array);
			param += "&Radio=" + URLEncoder.encode(obj.toString());
		} catch (Exception e1) {
			LogUtil.e("", "", e1);
			// If building that JSON fails, -1 is returned and no request is sent.
			return retVal;
		}
		
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			retVal = retObj.getInt("Rt");

		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "removeRadio Error: url=" + url
					+ " param=" + param);

		}
		return retVal;
	}

	@Override
	public int addRadioFav(int userId, int radioId) throws IOException,
			LhbException {
		String url = "auth.do?cmd=AddFavorPRadio&";
		String param = "UserId=" + userId + "&RadioId=" + radioId;

		// Returns the server's Rt value, or -1 when the reply cannot be read.
		int retVal = -1;

		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			retVal = retObj.getInt("Rt");

		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "addRadio2Fav Error: url="
					+ url + " param=" + param);
			retVal = -1;
		}
		return retVal;
	}

	@Override
	public int removeRadioFav(int userId, int radioId) throws IOException,
			LhbException {
		String url = "auth.do?cmd=RemoveFavorPRadio&";
		String param = "UserId=" + userId + "&RadioId=" + radioId;

		// Same contract as addRadioFav: Rt from the reply, or -1 when it cannot be read.
		int retVal = -1;

		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			retVal = retObj.getInt("Rt");

		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "addRadio2Fav Error: url="
					+ url + " param=" + param);
			retVal = -1;
		}
		return retVal;
	}

	@Override
	public ArrayList<RadioInfo> queryFavListByUser(int userId,
			int targetUserId, int page, int pagesize) throws IOException,
			LhbException {
		// Lists the radios that targetUserId has favorited, with the same TotalRadioListSize check
		// on page 0 or 1 as queryRadioList.
		String url = "auth.do?cmd=QueryFavorPRadioList&";
		String param = "UserId=" + userId + "&TargetUserId=" + targetUserId
				+ "&Page=" + page + "&Pagesize=" + pagesize;

		ArrayList<RadioInfo> list = new ArrayList<RadioInfo>();

		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			list.clear();
			JSONArray radioList = retObj.getJSONArray("ListItems");
			if(page == 1 || page == 0){
				int TotalRadioListSize = Integer.valueOf(retObj
						.getString("TotalRadioListSize"));
			}
			list = JsonPaser
					.parsePersonalRadioInfoList(radioList);
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryRadioList Error: url="
					+ url + " param=" + param);
			list = null;
		}
		return list;
	}

	@Override
	public boolean feedbackNoSongsSearch(int userId, String singer,
			String songName, String description) throws IOException,
			LhbException {
		String url = "auth.do?cmd=feedbackNoSongsSearch&";
		// singer, songName and description must not be null: they are encoded before the try, so a
		// NullPointerException from URLEncoder.encode would reach the caller.
		String param = "UserId=" + userId + "&Singer=" + URLEncoder.encode(singer)
				+ "&SongName=" + URLEncoder.encode(songName)
				+ "&Description=" + URLEncoder.encode(description);
		boolean success = false;

		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			// Only a Result of exactly 0 counts as success; any other code has its Desc text
			// logged and yields false.
			if (retObj.getInt("Result") == 0) {
				success = true;
			}else{
				LogUtil.e(this.getClass().getName(), retObj.getString("Desc"));			
			}

		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		return success;
	}

	@Override
	public boolean radioPublishToHomePage(int radioId, int userId)
			throws IOException, LhbException {
		String url = "auth.do?cmd=applyPRadio2Home&";
		String param = "UserId=" + userId + "&RadioId=" + radioId;
		
		boolean success = false;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			// Here any Result of 0 or more counts as success, unlike feedbackNoSongsSearch, which
			// requires exactly 0; a negative code logs Desc and yields false.
			if (retObj.getInt("Result") >= 0) {
				success = true;
			}else{
				LogUtil.e(this.getClass().getName(), retObj.getString("Desc"));			
			}
			
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		return success;
	}
}
