package com.lanvaro.api;

import android.os.Build;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.Account;
import com.lanvaro.model.Dynamic;
import com.lanvaro.model.Equipment;
import com.lanvaro.model.Feedback;
import com.lanvaro.model.FeedbackRes;
import com.lanvaro.model.Friend;
import com.lanvaro.model.GiftInfo;
import com.lanvaro.model.Honour;
import com.lanvaro.model.HonourList;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.InviterList;
import com.lanvaro.model.Label;
import com.lanvaro.model.Location;
import com.lanvaro.model.Login;
import com.lanvaro.model.LoginInfo;
import com.lanvaro.model.Message;
import com.lanvaro.model.MyTast;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.ShareItem;
import com.lanvaro.model.SyncOperationRecord;
import com.lanvaro.model.User;
import com.lanvaro.model.UserAction;
import com.lanvaro.model.UserRank;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.JsonPaser;
import com.lanvaro.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields, so any instance behaves the same. Where the request call sits outside
 * the try block, or its LhbException and IOException are caught and rethrown, network and server
 * errors reach the caller. JSON parsing problems are caught inside each method and turned into a
 * default such as null, false, -1, an empty collection or a partly filled object, so callers must
 * know which default each method uses.
 */
public class UserApiImpl implements IUserApi {

	/**
	 * Cursor shared by queryMessages calls: it is sent as the ID parameter and then replaced by
	 * the ID the server returns, so each fetch sends back the ID received by the fetch before it.
	 * Being static, it is shared by every instance of this class. It starts as an empty string and
	 * keeps its old value when a reply has no ID.
	 */
	private static String messageId = "";

	/**
	 * Device login: sends the current time in milliseconds, the source and invite code held by the
	 * application, ClientType=1, the app version, the device model, the screen width and height
	 * and the RI value. The request is outside the try, so its exceptions propagate; only a reply
	 * that JsonPaser.parseUser cannot handle is swallowed, and then null is returned.
	 */
	@Override
	public User login(String imsi) throws IOException, LhbException {
		User user = null;
		String url = "Login?";
		String source = LhbApplication.getInstance().getSource();
		String inviteCode = LhbApplication.getInstance().getInviteCode();
		long timestamp = System.currentTimeMillis();
		int displayWidth = LhbApplication.getInstance().getDisplayWidth();
		int displayHeigth = LhbApplication.getInstance().getDisplayHeight();
		// Only Build.MODEL is URL-encoded, because device model names can contain spaces; the
		// other values are concatenated as the application returns them.
		String param = "Timestamp=" + timestamp + "&Source=" + source
				+ "&InviteCode=" + inviteCode + "&ClientType=1&Version="
				+ LhbApplication.getInstance().getVersion() + "&DeviceType="
				+ URLEncoder.encode(Build.MODEL) + "&Width=" + displayWidth
				+ "&Height=" + displayHeigth + "&RI="
				+ LhbApplication.getInstance().getRingImsi();
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try {
			user = JsonPaser.parseUser(retObj);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryClientVersion Error: url=" + url);
		}
		return user;
	}

