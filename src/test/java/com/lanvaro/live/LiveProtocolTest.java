package com.lanvaro.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvaro.live.message.*;
import com.lanvaro.live.message.base.BaseMessage;
import com.lanvaro.live.message.base.ExceptionMsg;
import com.lanvaro.live.model.CachedLiveUser;

import org.junit.Test;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The live protocol as both peers see it: what the client's senders put on the wire after the
 * command byte (sequence, live id, body), and what MsgDecoder makes of the frames the live server
 * sends (command, sequence, body).
 */
public class LiveProtocolTest {

	/** A frame written field by field, as the peer writes it. */
	private static final class Frame {
		private final ByteBuffer buf = ByteBuffer.allocate(1024);

		Frame b(int... values) {
			for (int v : values) buf.put((byte) v);
			return this;
		}

		Frame s(int... values) {
			for (int v : values) buf.putShort((short) v);
			return this;
		}

		Frame i(int v) {
			buf.putInt(v);
			return this;
		}

		Frame l(long v) {
			buf.putLong(v);
			return this;
		}

		Frame str(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			buf.put((byte) b.length).put(b);
			return this;
		}

		Frame str16(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			buf.putShort((short) b.length).put(b);
			return this;
		}

		byte[] bytes() {
			return Arrays.copyOf(buf.array(), buf.position());
		}

		@SuppressWarnings("unchecked")
		<T> T decode() throws Exception {
			return (T) MsgDecoder.decodeMsg(ByteBuffer.wrap(bytes()));
		}
	}

	private static Frame frame(int cmd) {
		return new Frame().b(cmd);
	}

	private static byte[] encoded(BaseMessage msg) throws Exception {
		ByteBuffer b = msg.encode();
		byte[] out = new byte[b.remaining()];
		b.get(out);
		return out;
	}

