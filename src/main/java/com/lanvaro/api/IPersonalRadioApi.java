package com.lanvaro.api;

import com.lanvaro.LhbException;
import com.lanvaro.model.RadioInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * In queryRadioList and queryFavListByUser, Type is 1 for radios the user created, 2 for
 * favourites and 3 for recommended. updateRadioInfo returns 1 on success. saveRadioPic takes
 * several html file names in msg, separated by '|'. actionFeedback returns a two-element array:
 * index 0 holds text and index 1 holds a page link. Its type codes are 1, 2, 3, 5 and 6; no code 4
 * is listed.
 */
public interface IPersonalRadioApi {

	/**
	 * 查询我的电台列表
	 * 
	 * @param userId
	 * @param Type
	 *            1:我创建的 2:我收藏的 3:老板推荐的
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<RadioInfo> queryRadioList(int userId, int Type, int page,int pageSize)throws IOException, LhbException;

	public ArrayList<RadioInfo> queryRadioListByUser(int userId, int targetUserId, int page, int pageSize) throws IOException, LhbException;
	
	/**
	 * 查询收藏的电台列表
	 * 
	 * @param userId
	 * @param Type
	 *            1:我创建的 2:我收藏的 3:老板推荐的
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<RadioInfo> queryFavListByUser(int userId, int Type, int page,int pageSize)throws IOException, LhbException;

	/**
	 * 电台详情
	 * @param userId
	 * @param radioId
	 * @param type
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public RadioInfo queryRadioInfo(int userId,int radioId,int type,int page,int pageSize)throws IOException, LhbException;
	
	/**
	 * 修改电台信息
	 * 
	 * @param userId
	 * @param radioInfo
	 * @return result 1 修改成功 
	 * @throws LhbException 
	 * @throws IOException 
	 */
	public int updateRadioInfo(int userId,RadioInfo radioInfo) throws IOException, LhbException ;

	
	/**
	 * 添加歌曲到电台
	 * 
	 * @param userId
	 * @param radioId
	 * @param trackId
	 * @return 1
	 * @throws LhbException 
	 * @throws IOException 
	 */
	public int addMusicToRadio(int userId,int radioId,int trackId) throws IOException, LhbException;

	/**
	 * 收藏电台
	 * 
	 * @param userId
	 * @param radioId
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public int addRadioFav(int userId,int radioId)throws IOException, LhbException;
	
	/**
	 * 取消收藏电台
	 * 
	 * @param userId
	 * @param radioId
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public int removeRadioFav(int userId,int radioId) throws IOException, LhbException;
	/**
	 * 新建,追加情感日记、心情地址到电台
	 * 
	 * @param userId
	 * @param ri
	 * @return
	 */
	public int PublishRadio(int userId, RadioInfo ri) throws IOException, LhbException ;
	
	/**
	 * 创建对应电台的描述
	 * 
	 * @param userId
	 * @param ri
	 * @param description
	 * @param msg          多个html文件名，使用‘|’ 分隔,特定部分用,例 如.html|33@12331_1.htm 
	 * @param fileName
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public String saveRadioPic(int userId, int ri, String description,String msg,String fileName) throws IOException, LhbException;

	/**
	 * 反馈搜不到歌
	 * 
	 * @param userId
	 * @param singer
	 * @param songName
	 * @param description
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public boolean feedbackNoSongsSearch(int userId,String singer,String songName, String description) throws IOException, LhbException;

	/**
	 * 行为反馈
	 * 
	 * @param userId	用户Id
	 * @param radioId	电台ID
	 * @param type		
	 * @param page
	 * @param pageSize
	 * @return String[2]    0-文本信息, 1-页面链接地址
	 *            	搭讪：1
     *				提问：2
     *				点歌：3
     *              求助：5
     *              更多：6
	 * @throws IOException
	 * @throws LhbException
	 */
	public String[] actionFeedback(int userId, int radioId, int type, int page, int pageSize) throws IOException, LhbException;
	/**
	 * 删除我的电台
	 * 
	 * @param userId
	 * @param radioId
	 * @return
	 */
	public int removeRadio(int userId,int radioId)throws IOException, LhbException;
	/**
	 * 发表到动态
	 * 
	 * @param radioId
	 * @param userId
	 * @return
	 */
	public boolean radioPublishToHomePage(int radioId, int userId)throws IOException, LhbException;

}
