package com.lanvaro.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.activity.MyLiveGiftActivity;
import com.lanvaro.standin.ApiServer;
import com.lanvaro.standin.LiveCommands;
import com.lanvaro.standin.LiveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The DJ's side of a gift in a live show: the user starts a show on her own radio, a listener's
 * gift comes through the live server stand-in, and the DJ's menu → 礼物 lists it. (A class of its
 * own: the app keeps the show in static state.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveGiftListTest {

	@Test
	public void djFindsAListenersGiftInTheShowsList() throws Exception {
		ApiServer server = AppDriver.serve();
		LiveServer live = LiveCommands.liveServer(server);
		try (LivePeer fan = new LivePeer(live.getPort())) {
			AppDriver app = new AppDriver();
			app.launch(true);
			app.tap("清晨咖啡馆");
			app.click("ll_startLive");
			app.click("tvStartLive");
			app.until("in the show", () -> LhbApplication.getInstance().isLiving());
			assertEquals(0, fan.enter(10003, 10001, 2001, "DJ小鱼").getResult());
			fan.gift((short) 4);
			app.until("the gift in the talk", () -> app.texts().stream().anyMatch(t -> t.startsWith("送了《掌声》")));
			// The DJ's menu → 礼物
			app.click("iv_menu");
			app.tap("礼物");
			assertTrue(app.current() instanceof MyLiveGiftActivity);
			app.expect("我收到的礼物", "DJ小鱼", "掌声");
		} finally {
			server.stop();
		}
	}
}
