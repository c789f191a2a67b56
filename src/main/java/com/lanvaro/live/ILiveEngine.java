/*
 * Declares the operations a live-room engine offers: reading room state, audience and user lists,
 * mic and line control, chat, flowers and gifts, votes, DJ audio, and rock and rock PK sessions.
 * startLive takes the Live plus a live delegate and a game delegate and returns an int, and
 * setLiveDelegate can swap the live delegate afterwards. Sending text, flowers and gifts, and DJ
 * rock start and end, declare checked exceptions, so callers must handle those failures.
 */
package com.lanvaro.live;

import com.lanvaro.audio.LiveAudioStreamer;
import com.lanvaro.live.model.CachedLiveUser;
import com.lanvaro.live.model.Live;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.live.model.RockGift;
import com.lanvaro.live.model.UserRockGiftInfo;
import com.lanvaro.model.RadioInfo;

import java.util.List;

public interface ILiveEngine {
	byte getSceneStat();

	Live getLiveInfo();

	CachedLiveUser[] getSitAudiences();

	List<LiveUser> getLiveUsersInMicOrder();

	int getAudienceCount();

	void requestMic(String pwd);

	void endLineWithUser(short userId);

	void giveMic(short userId);

	void takeBackMic();

	void returnMic();

	void sendReport(byte repType, String repContent);

	/**
	 * Overload of sendReport that takes no report type byte, unlike the one above.
	 */
	void sendReport(String repContent);

	/**
	 * Both delegates are passed together here; only the live delegate has a separate setter.
	 */
	int startLive(Live live, ILiveDelegate delegate, IGameDelegate gameDelegate) throws Exception;

	short getLiveId();

	int sendText(String userText) throws Exception;

	int sendAtText(String userText, int toUserId, String toUserName) throws Exception;

	void sendLiveFlower() throws Exception;

	void sendLiveGift(short giftId) throws Exception;

	void endLive();

	void aceeptMic(boolean aceeptMic);

	void quitLine();

	void pauseLive();

	void resumeLive();

	LiveAudioStreamer getAudioStreamer();

	IAudioMixer getLiveMixer();

	void startVote(short pollID, String[] items);

	void vote(short itemIndex);

	void endVote();

	void acceptLineReq(boolean hasAcquiredMic);

	boolean isInLine();

	short getLineLiveId();

	byte getLineNetworkStat();

	short getRealLineLiveId();

	void kickOut(short userId);

	void killLive();

	void liveComeToFront();

	byte getLiveStat();

	void setLiveDelegate(ILiveDelegate delegate);

	boolean isRequestMicNotProcessed();

	void setRequestMicNotProcessed(boolean requestMicNotProcessed);

	boolean isPaused();

	/**
	 * Users are keyed two ways: a short per-live id (userLiveId) and an int id (hisId), matching
	 * the lookups getCachedUser and getCachedUserByUserId below.
	 */
	int putUserToCache(short userLiveId, int hisId, String hisName, byte sex, String pic, short color, byte vip);

	LiveUser getCachedUser(short userLiveId);

	CachedLiveUser getCachedUserByUserId(int hisId);

	void put2End();

	int initDJAudio(double recordingProgress);

	String getMusicTitle();

	void drum(boolean drum);

	void tryAskDJMarriage();

	void acceptMarriageAsk(boolean accept, short userId);

	void djStartRock() throws Exception;

	void djEndRock() throws Exception;

	/**
	 * startRock and startRockPK each take an IRockDelegate to receive that session's speed, timer,
	 * report and result callbacks.
	 */
	void startRock(IRockDelegate delegate);

	void startRockPK(IRockDelegate delegate);

	UserRockGiftInfo getUserRockGiftInfo();

	RockGift[] getRockGifts();

	void queryMyUserRockGift();

	void queryUserRockGiftGiveRec(short queryType);

	void queryUserRockGiftPickRec(short queryType, short giftId);

	void queryMyUserRockGiftPickedWithIndex(short giftId);

	void addUserRockGift(short giftId, int pickedNum, short type, short index);

	void sendRockPKGetreadyReq(short userLiveIds[]);

	void sendRockPKDJPrepareReq();

	void sendRockInPK();

	void sendRockPKEndReq();

	/**
	 * First of three sendRockPKReq overloads: no arguments, then a DJ live id with a music id,
	 * then a listener user id with a live id and music id.
	 */
	void sendRockPKReq();

	void hitRockGift(short targetUserId, byte hitType);

	int requestLineWithDJ(String pwd);

	int tryLineWithUser(short userLiveId);

	RadioInfo getDJLivingRadio();

	void setDJLivingRadio(RadioInfo radioInfo);
	
	void sendRockPKBet(short targetUserId, int gold);

	short getDeleDjLiveId();

	short getDjLiveId() ;

	void sendChallengeRockPKReq(int pkId);

	void acceptP2PPK(boolean accept, int pkId);

	void sendSyncMusicReq(int musicId, String musicTitle);

	void sendRockPKReq(short dleberateDJLiveId, short syncMusicId);

	void sendRockPKReq(int receiveRockPKListenerUserId, short delegateLiveId, short musicId);

	/**
	 * Declared public, which is redundant in an interface but has the same effect as the other
	 * members.
	 */
	public boolean isActAsDJ();

	public List<LiveUser> getLiveUsersInWeekRockScoreOrder();
}
