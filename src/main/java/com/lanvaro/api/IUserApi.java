/*
 * Declares the client contract for user-related server calls: login, following and blacklists,
 * messages and dynamics, favorites and music tags, gifts, equipment, honours and profile edits.
 * Every method declares both IOException and LhbException, so callers must handle transport
 * failures and server-reported errors as separate cases. Many list queries page through results
 * with a page number and a page size argument. Results come back as model objects, as
 * HashMap<String, Object> maps or lists of them for several gift, equipment and score calls, or as
 * booleans and int codes for actions.
 */
package com.lanvaro.api;

import com.lanvaro.LhbException;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.Account;
import com.lanvaro.model.Dynamic;
import com.lanvaro.model.Equipment;
import com.lanvaro.model.Feedback;
import com.lanvaro.model.FeedbackRes;
import com.lanvaro.model.Friend;
import com.lanvaro.model.GiftInfo;
import com.lanvaro.model.HonourList;
import com.lanvaro.model.InviterList;
import com.lanvaro.model.Label;
import com.lanvaro.model.Location;
import com.lanvaro.model.LoginInfo;
import com.lanvaro.model.Message;
import com.lanvaro.model.MyTast;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.ShareItem;
import com.lanvaro.model.SyncOperationRecord;
import com.lanvaro.model.User;
import com.lanvaro.model.UserRank;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户接口定义
 * 
 */
public interface IUserApi {

	/**
	 * Three login overloads: one takes a single account string, one takes a user, a password and a
	 * byte vtype, and login2 adds a tel string and takes vtype as an int; all of them hand back a
	 * User.
	 */
	public User login(String account) throws IOException, LhbException;

	public User login(String user, String psw, byte vtype) throws IOException,LhbException;
	
	public User login2(String user, String psw, String tel,int vtype) throws IOException,LhbException;

	/**
	 * 加关注
	 * 
	 * @param myUserId
	 *            我的ID
	 * @param targetUserId
	 *            目标用户ID
	 * @return 是否成功
	 * @throws IOException
	 * @throws LhbException
	 */
	public boolean follow(int myUserId, int targetUserId) throws IOException,
			LhbException;

	/**
	 * addMusicTag and removeMusicTag share one signature of a track-id array, a tag-name array and
	 * a tag-id array and report only a boolean, while queryMusicTag works on a single track id and
	 * returns tag names as strings.
	 */
	public boolean addMusicTag(int[] trackId, String[] tagName, int[] tagId) throws IOException,LhbException;
	public boolean removeMusicTag(int[] trackId, String[] tagName, int[] tagId) throws IOException,LhbException;
	public String[] queryMusicTag(int trackId) throws IOException,LhbException;
	/**
	 * 是否已关注
	 * 
	 * @param myUserId
	 *            我的ID
	 * @param targetUserId
	 *            目标用户ID
	 * @return 是否成功
	 * @throws IOException
	 * @throws LhbException
	 */
	public boolean isFollowed(int myUserId, int targetUserId)
			throws IOException, LhbException;

	public ArrayList<MyTast> queryMyTast(int userID) throws IOException,
			LhbException;
	
	/**
	 * These two increment queries take no user id, unlike most calls here, and wrap each returned
	 * item in a SyncOperationRecord typed by PlayListItem or by Label.
	 */
	public ArrayList<SyncOperationRecord<PlayListItem>> queryServerFavoriteIncrement() throws IOException, LhbException;
	
	public ArrayList<SyncOperationRecord<Label>> queryServerTagIncrement() throws IOException, LhbException;

	public ArrayList<Message> queryActionMessages(int userid)
			throws IOException, LhbException;

	public ArrayList<Message> queryMessages(int userid) throws IOException,
			LhbException;

	/**
	 * Takes a radio id, the reporting user, the target user, an int type and free text content,
	 * and reports only whether the call succeeded.
	 */
	public boolean reportBadMessage(int radioId, int userId,
			int tUserId, int type, String content)
			throws IOException, LhbException;

	public boolean sendMessage(String smsContent) throws IOException,
			LhbException;

	/**
	 * Returns an int rather than a boolean, so a caller gets a server value back instead of a
	 * plain success flag.
	 */
	public int praising(int userId, int TUserId, int type) throws IOException,
			LhbException;