	@Test
	public void clientRequestsPutTheirFieldsOnTheWire() throws Exception {
		StartLiveReq start = new StartLiveReq();
		start.toSendReq(4);
		start.setUserId(100);
		start.setDjUserId(200);
		start.setRadioId(300);
		start.setRegisteredUser(true);
		start.setSex((byte) 1);
		start.setClientType((byte) 2);
		start.setWifi(true);
		start.setPropId((short) 7);
		start.setProtocolLevel((byte) 3);
		start.setNick("nick");
		start.setHeadUrl("h.png");
		// an audience member: no audience limit or time limit, then the prop id
		assertArrayEquals(frame(1).b(4).i(100).i(200).i(300).b(0x2 | 0x4 | 0x8 | 0x20 | 0x80).b(3)
				.str("nick").str("h.png").s(7).bytes(), encoded(start));

		KeepAliveReq keep = new KeepAliveReq();
		keep.toSendReq(9);
		keep.setLiveId((short) 0x0102);
		keep.setWifi(true);
		assertArrayEquals(frame(7).b(9).s(0x0102).b(0x80).bytes(), encoded(keep));

		TextMessage text = new TextMessage();
		text.toSendReq(5);
		text.setLiveId((short) 12);
		text.setContent("你好");
		assertArrayEquals(frame(3).b(5).s(12).str("你好").bytes(), encoded(text));

		GiftReq flower = new GiftReq();
		flower.setLiveId((short) 12);
		flower.setType(GiftReq.FLOWER_GIFT);
		flower.setGiftId((short) 99);
		GiftReq gift = new GiftReq();
		gift.setLiveId((short) 12);
		gift.setType(GiftReq.SYSTEM_GIFT);
		gift.setGiftId((short) 99);
		// a flower carries no gift id
		assertArrayEquals(frame(10).b(0).s(12).b(1).bytes(), encoded(flower));
		assertArrayEquals(frame(10).b(0).s(12).b(2).s(99).bytes(), encoded(gift));

		LeaveNotice leave = new LeaveNotice();
		leave.setLiveId((short) 12);
		leave.setUserId(77);
		leave.setAction(LeaveNotice.LEAVE_ACTION_AUD_END);
		assertArrayEquals(frame(6).b(0).s(12).i(77).b(1).bytes(), encoded(leave));

		SyncMusicReq sync = new SyncMusicReq();
		sync.setLiveId((short) 12);
		sync.setMusicId(4242);
		sync.setMusicTitle("song");
		assertArrayEquals(frame(8).b(0).s(12).i(4242).str("song").bytes(), encoded(sync));

		VoteReq voteStart = new VoteReq();
		voteStart.setLiveId((short) 12);
		voteStart.setAction(VoteReq.ACTION_START);
		voteStart.setItemCount((short) 2);
		voteStart.setItems(new String[] { "a", "bc" });
		voteStart.setTitle("not sent");
		VoteReq vote = new VoteReq();
		vote.setLiveId((short) 12);
		vote.setAction(VoteReq.ACTION_VOTE);
		vote.setVoteIndex((short) 1);
		assertArrayEquals(frame(28).b(0).s(12).b(1).s(2).str16("a").str16("bc").bytes(), encoded(voteStart));
		assertArrayEquals(frame(28).b(0).s(12).b(2).s(1).bytes(), encoded(vote));

		ControlReq report = new ControlReq();
		report.setLiveId((short) 12);
		report.setAction(ControlReq.REPORT);
		report.setContent("r");
		ControlReq kick = new ControlReq();
		kick.setLiveId((short) 12);
		kick.setAction(ControlReq.KICKOUT_BY_DJ);
		kick.setTargetLiveId((short) 33);
		assertArrayEquals(frame(17).b(0).s(12).b(5).str("r").bytes(), encoded(report));
		assertArrayEquals(frame(17).b(0).s(12).b(1).s(33).bytes(), encoded(kick));

		ExchangeMicReq ask = new ExchangeMicReq();
		ask.setLiveId((short) 12);
		ask.setState(ExchangeMicReq.EXCHANGE_MIC_REQUEST);
		ask.setMsg("mic?");
		ExchangeMicReq end = new ExchangeMicReq();
		end.setLiveId((short) 12);
		end.setState(ExchangeMicReq.EXCHANGE_MIC_END);
		end.setUserLiveId((short) 44);
		assertArrayEquals(frame(19).b(0).s(12).b(4).str("mic?").bytes(), encoded(ask));
		assertArrayEquals(frame(19).b(0).s(12).b(2).s(44).bytes(), encoded(end));

		CallReq line = new CallReq();
		line.setLiveId((short) 12);
		line.setState(CallReq.CALL_REQ_TO_LINE_DJ);
		line.setUserLiveId((short) 55);
		line.setMsg("hi dj");
		CallReq djStart = new CallReq();
		djStart.setLiveId((short) 12);
		djStart.setState(CallReq.CALL_REQ_DJ_START);
		djStart.setUserLiveId((short) 55);
		djStart.setInPort(40000);
		djStart.setInIP(new byte[] { 10, 0, 0, 2 });
		assertArrayEquals(frame(21).b(0).s(12).b(4).s(55).str("hi dj").bytes(), encoded(line));
		assertArrayEquals(frame(21).b(0).s(12).b(1).s(55).s(40000).b(4, 10, 0, 0, 2).bytes(), encoded(djStart));

		QueryReq query = new QueryReq();
		query.setLiveId((short) 12);
		query.setType(QueryReq.ONE_LIVEUSER_QUERY);
		query.setmShort((short) 66);
		assertArrayEquals(frame(13).b(0).s(12).b(3).s(66).bytes(), encoded(query));

		MarriageReq marriage = new MarriageReq();
		marriage.setLiveId((short) 12);
		marriage.setState(MarriageReq.MARRIAGE_STAT_TRY);
		marriage.setObjectLiveId((short) 88);
		assertArrayEquals(frame(27).b(0).s(12).b(1).s(88).bytes(), encoded(marriage));

		BetRockPKReq bet = new BetRockPKReq();
		bet.setLiveId((short) 12);
		bet.setRadioId(501);
		bet.setBet((short) 20);
		assertArrayEquals(frame(26).b(0).s(12).i(501).s(20).bytes(), encoded(bet));

		UserRockGiftReq add = new UserRockGiftReq();
		add.setLiveId((short) 12);
		add.setAction(UserRockGiftReq.USER_ROCK_GIFT_ADD);
		add.setGiftId((short) 3);
		add.setAddScore(500);
		add.setMinScore((short) 10);
		add.setMaxScore((short) 90);
		assertArrayEquals(frame(24).b(0).s(12).b(2).s(3).s(500).s(10).s(90).bytes(), encoded(add));

		PacketReq range = new PacketReq();
		range.setLiveId((short) 12);
		range.setPacketScope((short) 100, (short) 104);
		PacketReq list = new PacketReq();
		list.setLiveId((short) 12);
		list.setPacketList(Arrays.asList((short) 7, (short) 9));
		assertArrayEquals(frame(4).s(12).b(-1).s(100).s(104).bytes(), encoded(range));
		assertArrayEquals(frame(4).s(12).b(2).s(7).s(9).bytes(), encoded(list));

		AudioPacket audio = new AudioPacket();
		audio.setLiveId((short) 12);
		audio.setPacketId((short) 5);
		audio.setData(new byte[] { 9, 1, 2, 3, 9 }, 3, 1, (byte) 3);
		// slice count in the top four bits of the packet id
		assertArrayEquals(frame(2).s(12).s(0x3005).b(1, 2, 3).bytes(), encoded(audio));

		ExtTextMessage reply = new ExtTextMessage();
		reply.setLiveId((short) 12);
		reply.setType(ExtTextMessage.MSG_TYPE_RESPONSE);
		reply.setContent("re");
		reply.setTargetUserId(321);
		reply.setTargetNick("bob");
		assertArrayEquals(frame(11).b(0).s(12).b(31).str("re").i(321).str("bob").bytes(), encoded(reply));
	}

