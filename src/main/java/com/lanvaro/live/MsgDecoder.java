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

import java.nio.ByteBuffer;

/**
 * Maps the leading command code of a received buffer to a message type, then lets that type decode
 * the rest of the buffer.
 */
public class MsgDecoder
{
	/**
	 * Reads from the buffer's current position and advances it. An empty buffer makes the first
	 * read throw BufferUnderflowException.
	 */
	public static IMessage decodeMsg(ByteBuffer msg) throws Exception
	{
		IMessage res = null;
		
		// the first byte is the command code
		int cmd = msg.get();
		
		// The code is a sign-extended byte, so only values from -128 to 127 can ever match a case.
		// Several responses use the negated code of their request, for example GiftReq 10 and
		// GiftRes -10, or ExchangeMicReq 19 and ExchangeMicRes -19.
		switch (cmd) {
		case 3:
			res = new TextMessage();
			break;
		case 10:
			res = new GiftReq();
			break;
		case 0:
			res = new ExceptionMsg();
			break;
		case 5:
			res = new AttendNotice();
			break;
		case 20:
			res = new LiveUserNotice();
			break;
		case 6:
			res = new LeaveNotice();
			break;
		case 4:
			res = new PacketReq();
			break;
		case 11:
			res = new ExtTextMessage();
			break;
		case 2:
			res = new AudioPacket();
			break;
		case 12:
			res = new GiftResultNotice();
			break;
		case 8:
			res = new SyncMusicReq();
			break;
		case -13:
			res = new QueryRes();
			break;
		case 28:
			res = new VoteReq();
			break;
		case 9:
			res = new P2PAudio();
			break;
		case -1:
			res = new StartLiveRes();
			break;
		case -3:
			res = new TextMessageRes();
			break;
		case -5:
			res = new AttendNoticeRes();
			break;
		case -6:
			res = new LeaveNoticeRes();
			break;
		case -10:
			res = new GiftRes();
			break;
		case -11:
			res = new ExtTextMessageRes();
			break;
		case 14:
			res = new StartRockReq();
			break;
		case -14:
			res = new StartRockRes();
			break;
		case 16:
			res = new EndRockReq();
			break;
		case -16:
			res = new EndRockRes();
			break;
		case -15:
			res = new ReportRockRes();
			break;
		case 17:
			res = new ControlReq();
			break;
		case -17:
			res = new ControlRes();
			break;
		case 18:
			res = new LiveStateReq();
			break;
		case -18:
			res = new LiveStateRes();
			break;
		case 19:
			res = new ExchangeMicReq();
			break;
		case -19:
			res = new ExchangeMicRes();
			break;
		case -8:
			res = new SyncMusicRes();
			break;
		case 21:
			res = new CallReq();
			break;
		case -21:
			res = new CallRes();
			break;
		case -7:
			res = new KeepAliveRes();
			break;
		case 22:
			res = new RockPKReq();
			break;
		case -22:
			res = new RockPKRes();
			break;
		case 23:
			res = new EndRockPKReq();
			break;
		case -23:
			res = new EndRockPKRes();
			break;
		case -25:
			res = new ReportRockPKRes();
			break;
		case 24:
			res = new UserRockGiftReq();
			break;
		case -24:
			res = new UserRockGiftRes();
			break;
		case 26:
			res = new BetRockPKReq();
			break;
		case -26:
			res = new BetRockPKRes();
			break;
		case 27:
			res = new MarriageReq();
			break;
		case -27:
			res = new MarriageRes();
			break;
		case -28:
			res = new VoteRes();
			break;
		// Callers must handle null here. Only the code byte has been consumed, so the body bytes
		// are left unread.
		default:
			return null;
		}
		
		// Decoding starts just past the command byte, so a type's decode must not read the code
		// again.
		res.decode(msg);
		
		return res;
	}

}
