/*
 * Serializable user profile record holding identity, profile text, counters, family, equipment and
 * ranking fields. Most members are plain getters and setters that store values as given. Two
 * methods compute their answer instead of returning a field: isThirdPartyLogin derives a flag from
 * otherCountType, and getSessionId prefers a session value parsed from the application singleton
 * over the stored sessionId. toString builds JSON text from a chosen subset of fields, leaving out
 * ones such as password, mobileNumber, otherCountId and familyLogo.
 */
package com.lanvaro.model;

import com.lanvaro.LhbApplication;
import com.lanvaro.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 
 * @desc 用户信息
 */
public class User implements Serializable {
	/**
	 * Fixed so that Java serialization of this class does not depend on a computed default id.
	 * Serializing also needs the referenced ImageItem and UserAction objects to be serializable,
	 * or writeObject throws NotSerializableException.
	 */
	private static final long serialVersionUID = -7060210544600464480L;
	private int userId;
	private String nickName;
	private String otherCountId;
	/**
	 * Read only by isThirdPartyLogin, which compares it with the exact string "0".
	 */
	private String otherCountType;
	private String mobileNumber;
	/**
	 * Stored fallback value. getSessionId returns it only when the application-level session
	 * string is missing, empty or cannot be parsed, while toString writes this field directly, so
	 * the two can differ.
	 */
	private String sessionId;
	/** 生日 */
	private String birthday;
	/** 兴趣 */
	private String interest;
	/** 签名 */
	private String signing;
	/** 地址 */
	private String city;
	/** 性别 0:表示女、1:表示男 */
	private byte sex;
	/** 用户头像 */
	private String image;
	/** 关注的人数 */
	private int followCount;
	/** 粉丝数 */
	private int fansCount;
	/** 电台数 */
	private int radioCount;
	/** 收藏的电台数 */
	private int favCount;
	/** 评论数 */
	private int commentCount;
	/** 动态数（喜欢） */
	private int dynamicCount;
	/** 个人相册 */
	private ArrayList<ImageItem> images;
	/** 你是否已经关注此用户 */
	private boolean followed;
	/** 用户名称，第三方注册 是否启用状态 */
	private String userName;
	private String visitTime;
	/** 用户经验值 */
	private int exp;
	/** 用户等级 */
	private int level;
	/** 余额 */
	private int money;
	/** 鲜花数 */
	private int flowers;
	/** 金蛋 */
	private int eggs;
	/** 贵族32，公爵33，皇帝34 **/
	private int vip;
	/** 荣誉值 */
	private int HonourCount;
	/** 今日上传的电台数 */
	private int uploadCount;
	/** 今日上传的电台数量上限 */
	private int uploadLimit;
	/** 个人相册上限 */
	private int UserAlbumLimitCount;
	/** 老用户实时计算的相册空间 */
	private int oldAlbumSize;
	/** 注册用户的时间 */
	private String joinTime;
	private String email;
	/**
	 * Not transient, so it is part of the serialized form; toString does not include it.
	 */
	private String password;
	/** 是否在攻略中是否不显示你的评论 */
	private boolean isBlackStatus;

	private boolean isLF;

	/** 是否已经赞过 */
	private boolean isPraise;
	/** 赞过的用户数 */
	private int praiseCount;

	private boolean isSign;

	/**
	 * Independent of the int distance field: setting one never updates the other.
	 */
	private String distanceStr;
	/** 荣誉等级 */
	public String honourTitle;
	/** v信等级 */
	private int gradeLevel;
	/** 是否有关注等级或者成员列表的优先级 */
	private boolean isPrivGrade;
	/** 朕的特级好友 */
	private boolean isSpecialRelation;

	private int giftCount;
	/** 装备数量 */
	private int equipmentCount;
	/** 当前装备id */
	private short equipmentId;
	/** 当前装备地址 */
	private String equipmentUrl;

	/** 是否已经在房间 */
	private boolean isInvited;

