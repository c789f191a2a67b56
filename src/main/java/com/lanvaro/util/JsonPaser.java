/*
 * Converts server JSON into the app's model objects and display maps, and writes a few models back
 * to JSON for storage. Almost every method reads optional keys behind an isNull guard and required
 * keys directly. Each catches its own exceptions, so the caller gets null, a partial result, or a
 * list without the bad entries. parstStringToJSON is the one method that lets an exception out: it
 * throws LhbException when the response carries exId. Nested data reuses other methods here: the
 * radio parsers call parsePlayList, which calls parsePlayListItem, and parseSystemProperties calls
 * parseClientVersion and parseExtRadios. Outside state comes in two ways: a static set of favorite
 * track ids, loaded once from the app database, and LhbApplication, whose network status, emotion
 * map, tips and web dialog some parsers use.
 */
package com.lanvaro.util;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.live.model.Live;
import com.lanvaro.model.Account;
import com.lanvaro.model.AdvItem;
import com.lanvaro.model.ClientVersion;
import com.lanvaro.model.Dynamic;
import com.lanvaro.model.Equipment;
import com.lanvaro.model.ExtRadios;
import com.lanvaro.model.Family;
import com.lanvaro.model.Feedback;
import com.lanvaro.model.Friend;
import com.lanvaro.model.Honour;
import com.lanvaro.model.HotRadio;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.Location;
import com.lanvaro.model.Login;
import com.lanvaro.model.Message;
import com.lanvaro.model.PKRadio;
import com.lanvaro.model.PKRadios;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.RadioItem;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.TopRadio;
import com.lanvaro.model.User;
import com.lanvaro.model.UserAction;
import com.lanvaro.model.UserRank;
import com.lanvaro.model.VipAnim;
import com.lanvaro.model.WelcomeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonPaser {

	private static final String TAG = "JsonPaser";
	/**
	 * Filled by getFavTrackIdSet on the first parsePlayListItem call; once it is non-null, nothing
	 * in this class reloads it.
	 */
	private static Set<Integer> favTrackIdSet = null;// 用于判断歌曲是否已经收藏

	/**
	 * Builds a User from a profile object. Only UserId is required, and every other key is read
	 * only when present and non-null. The User is created before the first read, so a failure part
	 * way (a non-numeric UserId, say) still returns the partly filled User rather than null. The
	 * exception is only logged.
	 */
	public static User parseUser(JSONObject obj) {
		User user = null;
		try {
			user = new User();
			user.setUserId(obj.getInt("UserId"));
			if (!obj.isNull("NickName")) {
				String nick = obj.getString("NickName");
				// A nickname that starts with the fixed prefix 用户 is replaced by an empty string.
				// parseFriend2 later turns such an empty name into the prefix plus the user id, so
				// "用户abc" with UserId 88 ends up as "用户88" there.
				if (nick != null && nick.startsWith("用户")) {
					nick = "";
				}
				user.setNickName(nick);
			}
			if (!obj.isNull("UserName"))
				user.setUserName(obj.getString("UserName"));
			if (!obj.isNull("UserPhoneNum")) {
				String mobileNumber = obj.getString("UserPhoneNum");
				if (mobileNumber != null) {
					user.setMobileNumber(mobileNumber);
				}
			}

			if (!obj.isNull("Interest"))
				user.setInterest(obj.getString("Interest") == null ? "" : obj
						.getString("Interest"));
			// An empty string or "0" gives sex 0 and any other value gives 1. A missing or null
			// Sex leaves the User's default untouched.
			if (obj.isNull("Sex")) {

			} else {
				if (obj.getString("Sex").equals("") || obj.getString("Sex")
						.equals("0")) {
					user.setSex((byte) 0);
				} else {
					user.setSex((byte) 1);
				}
			}
			if (!obj.isNull("Birthday"))
				user.setBirthday(obj.getString("Birthday") == null ? ""
						: obj.getString("Birthday"));
			if (!obj.isNull("City"))
				user.setCity(obj.getString("City") == null ? "" : obj
						.getString("City"));
			if (!obj.isNull("Signing")) {
				user.setSigning(obj.getString("Signing") == null ? "" : obj.getString("Signing"));
			}
			if (!obj.isNull("HeadPortrait"))
				user.setImage(obj.getString("HeadPortrait") == null ? "0"
						: obj.getString("HeadPortrait"));

			if (!obj.isNull("SessionId"))
				user.setSessionId(obj.getString("SessionId"));
			if (!obj.isNull("EXP"))
				user.setExp(obj.getInt("EXP"));// 经验
			if (!obj.isNull("Level"))
				user.setLevel(obj.getInt("Level"));// 等级
			if (!obj.isNull("Flowers"))
				user.setFlowers(obj.getInt("Flowers"));// 鲜花
			if (!obj.isNull("Eggs"))
				user.setEggs(obj.getInt("Eggs"));// 鸡蛋
			if (!obj.isNull("UserScore"))
				user.setMoney(obj.getInt("UserScore"));// 频币

			// A non-empty Tips value is passed to LhbApplication.whenLoginShowFollowerTips as a
			// side effect of parsing. An empty string is ignored.
			if (!obj.isNull("Tips")) {
				if (obj.getString("Tips").length()>0)
					LhbApplication.getInstance().whenLoginShowFollowerTips(obj.getString("Tips"));
			}

			if (!obj.isNull("RVIL"))
				user.setVoiceLimit(obj.getInt("RVIL"));

			if (!obj.isNull("HonourCount"))
				user.setHonourCount(obj.getInt("HonourCount"));

			if (!obj.isNull("ThirdPartyId"))
				user.setOtherCountId(obj.getString("ThirdPartyId"));

			// When ThirdPartyType is absent it is set to "0" rather than left unset.
			if (!obj.isNull("ThirdPartyType"))
				user.setOtherCountType(obj.getString("ThirdPartyType"));
			else
				user.setOtherCountType("0");
			if (!obj.isNull("VIP")) {
				user.setVip(obj.getInt("VIP"));
			}
			
			// LF and IsAdmin are set to false unless the value is exactly 1. InvitingUser only
			// ever sets invited to true, for any value above 0, and otherwise leaves the default.
			if (!obj.isNull("LF") && obj.getInt("LF") == 1){
				user.setLF(true);
			}else{
				user.setLF(false);
			}
			
			if (!obj.isNull("InvitingUser") && obj.getInt("InvitingUser") > 0){
				user.setInvited(true);
			}
			// PropId is read as a string and parsed with Short.valueOf. A value outside
			// -32768..32767 or a non-numeric one throws, which ends the parse and skips every
			// later field: PropImage, the family data and the admin flag.
			if (!obj.isNull("PropId")){
				user.setEquipmentId(Short.valueOf(obj.getString("PropId")));
			}
			if (!obj.isNull("PropImage")){
				user.setEquipmentUrl(obj.getString("PropImage"));
			}
			
			if (!obj.isNull("GId")){
				user.setFamilyId(obj.getInt("GId"));
			}
			if (!obj.isNull("GName")){
				user.setFamilyName(obj.getString("GName"));
			}
			if (!obj.isNull("GSmallIcon")){
				user.setFamilyLogo(obj.getString("GSmallIcon"));
			}
			if (!obj.isNull("IsAdmin") && obj.getInt("IsAdmin") == 1){
				user.setAdmin(true);
			}else{
				user.setAdmin(false);
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		return user;

	}

	/**
	 * Parses the Friends array into Friend wrappers and hands the profile fields to parseUser.
	 * isOnline, Score, Star and Title are required on every entry. One bad entry discards the
	 * whole list and the method returns null; an empty array gives an empty list.
	 */
	public static ArrayList<Friend> parseFriend2(JSONObject obj) {

		ArrayList<Friend> friends = new ArrayList<Friend>();
		try {
			JSONArray jArray = obj.getJSONArray("Friends");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject friendObj = jArray.getJSONObject(i);
				Friend friend = new Friend();
				User user = parseUser(friendObj);
				// parseUser blanks prefixed nicknames, so any empty or missing nickname is rebuilt
				// here as the prefix plus the user id. For example, UserId 1024 gives "用户1024".
				if (user.getNickName() == null
						|| user.getNickName().length() == 0) {
					user.setNickName("用户" + user.getUserId());
				}
				if (friendObj.isNull("Sex")) {

				} else {
					if (friendObj.getString("Sex").equals("") || friendObj
							.getString("Sex").equals("0")) {
						user.setSex((byte) 0);
					} else {
						user.setSex((byte) 1);
					}
				}
				friend.setUser(user);
				// Online only when isOnline reads as "1". A missing isOnline throws and discards
				// the whole list, unlike the guarded Distance and PropImg below.
				if ("1".equals(friendObj.getString("isOnline")))
					friend.setOnline(true);
				else
					friend.setOnline(false);

				friend.setScore(friendObj.getDouble("Score"));
				friend.setStar(friendObj.getInt("Star"));
				friend.setTitle(friendObj.getString("Title"));
				if (!friendObj.isNull("Distance")) {
					friend.setDistance(friendObj.getInt("Distance"));
				}
				if (!friendObj.isNull("PropImg")) {
					friend.setPropImg(friendObj.getString("PropImg"));
				}
				friends.add(friend);
			}
			return friends;
		} catch (Exception e) {
			LogUtil.e("", "", e);

		}
		return null;

	}

	/**
	 * Converts an array of radio summaries into an array. Each element is parsed in its own try,
	 * so a bad element is logged and skipped while the rest are kept. Bad elements include a
	 * non-object, a missing RadioId or Title, or a non-numeric RadioId. The result has no null
	 * slots and is empty for empty input.
	 */
	public static RadioInfo[] parseRadioInfoList(JSONArray radioList) {
		List<RadioInfo> infoList = new ArrayList<RadioInfo>();
		for (int i = 0; i < radioList.length(); i++) {
			RadioInfo info = new RadioInfo();
			try {
				JSONObject radioObj = (JSONObject) radioList.get(i);
				info.setRadioId(Integer.valueOf(radioObj.getString("RadioId")));

				info.setTitle(radioObj.getString("Title"));
				String allimgs = null;
				if (!radioObj.isNull("Image"))
					allimgs = radioObj.getString("Image");
				// Image holds URLs separated by '|'; the first becomes the small image and the
				// last the big one. For example, "s.jpg|m.jpg|b.jpg" gives small s.jpg and big
				// b.jpg, and a single URL fills both. A value made only of separators splits to an
				// empty array, which the length check skips.
				if (allimgs != null && allimgs.length() > 0) {
					String[] imgs = allimgs.split("\\|");
					if (imgs != null && imgs.length > 0) {
						info.setSmallImageUrl(imgs[0]);
						info.setBigImageUrl(imgs[imgs.length - 1]);
					}

				}

				if (!radioObj.isNull("IsLive"))
					info.setIsLive(radioObj.getInt("IsLive"));

				if (!radioObj.isNull("StartLiveTime"))
					info.setStartLiveTime(radioObj.getString("StartLiveTime"));

				if (!radioObj.isNull("AudienceCount"))
					info.setAudienceCount(radioObj.getInt("AudienceCount"));
				if (!radioObj.isNull("AudienceLimit"))
					info.setAudienceLimit(radioObj.getInt("AudienceLimit"));

				if (!radioObj.isNull("VoiceUrl"))
					info.setVoiceUrl(radioObj.getString("VoiceUrl"));
				if (!radioObj.isNull("VoiceLen"))
					info.setVoiceLen(radioObj.getInt("VoiceLen"));
				if (!radioObj.isNull("Singer"))
					info.setSinger(radioObj.getString("Singer"));
				// The unsplit Image string is also kept whole as the full image URL.
				if (!radioObj.isNull("Image")) {
					info.setFullImageUrl(radioObj.getString("Image"));
				}

				if (!radioObj.isNull("Annotation")) {
					info.setAnnotation(radioObj.getString("Annotation"));
				}

				// A NewFlag that is present but not an integer falls back to 0 instead of dropping
				// the radio.
				if (!radioObj.isNull("NewFlag")) {
					int flag = 0;
					try {
						flag = radioObj.getInt("NewFlag");
					} catch (Exception e) {

					}
					info.setNewFlag(flag);
				}
				infoList.add(info);

			} catch (Exception e) {
				LogUtil.d(JsonPaser.class.getName(),
						"parse radio list error: index=" + i + "obj="
								+ radioList.toString());

				LogUtil.e("", "", e);
				continue;
			}
		}
		return infoList.toArray(new RadioInfo[0]);
	}
	
	/**
	 * Parses detailed radio entries. Unlike parseRadioInfoList, the keys from RadioId through
	 * Annotation are all required, so an entry missing any of them is logged and skipped. The
	 * later keys are optional. Each failure's log line includes the whole input array.
	 */
	public static ArrayList<RadioInfo> parsePersonalRadioInfoList(JSONArray radioList){
		ArrayList<RadioInfo> infoList = new ArrayList<RadioInfo>();
		for (int i = 0; i < radioList.length(); i++) {
			RadioInfo info = new RadioInfo();
			try {
				JSONObject radioObj = (JSONObject) radioList.get(i);
				info.setRadioId(Integer.valueOf(radioObj.getString("RadioId")));
				info.setTitle(radioObj.getString("Title"));
				info.setSmallImageUrl(radioObj.getString("SmallImage"));
				info.setBigImageUrl(radioObj.getString("BigImage"));
				info.setCreatorId(radioObj.getInt("Creator"));
				info.setCreatorImage(radioObj.getString("CreatorImage"));
				info.setCreatorName(radioObj.getString("CreatorName"));
				info.setScore(radioObj.getInt("Score"));
				info.setTop(radioObj.getInt("Top"));
				info.setDown(radioObj.getInt("Down"));
				// Playtimes feeds both popularity and play count. Further down, MusicCount feeds
				// both the total size and the old playlist size, so each pair starts out equal
				// after parsing.
				info.setPopularity(radioObj.getInt("Playtimes"));
				info.setUpdateTime(radioObj.getString("Updatetime"));
				info.setPlaytimes(radioObj.getInt("Playtimes"));
				info.setFavortimes(radioObj.getInt("Favortimes"));
				info.setPermission(radioObj.getInt("Permission"));
				info.setPlaymode(radioObj.getInt("Playmode"));
				info.setState(radioObj.getInt("State"));
				info.setComment(radioObj.getInt("CommentCount"));
				info.setInfo(radioObj.getString("Info"));
				info.setAnnotation(radioObj.getString("Annotation"));
								
				// CreatorGender "0" (compared ignoring case) gives 0, and every other non-null
				// value gives 1.
				if (!radioObj.isNull("CreatorGender")) {
					if (radioObj.getString("CreatorGender").equalsIgnoreCase("0"))
						info.setCreatorGender((byte)0);
					else
						info.setCreatorGender((byte)1);						
				}
				
				if (!radioObj.isNull("VoiceUrl"))
					info.setVoiceUrl(radioObj.getString("VoiceUrl"));
				if (!radioObj.isNull("VoiceLen"))
					info.setVoiceLen(radioObj.getInt("VoiceLen"));
				
				if (!radioObj.isNull("MusicCount"))
					info.setRadioTotalSize(radioObj.getInt("MusicCount"));
				
				if (!radioObj.isNull("IsLive"))
					info.setIsLive(radioObj.getInt("IsLive"));
				if (!radioObj.isNull("StartLiveTime"))
					info.setStartLiveTime(radioObj.getString("StartLiveTime"));
				if (!radioObj.isNull("AudienceCount"))
					info.setAudienceCount(radioObj.getInt("AudienceCount"));
				if (!radioObj.isNull("AudienceLimit"))
					info.setAudienceLimit(radioObj.getInt("AudienceLimit"));
				if (!radioObj.isNull("NewFlag")) {
					int flag = 0;
					try {
						flag = radioObj.getInt("NewFlag");
					} catch (Exception e) {
					}
					info.setNewFlag(flag);
				}
				if (!radioObj.isNull("State")) {
					info.setState(radioObj.getInt("State"));
				}
				if (!radioObj.isNull("Distance")){
					info.setDistance(radioObj.getInt("Distance"));
				}
				// Online only when IsOnline reads as "1"; a missing key or any other value gives
				// false.
				if (!radioObj.isNull("IsOnline") && "1".equals(radioObj.getString("IsOnline")))
					info.setOnline(true);
				else
					info.setOnline(false);
				// A CreatorLevel that is present but not an integer becomes 0 and keeps the entry.
				if (!radioObj.isNull("CreatorLevel")){
					int creatorLevel = 0;
					try{
						creatorLevel = radioObj.getInt("CreatorLevel");
					}catch(Exception e){						
					}
					info.setCreatorLevel(creatorLevel);
				}
				
				if (!radioObj.isNull("SpecialFlag")){
					info.setSpecialFlag(radioObj.getInt("SpecialFlag"));
				}
				if (!radioObj.isNull("VIP")){
					info.setVipFlag(radioObj.getInt("VIP"));
				}
				if (!radioObj.isNull("ImageSize")){
					info.setOldImageSize(radioObj.getInt("ImageSize"));
				}
				if (!radioObj.isNull("MusicCount")){
					info.setOldPlayListSize(radioObj.getInt("MusicCount"));
				}
				// PropImg yields an Equipment that carries only the image, with no id.
				// parsePersonalRadioInfo instead requires PropId above 0 and sets both id and
				// image.
				if (!radioObj.isNull("PropImg")){
					Equipment eq = new Equipment();
					eq.setImage(radioObj.getString("PropImg"));
					info.setEquipment(eq);
				}
				infoList.add(info);
			} catch (Exception e) {
				LogUtil.d(JsonPaser.class.getName(),
						"parse radio list error: index=" + i + "obj="
								+ radioList.toString());

				LogUtil.e("", "", e);
				continue;
			}
		}
		return infoList;
		
	}

	/**
	 * Parses feedback entries, each a track plus the user who sent it. Each element has its own
	 * try, so a missing required key skips only that element. So does a non-numeric Action,
	 * PlayedTime, TrackId, RadioId, UserId, IsThirdPartyLogin or ThirdPartyType. nickMap lives for
	 * one call and tells repeated nicknames apart within the same response.
	 */
	public static ArrayList<Feedback> parseFeedbackList(JSONArray feedbackList) {
		ArrayList<Feedback> list = new ArrayList<Feedback>();
		Map<String, Boolean> nickMap = new HashMap<String, Boolean>();

		for (int i = 0; i < feedbackList.length(); i++) {
			Feedback feedback = new Feedback();
			try {
				JSONObject feedbackObj = (JSONObject) feedbackList.get(i);

				feedback.setAction(Integer.valueOf(feedbackObj
						.getString("Action")));
				feedback.setCellID(feedbackObj.getString("CellID"));
				feedback.setCreator(feedbackObj.getString("Creator"));
				feedback.setImageUrl(feedbackObj.getString("ImageUrl"));
				feedback.setPlayedTime(Integer.valueOf(feedbackObj
						.getString("PlayedTime")));
				// TrackId is written to both the previous and the current track id.
				feedback.setPreTrackId(Integer.valueOf(feedbackObj
						.getString("TrackId")));
				feedback.setRadioId(Integer.valueOf(feedbackObj
						.getString("RadioId")));
				feedback.setTitle(feedbackObj.getString("Title"));
				feedback.setTrackId(Integer.valueOf(feedbackObj
						.getString("TrackId")));
				feedback.setUserId(Integer.valueOf(feedbackObj
						.getString("UserId")));
				if (!feedbackObj.isNull("Source")) {
					feedback.setSource(feedbackObj.getString("Source"));
				}

				// A SourceType that is present but not an integer becomes 1, not 0 as NewFlag does
				// in the radio parsers.
				if (!feedbackObj.isNull("SourceType")) {
					try {
						feedback.setSourceType(feedbackObj.getInt("SourceType"));
					} catch (Exception e) {
						feedback.setSourceType(1);
					}
				}
				if (!feedbackObj.isNull("BigImageUrl")) {
					feedback.setBigImageUrl(feedbackObj
							.getString("BigImageUrl"));
				}

				if (!feedbackObj.isNull("Location")) {
					// 多个地址使用 | 分开
					String fullLocation = feedbackObj.getString("Location");
					// Location lists alternative URLs separated by '|'. Network status 2 picks the
					// last one and sets high quality; otherwise the second is used if there is
					// one, else the first. For "a|b|c" that is c under status 2 and b otherwise,
					// and a lone "a" gives a either way. An empty string becomes three empty
					// entries so the indexing still works.
					String[] locations;
					if (fullLocation != null && fullLocation.length() > 0)
						locations = fullLocation.split("\\|");
					else
						locations = new String[] { "", "", "" };
					if (LhbApplication.getInstance().getNetworkStatus() == 2) {
						// 高品质地址
						feedback.setMusicUrl(locations[locations.length - 1]);
						feedback.setHighQuality(true);
					} else {
						feedback.setHighQuality(false);
						if (locations.length > 1)
							feedback.setMusicUrl(locations[1]);
						else
							feedback.setMusicUrl(locations[0]);
					}
					feedback.setFullLocation(fullLocation);
				}

				// A missing HasLrc makes getString throw inside this inner try and counts as no
				// lyrics. The key is spelled HasLrc here and HasLRC in the track parsers.
				try {
					String hasLRC = feedbackObj.getString("HasLrc");
					if (hasLRC.equalsIgnoreCase("1"))
						feedback.setHasLrc(true);
					else
						feedback.setHasLrc(false);
				} catch (Exception e) {
					feedback.setHasLrc(false);
				}

				// X and Y are required and must parse as doubles. When both are exactly 0, the
				// distance is set to the marker "-1000" and Distance is not read at all. Otherwise
				// Distance is required.
				double Y = Double.parseDouble(feedbackObj.getString("Y"));
				double X = Double.parseDouble(feedbackObj.getString("X"));
				if (Y == 0 && X == 0) {
					feedback.setDistance("-1000");
				} else {
					feedback.setDistance(feedbackObj.getString("Distance"));
				}

				String nick = feedbackObj.getString("Nick");
				feedback.setThirdPartyId(feedbackObj.getString("ThirdPartyId"));
				feedback.setIsThirdPartyLogin(Integer.valueOf(feedbackObj
						.getString("IsThirdPartyLogin")));
				feedback.setThirdPartyType(Integer.valueOf(feedbackObj
						.getString("ThirdPartyType")));

				if (nick != null && nick.length() > 0) {
					try {
						// For a nickname not yet seen, nickMap.get returns null and unboxing it
						// throws, so the catch stores the plain nick and records it. Any later
						// entry with the same nick gets "@" plus its ClientName, so two "Tom"
						// entries become "Tom" and "Tom@<ClientName>". A duplicate with no
						// ClientName also throws and falls back to the plain nick.
						if (nickMap.get(nick)) {
							feedback.setNick(nick + "@"
									+ feedbackObj.getString("ClientName"));
						} else {
							feedback.setNick(nick);
							nickMap.put(nick, true);
						}
					} catch (Exception e) {
						feedback.setNick(nick);
						nickMap.put(nick, true);
					}
				}
				// Signing is optional; if it is missing, that is only logged at debug level.
				try {
					feedback.setUserSignature(feedbackObj.getString("Signing"));
				} catch (Exception e) {
					LogUtil.d(TAG, "", e);
				}
				if (!feedbackObj.isNull("Sex")) {
					feedback.setSex(feedbackObj.getString("Sex"));
				}

				if (!feedbackObj.isNull("VIP")) {
					feedback.setVip(feedbackObj.getInt("VIP"));
				}
				list.add(feedback);
			} catch (Exception e) {
				LogUtil.d(JsonPaser.class.getName(),
						"parse feedback list error: index=" + i + "obj="
								+ feedbackList.toString());
				LogUtil.e("", "", e);
				continue;
			}
		}

		return list;
	}

	/**
	 * Builds a PlayList from track objects through parsePlayListItem. parsePlayListItem reports
	 * its own failures by returning null rather than throwing, so this catch only sees elements
	 * that are not objects or errors from addItem. A null item is passed to addItem as it is.
	 */
	public static PlayList parsePlayList(JSONArray playList) {
		PlayList list = new PlayList();
		for (int i = 0; i < playList.length(); i++) {
			PlayListItem item = new PlayListItem();
			try {
				JSONObject radioObj = (JSONObject) playList.get(i);
				item = parsePlayListItem(radioObj);
				list.addItem(item);
			} catch (Exception e) {
				LogUtil.d(JsonPaser.class.getName(),
						"parse radio list error: index=" + i + "obj="
								+ playList.toString());

				LogUtil.e("", "", e);
				continue;
			}
		}
		return list;
	}

	/**
	 * BigImage, SmallImage and ImageState are all required. An element missing any of them is
	 * logged and skipped, and the rest of the list is kept.
	 */
	public static ArrayList<ImageItem> parseImageList(JSONArray imageList) {
		ArrayList<ImageItem> list = new ArrayList<ImageItem>();
		for (int i = 0; i < imageList.length(); i++) {
			ImageItem item = new ImageItem();
			try {
				JSONObject imageObj = (JSONObject) imageList.get(i);
				item.setBigImageUrl(imageObj.getString("BigImage"));
				item.setSmallImageUrl(imageObj.getString("SmallImage"));
				item.setImageState(imageObj.getString("ImageState"));
				list.add(item);
			} catch (Exception e) {
				LogUtil.e("", "", e);
				continue;
			}
		}
		return list;
	}

	/**
	 * Parses one radio's detail. RadioId and Title are required, and RadioId, Type and Creator are
	 * parsed from their string form. Any failure, including one in those optional conversions,
	 * makes the whole result null. A nested PlayList goes to parsePlayList, which absorbs
	 * per-track failures itself.
	 */
	public static RadioInfo parseRadioInfo(JSONObject obj) {
		RadioInfo info = new RadioInfo();
		try {
			info.setRadioId(Integer.valueOf(obj.getString("RadioId")));
			if (!obj.isNull("Type")){
				info.setType(Integer.valueOf(obj.getString("Type")));
			}
			info.setTitle(obj.getString("Title"));
			if (!obj.isNull("Image")) {
				String allimgs = obj.getString("Image");
				if (allimgs != null && allimgs.length() > 0) {
					String[] imgs = allimgs.split("\\|");
					if (imgs != null && imgs.length > 0) {
						info.setSmallImageUrl(imgs[0]);
						info.setBigImageUrl(imgs[imgs.length - 1]);
					}
				}
				info.setFullImageUrl(obj.getString("Image"));
			}

			if (!obj.isNull("IsLive"))
				info.setIsLive(obj.getInt("IsLive"));

			if (!obj.isNull("StartLiveTime"))
				info.setStartLiveTime(obj.getString("StartLiveTime"));

			if (!obj.isNull("AudienceCount"))
				info.setAudienceCount(obj.getInt("AudienceCount"));
			if (!obj.isNull("AudienceLimit"))
				info.setAudienceLimit(obj.getInt("AudienceLimit"));

			if (!obj.isNull("VoiceUrl"))
				info.setVoiceUrl(obj.getString("VoiceUrl"));
			if (!obj.isNull("VoiceLen"))
				info.setVoiceLen(obj.getInt("VoiceLen"));

			if (!obj.isNull("Creator")) {
				info.setCreatorId(Integer.valueOf(obj.getString("Creator")));
			}

			if (!obj.isNull("Annotation")) {
				info.setAnnotation(obj.getString("Annotation"));
			}
			if (!obj.isNull("Info")) {
				info.setInfo(obj.getString("Info"));
			}

			if (!obj.isNull("PlayList")) {
				JSONArray jSONArray = obj.getJSONArray("PlayList");
				PlayList list = JsonPaser.parsePlayList(jSONArray);
				info.setPlayList(list);
			}
			
			// ImageSize and MusicCount become the old image and playlist sizes. toJSONString
			// writes them out under the keys OldImageSize and OldPlayListSize.
			if (!obj.isNull("ImageSize")){
				info.setOldImageSize(obj.getInt("ImageSize"));
			}
			if (!obj.isNull("MusicCount")){
				info.setOldPlayListSize(obj.getInt("MusicCount"));
			}

		} catch (Exception e) {
			LogUtil.d(JsonPaser.class.getName(), "parse radioinfo error: obj="
					+ obj.toString());
			LogUtil.e("", "", e);
			info = null;
		}
		return info;
	}

	/**
	 * 将电台信息转为JSON字符串
	 */
	public static String toJSONString(RadioInfo radio) {
		// Writes a subset of the radio's fields as a JSON string. In org.json, put with a null
		// value removes the key, so null fields such as an unset annotation are absent from the
		// output. Any exception yields an empty string rather than null.
		try {
			JSONObject radioObj = new JSONObject();

			radioObj.put("RadioId", radio.getRadioId());

			radioObj.put("Title", radio.getTitle());
			radioObj.put("Annotation", radio.getAnnotation());
			radioObj.put("Info", radio.getInfo());
			radioObj.put("Playmode", radio.getPlaymode());
			radioObj.put("Permission", radio.getPermission());
			radioObj.put("VoiceUrl", radio.getVoiceUrl());
			radioObj.put("VoiceLen", radio.getVoiceLen());
			radioObj.put("StartLiveTime", radio.getStartLiveTime());
			radioObj.put("AudienceCount", radio.getAudienceCount());
			radioObj.put("AudienceLimit", radio.getAudienceLimit());
			radioObj.put("IsLive", radio.getIsLive());
			radioObj.put("OldImageSize", radio.getOldImageSize());
			radioObj.put("OldPlayListSize", radio.getOldPlayListSize());
			// The playlist is reduced to objects holding only TrackId, in playlist order.
			if (radio.getPlayList() != null && radio.getPlayList().getSize() > 0) {
				JSONArray list = new JSONArray();
				for (int i = 0; i < radio.getPlayList().getSize(); i++) {
					JSONObject item = new JSONObject();
					item.put("TrackId", radio.getPlayList().getTrack(i).getTrackId());
					list.put(item);
				}
				radioObj.put("PlayList", list);
			}

			
			// Each image is written with SN, its 1-based position as a string, so the third image
			// gets "3". When there are no images an empty ImageList array is still written, so the
			// key is always present on success.
			if (radio.getImages() != null && radio.getImages().size() > 0) {
				JSONArray imageList = new JSONArray();
				for (int i = 0; i < radio.getImages().size(); i++) {
					JSONObject image = new JSONObject();
					image.put("SmallImage", radio.getImages().get(i).getSmallImageUrl());
					image.put("BigImage", radio.getImages().get(i).getBigImageUrl());
					image.put("ImageState", radio.getImages().get(i).getImageState());
					image.put("SN",""+ (i + 1));
					imageList.put(image);
				}
				radioObj.put("ImageList", imageList);
			} else {
				JSONArray imageList = new JSONArray();
				radioObj.put("ImageList", imageList);
			}
			return radioObj.toString();
		} catch (Exception e) {

		}
		return "";
	}

	/**
	 * Single-radio version of parsePersonalRadioInfoList, with extra keys for favorite, follow,
	 * comment and image state. The keys from RadioId through State are required, and so are Info
	 * and Annotation. Any failure returns null rather than a partial radio.
	 */
	public static RadioInfo parsePersonalRadioInfo(JSONObject obj) {
		RadioInfo info = new RadioInfo();
		try {
			info.setRadioId(Integer.valueOf(obj.getString("RadioId")));
			info.setTitle(obj.getString("Title"));
			info.setSmallImageUrl(obj.getString("SmallImage"));
			info.setBigImageUrl(obj.getString("BigImage"));
			info.setCreatorImage(obj.getString("CreatorImage"));
			info.setCreatorName(obj.getString("CreatorName"));
			info.setCreatorId(obj.getInt("Creator"));

			info.setScore(obj.getInt("Score"));
			info.setTop(obj.getInt("Top"));
			info.setDown(obj.getInt("Down"));
			info.setPopularity(obj.getInt("Playtimes"));
			info.setPlaytimes(obj.getInt("Playtimes"));

			info.setFavortimes(obj.getInt("Favortimes"));
			info.setPermission(obj.getInt("Permission"));
			info.setPlaymode(obj.getInt("Playmode"));
			info.setState(obj.getInt("State"));
			if (!obj.isNull("CreatorGender")) {

				if (obj.getString("CreatorGender").equalsIgnoreCase("0"))
					info.setCreatorGender((byte) 0);
				else
					info.setCreatorGender((byte) 1);

			}
			
			info.setInfo(obj.getString("Info"));
			info.setAnnotation(obj.getString("Annotation"));

			if (!obj.isNull("VoiceUrl"))
				info.setVoiceUrl(obj.getString("VoiceUrl"));
			if (!obj.isNull("VoiceLen"))
				info.setVoiceLen(obj.getInt("VoiceLen"));

			if (!obj.isNull("IsLive"))
				info.setIsLive(obj.getInt("IsLive"));
			if (!obj.isNull("StartLiveTime"))
				info.setStartLiveTime(obj.getString("StartLiveTime"));
			if (!obj.isNull("AudienceCount"))
				info.setAudienceCount(obj.getInt("AudienceCount"));
			if (!obj.isNull("AudienceLimit"))
				info.setAudienceLimit(obj.getInt("AudienceLimit"));
			if (!obj.isNull("NewFlag")) {
				int flag = 0;
				try {
					flag = obj.getInt("NewFlag");
				} catch (Exception e) {

				}
				info.setNewFlag(flag);
			}
			if (!obj.isNull("CreatorLevel")){
				int creatorLevel = 0;
				try{
					creatorLevel = obj.getInt("CreatorLevel");
				}catch(Exception e){						
				}
				info.setCreatorLevel(creatorLevel);
			}
			// FavorRadio 1 marks the radio as favorited and any other number clears it. A missing
			// key leaves the default, whereas FollowDJ below is forced to false when absent.
			if (!obj.isNull("FavorRadio")) {

				if (obj.getInt("FavorRadio") == 1)
					info.setFaved(true);
				else
					info.setFaved(false);
			}

			if (!obj.isNull("PlayList")) {
				JSONArray jSONArray = obj.getJSONArray("PlayList");
				PlayList list = JsonPaser.parsePlayList(jSONArray);
				info.setPlayList(list);
			}

			// ImageList goes through parseImageList, which drops malformed images rather than
			// failing this radio.
			if (!obj.isNull("ImageList")) {
				JSONArray jSONArray = obj.getJSONArray("ImageList");
				ArrayList<ImageItem> imageList = JsonPaser
						.parseImageList(jSONArray);
				info.setImages(imageList);
			}
			// ActionCount is stored as the comment count here; the list parser takes that count
			// from CommentCount instead.
			if (!obj.isNull("ActionCount")) {
				info.setComment(obj.getInt("ActionCount"));
			}
			if (!obj.isNull("CommentUrl")) {
				info.setCommentUrl(obj.getString("CommentUrl"));
			}
			if (!obj.isNull("FollowDJ")) {
				if (obj.getInt("FollowDJ") == 1)
					info.setFollowDJ(true);
				else
					info.setFollowDJ(false);
			}else{
				info.setFollowDJ(false);
			}
			if (!obj.isNull("IsOnline") && "1".equals(obj.getString("IsOnline")))
				info.setOnline(true);
			else
				info.setOnline(false);
			
			if (!obj.isNull("VIP")){
				info.setVipFlag(obj.getInt("VIP"));
			}
			if (!obj.isNull("Type")){
				info.setType(Integer.valueOf(obj.getString("Type")));
			}
			if (!obj.isNull("RadioImageLimit"))
				info.setRadioImageLimit(obj.getInt("RadioImageLimit"));
			
			if (!obj.isNull("ImageSize")){
				info.setOldImageSize(obj.getInt("ImageSize"));
			}
			if (!obj.isNull("MusicCount")){
				info.setOldPlayListSize(obj.getInt("MusicCount"));
			}
			// Equipment is only created for a PropId above 0, and then PropImg is required: PropId
			// 5 without PropImg throws, and the whole radio becomes null. The id is cast to short,
			// so 40000 would be stored as -25536.
			if (!obj.isNull("PropId") && obj.getInt("PropId") > 0){
				Equipment eq = new Equipment();
				eq.setId((short)obj.getInt("PropId"));
				eq.setImage(obj.getString("PropImg"));
				info.setEquipment(eq);
			}
		} catch (Exception e) {
			LogUtil.d(JsonPaser.class.getName(), "parse radioinfo error: obj="
					+ obj.toString());
			LogUtil.e("", "", e);
			info = null;
		}
		return info;
	}

	/**
	 * Parses one track. TrackId, Title, Location, LRC and Creator are required. On any failure the
	 * item is logged and null is returned instead of an exception, so callers must expect null. It
	 * first makes sure the shared favorite-id set is loaded, then flags the item if its id is in
	 * that set.
	 */
	public static PlayListItem parsePlayListItem(JSONObject obj) {
		PlayListItem item = new PlayListItem();
		favTrackIdSet = getFavTrackIdSet();
		try {
			item.setTrackId(Integer.valueOf(obj.getString("TrackId")));
			item.setTitle(obj.getString("Title"));
			// 多个地址使用 | 分开
			String fullLocation = obj.getString("Location");

			// The whole '|'-separated Location is stored unsplit. Unlike parseFeedbackList, this
			// method picks no single URL.
			item.setFullLocation(fullLocation);

			// HasLRC counts as true only for "1", compared ignoring case. A missing key throws
			// inside this inner try and gives false.
			try {
				String hasLRC = obj.getString("HasLRC");
				if (hasLRC.equalsIgnoreCase("1"))
					item.setHasLrc(true);
				else
					item.setHasLrc(false);
			} catch (Exception e) {
				item.setHasLrc(false);
			}
			item.setLrc(obj.getString("LRC"));
			item.setCreator(obj.getString("Creator"));
			if (!obj.isNull("Annotation")) {
				item.setAnnotation(obj.getString("Annotation"));
			}
			if (!obj.isNull("Info")) {
				item.setInfo(obj.getString("Info"));
			}

			// AllImageUrl is kept whole and also split: the first URL becomes small and the last
			// becomes big, as in parseRadioInfoList.
			if (!obj.isNull("AllImageUrl")) {
				String allimgs = obj.getString("AllImageUrl");
				item.setAllImageUrl(allimgs);
				if (allimgs != null && allimgs.length() > 0) {
					String[] imgs = allimgs.split("\\|");
					if (imgs != null && imgs.length > 0) {
						item.setSmallImageUrl(imgs[0]);
						item.setBigImageUrl(imgs[imgs.length - 1]);
					}
				}
			}

			if (!obj.isNull("Album")) {
				// Only the text before the first ※ is kept as the album, so "Blue※2001" gives
				// "Blue". A value without ※ is kept whole.
				String album = obj.getString("Album").split("※")[0];
				item.setAlbum(album);
			}
			if (!obj.isNull("ContentId"))
			{
				item.setContentId(obj.getString("ContentId"));
			}
				
			if (!obj.isNull("Style")){
				item.setStyle(obj.getString("Style"));
			}
				
			if (!obj.isNull("ResultType")) {
				item.setSourceType(obj.getInt("ResultType"));
			}
		

			// The favorite flag is only ever set to true here; a track not in the set keeps the
			// item's default.
			if (favTrackIdSet.contains(item.getTrackId())) {
				item.setSet2Fav(true);
			}
			
			if (!obj.isNull("RightsType")){
				item.setRightType(Integer.valueOf(obj.getString("RightsType")));
			}
			if (!obj.isNull("DownPermission")){
				item.setDownPermission(obj.getInt("DownPermission"));
			}

			if (!obj.isNull("FileSize")){
				String ss = obj.getString("FileSize");
				if (ss!=null && ss.length()>0){
					// FileSize may hold several sizes separated by '|'. The second is used when
					// there are two or more, else the first, so "1200|3400" gives 3400 and "1200"
					// gives 1200. When StringUtils.isNumeric rejects the chosen part, the size
					// stays unset. If parseInt still throws, the whole item becomes null.
					String[] sa = ss.split("\\|");
					if (sa.length > 1)
						ss = sa[1];
					else
						ss = sa[0];
					if (StringUtils.isNumeric(ss))
						item.setFileSize(Integer.parseInt(ss));
				}
			}
			
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
			LogUtil.d(JsonPaser.class.getName(), "parse radioinfo error: obj="
					+ obj.toString());
			LogUtil.e("", "", e);
			item = null;
		}

		return item;
	}

	/**
	 * Parses the PlayList array of an upload response. Every key is optional, and unlike
	 * parsePlayListItem the favorite set is not consulted. One failing entry (a non-numeric
	 * TrackId or RightsType, say) abandons the whole list and returns null. An empty array gives
	 * an empty PlayList.
	 */
	public static PlayList parseUploadItem(JSONObject jObject) {
		PlayList playList = new PlayList();
		try {
			JSONArray jArray = jObject.getJSONArray("PlayList");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);

				PlayListItem item = new PlayListItem();

				if (!obj.isNull("TrackId")) {
					item.setTrackId(Integer.valueOf(obj.getString("TrackId")));
				}
				if (!obj.isNull("Title")) {
					item.setTitle(obj.getString("Title"));
				}
				if (!obj.isNull("StoreFilePath")) {
					item.setStoreFilePath(obj.getString("StoreFilePath"));
				}
				if (!obj.isNull("Location")) {
					// 多個地址使用 | 分開
					String fullLocation = obj.getString("Location");

					item.setFullLocation(fullLocation);
				}

				try {
					if (!obj.isNull("HasLRC") && obj.getString("HasLRC")
							.equalsIgnoreCase("1"))
						item.setHasLrc(true);
					else
						item.setHasLrc(false);
				} catch (Exception e) {
					item.setHasLrc(false);
				}
				if (!obj.isNull("Creator")) {
					item.setCreator(obj.getString("Creator"));
				}
				if (!obj.isNull("Annotation")) {
					item.setAnnotation(obj.getString("Annotation"));
				}
				if (!obj.isNull("Info")) {
					item.setInfo(obj.getString("Info"));
				}

				if (!obj.isNull("AllImageUrl")) {
					String allimgs = obj.getString("AllImageUrl");
					item.setAllImageUrl(allimgs);
					if (allimgs != null && allimgs.length() > 0) {
						String[] imgs = allimgs.split("\\|");
						if (imgs != null && imgs.length > 0) {
							item.setSmallImageUrl(imgs[0]);
							item.setBigImageUrl(imgs[imgs.length - 1]);
						}
					}
				}

				// An empty Album is skipped entirely; otherwise only the part before the first ※
				// is kept.
				if (!obj.isNull("Album")) {
					String album = obj.getString("Album");
					if (album.length() > 0) {
						album = album.split("※")[0];
						item.setAlbum(album);
					}

				}

				if (!obj.isNull("ContentId"))
					item.setContentId(obj.getString("ContentId"));
				if (!obj.isNull("Style"))
					item.setStyle(obj.getString("Style"));
				
				if (!obj.isNull("RightsType")){
					item.setRightType(Integer.valueOf(obj.getString("RightsType")));
				}
				
				if (!obj.isNull("ResultType")){
					item.setSourceType(obj.getInt("ResultType"));
				}
				if (!obj.isNull("DownPermission")){
					item.setDownPermission(obj.getInt("DownPermission"));
				}
				
				playList.addItem(item);
			}
			return playList;
		} catch (Exception e) {

			LogUtil.d(JsonPaser.class.getName(), "parse radioinfo error: obj="
					+ jObject.toString());
			LogUtil.e("", "", e);

		}
		return null;
	}

	/**
	 * 创建下载信息
	 * 
	 * @return JSONObject
	 */
	public static JSONObject createLocalJSON(PlayListItem item) {
		// Writes a track's local-storage fields under lower-case keys, which parseLocalJSONStr and
		// parseMapJSONStr read back. trackId is written as a string, and the reader's optInt
		// converts a numeric string back, so 42 is stored as "42" and read back as 42. Null fields
		// are dropped by put, and the reader then gets "" for them. Any exception returns null.
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("trackId", String.valueOf(item.getTrackId()));
			jObject.put("title", item.getTitle());
			jObject.put("localUrl", item.getLocalUrl());
			jObject.put("localLyricUrl", item.getLocalLyricUrl());
			jObject.put("creator", item.getCreator());
			jObject.put("annotation", item.getAnnotation());
			jObject.put("info", item.getInfo());
			jObject.put("localImageUrl", item.getLocalImageUrl());
			jObject.put("album", item.getAlbum());

			jObject.put("duration", item.getDuration());

			jObject.put("downloaded", item.isDownloaded());

		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
			jObject = null;
		}
		return jObject;
	}

	/**
	 * Reads an array of objects in the createLocalJSON layout. All field reads use opt*, so
	 * missing keys become 0, "" or false instead of failing. Only input that is not a JSON array,
	 * or an element that is not an object, stops the loop. The items read before that point are
	 * still returned.
	 */
	public static ArrayList<PlayListItem> parseLocalJSONStr(String JSONStr) {
		ArrayList<PlayListItem> list = new ArrayList<PlayListItem>();
		try {
			JSONArray jArray = new JSONArray(JSONStr);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				PlayListItem item = new PlayListItem();
				item.setTrackId(jObject.optInt("trackId"));
				item.setTitle(jObject.optString("title"));
				item.setLocalUrl(jObject.optString("localUrl"));
				item.setLocalLyricUrl(jObject.optString("localLyricUrl"));
				item.setCreator(jObject.optString("creator"));
				item.setAnnotation(jObject.optString("annotation"));
				item.setInfo(jObject.optString("info"));
				item.setLocalImageUrl(jObject.optString("localImageUrl"));
				item.setAlbum(jObject.optString("album"));
				item.setDuration(jObject.optLong("duration"));
				item.setDownloaded(jObject.optBoolean("downloaded"));
				list.add(item);
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return list;
	}

	/**
	 * Reads an array of {key, items} objects into a map from the int key to its track list, each
	 * item read as in parseLocalJSONStr. A repeated key keeps the later list. key and items are
	 * required; a bad entry stops parsing, but the entries already put stay in the returned map.
	 */
	public static Map<Integer, ArrayList<PlayListItem>> parseMapJSONStr(
			String JSONStr) {
		Map<Integer, ArrayList<PlayListItem>> map = new HashMap<Integer, ArrayList<PlayListItem>>();
		try {
			JSONArray jArray = new JSONArray(JSONStr);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				int key = jObject.getInt("key");
				JSONArray itemArray = jObject.getJSONArray("items");
				ArrayList<PlayListItem> list = new ArrayList<PlayListItem>();
				for (int j = 0; j < itemArray.length(); j++) {
					PlayListItem item = new PlayListItem();
					JSONObject obj = itemArray.getJSONObject(j);
					item.setTrackId(obj.optInt("trackId"));
					item.setTitle(obj.optString("title"));
					item.setLocalUrl(obj.optString("localUrl"));
					item.setLocalLyricUrl(obj.optString("localLyricUrl"));
					item.setCreator(obj.optString("creator"));
					item.setAnnotation(obj.optString("annotation"));
					item.setInfo(obj.optString("info"));
					item.setLocalImageUrl(obj.optString("localImageUrl"));
					item.setAlbum(obj.optString("album"));
					item.setDuration(obj.optLong("duration"));
					item.setDownloaded(obj.optBoolean("downloaded"));
					list.add(item);
				}
				map.put(key, list);
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return map;
	}

	/**
	 * Reads update information. Every key is required, and any failure returns null. IgnoreVersion
	 * is split on '|', so "1.2|1.3" gives two entries, and an empty value gives an array holding
	 * one empty string.
	 */
	public static ClientVersion parseClientVersion(JSONObject obj) {
		ClientVersion version = new ClientVersion();
		try {
			version.setDownloadUrl(obj.getString("DownloadURL"));
			version.setVersion(obj.getString("VersionNum"));
			version.setDesc(obj.getString("Desc"));
			version.setSize(obj.getString("Size"));

			version.setUpdateDate(obj.getString("UpdateDate"));

			version.setIgnoreVersion(obj.getString("IgnoreVersion").split("\\|"));

		} catch (Exception e) {
			LogUtil.d(JsonPaser.class.getName(),
					"parse ClientVersion error: obj=" + obj.toString());

			LogUtil.e("", "", e);
			version = null;
		}
		return version;
	}

	/**
	 * Parses message entries. The id fields are parsed only when present and non-empty, so an
	 * empty string leaves them unset instead of failing. SendTime, Content and MsgType are
	 * required, and an entry missing any of them is skipped. Every parsed message starts as
	 * unread.
	 */
	public static ArrayList<Message> parseIMList(JSONArray IMList) {
		ArrayList<Message> list = new ArrayList<Message>();
		for (int i = 0; i < IMList.length(); i++) {
			Message message = new Message();
			try {
				JSONObject messageObj = (JSONObject) IMList.get(i);
				if (!messageObj.isNull("ToUserId")
						&& messageObj.getString("ToUserId").length() > 0)
					message.setReceiver(Integer.parseInt(messageObj
							.getString("ToUserId")));
				if (!messageObj.isNull("TrackId")
						&& messageObj.getString("TrackId").length() > 0)
					message.setTrackId(Integer.parseInt(messageObj
							.getString("TrackId")));
				if (!messageObj.isNull("FromUserId")
						&& messageObj.getString("FromUserId").length() > 0)
					message.setSender(Integer.parseInt(messageObj
							.getString("FromUserId")));
				if (!messageObj.isNull("Nick")
						&& messageObj.getString("Nick").length() > 0)
					message.setSenderNick(messageObj.getString("Nick"));
				message.setSendTime(messageObj.getString("SendTime"));
				String content = messageObj.getString("Content");

				if (!messageObj.isNull("Sex"))
					message.setSenderSex(messageObj.getString("Sex"));
				
				message.setContent(content);
				if (!messageObj.isNull("PhoneNum")) {
					message.setPhoneNum(messageObj.getString("PhoneNum"));
				}
				if (!messageObj.isNull("Title")) {
					message.setTitle(messageObj.getString("Title"));
				}
				if (!messageObj.isNull("Creator")) {
					message.setCreater(messageObj.getString("Creator"));
				}
				message.setRead(false);

				if (!messageObj.isNull("Extended")) {
					message.setExtended(messageObj.getString("Extended"));
				}

				message.setMsgType(messageObj.getInt("MsgType"));
				if (!messageObj.isNull("NoticeType")) {
					message.setNoticType(messageObj.getInt("NoticeType"));
				}
				if (!messageObj.isNull("MsgId"))
					message.setMsgId(messageObj.getString("MsgId"));
				// HeadPortrait and Signing are read in their own try, so a failure there keeps the
				// message. Flowers, Eggs, UserScore and GId are outside it, so a non-integer there
				// drops the message.
				try {
					if (!messageObj.isNull("HeadPortrait"))
						message.setSenderHeadPortrait(messageObj
								.getString("HeadPortrait"));
					if (!messageObj.isNull("Signing")) {
						message.setSenderSignature(messageObj.getString("Signing"));
					}
				} catch (Exception e) {
					LogUtil.d("JsonPaser", "", e);
				}
				if (!messageObj.isNull("Flowers"))
					message.setFlowers(messageObj.getInt("Flowers"));
				if (!messageObj.isNull("Eggs"))
					message.setEggs(messageObj.getInt("Eggs"));
				if (!messageObj.isNull("UserScore"))
					message.setUserScore(messageObj.getInt("UserScore"));
				if (!messageObj.isNull("GId"))
					message.setFamilyId(messageObj.getInt("GId"));

				list.add(message);
			} catch (Exception e) {
				LogUtil.d(JsonPaser.class.getName(),
						"parse IM list error: index=" + i + "obj="
								+ list.toString());

				LogUtil.e("", "", e);
				continue;
			}
		}
		return list;

	}

	/**
	 * Fetches the favorite track ids from the database on the first call and caches them; later
	 * calls return the cached set. If the database returns null, the next call queries again.
	 */
	private static Set<Integer> getFavTrackIdSet() {
		if (favTrackIdSet == null)
			favTrackIdSet = LhbApplication.getInstance().getDatabaseInterface()
					.getFavoriteTrackIds();
		return favTrackIdSet;
	}

	/**
	 * Reads the nested content.point object: y becomes latitude and x becomes longitude, both
	 * parsed as doubles. A missing level or a non-numeric coordinate returns null.
	 */
	public static Location parseLocationFromBaidu(JSONObject obj) {
		Location location = new Location();
		String x;
		String y;
		try {
			JSONObject point = obj.getJSONObject("content").getJSONObject(
					"point");
			y = point.getString("y");
			x = point.getString("x");
			location.setLatitude(Double.parseDouble(y));
			location.setLongitude(Double.parseDouble(x));
		} catch (Exception e) {
			LogUtil.e("", "", e);
			location = null;
		}
		return location;
	}

	/**
	 * Parses ListItems into Users directly, without parseUser, so the prefix-blanking rule does
	 * not apply. A NickName that is present but empty becomes the prefix plus the UserId read just
	 * before; a missing one leaves the name unset. One bad entry discards the whole list and
	 * returns null.
	 */
	public static ArrayList<User> parseFriend(JSONObject jsonObj) {

		ArrayList<User> friends = new ArrayList<User>();
		try {
			JSONArray jArray = jsonObj.getJSONArray("ListItems");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				User user = new User();
				if (!obj.isNull("UserId"))
					user.setUserId(obj.getInt("UserId"));
				if (!obj.isNull("HeadPortrait"))
					user.setImage(obj.getString("HeadPortrait"));
				if (!obj.isNull("NickName")) {
					user.setNickName(obj.getString("NickName"));
					if (user.getNickName() == null
							|| user.getNickName().length() == 0) {
						user.setNickName("用户" + user.getUserId());
					}
				}

				if (obj.isNull("Sex")) {

				} else {
					if (obj.getString("Sex").equals("") || obj.getString("Sex")
							.equals("0")) {
						user.setSex((byte) 0);
					} else {
						user.setSex((byte) 1);
					}
				}

				// This parser reads the key as Vip; parseUser reads it as VIP.
				if (!obj.isNull("Vip"))
					user.setVip(obj.getInt("Vip"));

				if (!obj.isNull("Signing"))
					user.setSigning(obj.getString("Signing"));

				if (!obj.isNull("Distance"))
					user.setDistanceStr(obj.getString("Distance"));

				if (!obj.isNull("IsFollowed") && obj.getInt("IsFollowed") == 1)
					user.setFollowed(true);
				else
					user.setFollowed(false);
				
				if (!obj.isNull("IsOnline") && obj.getInt("IsOnline") == 1)
					user.setOnline(true);
				else
					user.setOnline(false);
				
				if (!obj.isNull("PropImg"))
					user.setEquipmentUrl(obj.getString("PropImg"));
				
				// Action is parsed only when it is a JSON object. Its fields are optional, and a
				// failure inside is logged and leaves the user without an action rather than
				// dropping the user.
				if (!obj.isNull("Action")
						&& obj.get("Action") instanceof JSONObject) {
					try {
						UserAction ua = new UserAction();
						JSONObject jobj = obj.getJSONObject("Action");
						if (!jobj.isNull("TargetId"))
							ua.setTargetId(jobj.getInt("TargetId"));
						if (!jobj.isNull("TypeName"))
							ua.setTypeName(jobj.getString("TypeName"));
						if (!jobj.isNull("Type"))
							ua.setType(jobj.getInt("Type"));
						if (!jobj.isNull("Content"))
							ua.setContent(jobj.getString("Content"));
						if (!jobj.isNull("UpdateTime"))
							ua.setActionTime(jobj.getString("UpdateTime"));

						user.setUserAction(ua);
					} catch (Exception e) {
						LogUtil.d(TAG, "", e);
					}

				}

				friends.add(user);

			}
			return friends;
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		return null;
	}

	/**
	 * Parses the ans array of ads. tType, content, target and cType are required, and one bad ad
	 * returns null for the whole list. ShowUrl is optional; if it is incomplete, the fields read
	 * before the error stay set, the error is logged, and the ad is kept.
	 */
	public static ArrayList<AdvItem> parseAdv(JSONObject obj) {
		ArrayList<AdvItem> advList = new ArrayList<AdvItem>();
		try {

			JSONArray jArray = obj.getJSONArray("ans");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject advObj = jArray.getJSONObject(i);

				AdvItem item = new AdvItem();

				item.setActionType(advObj.getInt("tType"));
				item.setImageUrl(advObj.getString("content"));
				item.setTarget(advObj.getString("target"));
				item.setTargetType(advObj.getInt("cType"));
				try {
					if (!advObj.isNull("ShowUrl")) {
						JSONObject sObj = advObj.getJSONObject("ShowUrl");

						item.setShowUrl(sObj.getString("Url"));
						item.setWidth(sObj.getInt("X"));
						item.setHeight(sObj.getInt("Y"));
					}
				} catch (Exception e) {
					LogUtil.d("JsonPaser", "", e);
				}

				advList.add(item);
			}
			return advList;
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		return null;
	}

	/**
	 * Builds the startup configuration. Version data comes from parseClientVersion on the same
	 * object, which returns null on its own failure without stopping this method. Url and
	 * upFileUrl are required and trimmed; the rest is optional. StartShell, UpAudioList and
	 * TailorProp are JSON text inside strings and are parsed a second time. Any failure outside
	 * the inner try blocks returns null.
	 */
	public static SystemProperties parseSystemProperties(JSONObject obj) {
		SystemProperties p = null;
		try {
			p = new SystemProperties();
			ClientVersion version = JsonPaser.parseClientVersion(obj);
			p.setCurrentVersion(version);

			p.setApiUrl(obj.getString("Url").trim());
			p.setPortaitUpUrl(obj.getString("upFileUrl").trim());

			// This map only receives the Newflag_ keys that are present, and a non-integer value
			// is stored as 0. It is attached to the result at the very end.
			HashMap<String, Integer> newFlag = new HashMap<String, Integer>();
			if (!obj.isNull("Newflag_public")) {
				int flag = 0;
				try {
					flag = obj.getInt("Newflag_public");
				} catch (Exception e) {

				}
				newFlag.put("Newflag_public", flag);
			}
			if (!obj.isNull("RechargeScoreUrl")) {
				p.setRechargeScoreUrl(obj.getString("RechargeScoreUrl"));
			}

			if (!obj.isNull("Newflag_album")) {
				int flag = 0;
				try {
					flag = obj.getInt("Newflag_album");
				} catch (Exception e) {

				}
				newFlag.put("Newflag_album", flag);
			}
			if (!obj.isNull("Newflag_singer")) {
				int flag = 0;
				try {
					flag = obj.getInt("Newflag_singer");
				} catch (Exception e) {

				}
				newFlag.put("Newflag_singer", flag);
			}
			if (!obj.isNull("Newflag_hottop")) {
				int flag = 0;
				try {
					flag = obj.getInt("Newflag_hottop");
				} catch (Exception e) {

				}
				newFlag.put("Newflag_hottop", flag);
			}

			if (!obj.isNull("ImServer")) {
				p.setImServer(obj.getString("ImServer"));
			}

			// ExtRadios is kept both raw and parsed. parseExtRadios skips malformed entries
			// itself, so a bad entry does not fail this method.
			if (!obj.isNull("ExtRadios")) {
				String radioListStr = obj
						.getString("ExtRadios");
				p.setStrRadios(radioListStr);
				ArrayList<ExtRadios> extRadios = parseExtRadios(radioListStr);
				p.setExtRadios(extRadios);
			}
			
			if (!obj.isNull("StartShell")) {
				// StartShell={shells:[{backgroundColor:"...",imageUrl:"...",startTime:"...",expireTime:"..."},...]}
				JSONObject shellObj = new JSONObject(obj
						.getString("StartShell"));
				if (!shellObj.isNull("shells")) {
					JSONArray shellArray = shellObj.getJSONArray("shells");
					for (int i = 0; i < shellArray.length(); i++) {
						WelcomeImage image = new WelcomeImage();

						image.setBackGroundColor(shellArray.getJSONObject(i)
								.getString("backgroundColor"));
						image.setForeGroundImage(shellArray.getJSONObject(i)
								.getString("imageUrl"));
						image.setStartTime(shellArray.getJSONObject(i)
								.getString("startTime"));
						image.setEndTime(shellArray.getJSONObject(i)
								.getString("expireTime"));
						// The first shell becomes welcome image A, and each later one overwrites
						// B, so with three shells B ends up as the third.
						if (i == 0)
							p.setWelcomeImageA(image);
						else
							p.setWelcomeImageB(image);
					}

				}
			}

			if (!obj.isNull("UpAudioList")) {
				// {List:[{Url:"url1"},{Url:"url2"},{Url:"url3"},...]
				JSONObject shellObj = new JSONObject(obj
						.getString("UpAudioList"));
				if (!shellObj.isNull("List")) {
					JSONArray shellArray = shellObj.getJSONArray("List");
					ArrayList<String> urls = new ArrayList<String>();
					for (int i = 0; i < shellArray.length(); i++) {
						urls.add(shellArray.getJSONObject(i).getString("Url"));
					}
					p.setUploadUrls(urls);

				}
			}
			if (!obj.isNull("DomobID"))
				p.setDomobId(obj.getString("DomobID"));

			if (!obj.isNull("UiFbUrl"))
				p.setReportUrl(obj.getString("UiFbUrl"));

			// Without upAudioUrl, the first URL from UpAudioList is used, which depends on
			// UpAudioList having been parsed above. With neither key, the upload URL stays unset.
			if (!obj.isNull("upAudioUrl"))
				p.setUpAudioUrl(obj.getString("upAudioUrl"));
			else {
				if (p.getUploadUrls() != null && p.getUploadUrls().size() > 0)
					p.setUpAudioUrl(p.getUploadUrls().get(0));
			}

			if (!obj.isNull("DJ_Signature"))
				p.setSignature(obj.getString("DJ_Signature"));

			if (!obj.isNull("HomeFlushInterval"))
				p.setFirstpageRegreshtime(obj.getInt("HomeFlushInterval"));

			if (!obj.isNull("AdNoHitFlushInterval"))
				p.setYoulinadvRefreshtime(obj.getInt("AdNoHitFlushInterval"));

			if (!obj.isNull("WebUrl"))
				p.setWebUrl(obj.getString("WebUrl"));

			// Every TailorProp List entry needs Flag, PropId, ZipUrl and LPT, and PropId is cast
			// to short. An empty List leaves the animation list unset.
			if (!obj.isNull("TailorProp")) {
				JSONObject animObj = new JSONObject(obj
						.getString("TailorProp"));
				if (!animObj.isNull("List")) {
					JSONArray animList = animObj.getJSONArray("List");
					if (animList != null && animList.length() > 0) {
						ArrayList<VipAnim> animLst = new ArrayList<VipAnim>();
						for (int i = 0; i < animList.length(); i++) {
							JSONObject animO = animList.getJSONObject(i);
							VipAnim anim = new VipAnim();
							anim.setActionType(animO.getInt("Flag"));
							anim.setPropId((short)animO.getInt("PropId"));
							anim.setUrl(animO.getString("ZipUrl"));
							anim.setLpt(animO.getLong("LPT"));
							animLst.add(anim);
						}
						p.setAnimList(animLst);
					}
				}
			}

			p.setNewFlag(newFlag);
		} catch (Exception e) {
			LogUtil.e("", "", e);

			p = null;
		}

		return p;
	}

	/**
	 * Parses entries separated by ';', each of the form "name,type,flag[,images]". For
	 * "Rock,3,1,a.png|b.png;Pop,2,0" this gives Rock with type 3, flag 1 and image a.png, then Pop
	 * with type 2, flag 0 and no image. An entry with fewer than three fields, or a non-numeric
	 * number, is skipped silently. Null input throws, which is why parseSystemProperties checks
	 * isNull first.
	 */
	public static ArrayList<ExtRadios> parseExtRadios(String strRadios) {
		ArrayList<ExtRadios> extRadios = new ArrayList<ExtRadios>();
		String[] radios = strRadios.split(";");
		for (int i = 0; i < radios.length; i++) {
			try {
				String[] radioStr = radios[i].split(",");
				ExtRadios radio = new ExtRadios();
				radio.setRadioName(radioStr[0]);
				radio.setNewFlag(Integer.parseInt(radioStr[2]));
				radio.setRadioType(Integer.parseInt(radioStr[1]));
				if (radioStr.length > 3)
					radio.setImageUrl(radioStr[3].split("\\|")[0]);
				extRadios.add(radio);
			} catch (Exception e) {
			}
		}
		return extRadios;
	}

	/**
	 * Parses the List of activity entries, with every key optional. An empty list returns an empty
	 * list, and a failure part way returns the entries parsed so far rather than null.
	 */
	public static ArrayList<Dynamic> parseDynamic(JSONObject retObj) {
		ArrayList<Dynamic> dynamics = new ArrayList<Dynamic>();

		try {
			JSONArray list = retObj.getJSONArray("List");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					Dynamic dynamic = new Dynamic();
					if (!obj.isNull("ActionId"))
						dynamic.setActionId(obj.getInt("ActionId"));
					if (!obj.isNull("ActionTime"))
						dynamic.setActionTime(obj.getString("ActionTime"));
					if (!obj.isNull("ToImgUrl"))
						dynamic.setToImageUrl(obj.getString("ToImgUrl"));
					if (!obj.isNull("HeadPortrait"))
						dynamic.setHeadProtrail(obj.getString("HeadPortrait"));
					if (!obj.isNull("NickName"))
						dynamic.setUserName(obj.getString("NickName"));
					if (!obj.isNull("UserSex"))
						dynamic.setSex(obj.getString("UserSex"));

					if (!obj.isNull("TargetType"))
						dynamic.setActionType(obj.getInt("TargetType"));
					if (!obj.isNull("TypeName"))
						dynamic.setActionName(obj.getString("TypeName"));

					if (!obj.isNull("Content")) {
						String msg = obj.getString("Content");
						// Bracketed tokens are looked up in the application's emotion map and
						// replaced by their mapped text; tokens not in the map stay as they are.
						// The matcher scans the original text while msg is rewritten, and replace
						// swaps every occurrence at once. So in "a[x]b[x]" the first match
						// replaces both, and the second is skipped because msg no longer contains
						// "[x]".
						Pattern pattern = Pattern.compile("\\[([\\s\\S]+?)\\]");
						Matcher matcher = pattern.matcher(msg);
						while (matcher.find()) {
							String find = matcher.group();
							if (LhbApplication.getInstance().getEmotionMap() != null
									&& msg.contains(find)
									&& LhbApplication.getInstance()
										.getEmotionMap().containsKey(find)) {
								msg = msg.replace(find,
										LhbApplication.getInstance()
												.getEmotionMap().get(find));
							}
						}
						dynamic.setActionDesc(msg);
					}

					if (!obj.isNull("ToTitle"))
						dynamic.setToTitle(obj.getString("ToTitle"));
					if (!obj.isNull("ToSubTitle"))
						dynamic.setToSunTitle(obj.getString("ToSubTitle"));

					if (!obj.isNull("ToId"))
						dynamic.setToId(obj.getInt("ToId"));
					// ToUserSex is read as an int and stored as its decimal string, while UserSex
					// above is taken as a string.
					if (!obj.isNull("ToUserSex"))
						dynamic.setToUserSex(String.valueOf(obj
								.getInt("ToUserSex")));

					if (!obj.isNull("ToType"))
						dynamic.setToType(obj.getInt("ToType"));

					if (!obj.isNull("Distance"))
						dynamic.setDistance(obj.getString("Distance"));

					if (!obj.isNull("IsFollowed")
							&& obj.getInt("IsFollowed") == 1)
						dynamic.setIsFollowed(true);
					else
						dynamic.setIsFollowed(false);
					if (!obj.isNull("UserId"))
						dynamic.setUserId(obj.getInt("UserId"));
					if (!obj.isNull("IsOnline") && obj.getInt("IsOnline") == 1){
						dynamic.setOnline(true);
					}else{
						dynamic.setOnline(false);
					}
						
					if (!obj.isNull("ToIsOnline") && obj.getInt("ToIsOnline") == 1){
						dynamic.setToIsOnline(true);
					}else{
						dynamic.setToIsOnline(false);
					}
					if (!obj.isNull("VIP")){
						dynamic.setVip(obj.getInt("VIP"));
					}
					if (!obj.isNull("PropImg")){
						dynamic.setPropImg(obj.getString("PropImg"));
					}
					dynamics.add(dynamic);
				}
				return dynamics;
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return dynamics;
	}
	
	/**
	 * Works like parseDynamic but reads Type instead of TargetType and keeps Content without
	 * emotion replacement. UserSex must be an integer here; a non-numeric value ends parsing and
	 * returns the entries already added.
	 */
	public static ArrayList<Dynamic> parseUserDynamic(JSONObject retObj) {
		ArrayList<Dynamic> dynamics = new ArrayList<Dynamic>();

		try {
			JSONArray list = retObj.getJSONArray("List");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					Dynamic dynamic = new Dynamic();
					if (!obj.isNull("ActionId"))
						dynamic.setActionId(obj.getInt("ActionId"));
					if (!obj.isNull("ActionTime"))
						dynamic.setActionTime(obj.getString("ActionTime"));
					if (!obj.isNull("HeadPortrait"))
						dynamic.setHeadProtrail(obj.getString("HeadPortrait"));
					if (!obj.isNull("NickName"))
						dynamic.setUserName(obj.getString("NickName"));
					
					if (!obj.isNull("Type")){
						dynamic.setActionType(obj.getInt("Type"));
					}
					if (!obj.isNull("TypeName")){
						dynamic.setActionName(obj.getString("TypeName"));
					}
					if (!obj.isNull("Content")){
						dynamic.setActionDesc(obj.getString("Content"));
					}
					 
					
					if (!obj.isNull("UserSex"))
						dynamic.setSex(String.valueOf(obj
								.getInt("UserSex")));

					if (!obj.isNull("UserId"))
						dynamic.setUserId(obj.getInt("UserId"));

					if (!obj.isNull("IsOnline") && obj.getInt("IsOnline") == 1){
						dynamic.setOnline(true);
					}else{
						dynamic.setOnline(false);
					}
					if (!obj.isNull("VIP")){
						dynamic.setVip(obj.getInt("VIP"));
					}
					
					dynamics.add(dynamic);
				}
				return dynamics;
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return dynamics;
	}

	/**
	 * Parses ListItems into Honour records with every key optional. A failure returns the honours
	 * parsed so far.
	 */
	public static ArrayList<Honour> parseHonour(JSONObject retObj) {
		ArrayList<Honour> honourList = new ArrayList<Honour>();

		try {
			JSONArray list = retObj.getJSONArray("ListItems");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					Honour honour = new Honour();
					if (!obj.isNull("HonourIcon"))
						honour.setImageUrl(obj.getString("HonourIcon"));
					if (!obj.isNull("HonourTitle"))
						honour.setHonourTitle(obj.getString("HonourTitle"));
					if (!obj.isNull("State"))
						honour.setState(obj.getInt("State"));
					if (!obj.isNull("Desc"))
						honour.setDesc(obj.getString("Desc"));
					if (!obj.isNull("HonourId"))
						honour.setHonourId(obj.getInt("HonourId"));
					if (!obj.isNull("UpdateTime"))
						honour.setHonourTime(obj.getString("UpdateTime"));
					honourList.add(honour);
				}
				return honourList;
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return honourList;
	}

	/**
	 * Parses the List of login options with every key optional. A failure returns the options
	 * parsed so far, and an empty List gives an empty result.
	 */
	public static ArrayList<Login> parseLogin(JSONObject retObj) {
		ArrayList<Login> login = new ArrayList<Login>();

		try {
			JSONArray list = retObj.getJSONArray("List");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					Login l = new Login();
					if (!obj.isNull("ImageUrl"))
						l.setLogoUrl(obj.getString("ImageUrl"));
					if (!obj.isNull("Name"))
						l.setTitle(obj.getString("Name"));
					if (!obj.isNull("TargetUrl"))
						l.setTargetUrl(obj.getString("TargetUrl"));

					login.add(l);
				}
				return login;
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return login;
	}

	public static ArrayList<Account> parseAccount(JSONObject retObj) {
		ArrayList<Account> accountList = new ArrayList<Account>();

		try {
			JSONArray list = retObj.getJSONArray("List");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					Account a = new Account();
					if (!obj.isNull("OID"))
						a.setoId(obj.getString("OID"));
					if (!obj.isNull("TPId"))
						a.setTpType(obj.getInt("TPId"));
					if (!obj.isNull("ETime"))
						a.seteTime(obj.getString("ETime"));
					// TPId above also goes to setTpType, so when both keys are present the later
					// TPType value is the one kept: TPId 4 and TPType 2 leave 2.
					if (!obj.isNull("TPType"))
						a.setTpType(obj.getInt("TPType"));
					if (!obj.isNull("AToken"))
						 a.setaToken(obj.getString("AToken"));
					if (!obj.isNull("BType"))
						a.setbType(obj.getInt("BType"));

					accountList.add(a);
				}
				return accountList;
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return accountList;
	}

	/**
	 * Reads live session settings with every key optional. Most numbers are parsed from their
	 * string form; RkHis and RkWeek use getInt. A non-numeric value in any of them makes the whole
	 * result null.
	 */
	public static Live parseLiveInfo(JSONObject obj) {
		Live info = new Live();
		try {
			if (!obj.isNull("LiveId"))
				info.setLiveId(Integer.valueOf(obj.getString("LiveId")));
			if (!obj.isNull("LiveIp"))
				info.setServerAddr(obj.getString("LiveIp"));
			if (!obj.isNull("LivePort"))
				info.setServerPort(Integer.valueOf(obj.getString("LivePort")));

			if (!obj.isNull("LinePort"))
				info.setLinePort(Integer.valueOf(obj.getString("LinePort")));

			if (!obj.isNull("AudienceLimit"))
				info.setAudienceLimit(Integer.valueOf(obj
						.getString("AudienceLimit")));

			if (!obj.isNull("LiveTimeLimit"))
				info.setLiveLimitSecs(Integer.valueOf(obj
						.getString("LiveTimeLimit")));

			// 直播消息字符长度限制
			if (!obj.isNull("MsgLength")) {
				info.setMsgLength(Integer.valueOf(obj.getString("MsgLength")));
			}

			// 直播间隔时间
			if (!obj.isNull("MsgInterval")) {
				info.setMsgInterval(Integer.parseInt(obj
						.getString("MsgInterval")));
			}
			// 棒读的次数和秒数
			if (!obj.isNull("MsgTotalTimes")) {
				info.setMsgTotalTimes(Integer.parseInt(obj
						.getString("MsgTotalTimes")));
			}
			if (!obj.isNull("MsgStartSec")) {
				info.setMsgStartSec(Integer.parseInt(obj
						.getString("MsgStartSec")));
			}
			// 最小值要求
			if (!obj.isNull("MinRockSecond")) {
				info.setMinRockSecond(Integer.parseInt(obj
						.getString("MinRockSecond")));
			}

			if (!obj.isNull("MinRockAudiences")) {
				info.setMinRockAudiences(Integer.parseInt(obj
						.getString("MinRockAudiences")));
			}
			// 频榜
			if (!obj.isNull("RkHis")) {
				info.setRockHis(obj.getInt("RkHis"));
			}
			if (!obj.isNull("RkWeek")) {
				info.setRockWeek(obj.getInt("RkWeek"));
			}
			// 进入直播间显示的消息
			if (!obj.isNull("PropWelcome")) {
				info.setPropWelcome(obj.getString("PropWelcome"));
			}

		} catch (Exception e) {
			LogUtil.d(JsonPaser.class.getName(),
					"parse liveinfo error: obj=" + obj.toString());
			LogUtil.e("", "", e);
			info = null;
		}
		return info;
	}

	/**
	 * Parses ranking entries, all keys optional. IsOnline 1 gives online 1, and anything else
	 * gives 0. VIP has its own try, so a bad value only skips the VIP flag; other numeric failures
	 * skip the whole entry.
	 */
	public static ArrayList<TopRadio> parseTopRadio(JSONArray radioList) {
		ArrayList<TopRadio> infoList = new ArrayList<TopRadio>();
		for (int i = 0; i < radioList.length(); i++) {

			try {
				JSONObject radioObj = (JSONObject) radioList.get(i);
				TopRadio tp = new TopRadio();
				if (!radioObj.isNull("RadioId")) {
					tp.setRadioId(Integer.valueOf(radioObj.getString("RadioId")));
				}
				if (!radioObj.isNull("BigImgUrl")) {
					tp.setBigImage(radioObj.getString("BigImgUrl"));
				}
				if (!radioObj.isNull("SmallImgUrl")) {
					tp.setSmallImage(radioObj.getString("SmallImgUrl"));
				}
				if (!radioObj.isNull("UserId")) {
					tp.setUserId(Integer.valueOf(radioObj.getString("UserId")));
				}
				if (!radioObj.isNull("Val1")) {
					tp.setValue1(radioObj.getString("Val1"));
				}
				if (!radioObj.isNull("Val2")) {
					tp.setValue2(radioObj.getString("Val2"));
				}
				if (!radioObj.isNull("Val3")) {
					tp.setValue3(radioObj.getString("Val3"));
				}
				if (!radioObj.isNull("Icon1")) {
					tp.setImage1(radioObj.getString("Icon1"));
				}
				if (!radioObj.isNull("Icon2")) {
					tp.setImage2(radioObj.getString("Icon2"));
				}
				if (!radioObj.isNull("IsOnline") && radioObj.getInt("IsOnline") == 1){
					tp.setOnline(1);
				}else{
					tp.setOnline(0);
				}
				try{
					if (!radioObj.isNull("VIP")){
						tp.setVip(Integer.valueOf(radioObj.getString("VIP")));
					}
				} catch (Exception e) {
					LogUtil.d(TAG, "", e);
				}

				infoList.add(tp);
			} catch (Exception e) {
				LogUtil.d(JsonPaser.class.getName(),
						"parse radio list error: index=" + i + "obj="
								+ radioList.toString());

				LogUtil.e("", "", e);
				continue;
			}
		}
		return infoList;
	}
	
	/**
	 * Each entry holds two radios: keys starting Mr or M fill radio1, and keys starting Cr or C
	 * fill radio2. PN, ST, State, Flower and Desc belong to the pair itself. Only State 100 sets
	 * finished; other states leave the default.
	 */
	public static ArrayList<PKRadios> parseTopPKRadio(JSONArray radioList) {
		ArrayList<PKRadios> infoList = new ArrayList<PKRadios>();
		for (int i = 0; i < radioList.length(); i++) {

			try {
				JSONObject radioObj = (JSONObject) radioList.get(i);
				PKRadios tp = new PKRadios();
				if (!radioObj.isNull("PN")) {
					tp.setPlayerNum(radioObj.getInt("PN"));
				}
				if (!radioObj.isNull("ST")) {
					tp.setStartTime(radioObj.getString("ST"));
				}
				if (!radioObj.isNull("State") && radioObj.getInt("State") == 100){
					tp.setFinished(true);
				}
				if (!radioObj.isNull("Flower")) {
					tp.setFlower(radioObj.getInt("Flower"));
				}
				if (!radioObj.isNull("Desc")) {
					tp.setDesc(radioObj.getString("Desc"));
				}
				
				PKRadio r1 = new PKRadio();
				if (!radioObj.isNull("MrId")){
					r1.setRadioId(radioObj.getInt("MrId"));
				}
				if (!radioObj.isNull("MrTitle")){
					r1.setTitle(radioObj.getString("MrTitle"));
				}
				if (!radioObj.isNull("MrImg")){
					r1.setImage(radioObj.getString("MrImg"));
				}
				if (!radioObj.isNull("MBet")){
					r1.setBet(radioObj.getInt("MBet"));
				}
				if (!radioObj.isNull("MScore")){
					r1.setScore(radioObj.getInt("MScore"));
				}
				tp.setRadio1(r1);
				PKRadio r2 = new PKRadio();
				if (!radioObj.isNull("CrId")){
					r2.setRadioId(radioObj.getInt("CrId"));
				}
				if (!radioObj.isNull("CrTitle")){
					r2.setTitle(radioObj.getString("CrTitle"));
				}
				if (!radioObj.isNull("CrImg")){
					r2.setImage(radioObj.getString("CrImg"));
				}
				if (!radioObj.isNull("CBet")){
					r2.setBet(radioObj.getInt("CBet"));
				}
				if (!radioObj.isNull("CScore")){
					r2.setScore(radioObj.getInt("CScore"));
				}
				tp.setRadio2(r2);
				infoList.add(tp);
			} catch (Exception e) {
				LogUtil.d(JsonPaser.class.getName(),
						"parse radio list error: index=" + i + "obj="
								+ radioList.toString());

				LogUtil.e("", "", e);
				continue;
			}
		}
		return infoList;
	}

	/**
	 * TypeId, TypeName and TargetType are required, with the numeric ones parsed from strings. A
	 * bad entry is logged and skipped.
	 */
	public static ArrayList<HotRadio> parseTopRadioMenu(JSONArray radioList) {
		ArrayList<HotRadio> infoList = new ArrayList<HotRadio>();
		for (int i = 0; i < radioList.length(); i++) {
			HotRadio info = new HotRadio();
			try {
				JSONObject radioObj = (JSONObject) radioList.get(i);
				info.setTypeId(Integer.valueOf(radioObj.getString("TypeId")));
				info.setRadioTitle(radioObj.getString("TypeName"));
				info.setTargetType(Integer.valueOf(radioObj
						.getString("TargetType")));
				infoList.add(info);
			} catch (Exception e) {
				LogUtil.d(JsonPaser.class.getName(),
						"parseTopRadioMenu error: index=" + i + "obj="
								+ radioList.toString());

				LogUtil.e("", "", e);
				continue;
			}
		}
		return infoList;
	}

	/**
	 * Turns module entries into maps keyed by their JSON names, storing only the keys that are
	 * present; Icon and Type become Integers. Content becomes a list of RadioItem under "Content",
	 * and an empty Content array adds no key. A failure anywhere in a module, including in one of
	 * its items, skips the whole module.
	 */
	public static ArrayList<HashMap<String, Object>> parseModuleList(
			JSONArray radioList) {
		ArrayList<HashMap<String, Object>> infoList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < radioList.length(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			try {
				JSONObject radioObj = (JSONObject) radioList.get(i);
				if (!radioObj.isNull("Icon"))
					map.put("Icon", Integer.valueOf(radioObj.getString("Icon")));
				if (!radioObj.isNull("Text"))
					map.put("Text", radioObj.getString("Text"));

				if (!radioObj.isNull("Target"))
					map.put("Target", radioObj.getString("Target"));
				if (!radioObj.isNull("TargetParam"))
					map.put("TargetParam", radioObj.getString("TargetParam"));
				if (!radioObj.isNull("FontColor"))
					map.put("FontColor", radioObj.getString("FontColor"));
				if (!radioObj.isNull("BackgroundColor"))
					map.put("BackgroundColor",
							radioObj.getString("BackgroundColor"));

				if (!radioObj.isNull("Type"))
					map.put("Type", Integer.valueOf(radioObj.getString("Type")));
				if (!radioObj.isNull("Content")) {
					JSONArray array = radioObj.getJSONArray("Content");
					if (array != null && array.length() > 0) {
						ArrayList<RadioItem> itemList = new ArrayList<RadioItem>();
						for (int j = 0; j < array.length(); j++) {
							JSONObject obj = array.getJSONObject(j);
							RadioItem item = new RadioItem();
							if (!obj.isNull("ImageUrl"))
								item.setImageUrl(obj.getString("ImageUrl"));
							if (!obj.isNull("Title"))
								item.setTitle(obj.getString("Title"));
							// Highlight and Flicker are parsed from strings, and any nonzero
							// number turns them on, so "2" counts as true.
							if (!obj.isNull("Highlight")) {
								int Highlight = Integer.valueOf(obj
										.getString("Highlight"));
								item.setHighlight(Highlight != 0);
							}

							if (!obj.isNull("Flicker")) {
								int Flicker = Integer.valueOf(obj
										.getString("Flicker"));
								item.setFlicker(Flicker != 0);
							}

							if (!obj.isNull("Target"))
								item.setDestination(obj.getString("Target"));
							if (!obj.isNull("TargetParam")){
								String targetParam = obj.getString("TargetParam");
								item.setParams(targetParam);
								// TargetParam is stored raw and also tried as JSON; if it is not
								// JSON, that is only logged and the item is kept. When it holds
								// PN, a PKRadios is built from the same keys parseTopPKRadio
								// reads.
								try {
									JSONObject json = new JSONObject(targetParam);
									
									if (!json.isNull("IsLive"))
										item.setLive(json.getInt("IsLive"));
									
									if (!json.isNull("PN")) {
										
										PKRadios tp = new PKRadios();
										tp.setPlayerNum(json.getInt("PN"));
										if (!json.isNull("ST")) {
											tp.setStartTime(json.getString("ST"));
										}
										if (!json.isNull("State") && json.getInt("State") == 100){
											tp.setFinished(true);
										}
										if (!json.isNull("Flower")) {
											tp.setFlower(json.getInt("Flower"));
										}
										if (!json.isNull("Desc")) {
											tp.setDesc(json.getString("Desc"));
										}
										
										PKRadio r1 = new PKRadio();
										if (!json.isNull("MrId")){
											r1.setRadioId(json.getInt("MrId"));
										}
										if (!json.isNull("MrTitle")){
											r1.setTitle(json.getString("MrTitle"));
										}
										if (!json.isNull("MrImg")){
											r1.setImage(json.getString("MrImg"));
										}
										if (!json.isNull("MBet")){
											r1.setBet(json.getInt("MBet"));
										}
										if (!json.isNull("MScore")){
											r1.setScore(json.getInt("MScore"));
										}
										tp.setRadio1(r1);
										PKRadio r2 = new PKRadio();
										if (!json.isNull("CrId")){
											r2.setRadioId(json.getInt("CrId"));
										}
										if (!json.isNull("CrTitle")){
											r2.setTitle(json.getString("CrTitle"));
										}
										if (!json.isNull("CrImg")){
											r2.setImage(json.getString("CrImg"));
										}
										if (!json.isNull("CBet")){
											r2.setBet(json.getInt("CBet"));
										}
										if (!json.isNull("CScore")){
											r2.setScore(json.getInt("CScore"));
										}
										tp.setRadio2(r2);
										
										item.setPKRadios(tp);
									}
									
								} catch (Exception e) {
									LogUtil.d(TAG, "", e);
								}
							}

							if (!obj.isNull("Icon1"))
								item.setHotIcon(Integer.valueOf(obj
										.getString("Icon1")));
							if (!obj.isNull("Value1"))
								item.setHotCount(obj.getString("Value1"));
							if (!obj.isNull("Icon2"))
								item.setLocationIcon(Integer.valueOf(obj
										.getString("Icon2")));
							if (!obj.isNull("Value2"))
								item.setDistance(obj.getString("Value2"));
							if (!obj.isNull("VIP")){
								item.setVip(Integer.valueOf(obj
										.getString("VIP")));
							}
							// Only SimplifyDisplay exactly 1 sets the simple flag; other values
							// leave the default.
							if (!obj.isNull("SimplifyDisplay") && Integer.valueOf(obj
									.getString("SimplifyDisplay")) == 1){
								item.setSimple(true);
							}
								
							itemList.add(item);
						}
						map.put("Content", itemList);
					}
				}
				infoList.add(map);
			} catch (Exception e) {
				LogUtil.d(JsonPaser.class.getName(),
						"parse radio list error: index=" + i + "obj="
								+ radioList.toString());

				LogUtil.e("", "", e);
				continue;
			}
		}
		return infoList;
	}

	/**
	 * Task-list version of parseModuleList: Icon becomes a resource from
	 * LhbConstant.TASK_UNFINISHED, and Height is added. There is no Content list. A non-numeric
	 * Type or Height skips the whole entry, whereas a bad Icon only leaves that key out.
	 */
	public static ArrayList<HashMap<String, Object>> parseTaskList(
			JSONArray radioList) {
		ArrayList<HashMap<String, Object>> infoList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < radioList.length(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			try {
				JSONObject radioObj = (JSONObject) radioList.get(i);
				if (!radioObj.isNull("Icon")) {
					try {
						int icon = Integer.valueOf(radioObj.getString("Icon"));
						// Icon n maps to index n - 1. Values from 1 up to the array length are
						// used as given; anything else falls back to 1, the first entry. A
						// non-numeric icon leaves the "Icon" key absent.
						if (icon <= 0
								|| icon > LhbConstant.TASK_UNFINISHED.length) {
							icon = 1;
						}
						map.put("Icon",
								LhbConstant.TASK_UNFINISHED[icon - 1]);
					} catch (Exception e) {
						LogUtil.d(TAG, "", e);
					}
				}

				if (!radioObj.isNull("Text"))
					map.put("Text", radioObj.getString("Text"));
				// get keeps Target in its JSON type, where parseModuleList always stores it as a
				// string.
				if (!radioObj.isNull("Target"))
					map.put("Target", radioObj.get("Target"));
				if (!radioObj.isNull("TargetParam"))
					map.put("TargetParam", radioObj.getString("TargetParam"));
				if (!radioObj.isNull("FontColor"))
					map.put("FontColor", radioObj.getString("FontColor"));
				if (!radioObj.isNull("BackgroundColor"))
					map.put("BackgroundColor",
							radioObj.getString("BackgroundColor"));
				if (!radioObj.isNull("Type"))
					map.put("Type", Integer.valueOf(radioObj.getString("Type")));
				if (!radioObj.isNull("Height"))
					map.put("Height",
							Integer.valueOf(radioObj.getString("Height")));

				infoList.add(map);
			} catch (Exception e) {
				LogUtil.d(JsonPaser.class.getName(),
						"parse radio list error: index=" + i + "obj="
								+ radioList.toString());

				LogUtil.e("", "", e);
				continue;
			}
		}
		return infoList;
	}

	/**
	 * Parses a raw response string. An exId key marks a server error and becomes an LhbException
	 * carrying exId and exDesc; that is the only exception this method lets through. Otherwise an
	 * optional ShowUrl asks the application to show a web dialog before the object is returned.
	 * Malformed JSON returns null.
	 */
	public static JSONObject parstStringToJSON(String retStr)
			throws LhbException {

		try {
			JSONObject object = new JSONObject(retStr);
			// If exId is present but not numeric, or exDesc is missing, the resulting error is not
			// an LhbException. It is caught by the general handler below, and the method returns
			// null instead of throwing.
			if (!object.isNull("exId")) {
				int exid = Integer.valueOf(object.getString("exId"));
				String desc = object.getString("exDesc");
				throw new LhbException(exid, desc);
			} else {
				try{
				if (!object.isNull("ShowUrl")) {
					JSONObject obj = object.getJSONObject("ShowUrl");
					int x = obj.getInt("X");
					int y = obj.getInt("Y");
					String url = obj.getString("Url");
					
					LhbApplication.getInstance().showWebViewDialog(url, x, y);
				}
				}catch(Exception e){
					LogUtil.d(TAG, "", e);
				}
			}
			return object;
		} catch (LhbException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		return null;
	}

	/**
	 * Maps radio actions for display, storing only the keys that are present. ActionTime is
	 * converted with TimeUtil.parseTime, At is kept as the raw JSONArray, and Sex becomes an icon
	 * resource: 0 gives the male drawable and any other integer the female one.
	 */
	public static ArrayList<HashMap<String, Object>> parseRadioActionList(
			JSONArray radioList) {
		ArrayList<HashMap<String, Object>> infoList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < radioList.length(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			try {
				JSONObject radioObj = (JSONObject) radioList.get(i);
				if (!radioObj.isNull("ActionName"))
					map.put("ActionName", radioObj.getString("ActionName"));
				if (!radioObj.isNull("ActionType")) {
					map.put("ActionType", radioObj.getInt("ActionType"));
				}
				if (!radioObj.isNull("HeadPortrait")) {
					map.put("HeadPortrait", radioObj.get("HeadPortrait"));
				}
				if (!radioObj.isNull("ActionTime")) {
					map.put("ActionTime",
							TimeUtil.parseTime(radioObj.getString("ActionTime")));
				}
				if (!radioObj.isNull("NickName")) {
					map.put("NickName", radioObj.getString("NickName"));
				}
				if (!radioObj.isNull("UserId")) {
					map.put("UserId", radioObj.getInt("UserId"));
				}
				if (!radioObj.isNull("Content")) {
					map.put("Content", radioObj.getString("Content"));
				}
				if (!radioObj.isNull("ActionId")) {
					map.put("ActionId", radioObj.getInt("ActionId"));
				}
				if (!radioObj.isNull("Sex")) {
					int sex = radioObj.getInt("Sex");
					if (sex == 0){
						map.put("Sex", R.drawable.male);
					}else{
						map.put("Sex", R.drawable.female);
					}
				}
				if (!radioObj.isNull("At")){
					JSONArray obj = radioObj.getJSONArray("At");
					map.put("At", obj);
				}
				infoList.add(map);
			} catch (Exception e) {
				LogUtil.d(JsonPaser.class.getName(),
						"parse radio list error: index=" + i + "obj="
								+ radioList.toString());

				LogUtil.e("", "", e);
				continue;
			}
		}
		return infoList;
	}

	/**
	 * Reads comments whose keys are lower-case. One MessageParser is created per call and shared
	 * by all entries. commentusersex is stored twice: raw under its own key, and as an icon
	 * resource under Sex.
	 */
	public static ArrayList<HashMap<String, Object>> parseRadioCommentList(
			JSONArray radioList) {
		ArrayList<HashMap<String, Object>> infoList = new ArrayList<HashMap<String, Object>>();
		MessageParser mParser = new MessageParser(LhbApplication.getInstance());
		for (int i = 0; i < radioList.length(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			try {
				JSONObject radioObj = (JSONObject) radioList.get(i);
				if (!radioObj.isNull("commentid"))
					map.put("commentid", radioObj.getInt("commentid"));
				if (!radioObj.isNull("commentuserid")) {
					map.put("commentuserid", radioObj.getInt("commentuserid"));
				}
				if (!radioObj.isNull("createtime")) {
					map.put("createtime",
							TimeUtil.parseTime(radioObj.getString("createtime")));
				}
				if (!radioObj.isNull("commentusernickname")) {
					map.put("commentusernickname", radioObj.getString("commentusernickname"));
				}
				if (!radioObj.isNull("commentusersex")) {
					map.put("commentusersex", radioObj.getInt("commentusersex"));
				}
				// msg gets the same emotion-token replacement as parseDynamic and then goes
				// through parseHtmlMessage. Only the first at entry is kept, as atUserId (a
				// string) and atNickname. An at entry missing userid or nickname drops the whole
				// comment.
				if (!radioObj.isNull("comment")) {
					JSONObject json = radioObj.getJSONObject("comment");
					if (!json.isNull("msg"))
						
					{	String msg = json.getString("msg");
						Pattern pattern = Pattern.compile("\\[([\\s\\S]+?)\\]");
						Matcher matcher = pattern.matcher(msg);
						while (matcher.find()) {
							String find = matcher.group();
							if (LhbApplication.getInstance().getEmotionMap() != null
									&& msg.contains(find)
									&& LhbApplication.getInstance().getEmotionMap().containsKey(find)) {
								msg = msg.replace(find,
										LhbApplication.getInstance().getEmotionMap().get(find));
							}
						}
						map.put("Content", mParser.parseHtmlMessage(msg));
					}
					if (!json.isNull("at")) {
						JSONArray array = json.getJSONArray("at");
						if (array.length() > 0){
							map.put("atUserId",
									String.valueOf(array.getJSONObject(0).getInt("userid")));
							map.put("atNickname",
									array.getJSONObject(0).getString("nickname"));
						}
					}
				}
				if (!radioObj.isNull("headportrait")) {
					map.put("headportrait", radioObj.getString("headportrait"));
				}
				if (!radioObj.isNull("commentusersex")) {
					int sex = radioObj.getInt("commentusersex");
					if (sex == 0){
						map.put("Sex", R.drawable.male);
					}else{
						map.put("Sex", R.drawable.female);
					}
				}
				infoList.add(map);
			} catch (Exception e) {
				LogUtil.d(JsonPaser.class.getName(),
						"parse radio list error: index=" + i + "obj="
								+ radioList.toString());

				LogUtil.e("", "", e);
				continue;
			}
		}
		return infoList;
	}

	/**
	 * Reads comments with capitalised keys and stores most of them under the lower-case names
	 * parseRadioCommentList uses. CreateTime is kept raw, and Msg gets emotion replacement but not
	 * parseHtmlMessage. online and propImg are added, holding the string "gone" when there is
	 * nothing to show.
	 */
	public static ArrayList<HashMap<String, Object>> parseRadioComments(
			JSONArray radioList) {
		ArrayList<HashMap<String, Object>> infoList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < radioList.length(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			try {
				JSONObject radioObj = (JSONObject) radioList.get(i);
				if (!radioObj.isNull("CommentId"))
					map.put("commentid", radioObj.getInt("CommentId"));
				if (!radioObj.isNull("UserId")) {
					map.put("commentuserid", radioObj.getInt("UserId"));
				}
				if (!radioObj.isNull("CreateTime")) {
					map.put("createtime",radioObj.getString("CreateTime"));

				}
				if (!radioObj.isNull("NickName")) {
					map.put("commentusernickname", radioObj.getString("NickName"));
				}
				if (!radioObj.isNull("UserSex")) {
					map.put("commentusersex", radioObj.getInt("UserSex"));
				}
				// IsOnline is parsed from its string form. Only 1 gives the online drawable; any
				// other number gives "gone", and a non-number drops the comment.
				if (!radioObj.isNull("IsOnline")) {
					int isOnline = Integer.valueOf(radioObj
							.getString("IsOnline"));
					if (isOnline == 1)
						map.put("online", R.drawable.online);
					else
						map.put("online", "gone");
				}
				if (!radioObj.isNull("Comment")) {
					JSONObject json = radioObj.getJSONObject("Comment");
					if (!json.isNull("Msg")){
						String msg = json.getString("Msg");
						Pattern pattern = Pattern.compile("\\[([\\s\\S]+?)\\]");
						Matcher matcher = pattern.matcher(msg);
						while (matcher.find()) {
							String find = matcher.group();
							if (LhbApplication.getInstance().getEmotionMap() != null
									&& msg.contains(find)
									&& LhbApplication.getInstance().getEmotionMap().containsKey(find)) {
								msg = msg.replace(find,
										LhbApplication.getInstance().getEmotionMap().get(find));
							}
						}
						map.put("Content", msg);
					}
					
					if (!json.isNull("At")) {
						JSONArray array = json.getJSONArray("At");
						if (array.length() > 0){
							map.put("atUserId",
									String.valueOf(array.getJSONObject(0).getInt("AtUserId")));
							map.put("atNickname",
									array.getJSONObject(0).getString("AtNickName"));
						}
					}
				}
				if (!radioObj.isNull("HeadPortrait")) {
					map.put("headportrait", radioObj.getString("HeadPortrait"));
				}
				if (!radioObj.isNull("UserSex")) {
					int sex = Integer.valueOf(radioObj.getString("UserSex"));
					if (sex == 0){
						map.put("Sex", R.drawable.male);
					}else{
						map.put("Sex", R.drawable.female);
					}
				}
				// propImg is "gone" both when PropImg is missing and when it is an empty string.
				if (!radioObj.isNull("PropImg") && radioObj.getString("PropImg").length()>0) {
					map.put("propImg", radioObj.getString("PropImg"));
				}else{
					map.put("propImg", "gone");
				}
				infoList.add(map);
			} catch (Exception e) {
				LogUtil.d(JsonPaser.class.getName(),
						"parse radio list error: index=" + i + "obj="
								+ radioList.toString());

				LogUtil.e("", "", e);
				continue;
			}
		}
		return infoList;
	}

	/**
	 * Builds display maps for home-page radios. The whole loop is in one try, so one bad entry
	 * ends parsing and returns the maps built so far. online is set on every map: the online
	 * drawable for IsOnline 1, otherwise "gone".
	 */
	public static ArrayList<HashMap<String, Object>> parseHomePageRadio(
			JSONArray radioList) {
		ArrayList<HashMap<String, Object>> infoList = new ArrayList<HashMap<String, Object>>();
		try {
			for (int i = 0; i < radioList.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject radioObj = (JSONObject) radioList.get(i);
				if (!radioObj.isNull("RadioId")) {
					map.put("radioId", radioObj.getInt("RadioId"));
				}
				if (!radioObj.isNull("SmallImage"))
					map.put("smallImage", radioObj.getString("SmallImage"));
				if (!radioObj.isNull("BigImage"))
					map.put("bigImage", radioObj.getString("BigImage"));
				if (!radioObj.isNull("Title"))
					map.put("title", radioObj.getString("Title"));
				if (!radioObj.isNull("IsOnline")) {
					int isOnline = radioObj.getInt("IsOnline");
					if (isOnline == 1)
						map.put("online", R.drawable.online);
					else
						map.put("online", "gone");
				}else{
					map.put("online", "gone");
				}
				// IsLive 2 gives the lock icon, 1 the live icon, and any other value "gone". A
				// missing IsLive adds no lock key at all.
				if (!radioObj.isNull("IsLive")) {
					int isLive = radioObj.getInt("IsLive");
					if (isLive == 2){
						map.put("lock", R.drawable.live_lock);
					}else if (isLive == 1){
						map.put("lock", R.drawable.ic_living);
					}else{
						map.put("lock", "gone");
					}
				}
				if (!radioObj.isNull("Icon1")) {
					int icon = radioObj.getInt("Icon1");
					// Icon n from 1 to COLOR_ICONS.length selects COLOR_ICONS[n - 1], so 1 gives
					// the first color icon. Zero, negative values and values past the end add no
					// key, unlike parseTaskList, which falls back to the first icon.
					if (icon > 0 && icon <= LhbConstant.COLOR_ICONS.length)
						map.put("icon1",
								LhbConstant.COLOR_ICONS[icon - 1]);
				}
				if (!radioObj.isNull("Icon2")) {
					int icon = radioObj.getInt("Icon2");
					if (icon > 0 && icon <= LhbConstant.COLOR_ICONS.length)
						map.put("icon2",
								LhbConstant.COLOR_ICONS[icon - 1]);
				}
				if (!radioObj.isNull("Value1")) {
					map.put("value1", radioObj.getString("Value1"));
				}
				if (!radioObj.isNull("Value2")) {
					map.put("value2", radioObj.getString("Value2"));
				}

				infoList.add(map);

			}

			return infoList;

		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return infoList;
	}

	/**
	 * User version of parseHomePageRadio: HeadPortrait is stored as bigImage and NickName as
	 * title, the same map keys the radio version uses. Only Icon1 and Value1 are read.
	 */
	public static ArrayList<HashMap<String, Object>> parseHomePageUser(
			JSONArray radioList) {
		ArrayList<HashMap<String, Object>> infoList = new ArrayList<HashMap<String, Object>>();
		try {
			for (int i = 0; i < radioList.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject radioObj = (JSONObject) radioList.get(i);
				if (!radioObj.isNull("UserId")) {
					map.put("userId", radioObj.getInt("UserId"));
				}
				if (!radioObj.isNull("HeadPortrait"))
					map.put("bigImage", radioObj.getString("HeadPortrait"));
				if (!radioObj.isNull("NickName"))
					map.put("title", radioObj.getString("NickName"));
				if (!radioObj.isNull("IsOnline")) {
					int isOnline = radioObj.getInt("IsOnline");
					if (isOnline == 1)
						map.put("online", R.drawable.online);
					else
						map.put("online", "gone");
				}else{
					map.put("online", "gone");
				}
				if (!radioObj.isNull("Icon1")) {
					int icon = radioObj.getInt("Icon1");
					if (icon > 0 && icon <= LhbConstant.COLOR_ICONS.length)
						map.put("icon1",
								LhbConstant.COLOR_ICONS[icon - 1]);
				}
				if (!radioObj.isNull("Value1")) {
					map.put("value1", radioObj.getString("Value1"));
				}

				infoList.add(map);

			}

			return infoList;

		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return infoList;
	}

	/**
	 * Builds a ranking list. When My is present, that entry is added first and ranked by the
	 * top-level MPos; then each L entry is ranked by its position. With My, MPos 57 and three L
	 * entries, the ranks are "57", "1", "2", "3". Scores become strings, and a failure returns the
	 * entries added so far.
	 */
	public static ArrayList<UserRank> parseUserRankList(JSONObject obj) {
		ArrayList<UserRank> users = new ArrayList<UserRank>();

		try {
			if (!obj.isNull("My")) {
				JSONObject myObj = obj.getJSONObject("My");
				UserRank user = new UserRank();
				if (!myObj.isNull("UId")) {
					user.setUserId(myObj.getInt("UId"));
				}
				if (!myObj.isNull("Head")) {
					user.setImage(myObj.getString("Head"));
				}
				if (!myObj.isNull("RkWeekT")) {
					user.setRankDate(myObj.getString("RkWeekT"));
				}
				if (!myObj.isNull("Nick")) {
					user.setNickName(myObj.getString("Nick"));
				}
				if (!myObj.isNull("RkWeek")) {
					user.setRankScore(String.valueOf(myObj.getInt("RkWeek")));
				}
				if(!obj.isNull("MPos")){
					user.setRank(String.valueOf(obj.getInt("MPos")));
				}

				users.add(user);
			}

			if (!obj.isNull("L")) {
				JSONArray list = obj.getJSONArray("L");
				if (list != null && list.length() > 0) {
					for (int i = 0; i < list.length(); i++) {
						UserRank user = new UserRank();
						JSONObject userObj = list.getJSONObject(i);
						if (!userObj.isNull("UId")) {
							user.setUserId(userObj.getInt("UId"));
						}
						if (!userObj.isNull("Head")) {
							user.setImage(userObj.getString("Head"));
						}
						if (!userObj.isNull("RkWeekT")) {
							user.setRankDate(userObj.getString("RkWeekT"));
						}
						if (!userObj.isNull("Nick")) {
							user.setNickName(userObj.getString("Nick"));
						}
						if (!userObj.isNull("RkWeek")) {
							user.setRankScore(String.valueOf(userObj.getInt("RkWeek")));
						}
						
						user.setRank(String.valueOf(i+1));
						

						users.add(user);
					}
					return users;
				}
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return users;
	}

	/**
	 * InPK is read from the top-level object, not from each entry, so every entry gets the same
	 * flag. Flower and PN fill the flower and player limits, and Ledou fills the bet. Any failure
	 * returns null.
	 */
	public static ArrayList<PKRadio> parseRockPKList(JSONObject obj) {
		ArrayList<PKRadio> pkList = new ArrayList<PKRadio>();

		try {
			JSONArray jArray = obj.getJSONArray("L");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject pkObj = jArray.getJSONObject(i);
				PKRadio pk = new PKRadio();

				if (!pkObj.isNull("MrTitle")) {
					pk.setTitle(pkObj.getString("MrTitle"));
				}
				if (!pkObj.isNull("MrId")) {
					pk.setRadioId(pkObj.getInt("MrId"));
				}
				if (!pkObj.isNull("MrImg")) {
					pk.setImage(pkObj.getString("MrImg"));
				}
				if (!pkObj.isNull("Flower")) {
					pk.setFlowerLimit(pkObj.getInt("Flower"));
				}
				if (!pkObj.isNull("Ledou")) {
					pk.setBet(pkObj.getInt("Ledou"));
				}
				if (!pkObj.isNull("PN")) {
					pk.setPlayerLimit(pkObj.getInt("PN"));
				}
				if (!pkObj.isNull("MWin")) {
					pk.setWinRate(pkObj.getString("MWin"));
				}
				if (!pkObj.isNull("Screen")) {
					pk.setScreen(pkObj.getString("Screen"));
				}
				if (!obj.isNull("InPK") && obj.getInt("InPK") == 1){
					pk.setInPK(true);
				}else{
					pk.setInPK(false);
				}

				pkList.add(pk);
			}
			return pkList;
		} catch (Exception e) {

			LogUtil.e("", "", e);

		}
		return null;
	}

	/**
	 * All keys are optional; IsOnline 1 means online, and a missing key or any other value means
	 * offline. One failure ends parsing and returns the radios read so far.
	 */
	public static ArrayList<RadioInfo> parsePKRadio(JSONArray radioList) {
		ArrayList<RadioInfo> infoList = new ArrayList<RadioInfo>();
			try {
				for (int i = 0; i < radioList.length(); i++) {
					RadioInfo info = new RadioInfo();
					JSONObject radioObj = (JSONObject) radioList.get(i);
					if (!radioObj.isNull("RadioId")) {
						info.setRadioId(radioObj.getInt("RadioId"));
					}
					if (!radioObj.isNull("SmallImage"))
						info.setSmallImageUrl(radioObj.getString("SmallImage"));
					if (!radioObj.isNull("BigImage"))
						info.setBigImageUrl(radioObj.getString("BigImage"));
					if (!radioObj.isNull("Title"))
						info.setTitle(radioObj.getString("Title"));
					if (!radioObj.isNull("IsOnline")) {
						int isOnline = radioObj.getInt("IsOnline");
						if (isOnline == 1)
							info.setOnline(true);
						else
							info.setOnline(false);
					}else{
						info.setOnline(false);
					}
					if (!radioObj.isNull("IsLive")) {
						info.setIsLive(radioObj.getInt("IsLive"));
					}
					if (!radioObj.isNull("Screen")) {
						info.setScreen(radioObj.getString("Screen"));
					}
					infoList.add(info);
				}
				return infoList;
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return infoList;
	}

	/**
	 * parseFamily returns null instead of throwing, so a family that fails to parse is added to
	 * the list as null. Only a missing List or a non-object element makes this method return null.
	 */
	public static ArrayList<Family> parseFamilyList(JSONObject obj) {
		ArrayList<Family> familyList = new ArrayList<Family>();
		try {
			JSONArray jArray = obj.getJSONArray("List");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject familyObj = jArray.getJSONObject(i);
				Family family = parseFamily(familyObj);
				familyList.add(family);
			}
			return familyList;
		} catch (Exception e) {

			LogUtil.e("", "", e);

		}
		return null;
	}
	
	/**
	 * All keys are optional; Member is stored as the role and JoinNumber as the application count.
	 * A non-integer numeric field makes the result null.
	 */
	public static Family parseFamily(JSONObject obj){
		Family family = new Family();
		try {
			
			if (!obj.isNull("Title")) {
				family.setFamilyName(obj.getString("Title"));
			}
			if (!obj.isNull("GId")) {
				family.setFamilyId(obj.getInt("GId"));
			}
			if (!obj.isNull("Introduce")) {
				family.setDesc(obj.getString("Introduce"));
			}
			if (!obj.isNull("Notice")) {
				family.setAnnouncement(obj.getString("Notice"));
			}
			if (!obj.isNull("BigIcon")) {
				family.setBigLogo(obj.getString("BigIcon"));
			}
			if (!obj.isNull("SmallIcon")) {
				family.setSmallLogo(obj.getString("SmallIcon"));
			}
			if (!obj.isNull("Creator")) {
				family.setCreatorId(obj.getInt("Creator"));
			}
			if (!obj.isNull("CreatorName")) {
				family.setCreatorNick(obj.getString("CreatorName"));
			}
			if (!obj.isNull("PNumber")) {
				family.setMemberCount(obj.getInt("PNumber"));
			}
			if (!obj.isNull("PNumberLimit")) {
				family.setMemberLimit(obj.getInt("PNumberLimit"));
			}
			if (!obj.isNull("Member")) {
				family.setRole(obj.getInt("Member"));
			}
			if (!obj.isNull("JoinNumber")) {
				family.setApplyNum(obj.getInt("JoinNumber"));
			}
			
		} catch (Exception e) {
			LogUtil.e("", "", e);
			family = null;
		}
		return family;
	}
	
	/**
	 * Maps family activity onto Dynamic using different slots from parseDynamic: NickName goes
	 * into the action name, Action into the description, and ActionType into the target type. One
	 * bad entry returns null for the whole list.
	 */
	public static ArrayList<Dynamic> parseFamilyDynamic(JSONObject obj){
		ArrayList<Dynamic> dynamicList = new ArrayList<Dynamic>();
		try{
			JSONArray jArray = obj.getJSONArray("List");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject dynamicObj = jArray.getJSONObject(i);
				Dynamic dynamic = new Dynamic();
				if (!dynamicObj.isNull("UserId"))
					dynamic.setUserId(dynamicObj.getInt("UserId"));
				if (!dynamicObj.isNull("NickName"))
					dynamic.setActionName(dynamicObj.getString("NickName"));
				if (!dynamicObj.isNull("HeadPortrait"))
					dynamic.setHeadProtrail(dynamicObj.getString("HeadPortrait"));
				if (!dynamicObj.isNull("IsOnline")) {
					int isOnline = dynamicObj.getInt("IsOnline");
					if (isOnline == 1)
						dynamic.setOnline(true);
					else
						dynamic.setOnline(false);
				}else{
					dynamic.setOnline(false);
				}
				if (!dynamicObj.isNull("Vip")){
					dynamic.setVip(dynamicObj.getInt("Vip"));
				}
				if (!dynamicObj.isNull("Sex"))
					dynamic.setSex(dynamicObj.getString("Sex"));
				if (!dynamicObj.isNull("PropImg"))
					dynamic.setPropImg(dynamicObj.getString("PropImg"));
				if (!dynamicObj.isNull("Action"))
					dynamic.setActionDesc(dynamicObj.getString("Action"));
				if (!dynamicObj.isNull("ActionType"))
					dynamic.setToType(dynamicObj.getInt("ActionType"));
				if (!dynamicObj.isNull("CreateTime"))
					dynamic.setActionTime(dynamicObj.getString("CreateTime"));
				dynamicList.add(dynamic);
			}
			return dynamicList;
		}catch (Exception e) {

			LogUtil.e("", "", e);

		}
		return null;
	}

	/**
	 * Member becomes the family role and Title is stored as the user name. PropId is cast to
	 * short, and IsFollowed counts only when it reads as "1". One bad entry returns null for the
	 * whole list.
	 */
	public static ArrayList<User> parseFamilyMember(JSONObject obj){
		ArrayList<User> list = new ArrayList<User>();
		try{
			JSONArray jArray = obj.getJSONArray("List");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject userObj = jArray.getJSONObject(i);
				User user = new User();
				if (!userObj.isNull("UserId"))
					user.setUserId(userObj.getInt("UserId"));
				if (!userObj.isNull("NickName"))
					user.setNickName(userObj.getString("NickName"));
				if (!userObj.isNull("HeadPortrait"))
					user.setImage(userObj.getString("HeadPortrait"));
				if (!userObj.isNull("Signing"))
					user.setSigning(userObj.getString("Signing"));
				if (!userObj.isNull("IsOnline")) {
					int isOnline = userObj.getInt("IsOnline");
					if (isOnline == 1)
						user.setOnline(true);
					else
						user.setOnline(false);
				}else{
					user.setOnline(false);
				}
				if (!userObj.isNull("Vip")){
					user.setVip(userObj.getInt("Vip"));
				}
				if (!userObj.isNull("Sex")) {
					if (userObj.getString("Sex").equals("") || userObj
							.getString("Sex").equals("0")) {
						user.setSex((byte) 0);
					} else {
						user.setSex((byte) 1);
					}
				}
 
				if (!userObj.isNull("PropId")) {
					user.setEquipmentId(
							(short) userObj.getInt("PropId"));
				}
				
				if (!userObj.isNull("PropImg"))
					user.setEquipmentUrl(userObj.getString("PropImg"));
				
				if (!userObj.isNull("IsFollowed") && "1".equalsIgnoreCase(userObj.getString("IsFollowed")))
					user.setFollowed(true);
				else
					user.setFollowed(false);
				
				if (!userObj.isNull("Member")) {
					user.setFamilyRole(userObj.getInt("Member"));
				}
				if (!userObj.isNull("Title")) {
					user.setUserName(userObj.getString("Title"));
				}
				list.add(user);
			}
			
			return list;
		}catch (Exception e) {

			LogUtil.e("", "", e);

		}
		return null;
	}
	
	/**
	 * Img is stored in the head-portrait slot and Desc as the action description. One bad entry
	 * returns null for the whole list.
	 */
	public static ArrayList<Dynamic> parseFamilyHonor(JSONObject obj){
		ArrayList<Dynamic> dynamicList = new ArrayList<Dynamic>();
		try{
			JSONArray jArray = obj.getJSONArray("List");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject dynamicObj = jArray.getJSONObject(i);
				Dynamic dynamic = new Dynamic();
				if (!dynamicObj.isNull("Type"))
					dynamic.setToType(dynamicObj.getInt("Type"));
				if (!dynamicObj.isNull("NickName"))
					dynamic.setActionName(dynamicObj.getString("NickName"));
				if (!dynamicObj.isNull("Img"))
					dynamic.setHeadProtrail(dynamicObj.getString("Img"));
				if (!dynamicObj.isNull("Desc"))
					dynamic.setActionDesc(dynamicObj.getString("Desc"));
				if (!dynamicObj.isNull("CreateTime"))
					dynamic.setActionTime(dynamicObj.getString("CreateTime"));
				dynamicList.add(dynamic);
			}
			return dynamicList;
		}catch (Exception e) {

			LogUtil.e("", "", e);

		}
		return null;
	}
	
	/**
	 * Total and Limit are read from the top-level object and copied onto every image. Del 1 marks
	 * an image as deletable; any other value, or a missing one, does not.
	 */
	public static ArrayList<ImageItem> parseFamilyAlbum(JSONObject obj){
		ArrayList<ImageItem> list = new ArrayList<ImageItem>();
		try{
			JSONArray jArray = obj.getJSONArray("List");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject imageObj = jArray.getJSONObject(i);
				ImageItem item = new ImageItem();
				if (!obj.isNull("Total"))
					item.setTotal(obj.getInt("Total"));
				if (!obj.isNull("Limit"))
					item.setLimit(obj.getInt("Limit"));
					
				if (!imageObj.isNull("GId"))
					item.setFamilyId(imageObj.getInt("GId"));
				if (!imageObj.isNull("AId"))
					item.setAlbumId(imageObj.getInt("AId"));
				if (!imageObj.isNull("BImg"))
					item.setBigImageUrl(imageObj.getString("BImg"));
				if (!imageObj.isNull("SImg"))
					item.setSmallImageUrl(imageObj.getString("SImg"));
				if (!imageObj.isNull("Creator"))
					item.setCreatorId(imageObj.getInt("Creator"));
				if (!imageObj.isNull("NickName"))
					item.setCreatorNick(imageObj.getString("NickName"));
				if (!imageObj.isNull("CreateTime"))
					item.setCreateTime(imageObj.getString("CreateTime"));
				if (!imageObj.isNull("UpdateTime"))
					item.setUpdateTime(imageObj.getString("UpdateTime"));
				if (!imageObj.isNull("Desc"))
					item.setImageDesc(imageObj.getString("Desc"));
				if (!imageObj.isNull("Del") && imageObj.getInt("Del") == 1){
					item.setCanDelete(true);
				}else{
					item.setCanDelete(false);
				}
				list.add(item);
			}
			return list;
		}catch (Exception e) {

			LogUtil.e("", "", e);

		}
		return null;
	}

}
