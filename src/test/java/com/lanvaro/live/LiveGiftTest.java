package com.lanvaro.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.lanvaro.AppDriver;
import com.lanvaro.live.message.GiftReq;
import com.lanvaro.standin.ApiServer;
import com.lanvaro.standin.LiveCommands;
import com.lanvaro.standin.LiveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;


/**
 * Gifts in a live show: the listener sends them from the live menu's gift list (pick:menu=0), and the live
 * server stand-in passes them on to the DJ (LiveGiftListTest: the DJ's side).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveGiftTest {

	@Test
	public void listenerSendsTwoGiftsToTheDj() throws Exception {
		ApiServer server = AppDriver.serve();
		LiveServer live = LiveCommands.liveServer(server);
		try (LivePeer dj = new LivePeer(live.getPort())) {
			dj.enter(10002, 10002, 2002, "DJ阿木");
			AppDriver app = new AppDriver();
			LiveGamesJobTest.enterShow(app);
			short me = live.shows.get(2002).users.values().stream().filter(u -> u.userId == 10001).findFirst().get().liveId;

			app.pick("menu", 0); // 礼物
			app.until("the show's gifts", () -> app.dialogTexts().containsAll(List.of("您有200嗨币", "掌声", "荧光棒", "香槟", "火箭", "520")));
			app.tap("荧光棒");
			GiftReq got = dj.take(GiftReq.class, 3000);
			assertEquals("the DJ gets the glow stick from the listener", "5 " + me, got.getGiftId() + " " + got.getUserLiveId());
			app.until("the gift in the talk", () -> app.texts().stream().anyMatch(t -> t.startsWith("送了《荧光棒》")));

			app.pick("menu", 0); // 礼物
			app.until("the coins left", () -> app.dialogTexts().contains("您有180嗨币"));
			app.tap("掌声");
			assertEquals(4, dj.take(GiftReq.class, 3000).getGiftId());

			app.pick("menu", 0); // 礼物
			app.tap("火箭");
			assertEquals("送礼失败，嗨币不足，要去充值吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertNull("no rocket for the DJ", dj.take(GiftReq.class, 500));

			app.click("rl_flower");
			GiftReq flower = dj.take(GiftReq.class, 3000);
			assertEquals("the DJ gets the listener's flower", GiftReq.FLOWER_GIFT + " " + me, flower.getType() + " " + flower.getUserLiveId());
		} finally {
			server.stop();
		}
	}
}
