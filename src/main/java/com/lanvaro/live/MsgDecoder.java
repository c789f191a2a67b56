/*
 * Turns one received binary frame into a typed message object. The leading byte selects which
 * message class to create, and that object then parses the rest of the buffer through its own
 * decode method. Requests, responses, notices and audio packets all go through the same table, so
 * the decoder does not depend on which side sent the frame. An unrecognised command byte yields
 * null instead of an exception. Buffer or parsing failures propagate to the caller.
 */
package com.lanvaro.live;

import arch.messaging.IMessage;

import com.lanvaro.live.message.AttendNotice;
import com.lanvaro.live.message.AttendNoticeRes;
import com.lanvaro.live.message.AudioPacket;
import com.lanvaro.live.message.BetRockPKReq;
import com.lanvaro.live.message.BetRockPKRes;
import com.lanvaro.live.message.CallReq;
import com.lanvaro.live.message.CallRes;
import com.lanvaro.live.message.ControlReq;
import com.lanvaro.live.message.ControlRes;
import com.lanvaro.live.message.EndRockPKReq;
import com.lanvaro.live.message.EndRockPKRes;
import com.lanvaro.live.message.EndRockReq;
import com.lanvaro.live.message.EndRockRes;
import com.lanvaro.live.message.ExchangeMicReq;
import com.lanvaro.live.message.ExchangeMicRes;
import com.lanvaro.live.message.ExtTextMessage;
import com.lanvaro.live.message.ExtTextMessageRes;
import com.lanvaro.live.message.GiftReq;
import com.lanvaro.live.message.GiftRes;
import com.lanvaro.live.message.GiftResultNotice;
import com.lanvaro.live.message.KeepAliveRes;
import com.lanvaro.live.message.LeaveNotice;
import com.lanvaro.live.message.LeaveNoticeRes;
import com.lanvaro.live.message.LiveStateReq;
import com.lanvaro.live.message.LiveStateRes;
import com.lanvaro.live.message.LiveUserNotice;
import com.lanvaro.live.message.MarriageReq;
import com.lanvaro.live.message.MarriageRes;
import com.lanvaro.live.message.P2PAudio;
import com.lanvaro.live.message.PacketReq;
import com.lanvaro.live.message.QueryRes;
import com.lanvaro.live.message.ReportRockPKRes;
import com.lanvaro.live.message.ReportRockRes;
import com.lanvaro.live.message.RockPKReq;
import com.lanvaro.live.message.RockPKRes;
import com.lanvaro.live.message.StartLiveRes;
import com.lanvaro.live.message.StartRockReq;
import com.lanvaro.live.message.StartRockRes;
import com.lanvaro.live.message.SyncMusicReq;
import com.lanvaro.live.message.SyncMusicRes;
import com.lanvaro.live.message.TextMessage;
import com.lanvaro.live.message.TextMessageRes;
import com.lanvaro.live.message.UserRockGiftReq;
import com.lanvaro.live.message.UserRockGiftRes;
import com.lanvaro.live.message.VoteReq;
import com.lanvaro.live.message.VoteRes;
import com.lanvaro.live.message.base.ExceptionMsg;
import com.lanvaro.live.message.base.MsgConstant;

import java.nio.ByteBuffer;

/**
 * Holder for the static decoding entry point. It has no fields, so concurrent calls share nothing
 * beyond the buffers they are given.
 */
