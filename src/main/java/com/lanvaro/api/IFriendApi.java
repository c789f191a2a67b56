package com.lanvaro.api;

import com.lanvaro.LhbException;
import com.lanvaro.model.Friend;
import com.lanvaro.model.FriendCategory;
import com.lanvaro.model.FriendsList;
import com.lanvaro.model.User;

import java.io.IOException;
import java.util.ArrayList;

/**
 * For queryFriends, a tUserId of 0 queries the caller's own list, and a radioId of 0 is not sent.
 * queryRelationFriends uses userId as both the viewer and the target. It fills the total only for
 * page 1.
 */
public interface IFriendApi {

	/**
	 * 关注我的用户 或者 聊天 列表
	 * 
	 * @param UserId
	 *            查看自己
	 * @param tUserId
	 *            查看其它用户的 0 查对自己的
	 * @param radioId
	 * @param type
	 * @param Page
	 * @param PageSize
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<User> queryFriends(int UserId, int tUserId,int radioId,
			int type, int Page, int PageSize) throws IOException, LhbException;

	/**
	 * 友邻接口
	 * 
	 * @param UserId
	 *            查看自己
	 * @param Page
	 * @param PageSize
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<Friend> queryYoulinFriends(int UserId, int Page,
			int PageSize) throws IOException, LhbException;

	/**
	 * 查看友邻信息
	 * 
	 * @param UserId
	 *            查看自己
	 * @param targetUserId
	 * @return
	 * @throws LhbException 
	 * @throws IOException 
	 */
	public Friend queryFriendDetail(int UserId, int targetUserId) throws IOException, LhbException ;

	
	/**
	 *好友列表分类 
	 *
	 */
	 public ArrayList<FriendCategory> queryFriendCategory(int UserId,int type) throws IOException, LhbException ;
	 
	 /**
	  * 查询关系好友
	  * @param userId
	  * @param type
	  * @param page
	  * @param pageSize
	  * @return
	  * @throws IOException
	  * @throws LhbException
	  */
	 
	 public FriendsList queryRelationFriends(int userId,int type, int page, int pageSize) throws IOException, LhbException;
	 

	 
}