	@Test
	public void serverRequestsDecodeToTheirFields() throws Exception {
		TextMessage text = frame(3).b(6).s(21).s(0xFFFE).str("你好").decode();
		assertEquals(6, text.getSequence());
		assertEquals(21, text.getUserLiveId());
		assertEquals(0xFFFE, text.getTimeSinceBegin());
		assertEquals("你好", text.getContent());

		GiftReq gift = frame(10).b(1).s(21).b(GiftReq.SYSTEM_GIFT).s(99).b(2).s(31, 32).decode();
		assertEquals(99, gift.getGiftId());
		assertArrayEquals(new short[] { 31, 32 }, gift.getSitAudLiveIds());
		GiftReq flower = frame(10).b(1).s(21).b(GiftReq.FLOWER_GIFT).b(0).decode();
		assertEquals(0, flower.getGiftId());
		assertNull(flower.getSitAudLiveIds());

		// flag: sex, mic, prop with animation, client type 3
		AttendNotice attend = frame(5).b(2).s(21).i(1000).b(0x1 | 0x2 | 0x4 | 0x8 | 0x30).s(40001)
				.s(1001).str("amy").str("a.png").str("welcome").s(7).s(8).b(2).decode();
		assertEquals(1000, attend.getUserId());
		assertEquals(1, attend.getSex());
		assertTrue(attend.isHasMic());
		assertTrue(attend.isShowPropAni());
		assertEquals(3, attend.getClientType());
		assertEquals(40001, attend.getAudienceCount());
		assertEquals(1001, attend.getPropId());
		assertEquals("amy", attend.getNick());
		assertEquals("welcome", attend.getPropWelcome());
		assertEquals(7, attend.getWeekRockBest());
		assertEquals(8, attend.getHisRockBest());
		assertEquals(2, attend.getProtocolLevel());

		LiveUserNotice users = frame(20).b(3).b(2).str("http://img/")
				.b(0x1).i(1).s(0).s(41).str("u1").str("p1.png")
				.b(0x2).i(2).s(0).s(42).str("u2").str("http://other/p2.png")
				.s(5).s(6).b(1).s(7).s(8).b(2).decode();
		CachedLiveUser[] lus = users.getLiveUsers();
		assertEquals(2, lus.length);
		assertEquals("http://img/p1.png", lus[0].getPortraitUrl());
		assertEquals("http://other/p2.png", lus[1].getPortraitUrl());
		assertEquals(42, lus[1].getLiveId());
		assertEquals(8, lus[1].getHisRockBest());

		LeaveNotice leave = frame(6).b(4).s(21).b(1).s(31).decode();
		assertEquals(21, leave.getUserLiveId());
		assertArrayEquals(new short[] { 31 }, leave.getSitAudLiveIds());

		PacketReq range = frame(4).b(-1).s(100).s(104).decode();
		assertEquals(100, range.getStartPacketId());
		assertEquals(104, range.getEndPacketId());
		PacketReq list = frame(4).b(2).s(7).s(9).decode();
		assertArrayEquals(new short[] { 7, 9 }, list.getPacketIds());

		ExtTextMessage ext = frame(11).b(1).s(21).s(30).b(31).str("re").i(321).str("bob").decode();
		assertEquals(31, ext.getType());
		assertEquals(321, ext.getTargetUserId());
		assertEquals("bob", ext.getTargetNick());

		AudioPacket audio = frame(2).s(0x3805).b(1, 2, 3).decode();
		assertEquals(5, audio.getPacketId());
		assertEquals(3, audio.getSliceCount());
		assertTrue(audio.isToSyncMusic());
		assertArrayEquals(new byte[] { 1, 2, 3 }, audio.getData());

		P2PAudio p2p = frame(9).s(0x1007).b(4, 5).decode();
		assertEquals(7, p2p.getPacketId());
		assertArrayEquals(new byte[] { 4, 5 }, p2p.getData());

		GiftResultNotice result = frame(12).b(1).b(0).b(GiftReq.SYSTEM_GIFT).s(99).b(1).s(31).decode();
		assertEquals(99, result.getGiftId());
		assertArrayEquals(new short[] { 31 }, result.getSitAudLiveIds());

		SyncMusicReq sync = frame(8).b(1).i(4242).str("song").decode();
		assertEquals(4242, sync.getMusicId());
		assertEquals("song", sync.getMusicTitle());

		VoteReq voteEnd = frame(28).b(1).s(21).b(3).s(2).str16("t").str16("a").str16("b").s(5).s(4).s(9).decode();
		assertEquals("t", voteEnd.getTitle());
		assertArrayEquals(new String[] { "a", "b" }, voteEnd.getItems());
		assertArrayEquals(new short[] { 5, 4 }, voteEnd.getResults());
		assertEquals(9, voteEnd.getVoteCount());

		StartRockReq rock = frame(14).b(1).b(2).s(60).b(3).s(0xFFFF).s(10).b(5).i(1234)
				.b(1).str("http://g/").s(8).str("g.png").s(77).decode();
		assertEquals(60, rock.getLimitSecs());
		assertEquals(0xFFFF, rock.getPkScore());
		assertEquals(1234, rock.getTimeFromLiveStart());
		assertEquals("http://g/g.png", rock.getGifts()[0].getSmallImg());
		assertEquals(77, rock.getWorldScore());

		Frame endRock = frame(16).b(1).b(1).s(500);
		for (int n = 0; n < 3; n++) endRock.s(40 + n).b(n).s(10 * n);
		EndRockReq end = endRock.b(9).s(90).s(400).s(2).b(1).s(11).s(300).s(200).s(100).b(0).decode();
		assertEquals(500, end.getScore());
		assertEquals(42, end.getNo3LiveId());
		assertEquals(20, end.getExperience3());
		assertEquals(2, end.getMyScoreOrder());
		assertEquals(100, end.getNo3Score());
		assertNull(end.getUserGiftLefts());

		ControlReq kick = frame(17).b(1).b(ControlReq.KICKOUT_BY_ADMIN).s(33).decode();
		assertEquals(33, kick.getTargetLiveId());
		ControlReq info = frame(17).b(1).b(ControlReq.ROCK_INFO).str("info").decode();
		assertEquals("info", info.getContent());

		LiveStateReq state = frame(18).b(1).b(2).decode();
		assertEquals(2, state.getState());

		ExchangeMicReq mic = frame(19).b(1).b(0x80 | 0x20 | ExchangeMicReq.EXCHANGE_MIC_REQUEST).s(44).i(1000).s(5)
				.str("amy").str("a.png").str("mic?").decode();
		assertEquals(ExchangeMicReq.EXCHANGE_MIC_REQUEST, mic.getState());
		assertEquals(1, mic.getSex());
		assertEquals(2, mic.getClientType());
		assertEquals("mic?", mic.getMsg());

		CallReq call = frame(21).b(1).b(CallReq.CALL_REQ_DJ_START).s(55).s(40000).b(4, 10, 0, 0, 2).s(40001).b(4, 1, 2, 3, 4)
				.decode();
		assertEquals(40000, call.getInPort());
		assertEquals(40001, call.getPort());
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, call.getIp());