public class MsgDecoder
{
	/**
	 * Expects the buffer to be positioned at the command byte. On return, the position has moved
	 * past the command and past whatever the chosen message's decode consumed. An empty buffer
	 * makes the first get fail with BufferUnderflowException before any dispatch happens.
	 */
	public static IMessage decodeMsg(ByteBuffer msg) throws Exception
	{
		// Stays null only in the default branch, which returns early, so the decode call below
		// always has an instance.
		IMessage res = null;
		
		// the first byte is the command code
		int cmd = msg.get();
		
		// ByteBuffer.get returns a signed byte, so the int is sign-extended: a leading 0xFF
		// arrives here as -1 and can match only a constant equal to -1, never 255. Case labels
		// must be compile-time constants from MsgConstant, and two constants with the same value
		// would not compile.
		switch (cmd) {
		// Each case pairs one command constant with a fresh message instance. A message type
		// without a case here falls to the default branch, and its frames come back as null.
		case MsgConstant.TEXTMESSAGE_CMD:
			res = new TextMessage();
			break;
		case MsgConstant.GIFT_CMD:
			res = new GiftReq();
			break;
		case MsgConstant.ECEPTION_MSG:
			res = new ExceptionMsg();
			break;
		case MsgConstant.ATTEND_NOTICE:
			res = new AttendNotice();
			break;
		case MsgConstant.LIVEUSER_NOTICE_CMD:
			res = new LiveUserNotice();
			break;
		case MsgConstant.LEAVE_NOTICE:
			res = new LeaveNotice();
			break;
		case MsgConstant.PACKET_REQ_CMD:
			res = new PacketReq();
			break;
		case MsgConstant.EXT_TEXTMSG_CMD:
			res = new ExtTextMessage();
			break;
		case MsgConstant.AUDIO_PACKET_CMD:
			res = new AudioPacket();
			break;
		case MsgConstant.GIFT_RESULT_NOTICE:
			res = new GiftResultNotice();
			break;
		case MsgConstant.SYNC_MUSIC_CMD:
			res = new SyncMusicReq();
			break;
		case MsgConstant.QUERY_RES_CMD:
			res = new QueryRes();
			break;
		case MsgConstant.VOTE_REQ_CMD:
			res = new VoteReq();
			break;
		case MsgConstant.P2P_AUDIO_CMD:
			res = new P2PAudio();
			break;
		case MsgConstant.START_LIVE_RES_CMD:
			res = new StartLiveRes();
			break;
		case MsgConstant.TEXTMESSAGE_RES_CMD:
			res = new TextMessageRes();
			break;
		case MsgConstant.ATTEND_NOTICE_RES:
			res = new AttendNoticeRes();
			break;
		case MsgConstant.LEAVE_NOTICE_RES:
			res = new LeaveNoticeRes();
			break;
		case MsgConstant.GIFT_CMD_RES:
			res = new GiftRes();
			break;
		case MsgConstant.EXT_TEXTMSG_RES_CMD:
			res = new ExtTextMessageRes();
			break;
		case MsgConstant.START_ROCK_REQ_CMD:
			res = new StartRockReq();
			break;
		case MsgConstant.START_ROCK_RES_CMD:
			res = new StartRockRes();
			break;
		case MsgConstant.END_ROCK_REQ_CMD:
			res = new EndRockReq();
			break;
		case MsgConstant.END_ROCK_RES_CMD:
			res = new EndRockRes();
			break;
		case MsgConstant.REPORT_ROCK_RES_CMD:
			res = new ReportRockRes();
			break;
		case MsgConstant.CONTROL_REQ_CMD:
			res = new ControlReq();
			break;
		case MsgConstant.CONTROL_RES_CMD:
			res = new ControlRes();
			break;
		case MsgConstant.LIVE_STATE_REQ_CMD:
			res = new LiveStateReq();
			break;
		case MsgConstant.LIVE_STATE_RES_CMD:
			res = new LiveStateRes();
			break;
		case MsgConstant.EXCHANGE_MIC_REQ_CMD:
			res = new ExchangeMicReq();
			break;
		case MsgConstant.EXCHANGE_MIC_RES_CMD:
			res = new ExchangeMicRes();
			break;
		case MsgConstant.SYNC_MUSIC_CMD_RES:
			res = new SyncMusicRes();
			break;
		case MsgConstant.CALL_REQ_CMD:
			res = new CallReq();
			break;
		case MsgConstant.CALL_RES_CMD:
			res = new CallRes();
			break;
		case MsgConstant.KEEP_ALIVE_RES_CMD:
			res = new KeepAliveRes();
			break;
		case MsgConstant.START_ROCKPK_REQ_CMD:
			res = new RockPKReq();
			break;
		case MsgConstant.START_ROCKPK_RES_CMD:
			res = new RockPKRes();
			break;
		case MsgConstant.END_ROCKPK_REQ_CMD:
			res = new EndRockPKReq();
			break;
		case MsgConstant.END_ROCKPK_RES_CMD:
			res = new EndRockPKRes();
			break;
		case MsgConstant.REPORT_ROCKPK_RES_CMD:
			res = new ReportRockPKRes();
			break;
		case MsgConstant.USER_ROCK_GIFT_REQ_CMD:
			res = new UserRockGiftReq();
			break;
		case MsgConstant.USER_ROCK_GIFT_RES_CMD:
			res = new UserRockGiftRes();
			break;
		case MsgConstant.ROCKPK_BET_REQ_CMD:
			res = new BetRockPKReq();
			break;
		case MsgConstant.ROCKPK_BET_RES_CMD:
			res = new BetRockPKRes();
			break;
		case MsgConstant.MARRIAGE_REQ_CMD:
			res = new MarriageReq();
			break;
		case MsgConstant.MARRIAGE_RES_CMD:
			res = new MarriageRes();
			break;
		case MsgConstant.VOTE_RES_CMD:
			res = new VoteRes();
			break;
		// For an unknown command, the caller gets null with the buffer already advanced one byte
		// and the remaining bytes left unread.
		default:
			return null;
		}
		
		// The message reads its fields starting just after the command byte, so the get above must
		// come first. Any exception thrown while parsing escapes decodeMsg, and no partial message
		// is returned.
		res.decode(msg);
		
		return res;
	}

}
