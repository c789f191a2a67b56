/*
 * Holds what the app keeps about one radio station: creator details, vote and play counters, image
 * URLs and in-memory images, playback mode and its PlayList, live and audience figures, plus
 * follow and favourite flags for the logged-in account. Fields are read and written through plain
 * getter and setter pairs with no checks, so callers keep related fields consistent with each
 * other, for example the old sizes against the image lists. clone() gives a copy whose PlayList is
 * replaced by playList.clone(), while every other object reference stays shared with the original.
 */
package com.lanvaro.model;

import android.graphics.Bitmap;

import com.lanvaro.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class RadioInfo implements Cloneable, Serializable
{

	private String screen;
	/**
	 * Copied by clone(), but nothing in this class ties it to the size of images or
	 * radioImageList, so callers must keep it in step themselves.
	 */
	private int oldImageSize;
	private int oldPlayListSize;
	/**
	 * The setter's parameter has this same capitalized name, so the this. qualifier in
	 * setRadioImageLimit is what makes the assignment reach the field.
	 */
	private int RadioImageLimit;
	/**
	 * Kept as an int rather than a boolean, defaulting to 0; any value passed to setIsLive is
	 * stored as is.
	 */
	private int isLive;
	private String startLiveTime;
	
	/**
	 * Nothing here compares audienceCount with audienceLimit, so keeping the count within the
	 * limit is left to callers.
	 */
	private int audienceCount;
	private int audienceLimit;
	/** 上传音频录制时是否有改变过，有则为true，无则false */
	private boolean isEdited = false;
	private String voiceUrl;
	private int voiceLen;
	private boolean isOnline;
	private int distance;
	private int radioTotalSize;
	// 电台的图片
	private ArrayList<ImageItem> images;
	private byte creatorGender;
	/**
	 * Starts at 1, not 0, so a fresh instance already refers to the first page before any setPage
	 * call.
	 */
	private int page = 1;

	public String getScreen() {
		return screen;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}

	public int getOldImageSize() {
		return oldImageSize;
	}

	public void setOldImageSize(int oldImageSize) {
		this.oldImageSize = oldImageSize;
	}

	public int getOldPlayListSize() {
		return oldPlayListSize;
	}

	public void setOldPlayListSize(int oldPlayListSize) {
		this.oldPlayListSize = oldPlayListSize;
	}

	public int getRadioImageLimit() {
		return RadioImageLimit;
	}

	public void setRadioImageLimit(int RadioImageLimit) {
		this.RadioImageLimit = RadioImageLimit;
	}

	public int getIsLive() {
		return isLive;
	}

	public void setIsLive(int isLive) {
		this.isLive = isLive;
	}

	public String getStartLiveTime() {
		return startLiveTime;
	}

	public void setStartLiveTime(String startLiveTime) {
		this.startLiveTime = startLiveTime;
	}

	public int getAudienceCount() {
		return audienceCount;
	}

	public void setAudienceCount(int audienceCount) {
		this.audienceCount = audienceCount;
	}

	public int getAudienceLimit() {
		return audienceLimit;
	}

	public void setAudienceLimit(int audienceLimit) {
		this.audienceLimit = audienceLimit;
	}

	public boolean isEdited() {
		return isEdited;
	}

	public void setEdited(boolean isEdited) {
		this.isEdited = isEdited;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}

	public void setVoiceUrl(String url) {
		this.voiceUrl = url;
	}

	public int getVoiceLen() {
		return voiceLen;
	}

	public void setVoiceLen(int len) {
		this.voiceLen = len;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getRadioTotalSize() {
		return radioTotalSize;
	}

	public void setRadioTotalSize(int radioTotalSize) {
		this.radioTotalSize = radioTotalSize;
	}

	public ArrayList<ImageItem> getImages() {
		return images;
	}

	public void setImages(ArrayList<ImageItem> images) {
		this.images = images;
	}

	public byte getCreatorGender() {
		return creatorGender;
	}

	public void setCreatorGender(byte creatorGender) {
		this.creatorGender = creatorGender;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getPopularity() {
		return popularity;
	}

	public void setPopularity(int popularity) {
		this.popularity = popularity;
	}

	public String getCommentUrl() {
		return commentUrl;
	}

	public void setCommentUrl(String commentUrl) {
		this.commentUrl = commentUrl;
	}

	public int getComment() {
		return comment;
	}

	public void setComment(int comment) {
		this.comment = comment;
	}

	public boolean isFollowDJ() {
		return followDJ;
	}

	public void setFollowDJ(boolean followDJ) {
		this.followDJ = followDJ;
	}

	public boolean isFaved() {
		return faved;
	}

	public void setFaved(boolean faved) {
		this.faved = faved;
	}

	public String getLocalImageUrl() {
		return localImageUrl;
	}

	public void setLocalImageUrl(String localImageUrl) {
		this.localImageUrl = localImageUrl;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	// 电台发布者名字
	private String creatorName;
	// 发布者头像地址
	private String creatorImage;
	/**
	 * Vote and usage counters are plain ints with no lower bound, so a value decremented below
	 * zero is stored unchanged.
	 */
	private int score;
	private int top;
	private int down;
	private int playtimes;
	private int favortimes;
	private int permission;// 权限
	/**
	 * setPlaymode accepts any int; nothing here restricts it to the four codes listed.
	 */
	private int playmode = 1; // 0-目录循环 1-单曲播放 2-随机播放 3-顺序播放
	/**
	 * Defaults to 1 rather than 0, and any int is accepted by setState.
	 */
	private int state = 1;
	private String updateTime;
	// 人气 用于推荐排序
	private int popularity;
	private String commentUrl;
	private int comment;
	// 登陆账号 关注状态
	private boolean followDJ;
	// 登陆账号 收藏状态
	private boolean faved;
	// 本地图像名， 判断收藏是否选中
	private String localImageUrl;
	private int newFlag; // 是否有新曲 1有 0无
	/**
	 * The one field clone() replaces with a clone of its own; clone() calls playList.clone()
	 * without a null check.
	 */
	private PlayList playList;
	// 电台id
	private int radioId;
	// 电台类型
	private int type;
	// 电台名
	private String title;
	// 发布者id
	private int creatorId;
	// 简介
	private String annotation;
	// 介绍
	private String info;
	// 接着哪一首播放的
	private int playingListId;
	// 歌手名
	private String singer;
	private String smallImageUrl;
	private String bigImageUrl;
	// nowplaying 里面显示的
	private String fullImageUrl;
	// edit界面
	private ArrayList<Bitmap> radioImageList;
	private ArrayList<Integer> radioImageIds;
	// 用户等级
	private int creatorLevel;

	// 用户的特殊身份, 机构,签约..
	private int specialFlag;
	// 等级类别, 1-黄钻, 2-蓝钻
	private int vipFlag;

	// 置顶电台的值
	private TopRadio topRadioValue;

	private Equipment equipment;
	
	

	public String getSinger() {
		return singer;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public String getFullImageUrl() {
		return fullImageUrl;
	}

	public void setFullImageUrl(String fullImageUrl) {
		this.fullImageUrl = fullImageUrl;
	}

	public ArrayList<Bitmap> getRadioImageList() {
		// Lazily creates and stores an empty list so callers can add bitmaps straight away; after
		// the first call the getter returns non-null until setRadioImageList(null) is called.
		if (radioImageList == null) {
			radioImageList = new ArrayList<Bitmap>();
		}
		return radioImageList;
	}

	public void setRadioImageList(ArrayList<Bitmap> radioImageList) {
		this.radioImageList = radioImageList;
	}

	/**
	 * Same lazy creation as getRadioImageList; the two lists are independent, so keeping ids and
	 * bitmaps at matching positions is up to the caller.
	 */
	public ArrayList<Integer> getRadioImageIds() {
		if (radioImageIds == null) {
			radioImageIds = new ArrayList<Integer>();
		}
		return radioImageIds;
	}

	public void setRadioImageIds(ArrayList<Integer> radioImageIds) {
		this.radioImageIds = radioImageIds;
	}

	public int getCreatorLevel() {
		return creatorLevel;
	}

	public void setCreatorLevel(int creatorLevel) {
		this.creatorLevel = creatorLevel;
	}

	public int getSpecialFlag() {
		return specialFlag;
	}

	public void setSpecialFlag(int specialFlag) {
		this.specialFlag = specialFlag;
	}

	public int getVipFlag() {
		return vipFlag;
	}

	public void setVipFlag(int vipFlag) {
		this.vipFlag = vipFlag;
	}

	public TopRadio getTopRadioValue() {
		return topRadioValue;
	}

	public void setTopRadioValue(TopRadio topRadioValue) {
		this.topRadioValue = topRadioValue;
	}

	/**
	 * Leaves each field at its declared default: page, playmode and state 1, isEdited false, and
	 * the rest zero, false or null.
	 */
	public RadioInfo() {
	}

	public int getNewFlag() {
		return newFlag;
	}

	public void setNewFlag(int newFlag) {
		this.newFlag = newFlag;
	}

	public PlayList getPlayList() {
		return playList;
	}

	public void setPlayList(PlayList playList) {
		this.playList = playList;
	}

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(int creatorId) {
		this.creatorId = creatorId;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public int getPlayingListId() {
		return playingListId;
	}

	public void setPlayingListId(int playingListId) {
		this.playingListId = playingListId;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getDown() {
		return down;
	}

	public void setDown(int down) {
		this.down = down;
	}

	public int getPlaytimes() {
		return playtimes;
	}

	public void setPlaytimes(int playtimes) {
		this.playtimes = playtimes;
	}

	public int getFavortimes() {
		return favortimes;
	}

	public void setFavortimes(int favortimes) {
		this.favortimes = favortimes;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}

	public int getPlaymode() {
		return playmode;
	}

	public void setPlaymode(int playmode) {
		this.playmode = playmode;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getCreatorImage() {
		return creatorImage;
	}

	public void setCreatorImage(String creatorImage) {
		this.creatorImage = creatorImage;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorname) {
		this.creatorName = creatorname;
	}

	/**
	 * super.clone() already copies every field shallowly, so the assignments below restate the
	 * same values and only playList ends up different. images, radioImageList, radioImageIds,
	 * topRadioValue and equipment stay shared with the original, so changing them through either
	 * object affects both.
	 */
	@Override
	public Object clone()
	{
		RadioInfo radio = null;
		try
		{
			radio = (RadioInfo) super.clone();
			radio.title = this.title;
			radio.radioId = this.radioId;
			radio.creatorId = this.creatorId;
			radio.creatorGender = this.creatorGender;
			// If playList is null this throws before the remaining assignments run. The catch logs
			// it and the method returns the shallow copy from super.clone(), whose playList is
			// null as well.
			radio.playList = (PlayList) playList.clone();
			radio.audienceCount = this.audienceCount;
			radio.audienceLimit = this.audienceLimit;
			radio.bigImageUrl = this.bigImageUrl;
			radio.comment = this.comment;
			radio.commentUrl = this.commentUrl;
			radio.creatorImage = this.creatorImage;
			radio.creatorLevel = this.creatorLevel;
			radio.creatorName = this.creatorName;
			radio.down = this.down;
			radio.faved = this.faved;
			radio.favortimes = this.favortimes;
			radio.followDJ = this.followDJ;
			radio.distance = this.distance;
			radio.fullImageUrl = this.fullImageUrl;
			radio.isLive = this.isLive;
			radio.score = this.score;
			radio.singer = this.singer;
			radio.smallImageUrl = this.smallImageUrl;
			radio.localImageUrl = this.localImageUrl;
			radio.top = this.top;
			radio.voiceLen = this.voiceLen;
			radio.voiceUrl = this.voiceUrl;
			radio.vipFlag = this.vipFlag;
			radio.isOnline = this.isOnline;
			radio.topRadioValue = this.topRadioValue;
			radio.oldImageSize = this.oldImageSize;
			radio.oldPlayListSize = this.oldPlayListSize;
			radio.equipment = this.equipment;
		}
		catch (Exception e)
		{
			// Any failure is only logged; radio is still null here only if super.clone() itself
			// threw.
			LogUtil.e(getClass().getName(), "", e);
		}
		return radio;
	}

	public Equipment getEquipment() {
		return equipment;
	}

	public void setEquipment(Equipment equipment) {
		this.equipment = equipment;
	}

}
