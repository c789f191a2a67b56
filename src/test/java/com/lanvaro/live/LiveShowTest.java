package com.lanvaro.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;

import com.lanvaro.AppDriver;
import com.lanvaro.HostAudio;
import com.lanvaro.LhbApplication;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.audio.LiveAudioStreamer;
import com.lanvaro.live.message.LeaveNotice;
import com.lanvaro.live.message.TextMessage;
import com.lanvaro.live.message.VoteReq;
import com.lanvaro.standin.ApiServer;
import com.lanvaro.standin.LiveCommands;
import com.lanvaro.standin.LiveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

/**
 * A listener enters a live show from the home tab, talks with the DJ through the live server
 * stand-in, votes in the DJ's vote and leaves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveShowTest {

	@Test
	public void listenerEntersTalksWithTheDjAndLeavesThenTheShowEnds() throws Exception {
		ApiServer server = AppDriver.serve();
		LiveServer live = LiveCommands.liveServer(server);
		try (LivePeer dj = new LivePeer(live.getPort()); LivePeer fan = new LivePeer(live.getPort())) {
			assertEquals(0, dj.enter(10002, 10002, 2002, "DJ阿木").getResult());
			assertEquals(0, fan.enter(10003, 10002, 2002, "DJ小鱼").getResult());
			LiveServer.Show show = live.shows.get(2002);
			AppDriver app = new AppDriver();
			app.launch(true);
			app.tap("摇滚不眠夜");
			app.until("in the show", () -> LhbApplication.getInstance().isLiving());
			assertTrue(app.current() instanceof LhbPlayerActivity);
			LiveServer.User me = null;
			for (LiveServer.User u : show.users.values()) {
				me = u.userId == 10001 ? u : me;
			}
			assertNotNull("the server holds the listener", me);
			assertEquals("小岚", me.nick);

			app.pick("menu", 1); // 评论
			app.type("et_comment", "这首歌真好听");
			app.click("btn_send");
			TextMessage heard = dj.take(TextMessage.class, 3000);
			assertEquals("relayed to the DJ", "这首歌真好听", heard.getContent());
			assertEquals(me.liveId, heard.getUserLiveId());
			dj.say("谢谢小岚");
			fan.say("我也爱听"); // a listener's line arriving with the DJ's: each shows with its own text
			app.until("the talk shown", () -> app.texts().containsAll(java.util.List.of("这首歌真好听", "DJ阿木", "谢谢小岚", "DJ小鱼", "我也爱听")));
			app.screenshot("live-comments");

			dj.startVote("摇滚", "民谣");
			app.until("the DJ's vote", () -> app.dialogTexts().containsAll(java.util.List.of("DJ阿木发起了投票", "摇滚", "民谣")));
			app.tap("民谣");
			dj.endVote();
			VoteReq result = dj.take(VoteReq.class, 3000);
			assertEquals("the listener's vote counted", "[0, 1]", java.util.Arrays.toString(result.getResults()));
			app.until("the result", () -> app.dialogTexts().contains("投票结果(1人参与)"));
			app.tap("确定");

			app.click("tv_rightOperation");
			app.tap("退出直播");
			app.until("left the show", () -> !LhbApplication.getInstance().isLiving());
			assertEquals(me.liveId, dj.take(LeaveNotice.class, 3000).getUserLiveId());
			assertFalse(show.users.containsKey(me.liveId));
			app.until("the show can be entered again", () -> app.texts().contains("进入直播"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void djShowLetsTheFirstSongsAudioGoWhenTheSecondStarts() throws Exception {
		ApiServer server = AppDriver.serve();
		LiveServer live = LiveCommands.liveServer(server);
		try {
			AppDriver app = new AppDriver();
			LiveGamesJobTest.startShow(app, live);
			LiveServer.Show show = live.shows.get(2001);
			app.until("the first song ready", () -> "晨光".equals(show.song));
			VarHandle extractor = MethodHandles.privateLookupIn(LiveAudioStreamer.class, MethodHandles.lookup())
					.findVarHandle(LiveAudioStreamer.class, "mediaExtractor", MediaExtractor.class);
			LiveAudioStreamer streamer = LhbApplication.getInstance().getLiveEngine().getAudioStreamer();
			app.until("the first song's extractor", () -> extractor.get(streamer) != null);
			HostAudio first = Shadow.extract(extractor.get(streamer));

			app.click("iv_playBgMusic");
			app.until("the second song plays", () -> "窗边".equals(show.song));
			assertTrue("the first song's extractor is released", first.released);
		} finally {
			((LiveClient) LhbApplication.getInstance().getLiveEngine()).cleanup((byte) 0);
			server.stop();
		}
	}
}
