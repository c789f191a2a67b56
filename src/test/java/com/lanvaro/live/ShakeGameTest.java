package com.lanvaro.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.activity.ShakeActivity;
import com.lanvaro.activity.ShakeGuideActivity;
import com.lanvaro.live.message.EndRockReq;
import com.lanvaro.live.message.StartRockReq;
import com.lanvaro.live.message.StartRockRes;
import com.lanvaro.standin.ApiServer;
import com.lanvaro.standin.LiveCommands;
import com.lanvaro.standin.LiveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

/**
 * The shake game of a live show: the DJ starts it, the listener shakes the phone, the live server
 * stand-in scores the reports, and the DJ's end brings the result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShakeGameTest {

	@Test
	public void djStartsTheRockTheListenerShakesAndGetsTheResult() throws Exception {
		ApiServer server = AppDriver.serve();
		LiveServer live = LiveCommands.liveServer(server);
		try (LivePeer dj = new LivePeer(live.getPort())) {
			dj.enter(10002, 10002, 2002, "DJ阿木");
			AppDriver app = new AppDriver();
			app.launch(true);
			app.tap("摇滚不眠夜");
			app.until("in the show", () -> LhbApplication.getInstance().isLiving());

			dj.send(new StartRockReq());
			StartRockRes started = dj.take(StartRockRes.class, 3000);
			assertEquals(0, started.getResult());
			assertEquals(60, started.getLimitSecs());
			app.until("the guide of a first shake", () -> app.current() instanceof ShakeGuideActivity);
			app.click("RootView");
			assertTrue(app.current() instanceof ShakeActivity);

			app.shake();
			LiveServer.User me = null;
			for (LiveServer.User u : live.shows.get(2002).users.values()) {
				me = u.userId == 10001 ? u : me;
			}
			int score = me.score;
			assertTrue("beats reported: " + score, score > 0);
			assertEquals(String.valueOf(score), ((TextView) app.find("tv_score")).getText().toString());
			app.screenshot("shaking");

			dj.send(new EndRockReq());
			app.until("the result", () -> app.dialogTexts().containsAll(List.of("小岚", String.valueOf(score))));
			assertEquals("the show's record", score, live.shows.get(2002).best);

			dj.leave(10002);
			app.until("the show ended", () -> !LhbApplication.getInstance().isLiving());
		} finally {
			server.stop();
		}
	}
}