	/**
	 * queryFollowers and queryFans share the same paging arguments and both yield Friend rows
	 * rather than full User objects.
	 */
	public ArrayList<Friend> queryFollowers(int userId, int page, int pagesize)
			throws IOException, LhbException;

	public ArrayList<Friend> queryFans(int userId, int page, int pagesize)
			throws IOException, LhbException;

	/**
	 * 搜索用户
	 * 
	 * @param userId
	 *            我的ID
	 * @param search
	 *            搜索关键字符
	 * @param page
	 *            页
	 * @param pagesize
	 *            每页数量
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<User> queryUser(int userId, String search, int page,
			int pagesize) throws IOException, LhbException;

	/**
	 * 查询用户信息
	 * 
	 * @param userId
	 *            目标用户ID
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public User queryUserInfoById(int userId) throws IOException, LhbException;

	/**
	 * 批量查询用户信息
	 * 
	 * @param userids
	 *            逗号分隔
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<User> queryUsersByUserIds(String userids)
			throws IOException, LhbException;

	/**
	 * Takes both the viewing user and the target user, and returns a HonourList wrapper rather
	 * than a bare list.
	 */
	public HonourList queryHonourList(int userId, int tUserId, int page, int pageSize) throws IOException, LhbException;

	public ArrayList<Dynamic> queryAllDynamic(int userId, int page,
			int pageSize) throws IOException, LhbException;

	public ArrayList<Dynamic> queryFriendDynamic(int userId, int page,
			int pageSize) throws IOException, LhbException;

	public ArrayList<Dynamic> queryDynamicByUserId(int userId,
			int TUId, int page, int pageSize) throws IOException,
			LhbException;

	/**
	 * Besides paging, takes a sort argument as an int code.
	 */
	public ArrayList<User> queryRelationUsers(int userId, int page,
			int pagesize, int sort) throws IOException, LhbException;

	/**
	 * 更新用户信息
	 * 
	 * @param user
	 *            用户对象
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public boolean saveUserInfo(User user) throws IOException, LhbException;
	
	/**
	 * Unlike saveUserInfo this returns a String, built from the old URL and the local small and
	 * big picture paths passed in.
	 */
	public String saveUserPortrait(int userId, String oldURL, String smallPic,
			String bigPic) throws IOException,LhbException;

	/**
	 * Returns a list of lists of ShareItem, and takes a cell id, a Location and a range as a
	 * double alongside the last seen uid and paging.
	 */
	public ArrayList<ArrayList<ShareItem>> queryFeedbackSession(int userId,
			String cellId, Location location, double range, int lastUid,
			int page, int pageSize) throws IOException, LhbException;

	/**
	 * retLrc is a boolean flag passed with the paging arguments; the whole page comes back as one
	 * PlayList.
	 */
	public PlayList queryFavorite(int page, int pageSize, boolean retLrc) throws IOException, LhbException;

		
	public boolean addToFavorite(int trackId) throws IOException, LhbException;

	public boolean removeFromFavorite(int trackId) throws IOException, LhbException;

	/**
	 * One call covers blacklist changes, with the kind of change chosen by the int opType.
	 */
	public boolean setIntoBlackList(int myUserId, int targetUserId, int opType)
			throws IOException, LhbException;

	public ArrayList<Account> queryBindingAccount() throws IOException,
			LhbException;

	public boolean bindingAccount(Account account) throws IOException,
			LhbException;

	/**
	 * This and several following gift and equipment calls return raw HashMap<String, Object> rows,
	 * so callers read fields by key instead of through a model class.
	 */
	public ArrayList<HashMap<String, Object>> queryUserEquipment(int userId,
			int tUserId) throws IOException, LhbException;

	/**
	 * Here the user id is a String, while the other equipment calls take it as an int.
	 */
	public Equipment queryEquipmentById(String userid, int type)
			throws IOException, LhbException;

	public ArrayList<HashMap<String, Object>> queryGiftCategory(int userId, int tuid
			) throws IOException,
			LhbException;

	/**
	 * buyEquipment and setEquipment identify the product by a String proId and return a single map
	 * rather than a list.
	 */
	public HashMap<String, Object> buyEquipment(int userId,String proId,
			int action) throws IOException,
			LhbException;