		RockPKReq pk = frame(22).b(1).s(12).b(RockPKReq.ACTION_START).i(501).s(10).s(2).i(9).l(1000L).l(2000L)
				.b(3).b(RockPKReq.ROLE_PLAYER).s(44).s(15).str("opp").str("o.png").s(120).i(30).i(40).s(5).s(6).b(0)
				.decode();
		assertEquals(12, pk.getSrcLiveId());
		assertEquals(2000L, pk.getPkStartTime());
		assertEquals("opp", pk.getOppoRadioTitle());
		assertEquals(120, pk.getPktime());
		assertEquals(6, pk.getMyBet2());

		EndRockPKReq endPk = frame(23).b(1).s(12).i(9).s(300).s(200).i(501).i(502).s(20).s(40).i(0).s(44).b(1).str("won")
				.decode();
		assertEquals(501, endPk.getWinnerRadioId());
		assertEquals(40, endPk.getMyWin());
		assertEquals("won", endPk.getDesc());

		UserRockGiftReq score = frame(24).b(1).b(UserRockGiftReq.USER_ROCK_GIFT_SCORE_INFO).b(2).s(0xFFFF).s(3).str("n")
				.decode();
		assertArrayEquals(new int[] { 0xFFFF, 3 }, score.getLeftScores());
		assertEquals("n", score.getNote());

