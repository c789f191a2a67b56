package com.lanvaro.live;

import static org.junit.Assert.*;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.live.message.*;
import com.lanvaro.standin.ApiServer;
import com.lanvaro.standin.LiveCommands;
import com.lanvaro.standin.LiveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveShowTest {
	static void menu(AppDriver app, int icon) throws Exception {
		android.view.ViewGroup m = (android.view.ViewGroup) app.find("menu");
		for (int i = 0; i < m.getChildCount(); i++) {
			android.widget.ImageView v = (android.widget.ImageView) m.getChildAt(i);
			if ("菜单".equals(v.getContentDescription())) v.performClick();
		}
		for (int i = 0; i < m.getChildCount(); i++) {
			android.widget.ImageView v = (android.widget.ImageView) m.getChildAt(i);
			if (org.robolectric.Shadows.shadowOf(v.getDrawable()).getCreatedFromResId() == icon) v.performClick();
		}
		app.settle(1000);
	}

	@Test
	public void show() throws Exception {
		ApiServer server = ApiServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		LiveServer live = LiveCommands.liveServer(server);
		try (LivePeer dj = new LivePeer(live.getPort())) {
			StartLiveRes r = dj.enter(10002, 10002, 2002, "DJ阿木");
			System.out.println("DJ liveId " + r.getLiveId() + " result " + r.getResult());
			AppDriver app = new AppDriver();
			app.launch(true);
			app.tap("摇滚不眠夜");
			app.settle(5000);
			app.report("tapped");
			System.out.println("living " + LhbApplication.getInstance().isLiving() + " users " + live.shows.get(2002).users.keySet());
			menu(app, com.lanvaro.R.drawable.ic_live_comment);
			app.type("et_comment", "这首歌真好听");
			app.click("btn_send");
			app.settle(2000);
			TextMessage heard = dj.take(TextMessage.class, 3000);
			System.out.println("dj heard " + (heard == null ? null : heard.getContent()) + " texts " + live.shows.get(2002).texts);
			dj.say("谢谢小岚");
			app.settle(3000);
			app.report("talked");
			app.click("tv_rightOperation");
			app.tap("退出直播");
			app.settle(3000);
			app.report("left");
			System.out.println("living " + LhbApplication.getInstance().isLiving() + " users " + live.shows.get(2002).users.keySet());
			dj.leave(10002);
			Thread.sleep(500);
			System.out.println("shows " + live.shows.keySet());
		} finally {
			server.stop();
		}
	}
}
