/*
 * Command codes placed in the first byte of every encoded message, plus the default request
 * timeout and resend count. Requests use positive codes 0x01 to 0x1C, and each reply uses the
 * negated code of its request. For example, VOTE_REQ_CMD 0x1C pairs with VOTE_RES_CMD -0x1C, which
 * is sent as byte 0xE4.
 */
package com.lanvaro.live.message.base;

//消息CMD常量
public class MsgConstant {
	public static final byte START_LIVE_REQ_CMD = 0x01; // 1
	/**
	 * AUDIO_PACKET_CMD, PACKET_REQ_CMD and P2P_AUDIO_CMD have no negated reply counterpart below.
	 */
	public static final byte AUDIO_PACKET_CMD = 0x02;
	public static final byte PACKET_REQ_CMD = 0x04;
	public static final byte TEXTMESSAGE_CMD = 0x03;//聊天消息CMD
	public static final byte ATTEND_NOTICE = 0x05;//直播用户进入、离开广播消息CMD
	public static final byte LEAVE_NOTICE = 0x06;//直播用户进入、离开广播消息CMD
	public static final byte KEEP_ALIVE_CMD = 0X07;
	public static final byte SYNC_MUSIC_CMD = 0X08;
	public static final byte P2P_AUDIO_CMD = 0X09;//点播模拟互动消息
	public static final byte GIFT_CMD = 0X0A;//礼物消息
	public static final byte EXT_TEXTMSG_CMD = 0x0B;//个人
	public static final byte GIFT_RESULT_NOTICE = 0x0C;
	public static final byte QUERY_REQ_CMD = 0x0D;//查询消息cmd
	public static final byte START_ROCK_REQ_CMD = 0x0E;//开始摇一摇
	public static final byte REPORT_ROCK_REQ_CMD = 0x0F;//上报摇一摇消息
	public static final byte END_ROCK_REQ_CMD = 0X10;//关停摇一摇消息
	public static final byte CONTROL_REQ_CMD = 0X11;//控制cmd
	public static final byte LIVE_STATE_REQ_CMD = 0X12;//直播状态cmd
	/**
	 * Codes are not declared in numeric order (0x15 appears before 0x13 and 0x14), so look them up
	 * by value, not position.
	 */
	public static final byte CALL_REQ_CMD = 0x15;
	public static final byte EXCHANGE_MIC_REQ_CMD = 0x13;
	public static final byte LIVEUSER_NOTICE_CMD = 0X14;
	public static final byte START_ROCKPK_REQ_CMD = 0x16;
	public static final byte END_ROCKPK_REQ_CMD = 0x17;
	public static final byte USER_ROCK_GIFT_REQ_CMD = 0x18;
	public static final byte REPORT_ROCKPK_REQ_CMD = 0x19;
	public static final byte ROCKPK_BET_REQ_CMD = 0x1A; //下注命令
	public static final byte MARRIAGE_REQ_CMD = 0x1B;
	public static final byte VOTE_REQ_CMD = 0x1C;
	
	
	/**
	 * Negating zero gives zero, so the exception reply's code is 0, distinct from every request
	 * and reply code here.
	 */
	public static final byte ECEPTION_MSG = -0x00;
	public static final byte START_LIVE_RES_CMD = -0x01; // -1
	public static final byte TEXTMESSAGE_RES_CMD = -0x03;
	public static final byte ATTEND_NOTICE_RES = -0x05;
	public static final byte LEAVE_NOTICE_RES = -0x06;
	public static final byte KEEP_ALIVE_RES_CMD = -0X07;
	public static final byte SYNC_MUSIC_CMD_RES = -0X08;//同步其他用户播放状态消息CMD
	public static final byte GIFT_CMD_RES = -0X0A;//赠送礼物
	public static final byte EXT_TEXTMSG_RES_CMD = -0x0B;//个人消息
	public static final byte GIFT_RESULT_NOTICE_RES = -0x0C;//互动结果座驾奖励广播
	public static final byte QUERY_RES_CMD = -0x0D;//--查询
	public static final byte START_ROCK_RES_CMD = -0x0E;//开始摇一摇
	public static final byte REPORT_ROCK_RES_CMD = -0x0F;//上报摇一摇结果
	public static final byte END_ROCK_RES_CMD = -0x10;//关停摇一摇
	public static final byte CONTROL_RES_CMD = -0x11;//控制消息
	public static final byte LIVE_STATE_RES_CMD = -0X12;//直播状态
	public static final byte CALL_RES_CMD = -0X15;
	public static final byte EXCHANGE_MIC_RES_CMD = -0x13;
	public static final byte LIVEUSER_NOTICE_RES_CMD = -0X14;
	public static final byte START_ROCKPK_RES_CMD = -0x16;
	public static final byte END_ROCKPK_RES_CMD = -0x17;
	/**
	 * Returned by UserRockGiftRes.getCommand; on the wire it is the byte 0xE8.
	 */
	public static final byte USER_ROCK_GIFT_RES_CMD = -0x18;
	public static final byte REPORT_ROCKPK_RES_CMD = -0x19;
	public static final byte ROCKPK_BET_RES_CMD = -0x1A; //下注命令
	public static final byte MARRIAGE_RES_CMD = -0X1B;
	public static final byte VOTE_RES_CMD = -0x1C;

	/**
	 * These are not final, and NeedResRequest and NeedResNoLiveIdReq read them on every call to
	 * getTimeout and getResendLimit. Assigning them therefore changes the defaults for all such
	 * requests at once.
	 */
	public static int DEFAULT_REQ_TIMEOUT = 1000;
	public static int DEFAULT_RESEND_LIMIT = 2;
	
	private MsgConstant() {
		
	}
}