	public HashMap<String, Object> setEquipment(int userId,String proId)
			throws IOException, LhbException;

	public ArrayList<HashMap<String, Object>> queryGifts(int userId,int sort,	int type,int page,int pageSize) throws IOException,
			LhbException;

	public boolean sendGifts(int userId
			,int tuid
			,int type
			,int giftId
			,String sendMsg) throws IOException,
			LhbException;

	public ArrayList<UserRank> queryGameRank(int userId, int gameType) throws IOException,
			LhbException;

	public ArrayList<User> queryResentVisitor(int userId, int page, int pagesize,
			int type, int PRadioId) throws IOException, LhbException;

	public boolean specialfollow(int myUserId, int targetUserId)
			throws IOException, LhbException;

	public boolean unspecialfollow(int myUserId, int targetUserId)
			throws IOException, LhbException;

	public boolean care(int myUserId, int targetUserId)
			throws IOException, LhbException;

	public boolean unfollow(int myUserId, int targetUserId)
			throws IOException, LhbException;

	/**
	 * An overload of follow that names the target by userName instead of by a numeric id.
	 */
	public boolean follow(int userid, String userName) throws IOException,
			LhbException;

	public InviterList queryUserInviter(int userId, int tuid,
			int page, int pagesize) throws IOException, LhbException;

	public ArrayList<User> queryLRadioAudiences(int userId, int sort, int PRadioId, int page, int pagesize
			) throws IOException, LhbException;

	/**
	 * Takes the user id and gift id as short values, narrower than the int ids used elsewhere in
	 * this interface.
	 */
	public GiftInfo queryGiftInfo(short exceptUserID, int exceptUserType, short exceptGiftID) throws IOException, LhbException;

	public ArrayList<HashMap<String, Object>> queryUserGifts(int userId	,int tuid
			,int giftId
			,int page
			,int pageSize) throws IOException,
			LhbException;

	public ArrayList<HashMap<String, Object>> queryUserScoreDetails(int userId, int page, int pageSize) throws IOException, LhbException;

	/**
	 * liveId is a short, and the result is a LiveUser from the live model package rather than a
	 * User.
	 */
	public LiveUser queryUserByLiveId(int PRadioId, short liveId) throws IOException,LhbException;

	public int userSignIn(int userId, int type) throws IOException,LhbException;
	
	public int modifyMobileNumber( String newTel) throws IOException, LhbException;
	public int modifyNickName( String NickName) throws IOException, LhbException;
	public LoginInfo queryLoginPageInfo() throws IOException, LhbException;
	public boolean findUserPsw(String email) throws IOException,LhbException;
	public ArrayList<HashMap<String, Object>> queryEquipment(int userId)
			 throws IOException,LhbException ;

	public int giveEquipment(int UserId, int TargetUserId, int EquipmentId)
			throws IOException,LhbException;
	
	public boolean setInviterUser(int UserId, int InvitedUserId)
		 throws IOException,LhbException;

	/**
	 * The tag batch update takes track ids as String arrays, while batchUpdateServerFavorite below
	 * takes them as Integer arrays.
	 */
	public boolean batchUpdateServerTag(String[] insertTids,String[] insertTagNames,String[] deleteTids,String[] deleteTagNames)
			throws IOException, LhbException;
	public boolean batchUpdateServerFavorite(Integer[] insertTids,Integer[] deleteTids)
		 throws IOException, LhbException;
	
	public ArrayList<Equipment> getAllEquipment()	throws IOException, LhbException;
	
	public boolean SetDefaultHonour(int userId, int honourId)	throws IOException, LhbException;

	public boolean settingLocation(int isLock)  throws IOException, LhbException;

	public FeedbackRes feedback(Feedback feedback) throws IOException,
			LhbException;

	/**
	 * Returns void, so no honour data is handed back to the caller through this interface.
	 */
	public void queryHonourInfo(int tUserId, int honourId)  throws IOException, LhbException;

	public ArrayList<User> getBlackList(int userId, int page, int pageSize)  throws IOException, LhbException;

	/**
	 * Returns an int code instead of a boolean like most other setters here.
	 */
	public int setMarkName(int userId, int TargetUserId, String MarkName) throws IOException, LhbException;


}
