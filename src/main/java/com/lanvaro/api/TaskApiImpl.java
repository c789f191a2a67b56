/*
 * Asks the server for a user's home tasks and turns the "ListItems" array of the reply into a list
 * of maps. Client type, version and device type are added to the query only when each one is
 * non-null and non-empty.
 */
package com.lanvaro.api;

import com.lanvaro.LhbException;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.JsonPaser;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class TaskApiImpl implements ITaskApi {
	
	/**
	 * 获取首页任务
	 */
	public ArrayList<HashMap<String,Object>> GetHomeTasks(int userid,String clientType,String version,String deviceType) throws IOException, LhbException {
		
		// Stays null when the reply has no readable "ListItems", so callers must expect null.
		ArrayList<HashMap<String,Object>> list = null;
 		String url 			  = "auth.do?cmd=GetHomeTasks&";
		String param          = "UserId=" + userid+"";
		
		if(clientType != null && !"".equals(clientType)) //如传值
		{	param += "&ClientType="+URLEncoder.encode(clientType); }
		if(version != null && !"".equals(version)) 		 //如传值
		{	param += "&Version="+URLEncoder.encode(version);}
		if(deviceType != null && !"".equals(deviceType)) //如传值
		{	param += "&DeviceType="+URLEncoder.encode(deviceType); }
		
		try {
			JSONArray radioList = HttpRequest.HttpRequest4JsonObj(url, param, false).getJSONArray("ListItems");
			list = JsonPaser.parseTaskList(radioList);
		}
		catch (LhbException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e) {
			LogUtil.d(getClass().getName(),"getHomeTask Error: " + "url=" + url + " param=" + param);
		}
		
		return list;
	}

}
