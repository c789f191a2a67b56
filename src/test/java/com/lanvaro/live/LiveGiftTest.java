package com.lanvaro.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.activity.MyLiveGiftActivity;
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
 * A gift in a live show: a listener sends one from the live menu's gift list, the live server
 * stand-in takes its price and passes it on, and the DJ finds it in the show's gift list.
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
			app.launch(true);
			app.tap("摇滚不眠夜");
			app.until("in the show", () -> LhbApplication.getInstance().isLiving());
			short me = live.shows.get(2002).users.values().stream().filter(u -> u.userId == 10001).findFirst().get().liveId;

			LiveShowTest.menu(app, R.drawable.ic_live_gift);
			app.until("the show's gifts", () -> app.dialogTexts().containsAll(List.of("您有200嗨币", "掌声", "荧光棒", "香槟", "火箭", "520")));
			app.tap("火箭");
			assertEquals("送礼失败，嗨币不足，要去充值吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			app.tap("取消");
			app.tap("荧光棒");
			GiftReq got = dj.take(GiftReq.class, 3000);
			assertEquals("the DJ gets the glow stick from the listener", "5 " + me, got.getGiftId() + " " + got.getUserLiveId());
			app.until("the gift in the talk", () -> app.texts().stream().anyMatch(t -> t.startsWith("送了《荧光棒》")));

			LiveShowTest.menu(app, R.drawable.ic_live_gift);
			app.until("the coins left", () -> app.dialogTexts().contains("您有180嗨币"));
			app.tap("掌声");
			assertEquals(4, dj.take(GiftReq.class, 3000).getGiftId());
		} finally {
			server.stop();
		}
	}

	@Test
	public void djFindsAListenersGiftInHisList() throws Exception {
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
			GiftReq gift = new GiftReq();
			gift.setType(GiftReq.SYSTEM_GIFT);
			gift.setGiftId((short) 4);
			fan.send(gift);
			app.until("the gift in the talk", () -> app.texts().stream().anyMatch(t -> t.startsWith("送了《掌声》")));
			// The DJ's menu → 礼物
			app.click("iv_menu");
			shadowOf(app.app()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_liveGift).performClick();
			app.settle(1500);
			assertTrue(app.current() instanceof MyLiveGiftActivity);
			app.expect("我收到的礼物", "DJ小鱼", "掌声");
		} finally {
			server.stop();
		}
	}
}
