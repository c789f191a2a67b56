package com.lanvaro.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.live.message.LeaveNotice;
import com.lanvaro.live.message.TextMessage;
import com.lanvaro.standin.ApiServer;
import com.lanvaro.standin.LiveCommands;
import com.lanvaro.standin.LiveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * A listener enters a live show from the home tab, talks with the DJ through the live server
 * stand-in and leaves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveShowTest {

	/** Opens the player's live menu and taps the item with the icon. */
	static void menu(AppDriver app, int icon) throws Exception {
		ViewGroup m = (ViewGroup) app.find("menu");
		m.getChildAt(m.getChildCount() - 1).performClick();
		for (int i = 0; i < m.getChildCount(); i++) {
			ImageView v = (ImageView) m.getChildAt(i);
			if (shadowOf(v.getDrawable()).getCreatedFromResId() == icon) {
				v.performClick();
			}
		}
		app.settle(1000);
	}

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

			menu(app, R.drawable.ic_live_comment);
			app.type("et_comment", "这首歌真好听");
			app.click("btn_send");
			TextMessage heard = dj.take(TextMessage.class, 3000);
			assertEquals("relayed to the DJ", "这首歌真好听", heard.getContent());
			assertEquals(me.liveId, heard.getUserLiveId());
			dj.say("谢谢小岚");
			fan.say("我也爱听"); // a listener's line arriving with the DJ's: each shows with its own text
			app.until("the talk shown", () -> app.texts().containsAll(java.util.List.of("这首歌真好听", "DJ阿木", "谢谢小岚", "DJ小鱼", "我也爱听")));
			app.screenshot("live-comments");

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
}