	/** 周排行 */
	private int rockWeek;
	/** 总排行 */
	private int rockHis;
	/** 排行时间 */
	private String rockWeekTime;

	private int familyId;
	private int familyRole;
	private String familyName;
	private String familyLogo;
	// 用戶別稱
	private String markName;
	/**
	 * Separate from followed and isSpecialRelation; the three booleans are set independently.
	 */
	private boolean specialFollowed;
	private byte type;
	/**
	 * A byte, so values are limited to -128..127 and callers must cast larger ints, which wraps
	 * them.
	 */
	private byte tipsCount;
	private int distance;

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getTipsCount() {
		return tipsCount;
	}

	public void setTipsCount(byte tipsCount) {
		this.tipsCount = tipsCount;
	}

	/**
	 * Leaves every field at its Java default: numbers 0, booleans false and references such as
	 * images and nickName null.
	 */
	public User() {
	}

	/**
	 * Sets only userId and nickName; every other field keeps its default.
	 */
	public User(int uid, String uname) {
		this.userId = uid;
		this.nickName = uname;
	}

	/**
	 * JSON text of about three dozen fields, used as the string form of the user. org.json drops a
	 * key whose value is null, so a user built with new User(5, "a") yields userId, nickName, the
	 * zero counters and sessionId-free output with no birthday or city keys. sex is a byte and is
	 * written as a number.
	 */
	@Override
	public String toString() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("userId", userId);
			obj.put("nickName", nickName);
			obj.put("birthday", birthday);
			obj.put("sessionId", sessionId);
			obj.put("interest", interest);
			obj.put("signing", signing);
			obj.put("city", city);
			obj.put("sex", sex);
			obj.put("image", image);
			obj.put("followCount", followCount);
			obj.put("fansCount", fansCount);
			obj.put("radioCount", radioCount);
			obj.put("favCount", favCount);
			obj.put("commentCount", commentCount);
			obj.put("dynamicCount", dynamicCount);
			obj.put("exp", exp);
			obj.put("level", level);
			obj.put("money", money);
			obj.put("flowers", flowers);
			obj.put("eggs", eggs);
			obj.put("vip", vip);
			obj.put("HonourCount", HonourCount);
			obj.put("uploadCount", uploadCount);
			obj.put("email", email);
			obj.put("praiseCount", praiseCount);
			obj.put("honourTitle", honourTitle);
			obj.put("gradeLevel", gradeLevel);
			obj.put("giftCount", giftCount);
			obj.put("equipmentCount", equipmentCount);
			obj.put("rockHis", rockHis);
			obj.put("rockWeek", rockWeek);
			obj.put("rockWeekTime", rockWeekTime);
			obj.put("familyId", familyId);
			obj.put("familyRole", familyRole);
			obj.put("familyName", familyName);
			return obj.toString();
		} catch (Exception e) {
			LogUtil.s("", e);
		}
		return "";
	}

	/**
	 * Declared here, away from the other fields; it starts false and is not written by toString.
	 */
	private boolean admin = false;

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public String getFamilyLogo() {
		return familyLogo;
	}

	public void setFamilyLogo(String familyLogo) {
		this.familyLogo = familyLogo;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public int getFamilyId() {
		return familyId;
	}

	public void setFamilyId(int familyId) {
		this.familyId = familyId;
	}

	public int getFamilyRole() {
		return familyRole;
	}

	public void setFamilyRole(int familyRole) {
		this.familyRole = familyRole;
	}

	public String getMarkName() {
		return markName;
	}

	public void setMarkName(String markName) {
		this.markName = markName;
	}

	public boolean isSpecialFollowed() {
		return specialFollowed;
	}

	public void setSpecialFollowed(boolean specialFollowed) {
		this.specialFollowed = specialFollowed;
	}

	public String getRockWeekTime() {
		return rockWeekTime;
	}

	public void setRockWeekTime(String rockWeekTime) {
		this.rockWeekTime = rockWeekTime;
	}

	public int getRockHis() {
		return rockHis;
	}

	public void setRockHis(int rockHis) {
		this.rockHis = rockHis;
	}

	public int getRockWeek() {
		return rockWeek;
	}

	public void setRockWeek(int rockWeek) {
		this.rockWeek = rockWeek;
	}

	public int getOldAlbumSize() {
		return oldAlbumSize;
	}

	public void setOldAlbumSize(int oldAlbumSize) {
		this.oldAlbumSize = oldAlbumSize;
	}

	public String getJoinTime() {
		return joinTime;
	}

	public void setJoinTime(String joinTime) {
		this.joinTime = joinTime;
	}

	private short liveId;

	public short getLiveId() {
		return liveId;
	}

	public void setLiveId(short liveId) {
		this.liveId = liveId;
	}

	public int getGiftCount() {
		return giftCount;
	}

	public void setGiftCount(int giftCount) {
		this.giftCount = giftCount;
	}

	public int getUserAlbumLimitCount() {
		return UserAlbumLimitCount;
	}

	/**
	 * The field name starts with a capital letter, so it is assigned without this; the parameter
	 * differs only in case.
	 */
	public void setUserAlbumLimitCount(int userAlbumLimitCount) {
		UserAlbumLimitCount = userAlbumLimitCount;
	}

	/**
	 * Public field with accessors: direct assignment and setUserAction have the same effect.
	 */
	public UserAction userAction;

	public UserAction getUserAction() {
		return userAction;
	}

	public void setUserAction(UserAction userAction) {
		this.userAction = userAction;
	}

	private int voiceLimit;

	public int getVoiceLimit() {
		return voiceLimit;
	}

	public void setVoiceLimit(int length) {
		this.voiceLimit = length;
	}

	private boolean isOnline;

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public int getExp() {
		return exp;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getFavCount() {
		return favCount;
	}

	public void setFavCount(int favCount) {
		this.favCount = favCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getDynamicCount() {
		return dynamicCount;
	}

	public void setDynamicCount(int dynamicCount) {
		this.dynamicCount = dynamicCount;
	}

	/**
	 * Returns the stored list itself, so a caller adding or removing images changes this user's
	 * list.
	 */
	public ArrayList<ImageItem> getImages() {
		return images;
	}

	/**
	 * Keeps the given list reference as is; later changes by the caller show up here.
	 */
	public void setImages(ArrayList<ImageItem> images) {
		this.images = images;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	public int getRadioCount() {
		return radioCount;
	}

	public void setRadioCount(int radioCount) {
		this.radioCount = radioCount;
	}

	public String getVisitTime() {
		return visitTime;
	}

	public void setVisitTime(String visitTime) {
		this.visitTime = visitTime;
	}

	public String getUserName() {
		return userName;
	}

	public int getFollowCount() {
		return followCount;
	}

	public void setFollowCount(int followCount) {
		this.followCount = followCount;
	}

	public int getFansCount() {
		return fansCount;
	}

	public void setFansCount(int fansCount) {
		this.fansCount = fansCount;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getInterest() {
		return interest;
	}

	public void setInterest(String interest) {
		this.interest = interest;
	}

	public String getSigning() {
		return signing;
	}

	public void setSigning(String signing) {
		this.signing = signing;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public byte getSex() {
		return sex;
	}

	public void setSex(byte sex) {
		this.sex = sex;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getOtherCountId() {
		return otherCountId;
	}

	public void setOtherCountId(String otherCountId) {
		this.otherCountId = otherCountId;
	}

	public String getOtherCountType() {
		return otherCountType;
	}

	public void setOtherCountType(String otherCountType) {
		this.otherCountType = otherCountType;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public boolean isThirdPartyLogin() {
		// Returns true for any value other than exactly "0". Example: "0" gives false; null, ""
		// and " 0" all give true, because "0".equals(null) is false.
		if (!"0".equals(otherCountType)) {
			return true;
		} else {
			return false;
		}
	}

	/** 优先取应用当前会话 Cookie 中的会话值，取不到时用已保存的 sessionId */
	public String getSessionId() {
		try {
			// Any exception in this block, including a null instance or a malformed string, is
			// swallowed, and control falls to the stored field.
			String tmp = LhbApplication.getInstance().getSessionId();
			if (tmp != null && tmp.length() > 0) {
				// Takes the text before the first ";" and then the part after the first "=".
				// Example: "SID=abc; Path=/" becomes "SID=abc", then "abc". If there is no "=" or
				// nothing follows it, as in "SID=", split drops the empty tail and index 1 throws;
				// the catch then leads to the fallback.
				tmp = tmp.split(";")[0].split("=")[1];
				return tmp;
			}
		} catch (Exception e) {
		}
		// Reached when the application string is null or empty, or parsing failed.
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getFlowers() {
		return flowers;
	}

	public void setFlowers(int flowers) {
		this.flowers = flowers;
	}

	public int getEggs() {
		return eggs;
	}

	public void setEggs(int eggs) {
		this.eggs = eggs;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getHonourCount() {
		return HonourCount;
	}

	public void setHonourCount(int honourCount) {
		// Assigns the capitalised field HonourCount; the lowercase parameter name keeps the two
		// distinct.
		HonourCount = honourCount;
	}

	public int getUploadCount() {
		return uploadCount;
	}

	public void setUploadCount(int uploadCount) {
		this.uploadCount = uploadCount;
	}

	public int getUploadLimit() {
		return uploadLimit;
	}

	public void setUploadLimit(int uploadLimit) {
		this.uploadLimit = uploadLimit;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isBlackStatus() {
		return isBlackStatus;
	}

	public void setBlackStatus(boolean isBlackStatus) {
		this.isBlackStatus = isBlackStatus;
	}

	public boolean isLF() {
		return isLF;
	}

	public void setLF(boolean isLF) {
		this.isLF = isLF;
	}

	public boolean isPraise() {
		return isPraise;
	}

	public void setPraise(boolean isPraise) {
		this.isPraise = isPraise;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public boolean isSign() {
		return isSign;
	}

	public void setSign(boolean isSign) {
		this.isSign = isSign;
	}

	public String getDistanceStr() {
		return distanceStr;
	}

	public void setDistanceStr(String distanceStr) {
		this.distanceStr = distanceStr;
	}

	public String getHonourTitle() {
		return honourTitle;
	}

	public void setHonourTitle(String honourTitle) {
		this.honourTitle = honourTitle;
	}

	public int getGradeLevel() {
		return gradeLevel;
	}

	public void setGradeLevel(int gradeLevel) {
		this.gradeLevel = gradeLevel;
	}

	public boolean isPrivGrade() {
		return isPrivGrade;
	}

	public void setPrivGrade(boolean isPrivGrade) {
		this.isPrivGrade = isPrivGrade;
	}

	public boolean isSpecialRelation() {
		return isSpecialRelation;
	}

	public void setSpecialRelation(boolean isSpecialRelation) {
		this.isSpecialRelation = isSpecialRelation;
	}

	public int getEquipmentCount() {
		return equipmentCount;
	}

	public void setEquipmentCount(int equipmentCount) {
		this.equipmentCount = equipmentCount;
	}

	public short getEquipmentId() {
		return equipmentId;
	}

	public void setEquipmentId(short equipmentId) {
		this.equipmentId = equipmentId;
	}

	public String getEquipmentUrl() {
		return equipmentUrl;
	}

	public void setEquipmentUrl(String equipmentUrl) {
		this.equipmentUrl = equipmentUrl;
	}

	public boolean isInvited() {
		return isInvited;
	}

	public void setInvited(boolean isInvited) {
		this.isInvited = isInvited;
	}

}