		BetRockPKReq bet = frame(26).b(1).s(12).s(20).i(501).i(300).i(400).s(44).str("amy").str("a.png").i(1000)
				.decode();
		assertEquals(20, bet.getBet());
		assertEquals(400, bet.getTotalBet2());
		assertEquals(1000, bet.getUserId());

		MarriageReq marriage = frame(27).b(1).b(MarriageReq.MARRIAGE_STAT_ACCEPT).s(88).s(44).b(1).str("c.png").str("ok")
				.decode();
		assertEquals(MarriageReq.MARRIAGE_STAT_ACCEPT, marriage.getState());
		assertEquals("c.png", marriage.getCertUrl());
		assertEquals("ok", marriage.getDesc());
	}

	@Test
	public void responsesAndErrorsDecodeAndBadFramesTakeTheErrorPath() throws Exception {
		KeepAliveRes keep = frame(-7).b(9).b(0).s(0x8000).decode();
		assertEquals(9, keep.getSequence());
		assertEquals(0, keep.getResult());
		assertEquals(32768, keep.getAudienceCount());

		CallRes refused = frame(-21).b(1).b(-1).b(2).s(55).str("busy").decode();
		assertEquals(-1, refused.getResult());
		assertEquals("busy", refused.getDesc());
		CallRes ok = frame(-21).b(1).b(0).b(2).decode();
		assertNull(ok.getDesc());

		VoteRes vote = frame(-28).b(1).b(1).str("voted already").decode();
		assertEquals("voted already", vote.getDesc());

		ExceptionMsg error = frame(0).b(1).b(3).b(10).str("no such live").decode();
		assertEquals(10, error.getOriginalCmd());
		assertEquals("no such live", error.getDesc());

		// an unknown command gives null and leaves the body unread
		ByteBuffer unknown = ByteBuffer.wrap(frame(99).b(1, 2, 3).bytes());
		assertNull(MsgDecoder.decodeMsg(unknown));
		assertEquals(3, unknown.remaining());

		// a frame cut short throws, so the receive loop drops it
		byte[] whole = frame(-7).b(9).b(0).s(5).bytes();
		try {
			MsgDecoder.decodeMsg(ByteBuffer.wrap(whole, 0, whole.length - 1));
			fail("a short keep-alive answer decoded");
		} catch (BufferUnderflowException expected) {
		}
		try {
			MsgDecoder.decodeMsg(ByteBuffer.allocate(0));
			fail("an empty datagram decoded");
		} catch (BufferUnderflowException expected) {
		}
	}
}
