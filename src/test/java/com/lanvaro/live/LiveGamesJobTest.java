package com.lanvaro.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.LiveActivity;
import com.lanvaro.activity.QueryHomePKRadioListActivity;
import com.lanvaro.activity.ShakeActivity;
import com.lanvaro.activity.ShakeGuideActivity;
import com.lanvaro.activity.ShakePKBetActivity;
import com.lanvaro.activity.ShakePKSelectPlayerActivity;
import com.lanvaro.activity.ShakePKSettingActivity;
import com.lanvaro.activity.SimpleFriendListActivity;
import com.lanvaro.activity.UserRockGiftActivity;
import com.lanvaro.activity.UserRockGiftGiveActivity;
import com.lanvaro.live.message.AudioPacket;
import com.lanvaro.live.message.BetRockPKReq;
import com.lanvaro.live.message.EndRockReq;
import com.lanvaro.live.message.RockPKReq;
import com.lanvaro.live.message.RockPKRes;
import com.lanvaro.live.message.StartRockReq;
import com.lanvaro.live.message.SyncMusicReq;
import com.lanvaro.live.message.VoteReq;
import com.lanvaro.live.message.VoteRes;
import com.lanvaro.standin.ApiServer;
import com.lanvaro.standin.LiveCommands;
import com.lanvaro.standin.LiveServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The games beside a live show, through the app's screens, with the other DJs and listeners played
 * by the test through the live server stand-in: the DJ's songs played to a listener, the audience
 * list, a DJ's vote, a rock gift pack given and grabbed, PK bets, a DJ challenging another show,
 * and the home's PK list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveGamesJobTest {

	/** The app keeps its live engine in a static field: the next test starts with none. */
	@After
	public void endTheLive() {
		ILiveEngine engine = LhbApplication.getInstance().getLiveEngine();
		if (engine != null) {
			((LiveClient) engine).cleanup((byte) 0);
		}
	}

	/** Opens the DJ's menu and taps its item. */
	private static void djMenu(AppDriver app, String item) throws Exception {
		app.click("iv_menu");
		app.tap(item);
	}

	/** The user opens the own radio and starts its show as its DJ. */
	static void startShow(AppDriver app, LiveServer live) throws Exception {
		app.launch(true);
		app.tap("清晨咖啡馆");
		app.click("ll_startLive");
		app.tap("开始直播");
		app.until("the DJ's show", () -> app.current() instanceof LiveActivity && live.shows.containsKey(2001));
	}

	/** The user enters the show of 摇滚不眠夜 from the home tab. */
	static void enterShow(AppDriver app) throws Exception {
		app.launch(true);
		app.tap("摇滚不眠夜");
		app.until("in the show", () -> LhbApplication.getInstance().isLiving());
	}

	private static RockPKReq pk(int action, int radioId) {
		RockPKReq r = ShakePKTest.pk(action, radioId);
		r.setLedou((short) 100);
		return r;
	}

	@Test
	public void djShowPlaysItsSongsToTheListenerAndSkipsOneNotServed() throws Exception {
		ApiServer server = AppDriver.serve();
		LiveServer live = LiveCommands.liveServer(server);
		try (LivePeer listener = new LivePeer(live.getPort())) {
			AppDriver app = new AppDriver();
			startShow(app, live);
			LiveServer.Show show = live.shows.get(2001);
			app.until("the first song ready", () -> "晨光".equals(show.song));
			assertEquals("晨光", listener.enter(10002, 10001, 2001, "DJ阿木").getPlayingMusicTitle());
			synchronized (server) { // the stand-in no longer serves the third song's address
				server.track(30003).put("TrackId", 0);
			}

			app.click("iv_playBgMusic");
			assertNotNull("the show's audio", listener.take(AudioPacket.class, 3000));
			assertEquals("窗边", listener.take(SyncMusicReq.class, 8000).getMusicTitle());
			TextView title = (TextView) app.find("tv_midTitle");
			app.until("the DJ's screen shows the song", () -> "窗边".equals(title.getText().toString()));
			assertEquals("热拿铁 skipped", "晨光", listener.take(SyncMusicReq.class, 8000).getMusicTitle());
			app.until("the app's toast of the song skipped", () -> ShadowToast.showedToast("热拿铁"));
			assertFalse("the songs played have no toast", ShadowToast.showedToast("晨光") || ShadowToast.showedToast("窗边"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void audienceListShowsTheListenersOfTheShow() throws Exception {
		ApiServer server = AppDriver.serve();
		LiveServer live = LiveCommands.liveServer(server);
		try (LivePeer dj = new LivePeer(live.getPort()); LivePeer other = new LivePeer(live.getPort())) {
			dj.enter(10002, 10002, 2002, "DJ阿木");
			other.enter(10003, 10002, 2002, "DJ小鱼");
			AppDriver app = new AppDriver();
			enterShow(app);
			GridView seated = (GridView) app.find("visitorGallery");
			app.until("two listeners and the more cell", () -> seated.getCount() == 3);
			app.pick("visitorGallery", 2);
			app.until("the list", () -> app.current() instanceof SimpleFriendListActivity);
			app.expect("听众", "DJ小鱼", "小岚", "签名：每天听一首新歌");
			assertTrue("not the DJ", !app.texts().contains("DJ阿木"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void djVotesWithTwoOptionsAndSeesTheResult() throws Exception {
		ApiServer server = AppDriver.serve();
		LiveServer live = LiveCommands.liveServer(server);
		try (LivePeer a = new LivePeer(live.getPort()); LivePeer b = new LivePeer(live.getPort())) {
			AppDriver app = new AppDriver();
			startShow(app, live);
			a.enter(10002, 10001, 2001, "DJ阿木");
			b.enter(10003, 10001, 2001, "DJ小鱼");

			djMenu(app, "投票");
			app.type("etOption1", "摇滚");
			app.type("etOption2", "十一个字的民谣小曲儿呀");
			app.click("tvOK");
			assertTrue(ShadowToast.showedToast("投票选项请输入不超过10个汉字"));
			app.type("etOption2", "民谣");
			app.click("tvOK");

			VoteReq started = a.take(VoteReq.class, 3000);
			assertEquals(VoteReq.ACTION_START, started.getAction());
			assertEquals(List.of("摇滚", "民谣"), List.of(started.getItems()));
			assertEquals("小岚发起了投票", started.getTitle());
			assertNotNull(b.take(VoteReq.class, 3000));
			for (LivePeer p : List.of(a, b)) {
				VoteReq v = new VoteReq();
				v.setAction(VoteReq.ACTION_VOTE);
				v.setVoteIndex((short) (p == a ? 0 : 1));
				p.send(v);
				assertEquals(0, p.take(VoteRes.class, 3000).getResult());
			}

			djMenu(app, "投票");
			app.tap("确定");
			app.until("the result", () -> app.dialogTexts().containsAll(List.of("投票结果(2人参与)", "摇滚", "民谣", "1(50%)")));
			VoteReq result = a.take(VoteReq.class, 3000);
			assertEquals(VoteReq.ACTION_END, result.getAction());
			assertEquals(2, result.getVoteCount());
			app.screenshot("vote-result");
		} finally {
			server.stop();
		}
	}

	@Test
	public void rockGiftPackGivenThenGrabbedAfterARound() throws Exception {
		ApiServer server = AppDriver.serve();
		LiveServer live = LiveCommands.liveServer(server);
		try (LivePeer dj = new LivePeer(live.getPort())) {
			dj.enter(10002, 10002, 2002, "DJ阿木");
			AppDriver app = new AppDriver();
			enterShow(app);

			app.click("rl_userRGift");
			app.until("the packs", () -> app.current() instanceof UserRockGiftActivity);
			app.expect("待枪的礼包", "玫瑰", "吉他");
			app.tap("派发");
			assertTrue(app.current() instanceof UserRockGiftGiveActivity);
			app.type("et_score", "100");
			app.type("et_minScore", "60");
			app.type("et_maxScore", "50");
			app.click("tv_send");
			assertTrue(ShadowToast.showedToast("数值大小关系不对，请改正"));
			app.type("et_minScore", "10");
			app.click("tv_send");
			app.until("back on the packs", () -> app.current() instanceof UserRockGiftActivity);
			app.expect("玫瑰", "90");
			LiveServer.Show show = live.shows.get(2002);
			app.back();
			assertTrue(app.current() instanceof LhbPlayerActivity);

			dj.send(new StartRockReq());
			app.until("the guide of a first shake", () -> app.current() instanceof ShakeGuideActivity);
			app.click("RootView");
			assertTrue(app.current() instanceof ShakeActivity);
			LiveServer.User me = show.users.values().stream().filter(u -> u.userId == 10001).findFirst().get();
			for (int n = 0; n < 3 && me.score == 0; n++) {
				app.shake();
			}
			assertTrue("beats reported", me.score > 0);
			dj.send(new EndRockReq());
			app.until("the round's result", () -> app.dialogTexts().contains("小岚"));
			app.click("iv_close");
			app.until("back in the show", () -> app.current() instanceof LhbPlayerActivity);
			// the only shaker grabs the most a share holds
			app.expect("恭喜您本轮摇摇抢礼包手气最佳，抢到50");
		} finally {
			server.stop();
		}
	}

	@Test
	public void listenerBetsTwiceOnItsShowUntilTheCoinsRunOut() throws Exception {
		ApiServer server = AppDriver.serve();
		LiveServer live = LiveCommands.liveServer(server);
		try (LivePeer a = new LivePeer(live.getPort()); LivePeer b = new LivePeer(live.getPort())) {
			a.enter(10002, 10002, 2002, "DJ阿木");
			b.enter(10003, 10003, 2004, "DJ小鱼");
			AppDriver app = new AppDriver();
			enterShow(app);
			// the user has 25 of her 200 coins left (the stand-in's store, under its lock as the app runs)
			synchronized (server) {
				server.user(10001).put("UserScore", 25);
			}

			a.send(pk(RockPKReq.ACTION_P2P, 2004));
			assertEquals(0, a.take(RockPKRes.class, 3000).getState());
			b.send(pk(RockPKReq.ACTION_CHALLENGE, 2002));
			app.until("the listener may bet", () -> app.current() instanceof ShakePKBetActivity);
			for (int n = 1; n <= 3; n++) {
				app.click("ivBetAction");
			}
			app.until("two bets taken, the third refused", () -> ShadowToast.showedToast("嗨币不足，押注失败")
					&& "20".equals(((TextView) app.find("tvMyBet")).getText().toString()));
			assertEquals("20", ((TextView) app.find("tvOurBet")).getText().toString());
			app.expect("押注己方10嗨币");
			BetRockPKReq seen = b.take(BetRockPKReq.class, 3000);
			assertEquals("小岚", seen.getNick());
			assertEquals(2002, seen.getRadioId());
			app.screenshot("pk-bets");

			b.leave(10003);
			app.until("the PK ended with the other show", () -> live.games.pks.get(0).ended);
			assertEquals("the user's show wins: its bettor takes the pot", 20, live.games.pks.get(0).bets.get(10001)[2]);
		} finally {
			server.stop();
		}
	}

	@Test
	public void djChallengesAnotherShow() throws Exception {
		ApiServer server = AppDriver.serve();
		LiveServer live = LiveCommands.liveServer(server);
		try (LivePeer other = new LivePeer(live.getPort()); LivePeer mine = new LivePeer(live.getPort());
				LivePeer theirs = new LivePeer(live.getPort())) {
			other.enter(10002, 10002, 2002, "DJ阿木");
			theirs.enter(20001, 10002, 2002, "阿杰");
			AppDriver app = new AppDriver();
			startShow(app, live);
			mine.enter(10003, 10001, 2001, "DJ小鱼");
			app.settle(1000);

			djMenu(app, "摇摇PK");
			app.expect("广播PK列表", "暂无PK");
			app.tap("发起");
			assertTrue(app.current() instanceof ShakePKSettingActivity);
			app.expect("摇滚不眠夜");
			app.click("tvPeopleNum2");
			app.tap("挑战");
			assertTrue(ShadowToast.showedToast("您的频道中能参与PK的听众数不足5人，无法发起PK"));
			app.click("tvPeopleNum1");
			app.tap("摇滚不眠夜");
			app.tap("挑战");
			RockPKReq challenge = other.take(RockPKReq.class, 3000);
			assertEquals(RockPKReq.ACTION_P2P, challenge.getAction());
			assertEquals(2001, challenge.getRadioId());
			assertEquals("清晨咖啡馆", challenge.getOppoRadioTitle());
			app.until("the challenge sent", () -> ShadowToast.showedToast("发起挑战成功，请等对方响应"));

			other.send(pk(RockPKReq.ACTION_CHALLENGE, 2001));
			app.until("the DJ picks the players", () -> app.current() instanceof ShakePKSelectPlayerActivity);
			app.expect("DJ小鱼");
		} finally {
			server.stop();
		}
	}

	@Test
	public void homeListsARunningPkAndItsShowCanBeEntered() throws Exception {
		ApiServer server = AppDriver.serve();
		LiveServer live = LiveCommands.liveServer(server);
		try (LivePeer a = new LivePeer(live.getPort()); LivePeer b = new LivePeer(live.getPort())) {
			a.enter(10002, 10002, 2002, "DJ阿木");
			b.enter(10003, 10003, 2004, "DJ小鱼");
			a.send(pk(RockPKReq.ACTION_P2P, 2004));
			b.send(pk(RockPKReq.ACTION_CHALLENGE, 2002));
			assertEquals(0, b.take(RockPKRes.class, 3000).getState());
			AppDriver app = new AppDriver();
			app.launch(true);
			app.tap("摇摇PK");
			assertTrue(app.current() instanceof QueryHomePKRadioListActivity);
			app.expect("摇摇PK", "摇滚不眠夜", "电子节拍", "1人PK");
			app.pick("lvRadioList", 0);
			assertTrue(ShadowToast.showedToast("请点击直播频道图，选择加入的频道"));
			app.click("ivRadioImage1");
			app.until("in the PK's show", () -> app.current() instanceof LhbPlayerActivity && LhbApplication.getInstance().isLiving());
			boolean in = false;
			for (LiveServer.User u : live.shows.get(2002).users.values()) {
				in |= u.userId == 10001;
			}
			assertTrue(in);
		} finally {
			server.stop();
		}
	}
}
