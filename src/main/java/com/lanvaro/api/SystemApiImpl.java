/*
 * Sends requests to the server for version checks, bug and error reports, user-action statistics,
 * system properties, banner adverts and the build tag, and turns the JSON replies into model
 * objects through JsonPaser. The methods do not call each other; they read shared app state from
 * LhbApplication (version, user id, location, properties, live engine). querySystemProperties and
 * queryAdvs also write the raw reply to the settings database under "prevProperties" and
 * "prevAdv". A reply that fails to parse is logged and gives null or the list built so far, while
 * transport errors propagate. report and reportUserAction drop every exception.
 */
package com.lanvaro.api;

import android.os.Build;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.live.ILiveEngine;
import com.lanvaro.model.AdvItem;
import com.lanvaro.model.ClientVersion;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.JsonPaser;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemApiImpl implements ISystemApi{
	
	/**
	 * 获取版本信息
	 */
	public ClientVersion queryClientVersion()
		throws IOException,LhbException{
		String url = "auth.do?cmd=queryVersion&";
		String param = "ClientType=1";
		param += "&Version=" + LhbApplication.getInstance().getVersion();
		// The one-argument URLEncoder.encode uses the platform default charset, and turns spaces
		// in a model name into "+".
		param += "&Model=" + URLEncoder.encode(Build.MODEL);
		
 		JSONObject retObj = HttpRequest
			.HttpRequest4JsonObj(url, param, false);
		// Stays null when parsing fails, so callers must handle a null version as well as the
		// declared exceptions.
		ClientVersion version = null;
		try {
			version = JsonPaser.parseClientVersion(retObj);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(),"queryClientVersion Error: " + "url=" + url);
		}
		
		return version;
	}
	
	
	/**
	 * 反馈问题
	 */
	public void reportBug(String content)
		throws IOException{
		String url =  "auth.do?cmd=sinaWeibo&";
		String param = "Content="+ URLEncoder.encode(content);
 		// The reply is ignored; only an IOException tells the caller that sending failed.
 		HttpRequest
			.HttpRequest4String(url, param, false);
 		
	}
	
	/**
	 * 错误打印信息
	 * type 错误类型
	 * 超时时间为10秒
	 */
	public void report(String type,String content){
		// Every exception is caught and dropped, so a failed report never reaches the caller.
		try{
			String url = "_report.jpg?";
			// Type is inserted without encoding, so the caller must pass a value that is already
			// URL-safe.
			String param = "Type="+ type;
			param += "&ClientType=1";
			param += "&Version=" + LhbApplication.getInstance().getVersion();
			param += "&UserId=" + LhbApplication.getInstance().getUserId();
			param += "&Model=" + URLEncoder.encode(Build.MODEL);
			param += "&Content=" + URLEncoder.encode(content);
			// Goes to the second server with 10000 ms for both timeout arguments, rather than the
			// default server used by the other requests.
			HttpRequest.HttpRequest4String(
					LhbApplication.getInstance().getSecondServer(), url, param, 10000, 10000, 
					false, false);
		}catch(Exception e){
		}
	}
	
	/**
	 * 用户行为统计
	 * @param type 事件类型
	 * @param content 事件内容
	 * @param source  触发位置
	 * 超时时间为10秒
	 */
	public void reportUserAction(String type,String content,String source){
		int timeout = 10000;
		try{
			// With no properties or an empty report URL nothing is sent, because that URL is the
			// host the statistics go to.
			if(LhbApplication.getInstance().getProperties()==null)return;
			if(LhbApplication.getInstance().getProperties().getReportUrl()==null||LhbApplication.getInstance().getProperties().getReportUrl().length()==0){
				return;
			}
			String url = "a.gif?";
			String param = "T="+ URLEncoder.encode(type);
			param += "&R="+ URLEncoder.encode(content);
			param += "&A="+ URLEncoder.encode(source);
			param += "&CT=1";
			param += "&Ver=" + LhbApplication.getInstance().getVersion();
			param += "&U=" + LhbApplication.getInstance().getUserId();
			param += "&M=" + URLEncoder.encode(Build.MODEL);
			// The JSON reply is discarded; the call is made only for its side effect.
			HttpRequest.HttpRequest4JsonObj(LhbApplication.getInstance().getProperties().getReportUrl(), url, param, timeout, timeout, false);
		}catch(Exception e){
		}
	}
	
	
	/**
	 * 获取系统配置  
	 * 超时时间为10秒
	 */
	public SystemProperties querySystemProperties(int serverIndex)
		throws IOException,LhbException{
		int timeout = 10000;
		// The stored LPT setting is sent back to the server as it is.
		long lpt = LhbApplication.getInstance().getDatabaseInterface().queryLongSetting("LPT");
		SystemProperties properties = null;
		String url = "PropertiesQuery?";
		String param = "&LPT=" + lpt;
		param += "&Version=" + LhbApplication.getInstance().getVersion();
		param += "&OS=" + "Android";
		// The index picks which property server to ask, so a caller can try another server by
		// passing another index.
		String server = LhbApplication.getInstance().getPropertyServer(serverIndex);
 		JSONObject retObj = HttpRequest
			.HttpRequest4JsonObj(server, url, param, timeout, timeout, false);
		try {
			// The raw reply is cached only after parsing succeeds; if parsing throws, nothing is
			// stored and null is returned.
			properties = JsonPaser.parseSystemProperties(retObj);
			LhbApplication.getInstance().getDatabaseInterface().addSetting("prevProperties", retObj.toString());
		} catch (Exception e) {
			LogUtil.d(getClass().getName(),"queryUrl Error: " + "url=" + url);
		}
		
		return properties;
	}
	/**
	 * 获取大字广告
	 */
	public ArrayList<AdvItem> queryAdvs(int userid)
		throws IOException,LhbException{
		// Starts empty, so a parse failure before parseAdv assigns a list still returns an empty
		// list, not null.
		ArrayList<AdvItem> advList = new ArrayList<AdvItem>();
		String url = "AnnounceQuery?";
		// Minus one marks "no radio id found". With a bless list already held, LRId is left out of
		// the request and the new BL list is not stored. With no live engine it becomes 0. With an
		// engine that has neither live info nor a DJ radio, -1 is sent and the list is again not
		// stored.
		int LRId = -1;
		StringBuilder sb = new StringBuilder();
		sb.append("ClientType=1");
		sb.append("&UserId="+userid);
		sb.append("&Version="+LhbApplication.getInstance().getVersion());
		sb.append("&CellID="+LhbApplication.getInstance().getCellId());
		// getLocation() must not return null here, or the call throws before any request is made.
		sb.append("&Y="+LhbApplication.getInstance().getLocation().getLatitude());
		sb.append("&X="+LhbApplication.getInstance().getLocation().getLongitude());
		if(LhbApplication.getInstance().getAllBlessArray() == null){
			ILiveEngine liveEng = LhbApplication.getInstance().getLiveEngine();
			if(liveEng == null)
			{
				LRId = 0;
			}
			else
			{			
				if(liveEng.getLiveInfo()!=null)
					LRId = liveEng.getLiveInfo().getRadioId();
				else if(liveEng.getDJLivingRadio()!=null)
					LRId = liveEng.getDJLivingRadio().getRadioId();
			}
			sb.append("&LRId="+LRId);
		}
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, sb.toString(), false);
		try {
			advList = JsonPaser.parseAdv(retObj);
			LhbApplication.getInstance().getDatabaseInterface().addSetting("prevAdv",retObj.toString());
			// BL is optional; the adverts are already cached and returned without it.
			if(!retObj.has("BL")) return advList;
			JSONArray blessArray = retObj.getJSONArray("BL");
			if(blessArray == null) return advList;
			ArrayList<String> blArray = new ArrayList<String>();
			for(int i=0;i<blessArray.length();i++){
				String blessStr = blessArray.getString(i);
				blArray.add(blessStr);
			}
			// The bless list is replaced only when a radio id was worked out for this request.
			if(-1 != LRId){
				LhbApplication.getInstance().setAllBlessArray(blArray);
			}
			
		} catch (Exception e) {
			LogUtil.d(getClass().getName(),"queryUrl Error: " + "url=" + url);
		}
		
		return advList;
	}
	/** 查询编译时间 */
	public String buildTag() throws IOException, LhbException{
		StringBuilder sb = new StringBuilder();
		sb.append("BT=Y&ClientType=1");
		sb.append("&UId="+LhbApplication.getInstance().getUserId());
		sb.append("&Version="+LhbApplication.getInstance().getVersion());
		// The response's "Build" string is returned, or null when the field is missing or
		// unreadable.
		JSONObject object = HttpRequest.HttpRequest4JsonObj("Register?",sb.toString(),false);
		String s = null;
		try{
			s = object.getString("Build");
		}catch(Exception e){
			
		}
		return s;
	}
	
}
