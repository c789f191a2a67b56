package com.lanvaro.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvaro.LhbApplication;
import com.lanvaro.live.message.ReportRockReq;
import com.lanvaro.live.message.VoteReq;
import com.lanvaro.live.message.base.NeedResRequest;
import com.lanvaro.live.model.Live;
import com.lanvaro.model.PKRadio;
import com.lanvaro.model.PKRadios;
import com.lanvaro.model.User;
import com.lanvaro.util.JsonPaser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the live show and its games rest on: how LiveClient takes the live server's answers
 * (the test plays the server), how RockMgr counts drum beats into reports, how the API's live
 * answer is read.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest {

	private final DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	private SocketAddress client;
	/** The delegates' calls, as "method [args]". */
	private final List<String> calls = new ArrayList<>();

	public LiveRulesTest() throws Exception {
		server.setSoTimeout(3000);
	}

	@After
	public void close() {
		ILiveEngine engine = LhbApplication.getInstance().getLiveEngine();
		if (engine != null) {
			((LiveClient) engine).cleanup((byte) 0);
		}
		server.close();
	}

	@SuppressWarnings("unchecked")
	private <T> T recorder(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			synchronized (calls) {
				calls.add(m.getName() + " " + Arrays.deepToString(a));
				calls.notifyAll();
			}
			return null;
		});
	}

	private List<String> calls(String method, long waitMs) throws InterruptedException {
		long end = System.currentTimeMillis() + waitMs;
		synchronized (calls) {
			while (System.currentTimeMillis() < end) {
				calls.wait(50);
			}
			List<String> out = new ArrayList<>();
			for (String c : calls) {
				if (c.startsWith(method + " ")) {
					out.add(c);
				}
			}
			return out;
		}
	}

	/** The next frame the client sends with the command, skipping others. */
	private ByteBuffer expect(int cmd) throws Exception {
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			server.receive(p);
			client = p.getSocketAddress();
			ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
			if (b.get() == cmd) {
				return b;
			}
		}
	}

	private void send(ByteBuffer b) throws Exception {
		server.send(new DatagramPacket(b.array(), b.position(), client));
	}

	private static ByteBuffer frame(int cmd, int seq) {
		return ByteBuffer.allocate(512).put((byte) cmd).put((byte) seq);
	}

	private static ByteBuffer str(ByteBuffer b, String s) {
		byte[] x = s.getBytes(StandardCharsets.UTF_8);
		return b.put((byte) x.length).put(x);
	}

	/** Starts the app's live engine against the test's server; returns the StartLiveReq's sequence. */
	private int startLive() throws Exception {
		User user = new User();
		user.setUserId(10001);
		user.setNickName("小岚");
		LhbApplication.getInstance().setUser(user);
		Live live = new Live();
		live.setServerAddr("127.0.0.1");
		live.setServerPort(server.getLocalPort());
		live.setRadioId(2002);
		live.setDjUserId(10002);
		assertEquals(0, LhbApplication.getInstance().createLiveEngine()
				.startLive(live, recorder(ILiveDelegate.class), recorder(IGameDelegate.class)));
		return expect(1).get();
	}

	@Test
	public void refusedStartEndsTheEngineWithoutALeave() throws Exception {
		int seq = startLive();
		ByteBuffer res = frame(-1, seq).put((byte) -1).putShort((short) 0).putShort((short) 0).putInt(0).putShort((short) 0).putInt(0);
		send(str(res, "").put((byte) 0).put((byte) 0));
		assertEquals(Arrays.asList("startLiveResult [-1, false, 0, 0]"), calls("startLiveResult", 1500));
		assertTrue(calls("leaveLive", 0).isEmpty());
		assertFalse(LhbApplication.getInstance().isLiving());
	}

	@Test
	public void repeatedFramesShowOnceAndErrorsReachTheUserOnce() throws Exception {
		int seq = startLive();
		ByteBuffer ok = frame(-1, seq).put((byte) 0).putShort((short) 5).putShort((short) 1).putInt(0).putShort((short) 1).putInt(0);
		send(str(ok, "").put((byte) 0).put((byte) 0));
		expect(5);
		ByteBuffer dj = frame(5, 1).putShort((short) 1).putInt(10002).put((byte) 0).putShort((short) 1);
		send(str(str(dj, "DJ阿木"), "").putShort((short) 0).putShort((short) 0).put((byte) 11));

		// the same text (sender, command, sequence) twice: both answered, shown once
		for (int n = 0; n < 2; n++) {
			send(str(frame(3, 9).putShort((short) 1).putShort((short) 3), "晚上好"));
			assertEquals(9, expect(-3).get());
		}
		send(str(frame(3, 10).putShort((short) 1).putShort((short) 4), "晚上好"));
		assertEquals(10, expect(-3).get());
		List<String> shown = calls("textMsgCome", 500);
		assertEquals(shown.toString(), 2, shown.size());
		assertTrue(shown.get(0).contains("晚上好, 1, "));

		// an error answering the user's text reaches the user; a repeat matches no request
		LhbApplication.getInstance().getLiveEngine().sendText("hello");
		int textSeq = expect(3).get();
		for (int n = 0; n < 2; n++) {
			send(str(frame(0, textSeq).put((byte) -1).put((byte) 3), "你已被禁言"));
		}
		assertEquals(Arrays.asList("gotExceptionMsg [你已被禁言]"), calls("gotExceptionMsg", 1000));
	}

	@Test
	public void giftsArriveAsFlowerOrGiftOnceAndTheSendersResultIsHeard() throws Exception {
		int seq = startLive();
		ByteBuffer ok = frame(-1, seq).put((byte) 0).putShort((short) 5).putShort((short) 1).putInt(0).putShort((short) 1).putInt(0);
		send(str(ok, "").put((byte) 0).put((byte) 0));
		expect(5);

		// the user's gift: type 2 and its id; the server's refusal of it reaches the screen
		LhbApplication.getInstance().getLiveEngine().sendLiveGift((short) 5);
		ByteBuffer gift = expect(10);
		int giftSeq = gift.get();
		gift.getShort();
		assertEquals("2 5", gift.get() + " " + gift.getShort());
		send(frame(-10, giftSeq));
		send(frame(12, 20).put((byte) -1).put((byte) 2).putShort((short) 5).put((byte) 0));
		assertEquals(20, expect(-12).get());
		assertEquals(Arrays.asList("sendGiftResult [5, -1]"), calls("sendGiftResult", 500));

		// another's flower (no gift id) and gift, the gift's frame twice: each answered, shown once
		send(frame(10, 21).putShort((short) 1).put((byte) 1).put((byte) 0));
		assertEquals(21, expect(-10).get());
		for (int n = 0; n < 2; n++) {
			send(frame(10, 22).putShort((short) 1).put((byte) 2).putShort((short) 4).put((byte) 0));
			assertEquals(22, expect(-10).get());
		}
		assertEquals(1, calls("gotFlower", 500).size());
		List<String> gifts = calls("gotGift", 0);
		assertEquals(gifts.toString(), 1, gifts.size());
		assertTrue(gifts.get(0).startsWith("gotGift [4, 1, "));
	}

	@Test
	public void drumTapsCountPerSecondAndReportOncePerPeriodAtMost() throws Exception {
		List<NeedResRequest> sent = new ArrayList<>();
		RockMgr rock = new RockMgr(sendingTo(sent));
		rock.processSetting((byte) 2);
		rock.startRock(recorder(IRockDelegate.class));
		assertEquals("the start's empty report", 1, sent.size());
		assertEquals("no sensor, only the drum", 1, calls("gotException", 0).size());

		// second 1: 30 taps (counted as 24); second 2: 2 taps; the tap at 3000 ms ends the period
		for (int n = 0; n < 30; n++) {
			rock.drum(n % 2 == 0, 1000 + n * 30);
		}
		rock.drum(true, 2000);
		rock.drum(false, 2500);
		rock.drum(true, 3000);
		assertEquals(2, sent.size());
		assertArrayEquals("drum flag, total, seconds, per second", new byte[] {(byte) 0x81, 26, 2, 24, 2}, reportBody(sent.get(1)));

		// the next period ends within 5.8 s of that report: not sent
		rock.drum(true, 4000);
		rock.drum(true, 5000);
		assertEquals(2, sent.size());
		assertTrue("the speed shown counts every tap", calls("showRockSpeed", 0).contains("showRockSpeed [900, 2]"));
	}

	@Test
	public void drumReportHeldBackByTheThrottleGoesOutAtTheNextSecond() throws Exception {
		List<NeedResRequest> sent = new ArrayList<>();
		RockMgr rock = new RockMgr(sendingTo(sent));
		rock.processSetting((byte) 5);
		rock.startRock(recorder(IRockDelegate.class));
		// one tap a second: the tap at 6000 ms ends the first period, reported
		for (int t = 1000; t <= 6000; t += 1000) {
			rock.drum(true, t);
		}
		assertEquals(2, sent.size());
		// two taps a second: the period ends at 11000 ms, 5 s after that report: held back
		for (int t = 6500; t <= 11500; t += 500) {
			rock.drum(true, t);
		}
		assertEquals(2, sent.size());
		rock.lastSendBeatTime -= 6000; // the taps' 6 s since that report
		rock.drum(true, 12000);
		assertEquals(3, sent.size());
		assertArrayEquals("drum flag, total, seconds, per second", new byte[] {(byte) 0x81, 10, 5, 2, 2, 2, 2, 2}, reportBody(sent.get(2)));
	}

	/** A client that keeps the requests it is asked to send. */
	private static LiveClient sendingTo(List<NeedResRequest> sent) {
		return new LiveClient() {
			@Override
			public void sendNeedResRequest(NeedResRequest req) {
				sent.add(req);
			}
		};
	}

	/** A rock report's body, past its 4-byte header. */
	private static byte[] reportBody(NeedResRequest report) throws Exception {
		ByteBuffer b = ((ReportRockReq) report).encode();
		byte[] body = new byte[b.remaining() - 4];
		b.position(4);
		b.get(body);
		return body;
	}

	@Test
	public void liveAnswerTakesNumbersAsTextAndFailsWhole() throws Exception {
		Live live = JsonPaser.parseLiveInfo(new JSONObject(
				"{\"LiveId\":\"2002\",\"LiveIp\":\"127.0.0.1\",\"LivePort\":40000,\"LiveTimeLimit\":\"7200\",\"MsgLength\":\"30\",\"RkHis\":12}"));
		assertEquals("127.0.0.1", live.getServerAddr());
		assertEquals(40000, live.getServerPort());
		assertEquals(7200, live.getLiveLimitSecs());
		assertEquals(12, live.getRockHis());
		assertEquals("not given", 0, live.getMsgInterval());
		assertNull(JsonPaser.parseLiveInfo(new JSONObject("{\"LiveIp\":\"127.0.0.1\",\"LivePort\":\"port\"}")));
	}

	private static ByteBuffer str16(ByteBuffer b, String s) {
		byte[] x = s.getBytes(StandardCharsets.UTF_8);
		return b.putShort((short) x.length).put(x);
	}

	/**
	 * Starts and enters as listener 5 beside DJ 1, answers the first keep-alive (else the client
	 * starts again) and returns the ask for the show's rock gifts that the start brings.
	 */
	private ByteBuffer enter() throws Exception {
		int seq = startLive();
		ByteBuffer ok = frame(-1, seq).put((byte) 0).putShort((short) 5).putShort((short) 1).putInt(0).putShort((short) 1).putInt(0);
		send(str(ok, "").put((byte) 0).put((byte) 0));
		expect(5);
		ByteBuffer gifts = expect(24);
		send(frame(-7, expect(7).get()).put((byte) 0).putShort((short) 1)); // a keep-alive skipped above comes again
		return gifts;
	}

	@Test
	public void voteShowsOnceItsResultEndsItAndAStartWithoutAnswerFails() throws Exception {
		enter();
		for (int n = 0; n < 2; n++) { // the repeat is answered, not shown
			send(str16(str16(str16(frame(28, 7).putShort((short) 1).put(VoteReq.ACTION_START).putShort((short) 2), "投票"), "摇滚"), "民谣"));
		}
		assertEquals(7, expect(-28).get());
		assertEquals(7, expect(-28).get());
		assertEquals(1, calls("gotVoteReq", 300).size());
		ByteBuffer end = str16(str16(str16(frame(28, 8).putShort((short) 1).put(VoteReq.ACTION_END).putShort((short) 2), "投票"), "摇滚"), "民谣");
		send(end.putShort((short) 1).putShort((short) 0).putShort((short) 1));
		assertEquals(8, expect(-28).get());
		assertEquals(1, calls("gotVoteResult", 300).size());

		// the listener's vote refused: the reason reaches the user
		LhbApplication.getInstance().getLiveEngine().vote((short) 0);
		ByteBuffer vote = expect(28);
		send(str(frame(-28, vote.get()).put((byte) -1), "你已经投过票了"));
		assertEquals(Arrays.asList("gotVoteRes [你已经投过票了]"), calls("gotVoteRes", 500));

		// a start the server never answers is sent three times, then the user is told
		LhbApplication.getInstance().getLiveEngine().startVote((short) 2, new String[] {"a", "b"});
		assertEquals(Arrays.asList("gotExceptionMsg [发起投票失败，请稍候再试]"), calls("gotExceptionMsg", 4500));
	}

	@Test
	public void theLastListenerLeavingShowsNoListeners() throws Exception {
		enter();
		send(str(str(frame(5, 30).putShort((short) 7).putInt(20001).put((byte) 0).putShort((short) 1), "阿杰"), "").putShort((short) 0).putShort((short) 0).put((byte) 11));
		assertEquals(30, expect(-5).get());
		send(frame(6, 31).putShort((short) 7).put((byte) 0));
		assertEquals(31, expect(-6).get());
		List<String> counts = calls("audienceCountChanged", 500);
		assertEquals("audienceCountChanged [0]", counts.get(counts.size() - 1));
	}

	@Test
	public void betReachesOnlyItsAddresseeAndARefusedBetReachesTheUser() throws Exception {
		enter();
		for (int to : new int[] {6, 5}) {
			ByteBuffer bet = frame(26, to).putShort((short) 1).putShort((short) 10).putInt(2002).putInt(30).putInt(0).putShort((short) to);
			send(str(str(bet, "DJ阿木"), "").putInt(10002));
		}
		assertEquals("only the bet addressed to this user is answered", 5, expect(-26).get());
		List<String> seen = calls("gotRockPKBetReq", 300);
		assertEquals(1, seen.size());
		assertTrue(seen.get(0), seen.get(0).contains("\"totalBet1\":30"));

		LhbApplication.getInstance().getLiveEngine().sendRockPKBet((short) 10, 2002);
		ByteBuffer mine = expect(26);
		assertEquals(2002, mine.getInt(mine.position() + 3));
		send(str(frame(-26, mine.get()).putInt(30).putInt(0).putShort((short) 0).putShort((short) 0).put((byte) -1), "嗨币不足"));
		List<String> res = calls("gotRockPKBetRes", 300);
		assertEquals(1, res.size());
	}

	@Test
	public void rockGiftListAsksAtTheStartAndTakesTheServersSums() throws Exception {
		ByteBuffer ask = enter();
		int seq = ask.get();
		assertEquals("the list of the show's rock gifts", 1, ask.get(ask.position() + 2));
		ByteBuffer list = str(frame(-24, seq).put((byte) 1), "规则").put((byte) 2);
		str(str(str(str(str(list, "http://img/").putShort((short) 1), "rg1.png"), "玫瑰").putShort((short) 0).putShort((short) 2), "rg2.png"), "吉他");
		send(list.putShort((short) 0xFFFF));
		assertEquals(Arrays.asList("refreshUserRockGiftLeft [65535]"), calls("refreshUserRockGiftLeft", 500));
		assertEquals("http://img/rg2.png", LhbApplication.getInstance().getLiveEngine().getUserRockGiftInfo().getGifts()[1].getSmallImg());

		send(str(frame(24, 9).put((byte) 6).put((byte) 2).putShort((short) 90).putShort((short) 0), "小岚派发了玫瑰礼包"));
		assertEquals(9, expect(-24).get());
		assertTrue(calls("refreshUserRockGiftLeft", 500).contains("refreshUserRockGiftLeft [90]"));
		assertEquals(Arrays.asList("gotExceptionMsg [小岚派发了玫瑰礼包]"), calls("gotExceptionMsg", 0));
	}

	@Test
	public void pkListsReadTheAskersStateOnTheListAndAnEndedPkByState100() throws Exception {
		List<PKRadio> offers = JsonPaser.parseRockPKList(new JSONObject(
				"{\"InPK\":1,\"L\":[{\"MrId\":2002,\"MrTitle\":\"摇滚不眠夜\",\"Ledou\":100,\"PN\":1,\"InPK\":0}]}"));
		assertTrue("the asker's own state, from the list", offers.get(0).isInPK());
		assertEquals(100, offers.get(0).getBet());
		assertNull("no list", JsonPaser.parseRockPKList(new JSONObject("{}")));

		List<PKRadios> pks = JsonPaser.parseTopPKRadio(new JSONArray(
				"[{\"MrId\":2002,\"MScore\":30,\"CrId\":2004,\"CScore\":20,\"State\":100},{\"MrId\":2001,\"CrId\":2005,\"State\":1}]"));
		assertTrue(pks.get(0).isFinished());
		assertEquals(2004, pks.get(0).getRadio2().getRadioId());
		assertEquals(30, pks.get(0).getRadio1().getScore());
		assertFalse("running", pks.get(1).isFinished());
	}
}
