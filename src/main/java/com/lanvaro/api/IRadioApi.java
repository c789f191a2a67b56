package com.lanvaro.api;

import com.lanvaro.LhbException;
import com.lanvaro.live.model.Live;
import com.lanvaro.model.HotRadio;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.TopRadio;
import com.lanvaro.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * In GetHomeModules, mode names a JSON node, and type and pageSize are passed as Strings. A type
 * of 0 or null means radio, 1 song, 2 video and 3 advert. queryRadioInfo is overloaded, and one
 * version adds start and size. getRadioTotalNum is the only method here that declares no checked
 * exceptions. Callers therefore cannot rely on an exception to detect its failures.
 */
public interface IRadioApi {
	/**
	 * 首页模块（歌曲列表数据）
	 * 
	 * @param userId
	 * @param mode
	 *            JsonObject 节点名称（top 100等）
	 * @param type
	 *            0 or null电台 1 歌曲 2视频 3广告
	 * @param pageSize
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> GetHomeModules(int userId,
			String mode, String type, String pageSize) throws IOException,
			LhbException;

	/**
	 * 首页模块（歌曲列表数据）
	 * 
	 * @param userId
	 * @param mode
	 * @param type
	 * @param pageSize
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> GetHomeModulesAsync(int userId,
			String mode, String type, String pageSize) throws IOException,
			LhbException;

	/**
	 * 
	 * @param userId
	 * @param pageSize
	 * @param page
	 * @param menu
	 *            默认 0 主播 1 听友 2
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<RadioInfo> GetLiveRadios(int userId, int pageSize,
			int page, int menu) throws IOException, LhbException;
	/**
	 * 温度电台排行
	 */
	public ArrayList<TopRadio> queryRadioTopList(int userId, int topType, int page,
			int pageSize) throws IOException, LhbException;

	/**
	 * 听友大联萌
	 * 
	 * @param userId
	 * @param type
	 * @param page
	 * @param pagesize
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<HashMap<String, Object>> queryHomeUserList(int userId,
			int type, int page, int pagesize) throws IOException, LhbException;
	/**
	 * 主播接口
	 * @param userId
	 * @param type
	 * @param page
	 * @param pagesize
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<HashMap<String, Object>> queryHomePRadioList(int userId,
			int type, int page, int pagesize) throws IOException, LhbException;

	/**
	 * @param userId
	 * @param radioId
	 * @param type
	 * @param start
	 * @param size
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<HashMap<String, Object>> queryRadioAction(int userId,
			int radioId, int type, int start, int size) throws IOException,
			LhbException;

	/**
	 * @param userId
	 * @param radioId
	 * @param page
	 * @param pagesize
	 */
	public ArrayList<User> QueryActionsByRadioId(int userId, int radioId,
			int page, int pagesize) throws IOException, LhbException;

	/**
	 * 获取评论信息
	 * 
	 * @param radioId
	 * @param Type
	 * @param Page
	 * @param PageSize
	 * @param viewType
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getComment(int radioId,int Type, int Page, int PageSize, int viewType)
			throws IOException, LhbException;
	/**
	 * 根据电台CId获取评论信息
	 * 
	 * @param commentId
	 * @param Type
	 * @param Page
	 * @param PageSize
	 * @param viewType
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getCommentsById(int commentId,int Type, int Page, int PageSize, int viewType)
			throws IOException, LhbException;

	/**
	 * 删除评论
	 * 
	 * @param commentId
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public boolean deleteComment(int commentId) throws IOException,LhbException;

	/**
	 * 获取电台总数
	 * 
	 * @return
	 */
	public int getRadioTotalNum() ;

	/**
	 * 获取热门电台(电台菜单)
	 * @param userId
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<HotRadio> queryHotRadioMenu(int userId) throws IOException, LhbException ;
	
	/**
	 * 电台信息
	 * @param userId
	 * @param radioId
	 * @return
	 * @throws LhbException 
	 * @throws IOException 
	 */
	public RadioInfo queryRadioInfo(int userId,int radioId) throws IOException, LhbException;
	/**
	 * 电台信息
	 * @param userId
	 * @param radioId
	 * @param start
	 * @param size
	 * @return
	 * @throws LhbException 
	 * @throws IOException 
	 */
	public RadioInfo queryRadioInfo(int userId,int radioId,int start,int size) throws IOException, LhbException ;
	
	/**
	 * 获取歌曲信息
	 * 
	 * @param userId
	 * @param musicId
	 * @return
	 */
	public PlayListItem queryTrackInfo(int userId, int musicId)
			throws IOException, LhbException ;
	
	/**
	 * 请求直播流（直播主）
	 * 
	 */
	public Live requestLive(int userId, int radioId,int type,String password) throws IOException, LhbException ;
	
}
