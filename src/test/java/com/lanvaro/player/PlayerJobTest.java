package com.lanvaro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.PlayRadioEditActivity;
import com.lanvaro.mediaplayer.IPlayerEngine;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.standin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * A radio from the home tab: the player loads its song list from the server, plays it (the song
 * is downloaded from the server and played by the player service), goes to the next and back to
 * the previous song, pauses, and adds the radio to the user's favourites; with 摇一摇切歌 set, a
 * shake skips to a later song.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlayerJobTest {

	private static boolean playing(IPlayerEngine e, String title) {
		return e.isPlaying() && title.equals(e.getPlayList().getSelectedTrack().getTitle());
	}

	@Test
	public void openARadioFromHomePlayItStepThroughItsSongsAndFavourIt() throws Exception {
		ApiServer server = AppDriver.serve();
		// the host's media player: every file plays for three minutes
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		try {
			AppDriver app = new AppDriver();
			app.runServices();
			app.launch(true);
			IPlayerEngine engine = LhbApplication.getInstance().getPlayerEngineInterface();

			// the first radio of the home tab's first row
			app.click("profile0_avatar");
			app.until("player with the radio", () -> app.current() instanceof LhbPlayerActivity && app.texts().contains("吉他与鼓点"));
			List<String> texts = app.texts();
			assertTrue(texts.toString(), texts.contains("摇滚不眠夜") && texts.contains("DJ阿木") && texts.contains("午夜公路"));

			app.click("iv_play");
			app.until("first song plays", () -> playing(engine, "午夜公路"));
			assertEquals(2002, engine.getRadioInfo().getRadioId());

			app.click("iv_playing_more");
			app.until("song list", () -> app.current() instanceof PlayRadioEditActivity && app.texts().contains("不熄的灯"));
			assertTrue(app.texts().toString(), app.texts().containsAll(List.of("午夜公路", "回声", "暂停", "下一首")));

			app.click("rl_next");
			app.until("next song plays", () -> playing(engine, "回声"));
			app.click("rl_prev");
			app.until("previous song plays", () -> playing(engine, "午夜公路"));
			app.click("rl_play");
			app.until("paused", () -> !engine.isPlaying() && app.texts().contains("播放"));

			app.back();
			app.click("iv_player_collect");
			app.until("favoured", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
			List<RadioInfo> favs = LhbApplication.getInstance().getPersonalRadioApi().queryFavListByUser(10001, 10001, 1, 20);
			assertEquals(1, favs.size());
			assertEquals("摇滚不眠夜", favs.get(0).getTitle());
			app.screenshot("favoured");
		} finally {
			server.stop();
		}
	}

	@Test
	public void aShakeSkipsToALaterSongWhileTheShakeSettingIsOn() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = RadioJobTest.playing();
			IPlayerEngine engine = LhbApplication.getInstance().getPlayerEngineInterface();
			RadioJobTest.settings(app);
			app.tap("摇一摇切歌");
			// a shake counts again 3 s after the last one counted: the 4 s shake may skip more than one song
			app.shake();
			app.until("a later song plays", () -> engine.isPlaying() && !playing(engine, "午夜公路"));

			String title = engine.getPlayList().getSelectedTrack().getTitle();
			app.tap("摇一摇切歌");
			app.shake();
			assertTrue("off, the song goes on", playing(engine, title));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aCallPausesTheSongAndItPlaysOnWhenTheAnsweredCallEnds() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = RadioJobTest.playing();
			IPlayerEngine engine = LhbApplication.getInstance().getPlayerEngineInterface();
			ShadowTelephonyManager phone = shadowOf((TelephonyManager) LhbApplication.getInstance()
					.getSystemService(Context.TELEPHONY_SERVICE));
			phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
			app.until("paused while it rings", () -> !engine.isPlaying());
			phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
			phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
			app.until("plays on after the call", engine::isPlaying);
		} finally {
			server.stop();
		}
	}

	@Test
	public void aRadioWithNothingToFetchGivesUpAfterThreeSongsAndNextStillMovesOn() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.runServices();
			app.launch(true);
			// a radio whose songs came without an address and are not downloaded
			PlayList songs = new PlayList();
			for (String title : new String[] {"午夜公路", "回声", "不熄的灯"}) {
				PlayListItem song = new PlayListItem();
				song.setTitle(title);
				songs.addItem(song);
			}
			RadioInfo radio = new RadioInfo();
			radio.setRadioId(2002);
			radio.setTitle("摇滚不眠夜");
			radio.setPlayList(songs);
			IPlayerEngine engine = LhbApplication.getInstance().getPlayerEngineInterface();
			engine.openRadio(radio);
			// each song that can't be fetched makes the player go to the next, three times
			app.until("the player gives up", () -> ShadowToast.showedToast("您的网络太不给力了，换本地音乐吧"));
			assertEquals("three songs tried, back at the first", "午夜公路", engine.getPlayList().getSelectedTrack().getTitle());

			// the player service runs next on a thread of its own, as here
			Thread next = new Thread(LhbApplication.getInstance().getConcretePlayerEngine()::next);
			next.setDaemon(true);
			next.start();
			next.join(5000);
			assertFalse("next returned", next.isAlive());
			assertEquals("回声", engine.getPlayList().getSelectedTrack().getTitle());
			assertFalse(engine.isPlaying());
		} finally {
			server.stop();
		}
	}
}
