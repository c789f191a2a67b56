/*
 * Callback interface through which the live engine reports session events to a listener. These
 * cover start results, flowers and gifts, chat text, mic and line requests and grants, leaving and
 * aborting, audience and music changes, network and live state, marriage asks and switching to
 * rock mode. Its byte constants supply the codes passed to these callbacks.
 */
package com.lanvaro.live;

import com.lanvaro.live.model.LiveUser;

public interface ILiveDelegate {
	/**
	 * Codes for the result argument of startLiveResult.
	 */
	public static final byte START_LIVE_RESULT_OK = 0;
	public static final byte START_LIVE_RESULT_EXISTED = 1;
	public static final byte START_LIVE_RESULT_FAILED = -1;
	public static final byte START_LIVE_RESULT_NOT_OPEN = -2;
	public static final byte START_LIE_RESULT_ANOTHER = 2;
	public static final byte START_LIE_RESULT_FULL = -4;
	public static final byte START_LIE_RESULT_PEOPLE_LIMIT = -5;
	public static final byte START_LIE_RESULT_RADIO_LIMIT = -6;
	public static final byte START_LIE_RESULT_INVALID_USER = -7;
	
	//leave reason
	public static final byte LEAVE_USER_OP = 1;
	/**
	 * These values match the reason passed to leaveLive.
	 */
	public static final byte LEAVE_DJ_LEAVE = 2;
	public static final byte LEAVE_DJ_OFFLINE = 3;
	public static final byte LEAVE_NOT_ENTER_NET = 4;	
	public static final byte LEAVE_KEEP_ALIVE_FAILED = 5;	
	
	//abort reason
	public static final byte KICKOUT_BY_DJ = 1;
	/**
	 * These values match the reason passed to abortLive.
	 */
	public static final byte KICKOUT_BY_ADMIN = 2;
	public static final byte SIT_AUDIENCE_LIMIT = 5;
	public static final byte FLOWER_GONE_EXCEPTION = 1;
	public static final byte KILL_LIVE = 3;				
			
	/**
	 * Codes for the state passed to lineNetworkStateChanged.
	 */
	public static final byte NETWORKD_STATE_UNKNOW = 0;
	public static final byte NETWORKD_STATE_GOOD = 1;
	public static final byte NETWORKD_STATE_NOTGOOD = 2;
	public static final byte NETWORKD_STATE_BAD = 3;

	/**
	 * Codes for the state passed to updateLiveState.
	 */
	public static final byte LIVE_STATE_PAUSE = 1;
	public static final byte LIVE_STATE_PLAYING = 2;
	
	/**
	 * Codes for the deleMode argument of startLiveResult, which arrives alongside deleDjLiveId.
	 */
	public static final byte DELE_MODE_NONE = 0;
	public static final byte DELE_MODE_SWITCH_DELEDJ = 1;
	public static final byte DELE_MODE_SWITCH_IDLEDJ = 2;
	public static final byte DELE_MODE_INFORM = 3;
	
	public void refreshUserRockGiftLeft(int ownedCount);
	public void refreshUserRockGiftData(byte index);
	public void startLiveResult(byte result, boolean isInRock, byte deleMode, short deleDjLiveId);
	public void gotFlower(short source, LiveUser user);
	public void gotGift(short gift, short source, LiveUser user);
	public void textMsgCome(long timestamp, String text, short liveId, LiveUser liveUser, int atUserId, String atUserNick);
	public void gotMicRequestRes(byte result, String reason);
	public void gotMicRequest(LiveUser fromWho);
	public void quitLine(LiveUser quitLine);
	public void gotMicReturnRes();
	public void gotMicReturn(LiveUser micReuturn);
	public void gotMicGrantRes(byte result, String reason);
	public void gotMicGrant();
	public void gotMicAcceptanceRes(byte result, String reason);
	public void gotMicAcceptance(boolean isAccepted, LiveUser liveUser);
	public void lineAsked(LiveUser liveUsr);
	public void setupLine(LiveUser liveUsr);
	public void leaveLive(byte reason);
	public void audienceCountChanged(int count);
	public void musicChanged(int musicId, String musicName);
	public void gotExceptionMsg(byte type, String msg);
	public void gotExceptionMsg(String errMsg);
	public void lineNetworkStateChanged(byte state);
	public void sendGiftResult(short giftId, byte result);	
	public void sendFlowerResult(byte result);
	public void gotLineRequest(LiveUser lineLiveUser);
	public void micTakenBack(LiveUser theOne);
	public void attendNotice(LiveUser liveUser, boolean join, String roles);
	public void marriageAskAccepted(LiveUser from, LiveUser to, String certUrl, int watiSecs, String msg);
	public void gotSystemInfo(String infoMsg, byte mixType);
	public void abortLive(byte reason);
	public void leftTimeChanged(int left);
	public void updateLiveState(byte state);
	public void gotMarriageAsk(LiveUser subject, LiveUser object);
	public void gotMicTakenBackRes();
	public void reseat();
	public void switchToRock();
}
