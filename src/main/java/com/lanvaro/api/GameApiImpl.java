/*
 * Queries PK game and PK live-room lists through auth.do commands and converts the JSON replies
 * with JsonPaser. Each method builds a query string, sends it via HttpRequest.HttpRequest4JsonObj
 * and returns null when parsing fails, logging the error instead of throwing. LhbException and
 * IOException from the request reach the caller.
 */
package com.lanvaro.api;

import com.lanvaro.LhbException;
import com.lanvaro.model.PKRadio;
import com.lanvaro.model.PKRadios;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.JsonPaser;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 包括PK游戏、PK直播室，即电台中直播用户是以PK用户方式进入直播
 *
 */
public class GameApiImpl implements IGameApi {

	@Override
	public ArrayList<PKRadio> queryBroadcastRockPKList(int userId, int radioId,
			int page, int pageSize) throws IOException, LhbException {
		// Type is fixed at 4 here. The request sits outside the try, so its exceptions propagate,
		// and only parsing errors are caught.
		String url = "auth.do?cmd=QueryRockPK&",
		param = "UserId=" + userId + "&RadioId=" + radioId + "&Page=" + page + "&PageSize=" + pageSize+"&Type=4";
		 JSONObject retObj = null;
		ArrayList<PKRadio> pkList = null;
		retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			pkList = JsonPaser.parseRockPKList(retObj);
		}catch (Exception e){
	    	LogUtil.d(getClass().getName(),"queryFriends Error: url="+url);
	    }
		return pkList;
	}

	@Override
	public ArrayList<RadioInfo> queryPKRadioList(int userId, int radioId,
			int flower, int player, int page, int pageSize) throws IOException,
			LhbException {
		ArrayList<RadioInfo> list = null; 
		String url = "auth.do?cmd=QueryLive4P2PRockPK&",
		param = "UserId=" + userId + "&RadioId=" + radioId
		+ "&Page=" + page + "&Pagesize=" + pageSize + "&Flower=" + flower
		+ "&Player=" + player;
		try {
			 JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			 // A reply that lacks ListItems throws, is logged with the full url and param, and
			 // yields null.
			 JSONArray radioList = retObj.getJSONArray("ListItems");
			 list = JsonPaser.parsePKRadio(radioList);
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception ex) {
			LogUtil.d(getClass().getName(), "auth.do?cmd=GetTopMenu& error"+" url="+url+" param="+param);
		}
		return list;
	}

	@Override
	public ArrayList<PKRadios> queryTopPKList(int userId, int page,
			int pageSize) throws IOException, LhbException {
		ArrayList<PKRadios> list = null; 
		String url = "auth.do?cmd=GetTopRockPKList&",
		param = "UserId=" + userId + "&Page=" + page
		+ "&PageSize=" + pageSize + "&ClientType=1";
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			// This command returns its rows under List rather than ListItems, and ClientType is
			// always sent as 1.
			JSONArray radioList = retObj.getJSONArray("List");
			list = JsonPaser.parseTopPKRadio(radioList);
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception ex) {
			LogUtil.d(getClass().getName(), "queryTopPKList Error: url="+url+" param="+param);
		}
		return list;
	}

}
