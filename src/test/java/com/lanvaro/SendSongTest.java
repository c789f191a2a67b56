package com.lanvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.LhbTabActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.activity.SendSongActivity;
import com.lanvaro.mediaplayer.IPlayerEngine;
import com.lanvaro.standin.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

/** 送歌: the song playing goes to a fan from her page; she sends one back, its dialog opens and the song plays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SendSongTest {
	private AppDriver app;

	private void until(String what, BooleanSupplier ok) throws Exception {
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) app.settle(200);
		assertTrue(what, ok.getAsBoolean());
	}

	private static boolean playing(IPlayerEngine e, String title) {
		return e.isPlaying() && title.equals(e.getPlayList().getSelectedTrack().getTitle());
	}

	@Test
	public void sendTheSongPlayingToAFanAndHearTheOneSheSendsBack() throws Exception {
		ApiServer server = ApiServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		try {
			app = new AppDriver();
			app.runServices();
			app.launch(true);
			IPlayerEngine engine = LhbApplication.getInstance().getPlayerEngineInterface();
			app.click("profile0_avatar");
			app.click("iv_play");
			until("a song plays", () -> playing(engine, "午夜公路"));

			app.back();
			((LhbTabActivity) app.current()).getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
			app.settle(1500);
			app.click("myFriendtab");
			app.pick("lv_friend", 2);
			until("my fans", () -> app.texts().contains("DJ小鱼"));
			app.pick("lv_dynamic", 0);
			until("her page", () -> app.current() instanceof PersonInfoActivity_new && app.texts().contains("点歌"));
			app.tap("点歌");
			assertTrue(app.current() instanceof SendSongActivity);
			assertTrue(app.texts().toString(), app.texts().containsAll(List.of("DJ小鱼", "午夜公路")));
			app.type("et_message", "送你一首，晚安");
			app.click("btn_send");
			until("sent", () -> app.current() instanceof PersonInfoActivity_new);
			assertEquals("点歌完成", ShadowToast.getTextOfLatestToast());

			JSONObject got = new JSONObject(FriendsChatTest.asOtherClient(server, "fetchMessage&UserId=10003&GId=0&ID=")).getJSONArray("IMList").getJSONObject(0);
			assertEquals(1, got.getInt("MsgType"));
			assertEquals("小岚送了一首铁轨乐队的《午夜公路》给您", got.getString("Content"));
			assertTrue(got.getString("Extended"), got.getString("Extended").startsWith("30011_~-午夜公路_~-铁轨乐队_~-送你一首，晚安_~-10001_~-小岚_~-2002"));

			SongMessagesTest.send(server, 10003, 1, "DJ小鱼送了一首脉冲的《霓虹》给您", "30031", "霓虹", "脉冲", "也送你一首", "10003", "DJ小鱼", "2004");
			until("her song's dialog", () -> app.dialogTexts().contains("《霓虹》"));
			assertTrue(app.dialogTexts().toString(), app.dialogTexts().containsAll(List.of("DJ小鱼", "也送你一首", "收听")));
			app.tap("收听");
			until("her song plays in the player", () -> app.current() instanceof LhbPlayerActivity && playing(engine, "霓虹"));
			assertEquals(2004, engine.getRadioInfo().getRadioId());
			app.screenshot("song-received");
		} finally {
			server.stop();
		}
	}
}