	/**
	 * Third-party login: identifies the account by weiboId sent as Id and weiboType sent as
	 * ThirdPartyType, and passes manual through as Manual. It uses the four-argument request form,
	 * with the fourth argument true. Unlike the device login, a parse failure returns the empty
	 * User created on the first line instead of null, so callers cannot detect that failure by a
	 * null check.
	 */
	@Override
	public User login2(String weiboId, String weiboType, String imsi, int manual)
			throws IOException, LhbException {
		User user = new User();
		String url = "LoginForThirdParty?";
		long timestamp = System.currentTimeMillis();
		int displayWidth = LhbApplication.getInstance().getDisplayWidth();
		int displayHeigth = LhbApplication.getInstance().getDisplayHeight();
		String param = "Id=" + weiboId + "&Timestamp=" + timestamp
				+ "&ThirdPartyType=" + weiboType + "&ClientType=1&Version="
				+ LhbApplication.getInstance().getVersion() + "&DeviceType="
				+ URLEncoder.encode(Build.MODEL) + "&Width=" + displayWidth
				+ "&Height=" + displayHeigth + "&RI="
				+ LhbApplication.getInstance().getRingImsi()+"&Manual="+manual;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true, true);
		try {
			user = JsonPaser.parseUser(retObj);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryClientVersion Error: url=" + url);
		}
		return user;
	}

	/**
	 * Login by user name: AuthStr carries pwd exactly as the caller supplies it, AO carries the
	 * emulator byte, and AccountType is fixed at 3. The request is outside the try, so request
	 * errors propagate, while a reply parseUser rejects is logged with its exception and gives
	 * null.
	 */
	@Override
	public User login(String name, String pwd, byte emulator)
			throws IOException, LhbException {
		User user = null;
		String url = "UserNameLogin?";
		String param = "UserName=" + name + "&AuthStr=" + pwd + "&RI="
				+ LhbApplication.getInstance().getRingImsi()
				+ "&ClientType=1&Version="
				+ LhbApplication.getInstance().getVersion() + "&AO=" + emulator
				+ "&DeviceType=" + URLEncoder.encode(Build.MODEL)
				+ "&AccountType=3";
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true, true);
		try {
			user = JsonPaser.parseUser(retObj);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		return user;
	}

	/**
	 * Fetches the profile of userId as seen by the signed-in user: UserId is the current user's id
	 * and TUId the target. All fields are copied inside one try, and org.json's getString and
	 * getInt throw when a key is absent or cannot be converted, so the first such key ends the
	 * copy. The caller then gets a User whose earlier fields are set and later ones keep their
	 * defaults, which makes the order of the blocks below significant.
	 */
	@Override
	public User queryUserInfoById(int userId) throws IOException, LhbException {
		User user = new User();
		String url = "auth.do?cmd=queryUserInfo&";
		String param = "UserId=" + LhbApplication.getInstance().getUserId() + "&TUId=" + userId;
		try {
			JSONObject obj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			// Set before any parsing, so even a reply that fails on the first key still returns a
			// User carrying the requested id.
			user.setUserId(userId);
			// NickName, UserPhoneNum, Interest, Birthday, City, Signing and HeadPortrait are read
			// with getString and no isNull guard, so each must be present in the reply or the copy
			// stops at that key.
			user.setNickName(obj.getString("NickName") == null ? ""
					: obj.getString("NickName"));
			user.setMobileNumber(obj.getString("UserPhoneNum") == null ? ""
					: obj.getString("UserPhoneNum"));
			user.setInterest(obj.getString("Interest") == null ? "" : obj
					.getString("Interest"));
			// An empty string or '0' maps to 0 and any other value to 1, so '2' also becomes 1; a
			// missing or JSON-null Sex leaves the User's default untouched. The same mapping
			// recurs in the list parsers below.
			if (!obj.isNull("Sex")) {
				if (obj.getString("Sex").equals("")
						|| obj.getString("Sex").equals("0"))
					user.setSex((byte) 0);
				else
					user.setSex((byte) 1);
			}
			user.setBirthday(obj.getString("Birthday") == null ? "" : obj
					.getString("Birthday"));
			user.setCity(obj.getString("City") == null ? "" : obj
					.getString("City"));
			user.setSigning(obj.getString("Signing") == null ? "" : obj
					.getString("Signing"));
			user.setImage(obj.getString("HeadPortrait") == null ? "" : obj
					.getString("HeadPortrait"));
			// The counters are guarded with isNull, so a missing or JSON-null counter becomes 0
			// instead of ending the copy.
			user.setFansCount(obj.isNull("FollowerCount") ? 0 : obj
					.getInt("FollowerCount"));
			user.setFollowCount(obj.isNull("FriendCount") ? 0 : obj
					.getInt("FriendCount"));
			user.setRadioCount(obj.isNull("PRadioCount") ? 0 : obj
					.getInt("PRadioCount"));
			user.setDynamicCount(obj.isNull("Notices") ? 0 : obj
					.getInt("Notices"));
			user.setCommentCount(obj.isNull("Comments") ? 0 : obj
					.getInt("Comments"));
			user.setFavCount(obj.isNull("Radiofavors") ? 0 : obj
					.getInt("Radiofavors"));
			user.setMoney(obj.isNull("UserScore") ? 0 : obj
					.getInt("UserScore"));
			user.setEmail(obj.isNull("Email") ? "" : obj.getString("Email"));
			// Praise is true only when IsPraise is present and equals exactly 1; 0, 2 or an absent
			// key all give false.
			if (obj.isNull("IsPraise") || obj.getInt("IsPraise") != 1) {
				user.setPraise(false);
			} else {
				user.setPraise(true);
			}
			if (!obj.isNull("PraiseCount")) {
				user.setPraiseCount(obj.getInt("PraiseCount"));
			}
			if (!obj.isNull("Flowers")) {
				user.setFlowers(obj.getInt("Flowers"));
			}
			if (!obj.isNull("Eggs")) {
				user.setEggs(obj.getInt("Eggs"));
			}
			if (!obj.isNull("UserAlbumList")) {
				ArrayList<ImageItem> imageList = JsonPaser
						.parseImageList(obj.getJSONArray("UserAlbumList"));
				user.setImages(imageList);
			}
			if (!obj.isNull("GiftCount")) {
				// GiftCount is read as text and parsed, so a non-numeric value throws
				// NumberFormatException; the generic catch absorbs it and every field after this
				// one keeps its default.
				user.setGiftCount(Integer.valueOf(obj.getString("GiftCount")));
			}
			if (!obj.isNull("EXP")) {
				user.setExp(obj.getInt("EXP"));
			}
			if (!obj.isNull("Level")) {
				user.setLevel(obj.getInt("Level"));
			}
			if (!obj.isNull("IsOnline")) {
				// Compared case-insensitively with '1'; any other value gives false, and the else
				// branch below sets false when the key is missing, so online is assigned in every
				// case.
				if ("1".equalsIgnoreCase(obj.getString("IsOnline"))) {
					user.setOnline(true);
				} else {
					user.setOnline(false);
				}
			} else {
				user.setOnline(false);
			}
			if (!obj.isNull("IsFollowed")) {
				if ("1".equalsIgnoreCase(obj.getString("IsFollowed"))) {
					user.setFollowed(true);
				} else {
					user.setFollowed(false);
				}
			} else {
				user.setFollowed(false);
			}
			// IsSpecialRelation feeds two properties: here it sets specialFollowed with a
			// case-insensitive test, and a later block sets specialRelation from the same key with
			// an exact test.
			if (!obj.isNull("IsSpecialRelation")) {
				if ("1".equalsIgnoreCase(obj.getString("IsSpecialRelation"))) {
					user.setSpecialFollowed(true);
				} else {
					user.setSpecialFollowed(false);
				}
			} else {
				user.setSpecialFollowed(false);
			}
			if (!obj.isNull("VIP")) {
				user.setVip(obj.getInt("VIP"));
			}
			if (!obj.isNull("RVIL")) {
				user.setVoiceLimit(obj.getInt("RVIL"));
			}
			if (!obj.isNull("Distance")) {
				user.setDistance(obj.getInt("Distance"));
			}
			if (!obj.isNull("UserName")) {
				user.setUserName(obj.getString("UserName"));
			}
			if(!obj.isNull("HonourCount")){
				user.setHonourCount(obj.getInt("HonourCount"));
			}
			if(!obj.isNull("UploadCount")){
				user.setUploadCount(obj.getInt("UploadCount"));
			}
			if(!obj.isNull("UploadLimit")){
				user.setUploadLimit(obj.getInt("UploadLimit"));
			}
			if(!obj.isNull("Type")){
				// Type and Tip are narrowed to byte, so values outside -128..127 wrap: 200 becomes
				// -56.
				user.setType((byte) obj.getInt("Type"));
			}
			if(!obj.isNull("Tip")){
				user.setTipsCount((byte) obj.getInt("Tip"));
			}
			if(!obj.isNull("ThirdPartyId")){
				user.setOtherCountId(obj.getString("ThirdPartyId"));
			}
			// When ThirdPartyType is absent the type is set to the text '0', so after this block
			// the type is assigned whether or not the key exists.
			if(!obj.isNull("ThirdPartyType")){
				user.setOtherCountType(obj.getString("ThirdPartyType"));
			}else{
				user.setOtherCountType("0");
			}
			// Only switches the flag on; a PrivGrade other than 1, or none, leaves whatever the
			// new User held.
			if (!obj.isNull("PrivGrade") && obj.getInt("PrivGrade") == 1) {
				user.setPrivGrade(true);
			}
			// The blacklist flag needs IsBlacklist to equal exactly '1'; absent or any other value
			// gives false.
			if (!obj.isNull("IsBlacklist")
					&& obj.getString("IsBlacklist").equals("1")) {
				user.setBlackStatus(true);
			} else {
				user.setBlackStatus(false);
			}
			// Same key as specialFollowed above, but compared with equals, so '1' is the only
			// value that gives true.
			if (!obj.isNull("IsSpecialRelation")) {
				if (obj.getString("IsSpecialRelation").equals("1")) {
					user.setSpecialRelation(true);
				} else {
					user.setSpecialRelation(false);
				}
			} else {
				user.setSpecialRelation(false);
			}
			if(!obj.isNull("IsSignIn")){
				if(obj.getString("IsSignIn").equals("1")){
					user.setSign(true);
				}else{
					user.setSign(false);
				}
			}else{
				user.setSign(false);
			}
			if(!obj.isNull("GradeLevel")){
				user.setGradeLevel(obj.getInt("GradeLevel"));
			}
			if(!obj.isNull("HonourTitle")){
				user.setHonourTitle(obj.getString("HonourTitle"));
			}
			if(!obj.isNull("UserAlbumLimitCount")){
				user.setUserAlbumLimitCount(obj.getInt("UserAlbumLimitCount"));
			}
			if(!obj.isNull("PropCount")){
				user.setEquipmentCount(obj.getInt("PropCount"));
			}
			if(!obj.isNull("PropId")){
				// PropId is narrowed to short, so values above 32767 wrap: 40000 becomes -25536.
				user.setEquipmentId((short)obj.getInt("PropId"));
			}
			if(!obj.isNull("PropImg")){
				user.setEquipmentUrl(obj.getString("PropImg"));
			}
			if(!obj.isNull("UserAlbumListSize")){
				user.setOldAlbumSize(obj.getInt("UserAlbumListSize"));
			}
			
			// Counts as invited only when InvitingUser is above 0; 0, a negative value or a
			// missing key leave the default.
			if (!obj.isNull("InvitingUser")&&obj.getInt("InvitingUser")>0){
				user.setInvited(true);
			}
			//周星数据
			if(!obj.isNull("RkWeekT")){
				user.setRockWeekTime(obj.getString("RkWeekT"));
			}
			if(!obj.isNull("RkWeek")){
				user.setRockWeek(obj.getInt("RkWeek"));
			}
			if(!obj.isNull("MName")){
				user.setMarkName(obj.getString("MName"));
			}
			//家族
			
			if(!obj.isNull("GId")){
				user.setFamilyId(obj.getInt("GId"));
			}
			if(!obj.isNull("GMember")){
				user.setFamilyRole(obj.getInt("GMember"));
			}
			if(!obj.isNull("GName")){
				user.setFamilyName(obj.getString("GName"));
			}
			if(!obj.isNull("GSmallIcon")){
				user.setFamilyLogo(obj.getString("GSmallIcon"));
			}
			if(!obj.isNull("IsAdmin")){
				if(obj.getInt("IsAdmin")==1){
					user.setAdmin(true);
				}else{
					user.setAdmin(false);
				}
			}else{
				user.setAdmin(false);
			}
		} catch (LhbException e) {
			// Request failures are rethrown rather than returned as a partial profile; the generic
			// catch below only covers parsing problems.
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryClientVersion Error: url=" + url);
		}
		return user;
	}

	@Override
	public boolean saveUserInfo(User user) throws IOException, LhbException {
		return false;
	}

	/**
	 * Reports a playback action to the server with the current and previous radio and track,
	 * played times, action code, IMSI, cell id and phone number. Only title, creator and image URL
	 * are URL-encoded, and a null one becomes an empty value. Each of the three reply fields is
	 * read in its own try, so a missing IsHaveNewMessage does not stop Result or AddExp from being
	 * read.
	 */
	@Override
	public FeedbackRes feedback(Feedback feedback) throws IOException,
			LhbException {
		FeedbackRes res = new FeedbackRes();
		String url = "auth.do?cmd=actionFeedback&";
		String title = feedback.getTitle() == null ? "" : URLEncoder
				.encode(feedback.getTitle());
		String creator = feedback.getCreator() == null ? "" : URLEncoder
				.encode(feedback.getCreator());
		String imageUrl = feedback.getImageUrl() == null ? "" : URLEncoder
				.encode(feedback.getImageUrl());
		// Without a location the server gets X=0 and Y=0; with one, Y carries the latitude and X
		// the longitude.
		String location = "&X=0&Y=0";
		if (feedback.getLocation() != null)
			location = "&Y=" + feedback.getLocation().getLatitude() + "&X="
					+ feedback.getLocation().getLongitude();
		String param = "ClientType=1&UserId=" + feedback.getUserId()
				+ "&RadioId=" + feedback.getRadioId() + "&TrackId="
				+ feedback.getTrackId() + "&PlayedTime="
				+ feedback.getPlayedTime() + "&PrePlayedTime="
				+ feedback.getPrePlayedTime() + "&PreRadioId="
				+ feedback.getPreRadioId() + "&PreTrackId="
				+ feedback.getPreTrackId() + "&Action="
				+ feedback.getAction() + "&IMSI=" + feedback.getIMSI()
				+ "&CellID=" + feedback.getCellID() + "&PhoneNum="
				+ feedback.getPhoneNum() + "&Creator=" + creator + "&Title="
				+ title + "&ImageUrl=" + imageUrl + location;
		// Outside any try, so request errors propagate before a FeedbackRes is returned.
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			// Boolean.valueOf gives true only for the text 'true' in any letter case; '1' or
			// anything else gives false, and a missing key also ends in false through the catch.
			res.setHasMessage(Boolean.valueOf(retObj
					.getString("IsHaveNewMessage")));
		} catch (Exception e) {
			res.setHasMessage(false);
		}
		try {
			// Success only when Result is the text '0'; compareToIgnoreCase returns 0 only for
			// equal strings, so '00' or '1' give false.
			if (retObj.getString("Result").compareToIgnoreCase("0") == 0) {
				res.setResult(true);
			} else {
				res.setResult(false);
			}
		} catch (Exception e) {
			res.setResult(false);
		}
		try {
			// A missing or non-integer AddExp is logged and leaves the FeedbackRes default.
			res.setAddExp(retObj.getInt("AddExp"));
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		return res;
	}

	/**
	 * Fetches nearby shared tracks grouped by the server and turns each Feedback into a ShareItem
	 * wrapping a PlayListItem. location must be non-null, because its coordinates are read before
	 * the request is sent. The outer list holds one inner list per entry of FeedbacksList, in
	 * reply order, so positions match the server's grouping. Any parse failure discards everything
	 * built so far and returns null, while request errors propagate.
	 */
	@Override
	public ArrayList<ArrayList<ShareItem>> queryFeedbackSession(int userId,
			String cellId, Location location, double range, int lastUid,
			int page, int pageSize) throws IOException, LhbException {
		ArrayList<ArrayList<ShareItem>> retList = new ArrayList<ArrayList<ShareItem>>();
		String url = "auth.do?cmd=queryFeedbackOneRange&";
		String locationStr = "&Y=" + location.getLatitude() + "&X="
				+ location.getLongitude() + "&LastUId=" + lastUid + "&Page="
				+ page + "&Pagesize=" + pageSize;
		String rangeStr = "&Range=" + range;
		String param = "UserId=" + userId + "&CellID=" + cellId + locationStr
				+ rangeStr + "&Limit=20";
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			JSONArray feedbacksList = retObj.getJSONArray("FeedbacksList");
			for (int j = 0; j < feedbacksList.length(); j++) {
				ArrayList<ShareItem> shareList = new ArrayList<ShareItem>();
				JSONObject tmpObj = (JSONObject) feedbacksList.get(j);
				// An entry without FeedbackList still adds an empty inner list, keeping the outer
				// indices aligned with the reply.
				if (tmpObj.isNull("FeedbackList")) {
					retList.add(shareList);
					continue;
				}
				ArrayList<Feedback> list = JsonPaser
						.parseFeedbackList(tmpObj.getJSONArray("FeedbackList"));
				if (list != null && list.size() > 0) {
					for (int i = 0; i < list.size(); i++) {
						Feedback feedback = list.get(i);
						ShareItem temp = new ShareItem();
						PlayListItem item = new PlayListItem();
						item.setTrackId(feedback.getTrackId());
						item.setTitle(feedback.getTitle());
						item.setCreator(feedback.getCreator());
						item.setSmallImageUrl(feedback.getImageUrl());
						item.setBigImageUrl(feedback.getBigImageUrl());
						item.setFullLocation(feedback.getMusicUrl());
						item.setHasLrc(feedback.isHasLrc());
						item.setHighQuality(feedback.isHighQuality());
						item.setFullLocation(feedback.getFullLocation());
						item.setSourceType(feedback.getSourceType());
						temp.setItem(item);
						temp.setSharerId(feedback.getUserId());
						temp.setSharerTel(feedback.getPhoneNum());
						temp.setSharerName(feedback.getNick());
						temp.setThirdPartyId(feedback.getThirdPartyId());
						temp.setThirdPartyType(feedback.getThirdPartyType());
						temp.setIsThirdPartyLogin(feedback.getIsThirdPartyLogin());
						temp.setSharerSex(feedback.getSex());
						temp.setRadioId(feedback.getRadioId());
						temp.setVip(feedback.getVip());
						try {
							String dis = feedback.getDistance();
							if (dis != null && dis.length() > 0) {
								// Distance arrives as decimal text and is truncated toward zero:
								// '152.8' gives 152. Null, empty or unparsable text gives -1, and
								// that failure is caught here so it does not discard the whole
								// result.
								int distance = (int) Double.parseDouble(dis);
								temp.setDistance(distance);
							} else {
								temp.setDistance(-1);
							}
						} catch (Exception e) {
							temp.setDistance(-1);
						}
						temp.setUserSignature(feedback.getUserSignature());
						shareList.add(temp);
					}
				}
				retList.add(shareList);
			}
		} catch (Exception e) {
			retList = null;
			LogUtil.d(getClass().getName(), "queryFeedbackSession Error: url=" + url);
		}
		return retList;
	}

	/**
	 * Adds a track to the server favorites and returns true only when Result is '0'. When the
	 * server answers with another Result, or when the request call threw and no reply object
	 * exists, the add is written with logAddFavoriteOperation to the local operation log that
	 * batchUpdateServerFavorite clears after a successful batch.
	 */
	@Override
	public boolean addToFavorite(int trackId) throws IOException, LhbException {
		boolean success = false;
		String url = "auth.do?cmd=addMusicToFavorities&";
		String param = "ClientType=1&TrackId=" + trackId;
		JSONObject retObj = null;
		try {
			retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			if (retObj.getString("Result").compareToIgnoreCase("0") == 0) {
				success = true;
			} else {
				if (retObj != null) {
					LhbApplication.getInstance().getDatabaseInterface()
							.logAddFavoriteOperation(trackId);
				}
			}
		} catch (JSONException e) {
			// A reply without Result is logged but not queued: retObj has been assigned, so the
			// finally block skips the local log.
			LogUtil.e(getClass().getName(), "", e);
		} catch (IOException e) {
			// The IOException is rethrown, but finally runs first and queues the add, because
			// retObj was never assigned.
			throw e;
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		} finally {
			// retObj is still null only when the request call itself threw, whatever catch handled
			// it.
			if (retObj == null) {
				LhbApplication.getInstance().getDatabaseInterface()
						.logAddFavoriteOperation(trackId);
			}
		}
		return success;
	}

	/**
	 * Removal counterpart of addToFavorite with the same queuing rules through
	 * logRemoveFavoriteOperation. On Result '0' it also calls removeFavoriteOperationHistory for
	 * the track, dropping any pending local entry for it.
	 */
	@Override
	public boolean removeFromFavorite(int trackId) throws IOException,
			LhbException {
		boolean success = false;
		String url = "auth.do?cmd=removeMusicFromFavorities&";
		String param = "ClientType=1&TrackId=" + trackId;
		JSONObject retObj = null;
		try {
			retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			if (retObj.getString("Result").compareToIgnoreCase("0") == 0) {
				LhbApplication.getInstance().getDatabaseInterface()
						.removeFavoriteOperationHistory(trackId);
				success = true;
			} else {
				if (retObj != null) {
					LhbApplication.getInstance().getDatabaseInterface()
							.logRemoveFavoriteOperation(trackId);
				}
			}
		} catch (JSONException e) {
			LogUtil.e(getClass().getName(), "", e);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		} finally {
			if (retObj == null) {
				LhbApplication.getInstance().getDatabaseInterface()
						.logRemoveFavoriteOperation(trackId);
			}
		}
		return success;
	}

	/**
	 * Pages through the server favorites; retLrc selects ReturnLRC=1 or 0. A ListSize of '0'
	 * returns the empty PlayList created before the request rather than null, a parse failure
	 * returns null, and LhbException and IOException are rethrown.
	 */
	@Override
	public PlayList queryFavorite(int page, int pageSize, boolean retLrc)
			throws IOException, LhbException {
		String url = "auth.do?cmd=queryRadioFavorities&";
		String param = "Page=" + page + "&Pagesize=" + pageSize;
		if (retLrc) {
			param += "&ReturnLRC=1";
		} else {
			param += "&ReturnLRC=0";
		}
		PlayList returnedPlayList = new PlayList();
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			// ListSize is compared as text, so only exactly '0' counts as empty. TotalPlayListSize
			// is also read as text and parsed, and a non-numeric value turns the whole result into
			// null.
			if (!"0".equals(retObj.getString("ListSize"))) {
				JSONArray PlayList = retObj.getJSONArray("PlayList");
				returnedPlayList = JsonPaser.parsePlayList(PlayList);
				int totalPlayListSize = Integer.parseInt(retObj
						.getString("TotalPlayListSize"));
				returnedPlayList.setTotalPlayListSize(totalPlayListSize);
			}
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			returnedPlayList = null;
			LogUtil.d(getClass().getName(), "queryFavorite Error: url=" + url);
			LogUtil.e(getClass().getName(), "", e);
		}
		return returnedPlayList;
	}

	/**
	 * The caller supplies the complete query string; this method adds nothing to it. Request
	 * errors propagate, and a reply whose Result is missing or not '0' gives false.
	 */
	@Override
	public boolean sendMessage(String param) throws IOException, LhbException {
		boolean success = false;
		String url = "auth.do?cmd=sentMessage&";
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (object.getString("Result").compareToIgnoreCase("0") == 0) {
				success = true;
			}
		} catch (Exception e) {
		}
		return success;
	}

	/**
	 * Uses the six-argument request form, passing the server address joined with the GetActionNum
	 * path as the first argument, an empty url part, and 10 * 1000 and 600 * 1000 as the numeric
	 * arguments. Returns the list parsed from IMList, or null when the reply has no IMList or it
	 * cannot be parsed.
	 */
	@Override
	public ArrayList<Message> queryActionMessages(int userId)
			throws IOException, LhbException {
		String server = LhbApplication.getInstance().getServer()
				+ "share.do?cmd=GetActionNum&";
		String url = "";
		ArrayList<Message> list = null;
		String param = "UserId=" + userId;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(server, url, param,
				10 * 1000, 600 * 1000, false);
		try {
			JSONArray IMList = object.getJSONArray("IMList");
			ArrayList<Message> retList = JsonPaser.parseIMList(IMList);
			list = retList;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryMessage Error: url=" + url);
		}
		return list;
	}

	/**
	 * Polls for messages using the six-argument request form. The fetchMessage path on the main
	 * server is used unless the application properties name a non-empty IM server, in which case
	 * that address is used as given; '?' is passed as the url part either way. The current user's
	 * family id goes in GId and the static messageId in ID.
	 */
	@Override
	public ArrayList<Message> queryMessages(int userId) throws IOException,
			LhbException {
		String server = LhbApplication.getInstance().getServer()
				+ "auth.do?cmd=fetchMessage&";
		if (LhbApplication.getInstance().getProperties() != null
				&& LhbApplication.getInstance().getProperties().getImServer() != null
				&& LhbApplication.getInstance().getProperties().getImServer()
						.length() > 0) {
			server = LhbApplication.getInstance().getProperties().getImServer();
		}
		String url = "?";
		ArrayList<Message> list = null;
		// getCurrentUser() must be non-null here. Otherwise a NullPointerException is thrown before any
		// request is made.
		String param = "UserId=" + userId + "&GId="+LhbApplication.getInstance().getCurrentUser().getFamilyId()+"&ID=" + messageId;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(server, url, param,
				10 * 1000, 600 * 1000, false);
		try {
			// messageId is replaced before IMList is parsed, so a reply with an ID but a broken
			// IMList still advances the cursor while this call returns null.
			messageId = retObj.getString("ID");
			JSONArray IMList = retObj.getJSONArray("IMList");
			ArrayList<Message> retList = JsonPaser.parseIMList(IMList);
			list = retList;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryMessage Error: url=" + url);
		}
		return list;
	}

	/**
	 * Returns the server's Result parsed as an int, or -1 when Result is missing or not numeric.
	 * The nickname is URL-encoded; request errors propagate.
	 */
	@Override
	public int modifyNickName(String nickname) throws IOException,
			LhbException {
		String url = "auth.do?cmd=modifyNickName&";
		String param = "NickName=" + URLEncoder.encode(nickname);
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		int result = -1;
		try {
			result = Integer.parseInt(object.getString("Result"));
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Same contract as modifyNickName: the URL-encoded number is sent as UserPhoneNum, and the
	 * parsed Result comes back, or -1 when it is missing or not numeric.
	 */
	@Override
	public int modifyMobileNumber(String mobileNumber) throws IOException,
			LhbException {
		String url = "auth.do?cmd=phoneNumModify&";
		String param = "UserPhoneNum=" + URLEncoder.encode(mobileNumber);
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		int result = -1;
		try {
			result = Integer.parseInt(object.getString("Result"));
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Tags several tracks in one request, trackId[i] receiving tagName[i]. trackId and tagName
	 * must be non-null and of equal length or false is returned with no request; tagId is not
	 * checked but is indexed with the same i when logging, so it must be at least as long. Every
	 * id and encoded name is followed by '|': ids {5, 9} with tags {a, b} give
	 * TrackId=5|9|&Tag=a|b|.
	 */
	@Override
	public boolean addMusicTag(int[] trackId, String[] tagName, int[] tagId)
			throws IOException, LhbException {
		boolean success = false;
		String url = "auth.do?cmd=createUserMusicTag&";
		if (trackId == null || tagName == null
				|| trackId.length != tagName.length) {
			return success;
		}
		StringBuilder sb = new StringBuilder(
				"ClientType=1&UserId=" + LhbApplication.getInstance().getUserId()
						+ "&TrackId=");
		for (int i = 0; i < trackId.length; i++) {
			sb.append(trackId[i] + "|");
		}
		sb.append("&Tag=");
		for (int i = 0; i < trackId.length; i++) {
			sb.append(URLEncoder.encode(tagName[i]));
			sb.append("|");
		}
		JSONObject retObj = null;
		try {
			retObj = HttpRequest
					.HttpRequest4JsonObj(url, sb.toString(), false);
			if (retObj.getString("Result").compareToIgnoreCase("0") == 0) {
				success = true;
			} else {
				// A Result other than '0' queues every pair with logAddLabelOperation, keeping the
				// whole batch for a later push.
				if (retObj != null) {
					for (int i = 0; i < trackId.length; i++) {
						LhbApplication.getInstance().getDatabaseInterface()
								.logAddLabelOperation(trackId[i], tagId[i],
										tagName[i]);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// retObj is null only when the request call threw; the catch above takes every
			// exception, IOException included, so this method then returns false after queuing
			// each pair instead of throwing.
			if (retObj == null) {
				for (int i = 0; i < trackId.length; i++) {
					LhbApplication.getInstance().getDatabaseInterface()
							.logAddLabelOperation(trackId[i], tagId[i],
									tagName[i]);
				}
			}
		}
		return success;
	}

	/**
	 * Removes one tag from several tracks. Only tagName[0] is sent, so each listed track loses the
	 * same tag: ids {5, 9} with tag 'rock' give TrackId=5|9|&Tag=rock. The arrays need at least
	 * one element, since tagName[0] is read before the try. Unconfirmed removals are queued pair
	 * by pair with logRemoveLabelOperation, under the same rules as addMusicTag.
	 */
	@Override
	public boolean removeMusicTag(int[] trackId, String[] tagName, int[] tagId)
			throws IOException, LhbException {
		boolean success = false;
		String url = "auth.do?cmd=removeUserMusicTag&";
		if (trackId == null || tagName == null
				|| trackId.length != tagName.length) {
			return success;
		}
		StringBuilder sb = new StringBuilder(
				"ClientType=1&UserId=" + LhbApplication.getInstance().getUserId()
						+ "&TrackId=");
		for (int i = 0; i < trackId.length; i++) {
			sb.append(trackId[i] + "|");
		}
		sb.append("&Tag=" + URLEncoder.encode(tagName[0]));
		JSONObject retObj = null;
		try {
			retObj = HttpRequest
					.HttpRequest4JsonObj(url, sb.toString(), false);
			if (retObj.getString("Result").compareToIgnoreCase("0") == 0) {
				// On success only the history entry for tagId[0] and tagName[0] is cleared,
				// matching the single tag name that was sent.
				LhbApplication.getInstance().getDatabaseInterface()
						.removeLabelOperationHistory(tagId[0], tagName[0]);
				success = true;
			} else {
				if (retObj != null) {
					for (int i = 0; i < trackId.length; i++) {
						LhbApplication.getInstance().getDatabaseInterface()
								.logRemoveLabelOperation(trackId[i], tagId[i],
										tagName[i]);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		} finally {
			if (retObj == null) {
				for (int i = 0; i < trackId.length; i++) {
					LhbApplication.getInstance().getDatabaseInterface()
							.logRemoveLabelOperation(trackId[i], tagId[i],
									tagName[i]);
				}
			}
		}
		return success;
	}

	/**
	 * Returns the current user's tags for a track, split from the '|'-joined Tag field. split
	 * drops trailing empty strings, so 'pop|live|' yields {pop, live}. An empty Tag, a missing key
	 * or any other failure, request errors included, gives null.
	 */
	@Override
	public String[] queryMusicTag(int trackId) throws IOException, LhbException {
		String url = "auth.do?cmd=queryUserMusicTag&";
		String param = "UserId=" + LhbApplication.getInstance().getUserId()
				+ "&TrackId=" + trackId;
		String[] retTags = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			String tagValue = retObj.getString("Tag") == null ? null : retObj
					.getString("Tag");
			if (tagValue != null && tagValue.length() > 0) {
				retTags = tagValue.split("\\|");
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return retTags;
	}

	/**
	 * Pulls favorite changes made on the server. Each record becomes a SyncOperationRecord holding
	 * a PlayListItem with TrackId, Singer and Title, an operation of 'delete' for State '0' or
	 * 'add' for State '1', and the UpdateTime parsed with the pattern below. An IncrementListSize
	 * of 0 returns null, the same value a parse failure returns.
	 */
	@Override
	public ArrayList<SyncOperationRecord<PlayListItem>> queryServerFavoriteIncrement()
			throws IOException, LhbException {
		ArrayList<SyncOperationRecord<PlayListItem>> list = null;
		String url = "auth.do?cmd=queryFavorIncrement";
		// The url ends without a separator, so the parameter string starts with '&'; the three
		// other sync commands follow the same pattern.
		String param = "&ClientType=1";
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (retObj.getInt("IncrementListSize") == 0)
				return list;
			JSONArray incrementList = retObj.getJSONArray("IncrementList");
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			list = new ArrayList<SyncOperationRecord<PlayListItem>>();
			for (int i = 0; i < incrementList.length(); i++) {
				SyncOperationRecord<PlayListItem> syncOperationRecord = new SyncOperationRecord<PlayListItem>();
				JSONObject incrementRecord = (JSONObject) incrementList.get(i);
				PlayListItem playListItem = new PlayListItem();
				playListItem.setTrackId(Integer.parseInt(incrementRecord
						.getString("TrackId")));
				playListItem.setCreator(incrementRecord.getString("Singer"));
				playListItem.setTitle(incrementRecord.getString("Title"));
				syncOperationRecord.setOperatedObject(playListItem);
				String operation = incrementRecord.getString("State");
				// A State other than '0' or '1' leaves the record's operation unset rather than
				// skipping the record.
				if ("0".equals(operation)) {
					syncOperationRecord.setOperation("delete");
				} else if ("1".equals(operation)) {
					syncOperationRecord.setOperation("add");
				}
				String operationTime = incrementRecord.getString("UpdateTime");
				// SimpleDateFormat reads the time in the device's default time zone; text not
				// matching yyyy-MM-dd HH:mm:ss throws ParseException and the whole list becomes
				// null.
				Date date = dateFormat.parse(operationTime);
				syncOperationRecord.setOperatedTime(date);
				list.add(syncOperationRecord);
			}
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "queryServerFavoriteIncrement Error: url=" + url);
			LogUtil.e(getClass().getName(), "", e);
		}
		return list;
	}

	/**
	 * Pushes locally collected favorite adds and deletes in one request. Both arrays must be
	 * non-null but may be empty: added {3} and deleted {7, 8} give
	 * &ClientType=1&Add=3|&Delete=7|8|. On Result '0' the whole local favorite operation table is
	 * cleared.
	 */
	@Override
	public boolean batchUpdateServerFavorite(Integer[] addedTrackId,
			Integer[] deletedTrackId) throws IOException, LhbException {
		boolean success = false;
		String url = "auth.do?cmd=updateFavorIncrementBatch";
		if (addedTrackId == null || deletedTrackId == null) {
			return success;
		}
		StringBuilder param = new StringBuilder();
		param.append("&ClientType=1");
		param.append("&Add=");
		for (int i = 0; i < addedTrackId.length; i++) {
			param.append(addedTrackId[i] + "|");
		}
		param.append("&Delete=");
		for (int i = 0; i < deletedTrackId.length; i++) {
			param.append(deletedTrackId[i] + "|");
		}
		// Outside the try, so request errors propagate and the operation table is left as it was.
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url,
				param.toString(), false);
		try {
			if (object.getString("Result").compareToIgnoreCase("0") == 0) {
				LhbApplication.getInstance().getDatabaseInterface()
						.clearFavoriteOperationTableData();
				success = true;
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return success;
	}

	/**
	 * Pulls tag changes made on the server: each Label takes its name from Tag and is marked as
	 * coming from 'S', the operation follows the same State rule as the favorite increment, the
	 * time comes from CreateTime, and the raw TrackId text is kept in the record's extra. An
	 * IncrementListSize of 0 returns null.
	 */
	@Override
	public ArrayList<SyncOperationRecord<Label>> queryServerTagIncrement()
			throws IOException, LhbException {
		ArrayList<SyncOperationRecord<Label>> returnRecords = null;
		String url = "auth.do?cmd=queryUserTagIncrement";
		String param = "&ClientType=1";
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (retObj.getInt("IncrementListSize") == 0) {
				return returnRecords;
			}
			JSONArray incrementList = retObj.getJSONArray("IncrementList");
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			returnRecords = new ArrayList<SyncOperationRecord<Label>>();
			for (int i = 0; i < incrementList.length(); i++) {
				SyncOperationRecord<Label> syncOperationRecord = new SyncOperationRecord<Label>();
				JSONObject incrementRecord = (JSONObject) incrementList.get(i);
				Label label = new Label();
				label.setLabelName(incrementRecord.getString("Tag"));
				label.setLabelFrom("S");
				syncOperationRecord.setOperatedObject(label);
				String operation = incrementRecord.getString("State");
				if ("0".equals(operation)) {
					syncOperationRecord.setOperation("delete");
				} else if ("1".equals(operation)) {
					syncOperationRecord.setOperation("add");
				}
				String operationTime = incrementRecord.getString("CreateTime");
				Date date = dateFormat.parse(operationTime);
				syncOperationRecord.setOperatedTime(date);
				/**
				 * 将服务器上添加标签的曲目中不存在与本地收藏中的歌曲，将该歌曲加入到本地收藏中
				 */
				String trackId = incrementRecord.getString("TrackId");
				syncOperationRecord.setExtra(trackId);
				// An unparsable TrackId leaves checkTrackId at 0, so the favorites check and any
				// insert below use track 0.
				int checkTrackId = 0;
				try {
					checkTrackId = Integer.parseInt(trackId);
				} catch (Exception e) {

				}
				// A tagged track missing from the local favorites is added there from the record's
				// Singer and Title. These database writes happen while parsing and are not undone
				// if a later record fails and the method returns null.
				if (!LhbApplication.getInstance().getDatabaseInterface()
						.isInFavorite(checkTrackId)) {
					PlayListItem playListItem = new PlayListItem();
					playListItem.setTrackId(checkTrackId);
					playListItem.setCreator(incrementRecord.getString("Singer"));
					playListItem.setTitle(incrementRecord.getString("Title"));
					LhbApplication.getInstance().getDatabaseInterface()
							.addServerFavItemToLocal(playListItem);
				}
				returnRecords.add(syncOperationRecord);
			}
		} catch (Exception e) {
			returnRecords = null;
			LogUtil.d(getClass().getName(), "queryServerTagIncrement Error: url=" + url);
			LogUtil.e(getClass().getName(), "", e);
		}
		return returnRecords;
	}

	/**
	 * Pushes locally collected tag changes: addedTrack[i] pairs with addedTag[i] and
	 * deletedTrack[i] with deletedTag[i]. All four arrays must be non-null, and a length mismatch
	 * in either pair logs an error and returns false with no request. Tags are URL-encoded and
	 * every value ends with '|': track {12} with tag {jazz} gives &AddTrack=12|&AddTag=jazz|. On
	 * Result '0' the local tag operation table is cleared.
	 */
	@Override
	public boolean batchUpdateServerTag(String[] addedTrack, String[] addedTag,
			String[] deletedTrack, String[] deletedTag) throws IOException,
			LhbException {
		boolean success = false;
		String url = "auth.do?cmd=updateUserTagIncrementBatch";
		if (addedTrack.length != addedTag.length
				|| deletedTrack.length != deletedTag.length) {
			LogUtil.e("Sync Client Tag Error",
					"Application error!! The sync data abnormal.");
			return success;
		}
		StringBuilder param = new StringBuilder();
		param.append("&ClientType=1");
		param.append("&AddTrack=");
		for (int i = 0; i < addedTrack.length; i++) {
			param.append(addedTrack[i] + "|");
		}
		param.append("&AddTag=");
		for (int i = 0; i < addedTag.length; i++) {
			param.append(URLEncoder.encode(addedTag[i]));
			param.append("|");
		}
		param.append("&DeleteTrack=");
		for (int i = 0; i < deletedTrack.length; i++) {
			param.append(deletedTrack[i] + "|");
		}
		param.append("&DeleteTag=");
		for (int i = 0; i < deletedTag.length; i++) {
			param.append(URLEncoder.encode(deletedTag[i]));
			param.append("|");
		}
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url,
				param.toString(), false);
		try {
			if (object.getString("Result").compareToIgnoreCase("0") == 0) {
				LhbApplication.getInstance().getDatabaseInterface()
						.clearLabelOperationTableData();
				success = true;
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return success;
	}

	/**
	 * 上传个人头像
	 * 
	 */
	@Override
	public String saveUserPortrait(int userId, String oldURL,
			String smallPic, String bigPic) throws IOException, LhbException {
		// The upload address is the portrait URL from the application properties plus 'UpFile3?',
		// and UserId, FileType=1 and the encoded old URL are appended to it directly; a null
		// oldURL goes out as an empty value.
		String url = null;
		if(LhbApplication.getInstance().getProperties() != null){
			url = LhbApplication.getInstance().getProperties().getPortaitUpUrl()+"UpFile3?";
		}
		String param = "UserId=" + userId
				+ "&FileType=1" + "&OldURL="
				+ URLEncoder.encode(oldURL==null?"":oldURL);
		// Both images are uploaded with the image/jpeg type, the small one under PortraitFile and
		// the large one under BigPortraitFile.
		Map<String, File> fileParams = new HashMap<String, File>();
		fileParams.put("PortraitFile", new File(smallPic));
		fileParams.put("BigPortraitFile", new File(bigPic));
		String retStr = FileUtil.HttpUpload(url + param, null, fileParams,
				"image/jpeg");
		try {
			JSONObject retObj = new JSONObject(retStr);
			// A reply carrying exId is a server error whose code and exDesc become an
			// LhbException. Otherwise the URL field is returned. A reply that is not JSON, lacks
			// URL or has a non-numeric exId ends in an LhbException with code 0 and a fixed
			// message.
			if (!retObj.isNull("exId")) {
				int exid = Integer.valueOf(retObj.getString("exId"));
				String desc = retObj.getString("exDesc");
				throw new LhbException(exid, desc);
			} else {
				return retObj.getString("URL");
			}
		} catch (LhbException e) {
			throw e;
		} catch (Exception e) {
			throw new LhbException(0, "上传头像失败，请重新上传");
		}
	}

	// 关注
	@Override
	public boolean follow(int userId, String followId) throws IOException,
			LhbException {
		// Sends the follow command with action=4 and the target id as text. Any Result of 0 or
		// more counts as success; a missing or non-integer Result gives false, and request errors
		// propagate.
		boolean success = true;
		String url = "auth.do?cmd=follow&action=4&";
		String param = "UserId=" + userId + "&FId=" + followId;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try {
			if (object.getInt("Result") >= 0) {
				return success;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	// 关注
		@Override
		public boolean follow(int userId, int followId) throws IOException,
				LhbException {
			// Same request shape and success rule as the string overload, but with action=2 and an
			// integer target id.
			boolean success = true;
			String url = "auth.do?cmd=follow&action=2&";
			String param = "UserId=" + userId + "&FId=" + followId;
			JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
			try {
				if (object.getInt("Result") >= 0) {
					return success;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
	
	// 取消关注
		@Override
		public boolean unfollow(int userId, int unfollowId) throws IOException,
				LhbException {
			// Same follow command and success rule with action=3 for the given target.
			boolean success = true;
			String url = "auth.do?cmd=follow&action=3&";
			String param = "UserId=" + userId + "&FId=" + unfollowId;
			JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
			try {
				if (object.getInt("Result") >= 0) {
					return success;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
	
	//设为特别关注
		@Override
		public boolean specialfollow(int userId, int followId) throws IOException,
				LhbException {
			// Same follow command and success rule with action=5.
			boolean success = true;
			String url = "auth.do?cmd=follow&action=5&";
			String param = "UserId=" + userId + "&FId=" + followId;
			JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
			try {
				if (object.getInt("Result") >= 0) {
					return success;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		
		// 取消特别关注
		@Override
		public boolean unspecialfollow(int userId, int unfollowId) throws IOException,
				LhbException {
			// Same follow command and success rule with action=6.
			boolean success = true;
			String url = "auth.do?cmd=follow&action=6&";
			String param = "UserId=" + userId + "&FId=" + unfollowId;
			JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
			try {
				if (object.getInt("Result") >= 0) {
					return success;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		
	/**
	 * General form of the follow command in which the caller picks the action. The current user is
	 * always the sender (UserId) and the userId argument is the target (FId); a Result of 0 or
	 * more is success.
	 */
	@Override
	public boolean care(int userId, int actionId) throws IOException, LhbException {
		boolean success = true;
		String url = "auth.do?cmd=follow&";
		String param = "UserId=" + LhbApplication.getInstance().getUserId()+"&FId="+userId+"&action="+actionId;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try {
			if (object.getInt("Result") >= 0) {
				return success;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Uses action=1 and, unlike the other follow calls, counts only a Result of exactly 1 as true;
	 * 0, a negative value or a missing Result give false.
	 */
	@Override
	public boolean isFollowed(int userId, int unfollowId) throws IOException,
			LhbException {
		boolean success = true;
		String url = "auth.do?cmd=follow&action=1&";
		String param = "UserId=" + userId + "&FId=" + unfollowId;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try {
			if (object.getInt("Result") == 1) {
				return success;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Lists fans of userId as seen by the current user. page is 1-based: StartIndex is (page - 1)
	 * * pagesize, so page 3 with 20 per page starts at 40. Each entry needs HeadPortrait,
	 * NickName, UserId, UserName, Signing, IsFollowed and IsOnline; a missing one ends the loop
	 * and the entries built so far are returned. Every return gives the list created here, so the
	 * result is never null.
	 */
	@Override
	public ArrayList<Friend> queryFans(int userId, int page, int pagesize)
			throws IOException, LhbException {
		ArrayList<Friend> users = new ArrayList<Friend>();
		String url = "auth.do?cmd=followQuery&action=4&";
		String param = "UserId=" + LhbApplication.getInstance().getUserId() + "&TUId="
				+ userId + "&StartIndex=" + ((page - 1) * pagesize)
				+ "&PageSize=" + pagesize;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try {
			JSONArray list = object.getJSONArray("List");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					Friend f = new Friend();
					User user = new User();
					JSONObject userObj = list.getJSONObject(i);
					user.setImage(userObj.getString("HeadPortrait"));
					user.setNickName(userObj.getString("NickName"));
					user.setUserId(userObj.getInt("UserId"));
					user.setUserName(userObj.getString("UserName"));
					if (!userObj.isNull("Sex")) {
						if (userObj.getString("Sex").equals("")
								|| userObj.getString("Sex").equals("0"))
							user.setSex((byte) 0);
						else
							user.setSex((byte) 1);
					}
					user.setSigning(userObj.getString("Signing"));
					if (userObj.getInt("IsFollowed") == 1) {
						user.setFollowed(true);
					}
					// The user with id 1 is marked online whatever its IsOnline value says.
					if(user.getUserId()==1){
						f.setOnline(true);
					}
					if (userObj.getInt("IsOnline") == 1) {
						f.setOnline(true);
					}
					f.setUser(user);
					users.add(f);
				}
				return users;
			} else {
				return users;
			}
		} catch (Exception e) {
			return users;
		}
	}

	/**
	 * Same paging, required keys and never-null result as queryFans, but UserId is the userId
	 * argument itself, no TUId is sent, and no id is marked online without IsOnline being 1.
	 */
	@Override
	public ArrayList<Friend> queryFollowers(int userId, int page, int pagesize)
			throws IOException, LhbException {
		ArrayList<Friend> users = new ArrayList<Friend>();
		String url = "auth.do?cmd=followQuery&action=5&";
		String param = "UserId=" + userId + "&" + "StartIndex="
				+ ((page - 1) * pagesize) + "&PageSize=" + pagesize;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try {
			JSONArray list = object.getJSONArray("List");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					User user = new User();
					Friend f=new Friend();
					JSONObject userObj = list.getJSONObject(i);
					user.setImage(userObj.getString("HeadPortrait"));
					user.setNickName(userObj.getString("NickName"));
					user.setUserId(userObj.getInt("UserId"));
					user.setUserName(userObj.getString("UserName"));
					if (!userObj.isNull("Sex")) {
						if (userObj.getString("Sex").equals("")
								|| userObj.getString("Sex").equals("0"))
							user.setSex((byte) 0);
						else
							user.setSex((byte) 1);
					}
					user.setSigning(userObj.getString("Signing"));
					if (userObj.getInt("IsFollowed") == 1) {
						user.setFollowed(true);
					}
					if (userObj.getInt("IsOnline") == 1) {
						f.setOnline(true);
					}
					f.setUser(user);
					users.add(f);
				}
				return users;
			} else {
				return users;
			}
		} catch (Exception e) {
			return users;
		}
	}

	/**
	 * Searches users by URL-encoded nickname with IsNew=true fixed. Every key is checked with
	 * isNull first, so missing keys are skipped instead of ending the loop, and Distance is kept
	 * as text through setDistanceStr. A parse failure is logged and the users built so far are
	 * returned.
	 */
	@Override
	public ArrayList<User> queryUser(int userId, String nickName, int page,
			int pagesize) throws IOException, LhbException {
		ArrayList<User> users = new ArrayList<User>();
		String url = "auth.do?cmd=queryUserListByNickName&";
		String param = "NickName=" + URLEncoder.encode(nickName) + "&UserId=" + userId
				+ "&Page=" + page + "&PageSize=" + pagesize+"&IsNew=true";
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try {
			JSONArray list = object.getJSONArray("ListItems");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject userObj = list.getJSONObject(i);
					User user = new User();
					if (!userObj.isNull("UserId")) {
						user.setUserId(userObj.getInt("UserId"));
					}
					if (!userObj.isNull("NickName")) {
						user.setNickName(userObj.getString("NickName"));
					}
					if (!userObj.isNull("UserPhoneNum")) {
						user.setMobileNumber(userObj.getString("UserPhoneNum"));
					}
					if (!userObj.isNull("Interest")) {
						user.setInterest(userObj.getString("Interest"));
					}
					if (!userObj.isNull("Sex")) {
						if (userObj.getString("Sex").equals("")
								|| userObj.getString("Sex").equals("0"))
							user.setSex((byte) 0);
						else {
							user.setSex((byte) 1);
						}
					}
					if (!userObj.isNull("Birthday")) {
						user.setBirthday(userObj.getString("Birthday"));
					}
					if (!userObj.isNull("City")) {
						user.setCity(userObj.getString("City"));
					}
					if (!userObj.isNull("Signing")) {
						user.setSigning(userObj.getString("Signing"));
					}
					if (!userObj.isNull("HeadPortrait")) {
						user.setImage(userObj.getString("HeadPortrait"));
					}
					if (!userObj.isNull("FollowerCount")) {
						user.setFansCount(userObj.getInt("FollowerCount"));
					}
					if (!userObj.isNull("FriendCount")) {
						user.setFollowCount(userObj.getInt("FriendCount"));
					}
					if (!userObj.isNull("PRadioCount")) {
						user.setRadioCount(userObj.getInt("PRadioCount"));
					}
					if (!userObj.isNull("IsOnline")) {
						if ("1".equals(userObj.getString("IsOnline"))) {
							user.setOnline(true);
						} else {
							user.setOnline(false);
						}
					} else {
						user.setOnline(false);
					}
					if (!userObj.isNull("Distance")) {
						user.setDistanceStr(userObj.getString("Distance"));
					}
					// The Action object is parsed in its own try, so a malformed Action only drops
					// the UserAction of that one user.
					if(!userObj.isNull("Action")){
						try {
							UserAction ua=new UserAction();
							JSONObject jobj=userObj.getJSONObject("Action");
							if(!jobj.isNull("TargetId")){
								ua.setTargetId(jobj.getInt("TargetId"));
							}
							if(!jobj.isNull("TypeName")){
								ua.setTypeName(jobj.getString("TypeName"));
							}
							if(!jobj.isNull("Type")){
								ua.setType(jobj.getInt("Type"));
							}
							if(!jobj.isNull("Content")){
								ua.setContent(jobj.getString("Content"));
							}
							user.setUserAction(ua);
						} catch (Exception e) {
							LogUtil.d(getClass().getName(), "",e);
						}
					}
					if(!userObj.isNull("IsFollowed")){
						if ("1".equals(userObj.getString("IsFollowed"))) {
							user.setFollowed(true);
						} else {
							user.setFollowed(false);
						}
					}
					users.add(user);
				}
				return users;
			} else {
				return users;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
			return users;
		}
	}

	/**
	 * Lists recent visitors of userId for the current user, with the same 1-based paging as
	 * queryFans. A type of 1 forces PRadioId to 0; other types send the given radio id. A null
	 * reply or one without List gives an empty list.
	 */
	@Override
	public ArrayList<User> queryResentVisitor(int userId, int page,
			int pagesize, int type, int PRadioId) throws IOException,
			LhbException {
		ArrayList<User> friends = new ArrayList<User>();
		int radioId = PRadioId;
		if(type==1){
			radioId = 0;
		}
		String url = "auth.do?cmd=recentVisitors&action=2&";
		String param = "UserId=" + LhbApplication.getInstance().getUserId() + "&TUId=" + userId
				+ "&StartIndex=" + ((page - 1) * pagesize) + "&PageSize="
				+ pagesize + "&VisitType=" + type+"&PRadioId="+radioId;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try {
			if (retObj != null && !retObj.isNull("List")) {
				JSONArray list = retObj.getJSONArray("List");
				if (list != null && list.length() > 0) {
					for (int i = 0; i < list.length(); i++) {
						User user = new User();
						JSONObject userObj = list.getJSONObject(i);
						user.setImage(userObj.getString("HeadPortrait"));
						user.setNickName(userObj.getString("NickName"));
						user.setUserId(userObj.getInt("UserId"));
						user.setUserName(userObj.getString("UserName"));
						user.setVisitTime(userObj.getString("VisitTime"));
						if (!userObj.isNull("Sex")) {
							if (userObj.getString("Sex").equals("")
									|| userObj.getString("Sex").equals("0"))
								user.setSex((byte) 0);
							else
								user.setSex((byte) 1);
						}
						if (!userObj.isNull("Distance")) {
							user.setDistanceStr(userObj.getString("Distance"));
						}
						// IsOnline is required here: a missing value throws and ends the loop,
						// returning the users collected so far. HeadPortrait, NickName, UserId,
						// UserName and VisitTime are required in the same way.
						if (userObj.getInt("IsOnline") == 1) {
							user.setOnline(true);
						}
						if(!userObj.isNull("VIP")){
							user.setVip(userObj.getInt("VIP"));
						}
						if(!userObj.isNull("Action")){
							try {
								UserAction ua=new UserAction();
								JSONObject jobj=userObj.getJSONObject("Action");
								if(!jobj.isNull("TargetId")){
									ua.setTargetId(jobj.getInt("TargetId"));
								}
								if(!jobj.isNull("TypeName")){
									ua.setTypeName(jobj.getString("TypeName"));
								}
								if(!jobj.isNull("Type")){
									ua.setType(jobj.getInt("Type"));
								}
								if(!jobj.isNull("Content")){
									ua.setContent(jobj.getString("Content"));
								}
								user.setUserAction(ua);
							} catch (Exception e) {
								LogUtil.d(getClass().getName(), "",e);
							}
						}
						if(!userObj.isNull("PropId")){
							user.setEquipmentId((short)userObj.getInt("PropId"));
						}
						if(!userObj.isNull("PropImg")){
							user.setEquipmentUrl(userObj.getString("PropImg"));
						}
						friends.add(user);
					}
					return friends;
				} else {
					return friends;
				}
			} else {
				return friends;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
			return friends;
		}
	}
	//根据用户id批量查询用户信息
	@Override
	public ArrayList<User> queryUsersByUserIds(String userIds) throws IOException, LhbException {
		// userIds is sent as given, without encoding, so the caller must format the id list
		// itself. A null UserId becomes 0, while NickName, Signing and HeadPortrait must be
		// present or the loop stops with the users built so far.
		ArrayList<User> users = new ArrayList<User>();
		String url = "auth.do?cmd=queryUsersByUserIds&";
		String param = "UserIds=" + userIds;
		JSONObject object = HttpRequest
				.HttpRequest4JsonObj(url, param, true);
		try {
			JSONArray list = object.getJSONArray("UserList");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject userObj = list.getJSONObject(i);
					User user = new User();
					user.setUserId(userObj.isNull("UserId") ? 0 : userObj.getInt("UserId"));
					user.setNickName(userObj.getString("NickName") == null ? "" : userObj.getString("NickName"));
					if (!userObj.isNull("Sex")) {
						if (userObj.getString("Sex").equals("")
								|| userObj.getString("Sex").equals("0")) {
							user.setSex((byte) 0);
						} else {
							user.setSex((byte) 1);
						}
					}
					user.setSigning(userObj.getString("Signing") == null ? "" : userObj.getString("Signing"));
					user.setImage(userObj.getString("HeadPortrait") == null ? "" : userObj.getString("HeadPortrait"));
					if (!userObj.isNull("IsOnline")) {
						if ("1".equals(userObj.getString("IsOnline"))) {
							user.setOnline(true);
						} else {
							user.setOnline(false);
						}
					} else {
						user.setOnline(false);
					}
					if (!userObj.isNull("Distance")) {
						user.setDistance(userObj.getInt("Distance"));
					}
					if(!userObj.isNull("VIP")){
						user.setVip(userObj.getInt("VIP"));
					}
					if(!userObj.isNull("PropImg")){
						user.setEquipmentUrl(userObj.getString("PropImg"));
					}
					users.add(user);
				}
				return users;
			} else {
				return users;
			}
		} catch (Exception e) {
			return users;
		}
	}
	
	//根据用户id查询动态
	@Override
	public ArrayList<Dynamic> queryDynamicByUserId(int userId, int TUId,int page, int pageSize) throws IOException, LhbException{
		// Fetches the activity list of TUId as seen by userId, built by JsonPaser.parseDynamic. A
		// parse failure returns null, while LhbException and IOException from the request are
		// rethrown.
		ArrayList<Dynamic> list = new ArrayList<Dynamic>();
		String url = "share.do?cmd=QueryActionsById&";
		String param = "UserId=" + userId + "&TUId="+TUId+"&Page=" + page + "&PageSize=" + pageSize;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(
					url, param, true);
			ArrayList<Dynamic> dynamics = JsonPaser.parseDynamic(retObj);
			list = dynamics;
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "",e);
		}
		return list;
	}
	
	/**查询好友动态
	 * @throws LhbException 
	 * @throws IOException */
	@Override
	public ArrayList<Dynamic> queryFriendDynamic(int userId, int page, int pageSize) throws IOException, LhbException {
		// Same contract as queryDynamicByUserId, calling QueryFriendsAction with IsNew=1 and no
		// TUId.
		ArrayList<Dynamic> list = new ArrayList<Dynamic>();
		String url = "share.do?cmd=QueryFriendsAction&";
		String param = "UserId=" + userId + "&Page=" + page + "&PageSize=" + pageSize+"&IsNew=1";
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(
					url, param, true);
			ArrayList<Dynamic> dynamics = JsonPaser.parseDynamic(retObj);
			list = dynamics;
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "",e);
		}
		return list;
	}
	/**查询所有动态
	 * @throws LhbException 
	 * @throws IOException */
	@Override
	public ArrayList<Dynamic> queryAllDynamic(int userId, int page, int pageSize) throws IOException, LhbException {
		// Same contract again, calling QueryRecentActions with IsNew=1; here the third request
		// argument is false where the two methods above pass true.
		ArrayList<Dynamic> list = new ArrayList<Dynamic>();
		String url = "share.do?cmd=QueryRecentActions&";
		String param = "UserId=" + userId + "&Page=" + page + "&PageSize=" + pageSize+"&IsNew=1";
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(
					url, param, false);
			ArrayList<Dynamic> dynamics = JsonPaser.parseDynamic(retObj);
			list = dynamics;
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "",e);
		}
		return list;
	}
	
	@Override
	public HonourList queryHonourList(int userId, int tUserId, int page,
			int pageSize) throws IOException, LhbException {
		// The request's UserId is tUserId. TotalCount is optional, and any parse failure returns
		// null instead of a partly filled HonourList.
		HonourList honour = new HonourList();
		String url = "auth.do?cmd=QueryUserHonours&";
		String param = "UserId=" + tUserId+"&Page=" + page+"&PageSize=" + pageSize;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(
				url, param, true);
		try {
			ArrayList<Honour> h = JsonPaser.parseHonour(retObj);
			if(!retObj.isNull("TotalCount")){
				honour.setTotalNum(retObj.getInt("TotalCount"));
			}
			honour.setHonourList(h);
		} catch (Exception e) {
			honour = null;
			LogUtil.d(getClass().getName(), "",e);
		}
		return honour;
	}

	@Override
	public void queryHonourInfo(int tUserId, int honourId) throws IOException,
			LhbException {
		// Sends the query and discards the reply; only LhbException and IOException reach the
		// caller.
		String url = "auth.do?cmd=QueryHonourInfo&";
		String param = "UserId=" + tUserId+"&HonourId=" + honourId;
		try {
			HttpRequest.HttpRequest4JsonObj(
					url, param, true);
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
		}
	}
	
	@Override
	public LoginInfo queryLoginPageInfo() throws IOException,
			LhbException {
		// Combines the list parsed by JsonPaser.parseLogin with the optional Timestamp4Login and
		// Random4Login values; the IMSI, version and encoded model are sent. A parse failure
		// returns null.
		LoginInfo loginInfo = new LoginInfo();
		String url = "LoginPageInfo?";
		String param = "IMSI=" + LhbApplication.getInstance().getImsi() + "&ClientType=1&Version="
				+ LhbApplication.getInstance().getVersion() + "&DeviceType="
				+ URLEncoder.encode(Build.MODEL);
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try {
			ArrayList<Login> loginList = JsonPaser.parseLogin(retObj);
			if(!retObj.isNull("Timestamp4Login")){
				loginInfo.setTimestamp4Login(retObj.getString("Timestamp4Login"));
			}
			if(!retObj.isNull("Random4Login")){
				loginInfo.setRandom4Login(retObj.getString("Random4Login"));
			}
			loginInfo.setList(loginList);
		} catch (Exception e) {
			loginInfo = null;
			LogUtil.d(getClass().getName(), "",e);
		}
		return loginInfo;
	}

	@Override
	public boolean settingLocation(int isLock) throws IOException, LhbException {
		// isLock is sent as LF for the current user; a Result of 0 or more is success, and a
		// missing Result gives false.
		boolean success = false;
		String url = "auth.do?cmd=UserLFSetting&";
		String param = "UserId="+LhbApplication.getInstance().getUserId()+"&LF="+isLock;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (object.getInt("Result") >= 0) {
				success = true;
			}
		} catch (Exception e) {
		}
		return success;
	}

	@Override
	public boolean bindingAccount(Account account) throws IOException,LhbException {
		// Token, expiry, OID and binding type are concatenated as the Account returns them,
		// without URL encoding; a Result of 0 or more is success.
		boolean success = false;
		String url = "auth.do?cmd=BindingAccount&";
		String param = "UserId="+LhbApplication.getInstance().getUserId()+"&TPType="+account.getTpType()
				+"&AToken="+account.getaToken()+"&ETime="+account.geteTime()+"&OID="+account.getoId()+"&BType="+account.getbType();
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if(object.getInt("Result")>=0){
				success = true;
			}
		} catch (Exception e) {
		}
		return success;
	}

	@Override
	public ArrayList<Account> queryBindingAccount() throws IOException,
			LhbException {
		// The key is sent as lower-case userId. The list comes from JsonPaser.parseAccount, and a
		// parse failure returns null.
		ArrayList<Account> list = new ArrayList<Account>();
		String url = "auth.do?cmd=QueryBindingAccount&";
		String param = "userId=" + LhbApplication.getInstance().getUserId();
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			ArrayList<Account> accountList = JsonPaser.parseAccount(retObj);
			list = accountList;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "",e);
		}
		return list;
	}

	@Override
	public boolean findUserPsw(String email) throws IOException, LhbException {
		// The email is URL-encoded; a Result of 0 or more is success and a missing Result gives
		// false.
		boolean success = false;
		String url = "auth.do?cmd=ResetMailSent&";
		String param = "Email="+URLEncoder.encode(email);
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (object.getInt("Result") >= 0) {
				success = true;
			}
		} catch (Exception e) {
		}
		return success;
	}

	@Override
	public boolean setIntoBlackList(int userId, int TUserId, int type)
			throws IOException, LhbException {
		// Sends type as Type for the pair of users; a Result of 0 or more is success.
		boolean success = false;
		String url = "auth.do?cmd=BlacklistMgr&";
		String param = "UserId="+userId+"&TUId="+TUserId+"&Type="+type;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (object.getInt("Result") >= 0) {
				success = true;
			}
		} catch (Exception e) {
		}
		return success;
	}

	@Override
	public ArrayList<User> getBlackList(int userId, int page, int pageSize)
			throws IOException, LhbException {
		// Blacklisted users carry their id in BUId, which becomes 0 when null; NickName and
		// HeadPortrait must be present or the loop stops with the users built so far.
		ArrayList<User> users = new ArrayList<User>();
		String url = "auth.do?cmd=BlacklistQuery&";
		String param = "UserId="+userId+"&Page="+page+"&Pagesize="+pageSize;
		JSONObject object = HttpRequest
				.HttpRequest4JsonObj(url, param, false);
		try {
			JSONArray list = object.getJSONArray("List");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject userObj = list.getJSONObject(i);
					User user = new User();
					user.setUserId(userObj.isNull("BUId") ? 0 : userObj.getInt("BUId"));
					user.setNickName(userObj.getString("NickName") == null ? "" : userObj.getString("NickName"));
					if (!userObj.isNull("Sex")) {
						if (userObj.getString("Sex").equals("")
								|| userObj.getString("Sex").equals("0")) {
							user.setSex((byte) 0);
						} else {
							user.setSex((byte) 1);
						}
					}
					user.setImage(userObj.getString("HeadPortrait") == null ? "" : userObj.getString("HeadPortrait"));
					users.add(user);
				}
				return users;
			} else {
				return users;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
			return users;
		}
	}

	@Override
	public boolean reportBadMessage(int radioId, int userId, int tUserId,
			int type, String content) throws IOException, LhbException {
		// A positive radioId sends RadioId with Type=2; zero or a negative id sends Type=1 without
		// it. The content is URL-encoded, and a Result of 0 or more is success.
		boolean success = false;
		String url = "auth.do?cmd=Prosecution&";
		String param = "UserId="+userId+"&TUId="+tUserId+"&Content="+URLEncoder.encode(content);
		if(radioId>0){
			param += "&RadioId="+radioId+"&Type=2";
		}else{
			param += "&Type=1";
		}
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (object.getInt("Result") >= 0) {
				success = true;
			}
		} catch (Exception e) {
		}
		return success;
	}

	@Override
	public int praising(int userId, int TUserId, int type) throws IOException,
			LhbException {
		// Returns the PraiseCount from the reply when Result is 0 or more. A negative Result, a
		// missing PraiseCount or a non-integer value in either field leaves -1.
		int result = -1;
		String url = "auth.do?cmd=Praise&";
		String param = "UserId="+userId+"&TUId="+TUserId+"&Action="+type;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (retObj.getInt("Result") >= 0) {
				result = retObj.getInt("PraiseCount");
			}
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public ArrayList<MyTast> queryMyTast(int userId) throws IOException,
			LhbException {
		// Icon, Title, Description, Content and FinishTime must be present. IsFinish exactly '0'
		// marks the task unfinished; a missing key or any other value marks it finished.
		ArrayList<MyTast> tasts = new ArrayList<MyTast>();
		String url = "auth.do?cmd=QueryTasks&";
		String param = "UserId="+userId;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			JSONArray list = object.getJSONArray("ListItems");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject userObj = list.getJSONObject(i);
					MyTast tast = new MyTast();
					tast.setImage(userObj.getString("Icon") == null ? "" : userObj.getString("Icon"));
					tast.setTitle(userObj.getString("Title") == null ? "" : userObj.getString("Title"));
					tast.setDesc(userObj.getString("Description") == null ? "" : userObj.getString("Description"));
					tast.setDetail(userObj.getString("Content") == null ? "" : userObj.getString("Content"));
					tast.setTime(userObj.getString("FinishTime") == null ? "" : userObj.getString("FinishTime"));
					if(!userObj.isNull("IsFinish") && userObj.getString("IsFinish").equals("0")){
						tast.setStatus(false);
					}else{
						tast.setStatus(true);
					}
					tasts.add(tast);
				}
				return tasts;
			} else {
				return tasts;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
			return tasts;
		}
	}

	@Override
	public int userSignIn(int userId, int type) throws IOException,
			LhbException {
		// Gives 1 when Result is 0 or more and Mend is 1, 0 when Result is 0 or more and Mend is
		// anything else, and -1 when Result is negative or either field is missing or not an
		// integer.
		int result = -1;
		String url = "auth.do?cmd=SignIn&";
		String param = "UserId="+userId+"&Action="+type;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try {
			if (retObj.getInt("Result") >= 0) {
				if(retObj.getInt("Mend")==1){
					result = 1;
				}else{
					result = 0;
				}
			}
		} catch (Exception e) {
			result = -1;
		}
		return result;
	}

	@Override
	public boolean SetDefaultHonour(int userId, int honourId) throws IOException,LhbException {
		// Sends the chosen honour id; a Result of 0 or more is success.
		boolean success = false;
		String url = "auth.do?cmd=SetDefaultHonour&";
		String param = "UserId="+userId+"&HonourId="+honourId;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (object.getInt("Result") >= 0) {
				success = true;
			}
		} catch (Exception e) {
		}
		return success;
	}

	@Override
	public ArrayList<HashMap<String, Object>> queryGifts(int userId, int sort,
			int type, int page, int pageSize) throws IOException, LhbException {
		// Each gift becomes a map keyed by the JSON names. Price is parsed from text into an
		// Integer, AwardScore is wrapped in fixed display text before and after the returned
		// value, and ivLedou holds the drawable resource id R.drawable.ic_ledou. A missing key or
		// non-numeric Price ends the loop, and the gifts built so far are returned.
		ArrayList<HashMap<String,Object>> gifts = new ArrayList<HashMap<String,Object>>();
		String url = "auth.do?cmd=QueryGifts&";
		String param = "UserId="+userId+"&Sort="+sort+"&SendType="+type+"&Page="+page+"&PageSize="+pageSize;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			JSONArray list = object.getJSONArray("List");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					HashMap<String,Object> map = new HashMap<String, Object>();
					map.put("GiftId", obj.getInt("GiftId"));
					map.put("GiftName", obj.getString("GiftName"));
					map.put("Price", Integer.parseInt(obj.getString("Price")));
					map.put("AwardScore", "TA获"+obj.getString("AwardScore")+"嗨币");
					map.put("Description", obj.getString("Description"));
					map.put("BigImg", obj.getString("BigImg"));
					map.put("SmallImg", obj.getString("SmallImg"));
					map.put("IconImg", obj.getString("IconImg"));
					map.put("ivLedou", R.drawable.ic_ledou);
					gifts.add(map);
				}
				return gifts;
			} else {
				return gifts;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
			return gifts;
		}
	}

	/**发送礼物*/
	@Override
	public boolean sendGifts(int userId, int tuid, int type, int giftId,
			String sendMsg)
			throws IOException, LhbException {
		// The message is URL-encoded; a Result of 0 or more is success, and parse problems are
		// logged and give false.
		boolean success = false;
		String url = "auth.do?cmd=SendGift&";
		String param = "UserId="+userId+"&TUId="+tuid+"&SendType="+type+"&GiftId="+giftId+"&SendMsg="+URLEncoder.encode(sendMsg);
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (object.getInt("Result") >= 0) {
				success = true;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
		}
		return success;
	}

	@Override
	public ArrayList<HashMap<String, Object>> queryUserGifts(int userId, int tuid,
			int giftId, int page, int pageSize) throws IOException, LhbException {
		// Builds the same map as queryGifts plus the sender's UserId as an int and NickName,
		// HeadPortrait, IsOnline and SendTime as text; every key is required, and the first
		// missing one ends the loop.
		ArrayList<HashMap<String,Object>> gifts = new ArrayList<HashMap<String,Object>>();
		String url = "auth.do?cmd=QueryGiftsByCategory&";
		String param = "UserId="+userId+"&TUId="+tuid+"&GiftId="+giftId+"&Page="+page+"&PageSize="+pageSize;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			JSONArray list = object.getJSONArray("List");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					HashMap<String,Object> map = new HashMap<String, Object>();
					map.put("GiftId", obj.getInt("GiftId"));
					map.put("GiftName", obj.getString("GiftName"));
					map.put("Price", Integer.parseInt(obj.getString("Price")));
					map.put("AwardScore", "TA获"+obj.getString("AwardScore")+"嗨币");
					map.put("Description", obj.getString("Description"));
					map.put("BigImg", obj.getString("BigImg"));
					map.put("SmallImg", obj.getString("SmallImg"));
					map.put("IconImg", obj.getString("IconImg"));
					map.put("ivLedou", R.drawable.ic_ledou);
					map.put("UserId", obj.getInt("UserId"));
					map.put("NickName", obj.getString("NickName"));
					map.put("HeadPortrait", obj.getString("HeadPortrait"));
					map.put("IsOnline", obj.getString("IsOnline"));
					map.put("SendTime", obj.getString("SendTime"));
					gifts.add(map);
				}
				return gifts;
			} else {
				return gifts;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
			return gifts;
		}
	}

	@Override
	public ArrayList<HashMap<String, Object>> queryGiftCategory(int userId, int tuid)
			throws IOException, LhbException {
		// Each category map holds GiftId, GiftName, the parsed GiftCount and SmallImg; a missing
		// key or non-numeric count ends the loop with the categories built so far.
		ArrayList<HashMap<String,Object>> gifts = new ArrayList<HashMap<String,Object>>();
		String url = "auth.do?cmd=QueryGiftCategory&";
		String param = "UserId="+userId+"&TUId="+tuid;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			JSONArray list = object.getJSONArray("List");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					HashMap<String,Object> map = new HashMap<String, Object>();
					map.put("GiftId", obj.getInt("GiftId"));
					map.put("GiftName", obj.getString("GiftName"));
					map.put("GiftCount", Integer.parseInt(obj.getString("GiftCount")));
					map.put("SmallImg", obj.getString("SmallImg"));
					gifts.add(map);
				}
				return gifts;
			} else {
				return gifts;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
			return gifts;
		}
	}

	@Override
	public LiveUser queryUserByLiveId(int PRadioId, short liveId)
			throws IOException, LhbException {
		// Looks up the user holding liveId in radio PRadioId. The LiveUser is created before the
		// request, so once the request returns the caller gets an object with liveId set and the
		// other fields optional. UserSex and PropId go through Byte.parseByte, which accepts only
		// -128 to 127, so a PropId of '300' throws and leaves propId unset.
		LiveUser user = null;
		String url = "auth.do?cmd=QueryUserByLiveId&";
		String param = "UserId="+LhbApplication.getInstance().getUserId()+"&LiveId="+liveId+"&RadioId="+PRadioId;
		try {
			user = new LiveUser();
			JSONObject obj = HttpRequest
					.HttpRequest4JsonObj(url, param, false);
			user.setLiveId(liveId);
			if(!obj.isNull("UserId")){
				user.setUserId(Integer.valueOf(obj.getString("UserId")));
			}
			if(!obj.isNull("NickName")){
				user.setNick(obj.getString("NickName"));
			}
			if(!obj.isNull("HeadPortrait")){
				user.setPortraitUrl(obj.getString("HeadPortrait"));
			}
			if(!obj.isNull("UserSex")){
				user.setSex(Byte.parseByte(obj.getString("UserSex")));
			}
			if(!obj.isNull("PropId")){
				user.setPropId(Byte.parseByte(obj.getString("PropId")));
			}
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryLiveUser Error: url=" + url);
		}
		return user;
	}

	@Override
	public ArrayList<User> queryLRadioAudiences(int userId, int sort,
			int PRadioId, int page, int pagesize) throws IOException,LhbException {
		// Lists audience members of radio PRadioId in the order sort selects, for the current
		// user. HeadPortrait, NickName, UserId and IsOnline are required per entry; LiveId is
		// parsed as a short, and every returned user is marked followed whatever the reply says.
		ArrayList<User> users = new ArrayList<User>();
		String url = "auth.do?cmd=QueryLRadioAudiences&";
		String param = "UserId="+LhbApplication.getInstance().getUserId()+"&Page="+page+"&PageSize="+pagesize+"&Sort="+sort+"&RadioId="+PRadioId;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (!retObj.isNull("List")) {
				JSONArray list = retObj.getJSONArray("List");
				if (list != null && list.length() > 0) {
					for (int i = 0; i < list.length(); i++) {
						User user = new User();
						JSONObject userObj = list.getJSONObject(i);
						user.setUserId(userId);
						user.setImage(userObj.getString("HeadPortrait"));
						user.setNickName(userObj.getString("NickName"));
						user.setUserId(userObj.getInt("UserId"));
						if (!userObj.isNull("UserSex")) {
							if (userObj.getString("UserSex").equals("")
									|| userObj.getString("UserSex").equals("0"))
								user.setSex((byte) 0);
							else
								user.setSex((byte) 1);
						}
						if (userObj.getInt("IsOnline") == 1) {
							user.setOnline(true);
						}
						if(!userObj.isNull("VIP")){
							user.setVip(userObj.getInt("VIP"));
						}
						if(!userObj.isNull("LiveId")){
							user.setLiveId(Short.valueOf(userObj.getString("LiveId")));
						}
						if(!userObj.isNull("JoinTime")){
							user.setJoinTime(userObj.getString("JoinTime"));
						}
						if(!userObj.isNull("Signing")){
							user.setSigning(userObj.getString("Signing"));
						}
						if(!userObj.isNull("PropImg")){
							user.setEquipmentUrl(userObj.getString("PropImg"));
						}
						user.setFollowed(true);
						users.add(user);
					}
					return users;
				} else {
					return users;
				}
			} else {
				return users;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
			return users;
		}
	}

	@Override
	public GiftInfo queryGiftInfo(short giftId, int userId, short type)
			throws IOException, LhbException {
		// gift is created only after the request returns, so request errors propagate. A parse
		// failure returns a GiftInfo with the id and whatever fields were set before the failing
		// key; Price and AwardScore are parsed from text.
		GiftInfo gift = null;
		String url = "auth.do?cmd=QueryGiftInfo&";
		String param = "UserId="+userId+"&SendType="+type+"&GiftId="+giftId;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			gift = new GiftInfo();
			gift.setGiftId(giftId);
			if(!retObj.isNull("GiftName")){
				gift.setGiftName(retObj.getString("GiftName"));
			}
			if(!retObj.isNull("Price")){
				gift.setPrice(Integer.parseInt(retObj.getString("Price")));
			}
			if(!retObj.isNull("AwardScore")){
				gift.setAwardScore(Integer.parseInt(retObj.getString("AwardScore")));
			}
			if(!retObj.isNull("BigImg")){
				gift.setBigImg(retObj.getString("BigImg"));
			}
			if(!retObj.isNull("SmallImg")){
				gift.setSmallImg(retObj.getString("SmallImg"));
			}
			if(!retObj.isNull("Description")){
				gift.setDescription(retObj.getString("Description"));
			}
			if(!retObj.isNull("IconImg")){
				gift.setIconImg(retObj.getString("IconImg"));
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
		}
		return gift;
	}

	@Override
	public ArrayList<HashMap<String, Object>> queryUserScoreDetails(int userId, int page,
			int pageSize) throws IOException, LhbException {
		// Each entry maps Icon, Title, Desc and UpdateTime as text; a missing key ends the loop
		// with the entries built so far.
		ArrayList<HashMap<String,Object>> gifts = new ArrayList<HashMap<String,Object>>();
		String url = "auth.do?cmd=QueryUserScoreDetails&";
		String param = "UserId="+userId+"&Page="+page+"&PageSize="+pageSize;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			JSONArray list = object.getJSONArray("List");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					HashMap<String,Object> map = new HashMap<String, Object>();
					map.put("Icon", obj.getString("Icon"));
					map.put("Title", obj.getString("Title"));
					map.put("Desc", obj.getString("Desc"));
					map.put("UpdateTime", obj.getString("UpdateTime"));
					gifts.add(map);
				}
				return gifts;
			} else {
				return gifts;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
			return gifts;
		}
	}

	//赠送勋章
	@Override
	public int giveEquipment(int userId, int tUserId, int propId)
			throws IOException, LhbException {
		// Sends the prop to tUserId and returns RPC when Result is 0 or more and RPC is present;
		// otherwise, or on a parse failure, -1.
		ArrayList<HashMap<String,Object>> gifts = new ArrayList<HashMap<String,Object>>();
		String url = "auth.do?cmd=GiveProp&";
		String param = "UserId="+userId+"&TUId="+tUserId+"&PropId="+propId;
		int retValue = -1;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (retObj.getInt("Result") >= 0) {
				if(!retObj.isNull("RPC")){
					retValue = retObj.getInt("RPC");
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
		}
		return retValue;
	}

	//查询用户勋章列表
	@Override
	public ArrayList<HashMap<String, Object>> queryUserEquipment(int userId, int tUserId)
			throws IOException, LhbException {
		// Fetches another user's props (TUId with Action=1) into one map per prop, keyed by the
		// JSON names, and as a side effect writes the props found to the 'equipment' setting that
		// queryEquipmentById reads.
		ArrayList<HashMap<String,Object>> equipment = new ArrayList<HashMap<String,Object>>();
		String url = "auth.do?cmd=QueryUserProps&";
		String param = "UserId="+userId+"&TUId="+tUserId+"&Action=1";
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			JSONArray list = object.getJSONArray("List");
			if (list != null && list.length() > 0) {
				// Collects props with a non-empty image, keyed by prop id, each value being that
				// Equipment's JSON as a string. It is written to the 'equipment' setting only
				// after the whole loop succeeds and only when it holds at least one prop.
				JSONObject localEq = new JSONObject();
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					HashMap<String,Object> map = new HashMap<String, Object>();
					Equipment eq = new Equipment();
					if(!obj.isNull("PropId")){
						map.put("PropId", obj.getString("PropId"));
						eq.setId(Short.valueOf(obj.getString("PropId")));
					}
					if(!obj.isNull("PropName")){
						map.put("PropName", obj.getString("PropName"));
						eq.setName(obj.getString("PropName"));
					}
					if(!obj.isNull("GiveFlag")){
						map.put("GiveFlag", obj.getString("GiveFlag"));
					}
					if(!obj.isNull("PropDesc")){
						map.put("PropDesc", obj.getString("PropDesc"));
					}
					if(!obj.isNull("ValidPeriod")){
						map.put("ValidPeriod", obj.getString("ValidPeriod"));
					}
					if(!obj.isNull("PropImg")){
						map.put("PropImg", obj.getString("PropImg"));
						eq.setImage(obj.getString("PropImg"));
						if(obj.getString("PropImg").length()>0){
							localEq.put(eq.getId()+"", eq.toJSONObject().toString());
						}
					}
					// Prop 201 has its PropImg replaced by the local drawable R.drawable.feidie,
					// so for that prop the map holds an Integer resource id where other props hold
					// a URL string.
					if((!obj.isNull("PropId")) && obj.getString("PropId").equals("201")){
						map.put("PropImg", R.drawable.feidie);
					}
					if(!obj.isNull("PayChannel")){
						map.put("PayChannel", obj.getString("PayChannel"));
					}
					if(!obj.isNull("Price")){
						map.put("Price", obj.getString("Price"));
					}
					if(!obj.isNull("PropState")){
						map.put("PropState", obj.getString("PropState"));
					}
					if(!obj.isNull("UseState")){
						map.put("UseState", obj.getString("UseState"));
					}
					if(!obj.isNull("ConverDesc")){
						map.put("ConverDesc", obj.getString("ConverDesc"));
					}
					if(!obj.isNull("BuyDesc")){
						map.put("BuyDesc", obj.getString("BuyDesc"));
					}
					// Conversion is read only for PayChannel '1' and only when it is a JSON array,
					// and just its first element is used; an empty array throws, ending the loop
					// without updating the cache.
					if("1".equals(map.get("PayChannel")) && (!obj.isNull("Conversion"))){
						Object conversionValue = obj.get("Conversion");
						if(conversionValue instanceof JSONArray) {
							JSONObject conversion = ((JSONArray)conversionValue).getJSONObject(0);
							if(conversion.has("GiftId")){
								map.put("GiftId", conversion.getString("GiftId"));
							}
							if(conversion.has("SmallImg")){
								map.put("SmallImg", conversion.getString("SmallImg"));
							}
							if(conversion.has("Count")){
								map.put("Count", conversion.getString("Count"));
							}
						}
					}
					if(!obj.isNull("BuyTimes")){
						map.put("BuyTimes", obj.getString("BuyTimes"));
					}
					if(!obj.isNull("ValidTime")){
						map.put("ValidTime", obj.getString("ValidTime"));
					}
					equipment.add(map);
				}
				if(localEq.length()>0){
					LhbApplication.getInstance().getDatabaseInterface().addSetting("equipment", localEq.toString());
				}
				return equipment;
			} else {
				return equipment;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
			return equipment;
		}
	}

	//查询个人勋章列表
	@Override
	public ArrayList<HashMap<String, Object>> queryEquipment(int userId)
			throws IOException, LhbException {
		// Same parsing, prop 201 rule, Conversion rule and caching as queryUserEquipment for the
		// given user's own props, without GiveFlag and without TUId or Action parameters.
		ArrayList<HashMap<String,Object>> equipment = new ArrayList<HashMap<String,Object>>();
		String url = "auth.do?cmd=QueryProps&";
		String param = "UserId="+userId;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			JSONArray list = object.getJSONArray("List");
			if (list != null && list.length() > 0) {
				JSONObject localEq = new JSONObject();
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					HashMap<String,Object> map = new HashMap<String, Object>();
					Equipment eq = new Equipment();
					if(!obj.isNull("PropId")){
						map.put("PropId", obj.getString("PropId"));
						eq.setId(Short.valueOf(obj.getString("PropId")));
					}
					if(!obj.isNull("PropName")){
						map.put("PropName", obj.getString("PropName"));
						eq.setName(obj.getString("PropName"));
					}
					if(!obj.isNull("PropDesc")){
						map.put("PropDesc", obj.getString("PropDesc"));
					}
					if(!obj.isNull("ValidPeriod")){
						map.put("ValidPeriod", obj.getString("ValidPeriod"));
					}
					if(!obj.isNull("PropImg")){
						map.put("PropImg", obj.getString("PropImg"));
						eq.setImage(obj.getString("PropImg"));
						if(obj.getString("PropImg").length()>0){
							localEq.put(eq.getId()+"", eq.toJSONObject().toString());
						}
					}
					if((!obj.isNull("PropId")) && obj.getString("PropId").equals("201")){
						map.put("PropImg", R.drawable.feidie);
					}
					if(!obj.isNull("PayChannel")){
						map.put("PayChannel", obj.getString("PayChannel"));
					}
					if(!obj.isNull("Price")){
						map.put("Price", obj.getString("Price"));
					}
					if(!obj.isNull("PropState")){
						map.put("PropState", obj.getString("PropState"));
					}
					if(!obj.isNull("UseState")){
						map.put("UseState", obj.getString("UseState"));
					}
					if(!obj.isNull("ConverDesc")){
						map.put("ConverDesc", obj.getString("ConverDesc"));
					}
					if(!obj.isNull("BuyDesc")){
						map.put("BuyDesc", obj.getString("BuyDesc"));
					}
					if("1".equals(map.get("PayChannel")) && (!obj.isNull("Conversion"))){
						Object conversionValue = obj.get("Conversion");
						if(conversionValue instanceof JSONArray) {
							JSONObject conversion = ((JSONArray)conversionValue).getJSONObject(0);
							if(conversion.has("GiftId")){
								map.put("GiftId", conversion.getString("GiftId"));
							}
							if(conversion.has("SmallImg")){
								map.put("SmallImg", conversion.getString("SmallImg"));
							}
							if(conversion.has("Count")){
								map.put("Count", conversion.getString("Count"));
							}
						}
					}
					if(!obj.isNull("BuyTimes")){
						map.put("BuyTimes", obj.getString("BuyTimes"));
					}
					if(!obj.isNull("ValidTime")){
						map.put("ValidTime", obj.getString("ValidTime"));
					}
					equipment.add(map);
				}
				if(localEq.length()>0){
					LhbApplication.getInstance().getDatabaseInterface().addSetting("equipment", localEq.toString());
				}
				return equipment;
			} else {
				return equipment;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
			return equipment;
		}
	}

	//购买勋章
	@Override
	public HashMap<String, Object> buyEquipment(int userId, String proId,int action)
			throws IOException, LhbException {
		// Returns a map holding UserScore and ValidTime as text when Result is 0 or more, and null
		// when Result is negative or missing. If ValidTime is missing, the map is returned holding
		// only UserScore.
		String url = "auth.do?cmd=PropBuy&";
		String param = "UserId="+userId+"&PropId="+proId+"&Action="+action;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		HashMap<String,Object> map = null;
		try {
			if (retObj.getInt("Result") >= 0) {
				map = new HashMap<String,Object>();
				map.put("UserScore", retObj.getString("UserScore"));
				map.put("ValidTime", retObj.getString("ValidTime"));
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
		}
		return map;
	}

	//设置勋章
	@Override
	public HashMap<String, Object> setEquipment(int userId, String proId)
			throws IOException, LhbException {
		String url = "auth.do?cmd=PropApply&";
		String param = "UserId="+userId+"&PropId="+proId;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		HashMap<String,Object> map = null;
		try {
			retObj.getInt("Result");
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
		}
		return map;
	}

	@Override
	public boolean setInviterUser(int userId, int tUserId) throws IOException,
			LhbException {
		// Sends tUserId as InviteUserId together with the application's RI and IMSI values; a
		// Result of 0 or more is success.
		boolean success = false;
		String url = "auth.do?cmd=InvitedUserReg&";
		String param = "UserId="+userId+"&InviteUserId="+tUserId+"&RI="+LhbApplication.getInstance().getRingImsi()+"&IMSI="+LhbApplication.getInstance().getImsi();
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (object.getInt("Result") >= 0) {
				success = true;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
		}
		return success;
	}

	@Override
	public ArrayList<Equipment> getAllEquipment() throws IOException,LhbException {
		// Loads every prop of the current user, sending the current id as both UserId and TUId,
		// and writes all of them to the 'equipment' setting keyed by the PropId text. Entries
		// without PropId are skipped; for the others PropImg and PropName are required, and a
		// missing one ends the loop without writing the setting. Unlike the two prop queries
		// above, props with an empty image are cached too.
		int userId = LhbApplication.getInstance().getUserId();
		ArrayList<Equipment> eqlist = new ArrayList<Equipment>();
		String url = "auth.do?cmd=QueryProps&";
		String param = "UserId="+userId+"&TUId="+userId;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			JSONArray list = object.getJSONArray("List");
			if (list != null && list.length() > 0) {
				JSONObject localEq = new JSONObject();
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					Equipment eq = null;
					if(!obj.isNull("PropId")){
						eq = new Equipment();
						eq.setId(Short.valueOf(obj.getString("PropId")));
						eq.setImage(obj.getString("PropImg"));
						eq.setName(obj.getString("PropName"));
						localEq.put(obj.getString("PropId"), eq.toJSONObject().toString());
						eqlist.add(eq);
					}
				}
				LhbApplication.getInstance().getDatabaseInterface().addSetting("equipment", localEq.toString());
				return eqlist;
			} else {
				return eqlist;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
			return eqlist;
		}
	}

	/**
	 * Looks up a prop in the cached 'equipment' setting first and asks the server only when the
	 * cache has no usable entry for propId. A cached entry is rebuilt from its stored PropId,
	 * PropImg and PropName; a cache that cannot be parsed, or an entry missing one of those keys,
	 * is printed and falls through to the server.
	 */
	@Override
	public Equipment queryEquipmentById(String propId, int userId) throws IOException, LhbException {
		Equipment equipment = null;
		try {
			String eqStr = LhbApplication.getInstance().getDatabaseInterface().queryStringSetting("equipment");
			if(eqStr!=null){
				JSONObject eqObject = new JSONObject(eqStr);
				if(eqObject.has(propId)){
					JSONObject jsonObj = new JSONObject(eqObject.getString(propId));
					equipment = new Equipment();
					equipment.setId(Short.valueOf(jsonObj.getString("PropId")));
					equipment.setImage(jsonObj.getString("PropImg"));
					equipment.setName(jsonObj.getString("PropName"));
					return equipment;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = "auth.do?cmd=QueryPropInfo&";
		String param = "UserId="+userId+"&PropId="+propId;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		equipment = null;
		// After the request the Equipment exists even when the reply has none of the fields. Its
		// id comes from the propId argument, not the reply, and only when the reply has a PropId
		// key; a non-numeric propId then throws in Short.valueOf and returns the object without
		// caching it.
		try {
			equipment = new Equipment();
			if(retObj.has("PropId")){
				equipment.setId(Short.valueOf(propId));
			}
			if(retObj.has("PropImg")){
				equipment.setImage(retObj.getString("PropImg"));
			}
			if(retObj.has("PropName")){
				equipment.setName(retObj.getString("PropName"));
			}
			// The fetched prop is merged into the cached object, or a new object is started when
			// the setting is absent, so the next lookup for this id is answered from the cache.
			String eqStr = LhbApplication.getInstance().getDatabaseInterface().queryStringSetting("equipment");
			if(eqStr!=null){
				JSONObject eqObject = new JSONObject(eqStr);
				eqObject.put(propId, equipment.toJSONObject().toString());
				LhbApplication.getInstance().getDatabaseInterface().addSetting("equipment", eqObject.toString());
			}else{
				JSONObject eqObject = new JSONObject();
				eqObject.put(propId, equipment.toJSONObject().toString());
				LhbApplication.getInstance().getDatabaseInterface().addSetting("equipment", eqObject.toString());
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
		}
		return equipment;
	}

	@Override
	public InviterList queryUserInviter(int userId, int tuid, int page,
			int pagesize) throws IOException, LhbException {
		// Reads three parts of one reply: the totals TotalSize and InviteMaxLevel, the InvitedUser
		// object stored as the inviter, and UserList stored as the invited users. HeadPortrait,
		// NickName, UserId and IsOnline are required for each user, and every user built here is
		// marked followed. On a parse failure the InviterList is still returned with whatever was
		// set before it.
		InviterList ilist = new InviterList();
		ArrayList<User> users = new ArrayList<User>();
		String url = "auth.do?cmd=QueryUserInviter&";
		String param = "UserId="+LhbApplication.getInstance().getUserId()+"&Page="+page+"&PageSize="+pagesize+"&TUID="+tuid;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (!retObj.isNull("TotalSize")) {
				ilist.setSize(retObj.getInt("TotalSize"));
			}
			if (!retObj.isNull("InviteMaxLevel")) {
				ilist.setMaxLevel(retObj.getInt("InviteMaxLevel"));
			}
			if (!retObj.isNull("InvitedUser")) {
				User user = new User();
				JSONObject userObj = (JSONObject)retObj.get("InvitedUser");
				user.setUserId(userId);
				user.setImage(userObj.getString("HeadPortrait"));
				user.setNickName(userObj.getString("NickName"));
				user.setUserId(userObj.getInt("UserId"));
				if (!userObj.isNull("UserSex")) {
					if (userObj.getString("UserSex").equals("")
							|| userObj.getString("UserSex").equals("0"))
						user.setSex((byte) 0);
					else
						user.setSex((byte) 1);
				}
				if (userObj.getInt("IsOnline") == 1) {
					user.setOnline(true);
				}
				if(!userObj.isNull("VIP")){
					user.setVip(userObj.getInt("VIP"));
				}
				if(!userObj.isNull("LiveId")){
					user.setLiveId(Short.valueOf(userObj.getString("LiveId")));
				}
				if(!userObj.isNull("JoinTime")){
					user.setJoinTime(userObj.getString("JoinTime"));
				}
				if(!userObj.isNull("Signing")){
					user.setSigning(userObj.getString("Signing"));
				}
				if(!userObj.isNull("PropImg")){
					user.setEquipmentUrl(userObj.getString("PropImg"));
				}
				if(!userObj.isNull("Level")){
					user.setLevel(userObj.getInt("Level"));
				}
				if(!userObj.isNull("EXP")){
					user.setExp(userObj.getInt("EXP"));
				}
				if(!userObj.isNull("GradeLevel")){
					user.setGradeLevel(userObj.getInt("GradeLevel"));
				}
				user.setFollowed(true);
				ilist.setInviter(user);
			}
			if (!retObj.isNull("UserList")) {
				JSONArray list = retObj.getJSONArray("UserList");
				if (list != null && list.length() > 0) {
					for (int i = 0; i < list.length(); i++) {
						User user = new User();
						JSONObject userObj = list.getJSONObject(i);
						user.setUserId(userId);
						user.setImage(userObj.getString("HeadPortrait"));
						user.setNickName(userObj.getString("NickName"));
						user.setUserId(userObj.getInt("UserId"));
						if (!userObj.isNull("UserSex")) {
							if (userObj.getString("UserSex").equals("")
									|| userObj.getString("UserSex").equals("0"))
								user.setSex((byte) 0);
							else
								user.setSex((byte) 1);
						}
						if (userObj.getInt("IsOnline") == 1) {
							user.setOnline(true);
						}
						if(!userObj.isNull("VIP")){
							user.setVip(userObj.getInt("VIP"));
						}
						if(!userObj.isNull("LiveId")){
							user.setLiveId(Short.valueOf(userObj.getString("LiveId")));
						}
						if(!userObj.isNull("JoinTime")){
							user.setJoinTime(userObj.getString("JoinTime"));
						}
						if(!userObj.isNull("Signing")){
							user.setSigning(userObj.getString("Signing"));
						}
						if(!userObj.isNull("PropImg")){
							user.setEquipmentUrl(userObj.getString("PropImg"));
						}
						if(!userObj.isNull("Level")){
							user.setLevel(userObj.getInt("Level"));
						}
						if(!userObj.isNull("EXP")){
							user.setExp(userObj.getInt("EXP"));
						}
						if(!userObj.isNull("GradeLevel")){
							user.setGradeLevel(userObj.getInt("GradeLevel"));
						}
						user.setFollowed(true);
						users.add(user);
					}
					// The invited list is attached only after the loop completes, so one bad entry
					// leaves it unset while the totals and the inviter parsed earlier are kept.
					ilist.setInvitedList(users);
					return ilist;
				} else {
					return ilist;
				}
			} else {
				return ilist;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
			return ilist;
		}
	}

	@Override
	public ArrayList<User> queryRelationUsers(int userId, int page,
			int pagesize, int sort) throws IOException, LhbException {
		// Every key is optional here; the VIP level is read from the key Vip, and online is set
		// only when IsOnline is exactly 1. A parse failure returns the users built so far.
		ArrayList<User> users = new ArrayList<User>();
		String url = "auth.do?cmd=RelationUsers&";
		String param = "UserId="+userId+"&Page="+ page + "&PageSize=" + pagesize+"&Sort="+sort;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (!retObj.isNull("ListItems")) {
				JSONArray list = retObj.getJSONArray("ListItems");
				if (list != null && list.length() > 0) {
					for (int i = 0; i < list.length(); i++) {
						User user = new User();
						JSONObject userObj = list.getJSONObject(i);
						if (!userObj.isNull("UserId")) {
							user.setUserId(userObj.getInt("UserId"));
						}
						if(!userObj.isNull("HeadPortrait")){
							user.setImage(userObj.getString("HeadPortrait"));
						}
						if(!userObj.isNull("Vip")){
							user.setVip(userObj.getInt("Vip"));
						}
						if (!userObj.isNull("Sex")) {
							if (userObj.getString("Sex").equals("")
									|| userObj.getString("Sex").equals("0"))
								user.setSex((byte) 0);
							else
								user.setSex((byte) 1);
						}
						if(!userObj.isNull("IsOnline") && userObj.getInt("IsOnline") == 1){
							user.setOnline(true);
						}
						users.add(user);
					}
					return users;
				} else {
					return users;
				}
			} else {
				return users;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
			return users;
		}
	}

	@Override
	public ArrayList<UserRank> queryGameRank(int userId, int gameType)
			throws IOException, LhbException {
		// If parseUserRankList throws, the empty list created before the request is returned; if
		// it returns null, that null is passed on.
		ArrayList<UserRank> users = new ArrayList<UserRank>();
		String url = "auth.do?cmd=GetWeekBestInFriends&";
		String param = "UserId="+userId+"&GT="+ gameType;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			 users = JsonPaser.parseUserRankList(retObj);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
		}
		return users;
	}

	@Override
	public int setMarkName(int userId, int tUserId, String markName)
			throws IOException, LhbException {
		// The mark name is URL-encoded. Returns the integer Result, or -1 when it is missing or
		// not an integer; request errors propagate.
		int res = -1;
		String url = "auth.do?cmd=SetMarkName&";
		String param = "UserId="+userId+"&TUId="+ tUserId+"&MName="+URLEncoder.encode(markName);
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			res = object.getInt("Result");
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "",e);
		}
		return res;
	}

	
}
