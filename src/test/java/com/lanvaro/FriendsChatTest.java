package com.lanvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvaro.activity.ChartingActivity;
import com.lanvaro.activity.LhbTabActivity;
import com.lanvaro.activity.SimpleFriendListActivity;
import com.lanvaro.standin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import android.view.View;
import android.widget.TextView;

import com.lanvaro.activity.FriendsManagerActivity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The 朋友 tab: a fan is followed from the friend list, a chat message goes out and a reply comes in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FriendsChatTest {

	/** A request to the stand-in as another user's client would send it. */
	public static String asOtherClient(ApiServer server, String cmd) throws Exception {
		URL u = new URL("http://127.0.0.1:" + server.getPort() + "/api/auth.do?cmd=" + cmd);
		try (InputStream in = u.openConnection(java.net.Proxy.NO_PROXY).getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static String text(AppDriver app, String id) {
		View v = app.find(id);
		return v.isShown() ? ((TextView) v).getText().toString() : "";
	}

	@Test
	public void followAFanChatWithHerAndSeeHerReplies() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			LhbTabActivity tabs = (LhbTabActivity) app.current();
			tabs.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
			app.settle(1500);
			app.click("myFriendtab");
			app.settle(2000);
			List<String> t = app.texts();
			assertEquals("one fan counted", "1", t.get(t.indexOf("我的粉丝") + 1));

			app.pick("lv_friend", 2);
			app.settle(2000);
			assertTrue(app.current() instanceof SimpleFriendListActivity);
			assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("我的粉丝", "DJ小鱼", "关注")));
			app.click("tv_focus");
			assertEquals("聊天", text(app, "tv_focus"));
			assertTrue("now mutual followers", asOtherClient(server, "FriendPart&UserId=10001&Sort=19").contains("DJ小鱼"));

			app.click("tv_focus");
			assertTrue(app.current() instanceof ChartingActivity);
			assertEquals("DJ小鱼", text(app, "tv_nickname"));
			app.type("et_comment", "你好，小鱼");
			app.click("btn_send");
			assertTrue(app.texts().contains("你好，小鱼"));
			String got = asOtherClient(server, "fetchMessage&UserId=10003&GId=0&ID=");
			assertTrue(got, got.contains("\"FromUserId\":\"10001\"") && got.contains("你好，小鱼"));

			asOtherClient(server, "sentMessage&FromUserId=10003&ToUserId=10001&MsgType=0&GId=0&Content=" + URLEncoder.encode("收到，晚上见", "UTF-8"));
			app.settle(5000);
			assertTrue("the reply shows in the open chat", app.texts().contains("收到，晚上见"));

			app.back();
			app.back();
			assertTrue(app.shown() instanceof FriendsManagerActivity);
			app.click("messagetab");
			assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("DJ小鱼(?km)", "收到，晚上见")));
			assertEquals("read in the chat: no badge", "", text(app, "message_text_count"));

			asOtherClient(server, "sentMessage&FromUserId=10003&ToUserId=10001&MsgType=0&GId=0&Content=" + URLEncoder.encode("到了吗？", "UTF-8"));
			app.settle(5000);
			assertTrue(app.texts().contains("到了吗？"));
			assertEquals("one unread on the messages tab", "1", text(app, "message_text_count"));
			assertEquals("and on the 朋友 tab", "1", text(app, "friend_dynamic_no"));
		} finally {
			server.stop();
		}
	}
}
