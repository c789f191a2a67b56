package com.lanvaro.live;

import static com.lanvaro.standin.FamilyGiftRulesTest.madeBy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.activity.ShakePKActivity;
import com.lanvaro.activity.ShakePKBetActivity;
import com.lanvaro.live.message.AttendNotice;
import com.lanvaro.live.message.RockPKReq;
import com.lanvaro.live.message.RockPKRes;
import com.lanvaro.standin.ApiServer;
import com.lanvaro.standin.LiveCommands;
import com.lanvaro.standin.LiveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A shake PK between two shows: one DJ challenges, the other accepts, the first picks the listener
 * as its player, the listener shakes, and the end names the winner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShakePKTest {

	static RockPKReq pk(int action, int radioId, short... players) {
		RockPKReq r = new RockPKReq();
		r.setAction((byte) action);
		r.setRadioId(radioId);
		r.setLedou((short) 10);
		r.setPlayernum((short) 1);
		r.setPlayerLiveIds(players);
		return r;
	}

	@Test
	public void listenerPlaysForItsShowAndTheShowWins() throws Exception {
		ApiServer server = AppDriver.serve();
		LiveServer live = LiveCommands.liveServer(server);
		live.pkSecs = 15;
		try (LivePeer a = new LivePeer(live.getPort()); LivePeer b = new LivePeer(live.getPort())) {
			a.enter(10002, 10002, 2002, "DJ阿木");
			b.enter(10003, 10003, 2004, "DJ小鱼");
			AppDriver app = new AppDriver();
			app.launch(true);
			app.tap("摇滚不眠夜");
			app.settle(2000);
			short me = a.take(AttendNotice.class, 3000).getUserLiveId();

			a.send(pk(RockPKReq.ACTION_P2P, 2004));
			assertEquals(0, a.take(RockPKRes.class, 3000).getState());
			RockPKReq challenge = b.take(RockPKReq.class, 3000);
			assertEquals("摇滚不眠夜", challenge.getOppoRadioTitle());
			assertEquals(2002, challenge.getRadioId());
			b.send(pk(RockPKReq.ACTION_CHALLENGE, 2002));
			assertEquals(0, b.take(RockPKRes.class, 3000).getState());
			app.until("the listener may bet", () -> app.current() instanceof ShakePKBetActivity);
			long bet = System.currentTimeMillis();

			a.send(pk(RockPKReq.ACTION_GETREADY, 0, me));
			b.send(pk(RockPKReq.ACTION_GETREADY, 0));
			app.settle(6500);
			assertTrue(app.current() instanceof ShakePKActivity);
			app.shake();
			int ours = live.shows.get(2002).pkScore;
			assertTrue("the player's beats count for the show: " + ours, ours > 0);
			assertEquals(String.valueOf(ours), ((TextView) app.find("tvSelfScore")).getText().toString());
			app.screenshot("pk");

			app.until("the result", () -> app.dialogTexts().containsAll(List.of("胜", "摇滚不眠夜", String.valueOf(ours), "负", "电子节拍", "0")));
			// the closed bet screen's 30 s wait shows no dialog of its own
			app.settle(Math.max(0, bet + 33000 - System.currentTimeMillis()));
			assertFalse(app.dialogTexts().toString(), app.dialogTexts().contains("请等待进入摇摇PK..."));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aPKStartAfterTheShowHasEndedClosesThePKScreenAtOnce() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			Activity home = app.current();
			// the show is over: the app has no live engine when the start of a PK it attends comes in
			assertNull(LhbApplication.getInstance().getLiveEngine());
			LhbApplication.getInstance().gameDelegate.gotRockPKStart(pk(RockPKReq.ACTION_ATTEND, 2004), 0, 0, (short) 0, (short) 0, true);
			assertEquals(ShakePKActivity.class.getName(), shadowOf(app.app()).peekNextStartedActivity().getComponent().getClassName());
			app.settle(1500);
			// the driver closes a screen once it is finishing: the PK screen opened and closed itself
			assertSame(home, app.current());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aListenerWhoLeavesThePKKeepsNoReceiverOfItsScreen() throws Exception {
		ApiServer server = AppDriver.serve();
		LiveServer live = LiveCommands.liveServer(server);
		try (LivePeer a = new LivePeer(live.getPort()); LivePeer b = new LivePeer(live.getPort())) {
			a.enter(10002, 10002, 2002, "DJ阿木");
			b.enter(10003, 10003, 2004, "DJ小鱼");
			AppDriver app = new AppDriver();
			app.launch(true);
			app.tap("摇滚不眠夜");
			app.settle(2000);
			a.send(pk(RockPKReq.ACTION_P2P, 2004));
			b.take(RockPKReq.class, 3000);
			b.send(pk(RockPKReq.ACTION_CHALLENGE, 2002));
			app.until("the listener may bet", () -> app.current() instanceof ShakePKBetActivity);
			// neither DJ picks a player: the listener watches the PK
			a.send(pk(RockPKReq.ACTION_GETREADY, 0));
			b.send(pk(RockPKReq.ACTION_GETREADY, 0));
			app.until("the PK", () -> app.current() instanceof ShakePKActivity);
			Activity screen = app.current();
			// back, and the warning's 退出: the listener leaves the PK and the show
			app.back();
			app.tap("退出");
			app.until("the PK screen closed", screen::isDestroyed);
			List<String> kept = new ArrayList<>();
			for (ShadowApplication.Wrapper w : shadowOf(app.app()).getRegisteredReceivers()) {
				if (madeBy(w.getBroadcastReceiver(), screen)) kept.add(w.getBroadcastReceiver().getClass().getName());
			}
			assertEquals("receivers of the closed PK screen", List.of(), kept);
		} finally {
			server.stop();
		}
	}
}
