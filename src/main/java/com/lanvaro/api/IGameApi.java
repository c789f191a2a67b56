package com.lanvaro.api;

import com.lanvaro.LhbException;
import com.lanvaro.model.PKRadio;
import com.lanvaro.model.PKRadios;
import com.lanvaro.model.RadioInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 包括PK游戏、PK直播室，即电台中直播用户是以PK用户方式进入直播
 *
 */
public interface IGameApi {

	/**
	 * 查询PK游戏列表
	 * 包含主播、嘉宾、游戏方式等信息
	 * @param userId
	 * @param page
	 * @param pageSize
	 * @return
	 */
	public ArrayList<PKRadios> queryTopPKList(int userId, int page,
			int pageSize)throws IOException,LhbException ;

	/**
	 * 查询 PK 直播室列表
	 * 包括直播、游戏等信息
	 * @param userId
	 * @param radioId
	 * @param flower
	 * @param player
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<RadioInfo> queryPKRadioList(int userId, int radioId,
			int flower, int player, int page, int pageSize)
			throws IOException, LhbException ;

	/**
	 * 查询播出PK列表
	 * 用于播出时
	 * @param userId
	 * @param radioId
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<PKRadio> queryBroadcastRockPKList(int userId, int radioId,
			int page, int pageSize) throws IOException, LhbException;

}
