package com.lanvaro.api;

import com.lanvaro.LhbException;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.RadioInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * queryFromBuffer, queryFromFavorites and queryFromLocal return null when nothing matches. None of
 * the local queries declare checked exceptions. Only searchRadioList and queryFromServer throw
 * IOException or LhbException.
 */
public interface ISearchApi {
	/**
	 * 检查缓存中是不是存在相关搜索结果 如果不存在 返回null
	 * 
	 * @param keyword
	 * @return
	 */
	public PlayList queryFromBuffer(String keyword);
	/**
	 * 查询电台列表
	 * @param userId
	 * @param keyword
	 * @param Page
	 * @param PageSize
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<RadioInfo> searchRadioList(int userId ,String keyword,int Page,int PageSize) throws IOException,LhbException;
	 
	/**
	 * 从服务器搜索
	 * 
	 * @param keyword
	 * @param page
	 * @return
	 */
	public PlayList queryFromServer(String keyword, int page)throws IOException, LhbException;

	/**
	 * 检查收藏夹 如果不存在 返回null
	 * 
	 * @param keyword
	 * @return
	 */
	public PlayList queryFromFavorites(String keyword);

	/**
	 * 检查本地是不是存在相关搜索结果 如果不存在 返回null
	 * 
	 * @param keyword
	 * @return
	 */
	public PlayList queryFromLocal(String keyword);
	
	/**
	 * 检查本地音乐
	 * 
	 * @param keyword
	 * @return
	 */
	public PlayList queryFromLocalMusic(String keyword);
}
