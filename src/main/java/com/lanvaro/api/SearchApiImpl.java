/*
 * Searches for songs and radios. Local, cache and favorite searches split the query into a song
 * name and a singer and pass them to the application's database interface. Server searches send
 * the raw keyword over HTTP and parse the JSON reply. setSearchContentFormat runs before each
 * database query because it stores the split in the songName and singer fields that the query then
 * reads.
 */
package com.lanvaro.api;

import android.content.Context;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.JsonPaser;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchApiImpl implements ISearchApi {
	
	/**
	 * Holds the first word of the last formatted query, while singer holds the second; both are
	 * overwritten on every database search.
	 */
	private String songName = "";
	private String singer = "";
	/**
	 * The context argument is ignored and not stored.
	 */
	public SearchApiImpl(Context context) {
	}

	@Override
	public PlayList queryFromLocal(String searchContent) {
		setSearchContentFormat(searchContent);
		return LhbApplication.getInstance()
				.getDatabaseInterface()
				.queryLocalPlayList(songName,singer);
	}

	@Override
	public PlayList queryFromBuffer(String searchContent) {
		setSearchContentFormat(searchContent);
		// This method and queryFromFavorites make the same database call and differ only in the
		// third argument.
		return LhbApplication.getInstance()
				.getDatabaseInterface()
				.queryFromFavoritesOrBuffer(songName, singer,-1);
	}

	@Override
	public PlayList queryFromFavorites(String searchContent) {
		setSearchContentFormat(searchContent);
		return LhbApplication.getInstance()
				.getDatabaseInterface()
				.queryFromFavoritesOrBuffer(songName,singer,-2);
	}
	
	/**
	 * 
	 * @return 查询本地音乐
	 */
	@Override
	public PlayList queryFromLocalMusic(String searchContent){
		setSearchContentFormat(searchContent);
		return LhbApplication.getInstance()
				.getDatabaseInterface()
				.queryFromLocalMusic(songName, singer,-2);

	}
	
	public void setSearchContentFormat(String searchContent)
	{
		String[] content = getSearchContent(searchContent);
		// Only the first two words are used: "Hello Adele live" gives songName Hello and singer
		// Adele. A single word clears singer.
		if (content.length > 1) {
			songName = content[0];
			singer = content[1];
		} else if (content.length == 1) {
			songName = content[0];
			singer = "";
		}else{
			songName = "";
			singer = "";
		}
	}
	
	public static String[] getSearchContent(String searchContent) {
		String[] content = new String[5];
		if (searchContent.length() > 0) {
			// Splits on runs of tabs, spaces and newlines.
			content = searchContent.split("[\\t \\n]+");
		}
		return content;
	}

	@Override
	public PlayList queryFromServer(String searchContent, int page)
			throws IOException, LhbException {
		PlayList retList = new PlayList();
		String url = "search.do?cmd=QueryMusicWI&";
		// Results are fixed at 20 per page, and page is sent as PageIndex.
		String param = "Keyword=" + URLEncoder.encode(searchContent)
				+ "&ReturnLRC=0&Type=1&PageSize=20"
				+ "&PageIndex=" + page;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		// Network errors propagate from the request above. A parsing failure partway through the
		// list returns the items added so far, with TotalNum already set.
		try {
			JSONObject resultObj = object.getJSONObject("Result");
			retList.setTotalNum(resultObj.getInt("TotalNum"));
			JSONArray list = resultObj.getJSONArray("List");
			for (int i = 0; i < list.length(); ++i) {
				PlayListItem item = JsonPaser.parsePlayListItem(list
						.getJSONObject(i));
				retList.addItem(item);
			}

		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryFromServer Error: url=" + url);
		}
		return retList;
	}

	@Override
	public ArrayList<RadioInfo> searchRadioList(int userid, String keyword,
			int page, int pageSize) throws IOException, LhbException {
		String url = "auth.do?cmd=SearchPRadio&";
		String param = "UserId=" + userid + "&Keyword="
				+ URLEncoder.encode(keyword) + "&Page=" + page + "&PageSize="
				+ pageSize;
		// Replaced by the parsed list on success and by null on a parsing failure.
		ArrayList<RadioInfo> list = new ArrayList<RadioInfo>();
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			JSONArray radioList = retObj.getJSONArray("ListItems");
			ArrayList<RadioInfo> retList = JsonPaser
					.parsePersonalRadioInfoList(radioList);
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
}
