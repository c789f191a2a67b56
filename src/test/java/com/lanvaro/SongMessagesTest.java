package com.lanvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvaro.db.DatabaseImpl;
import com.lanvaro.db.IDatabase;
import com.lanvaro.dialog.ReceiveSongDialog;
import com.lanvaro.model.Message;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.User;
import com.lanvaro.standin.ApiServer;
import com.lanvaro.util.ScreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** The message thread's branches: a chat message is counted, a song opens the receive-song dialog, a live invitation its own; a second song within five minutes only counts. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SongMessagesTest {

	static String send(ApiServer s, int from, int type, String content, String... extended) throws Exception {
		String e = "";
		for (String f : extended) e += (e.isEmpty() ? "" : "_~-") + URLEncoder.encode(f, "UTF-8");
		return FriendsChatTest.asOtherClient(s, "sentMessage&FromUserId=" + from + "&ToUserId=10001&GId=0&MsgType=" + type
				+ "&Content=" + URLEncoder.encode(content, "UTF-8") + "&Extended=" + URLEncoder.encode(e, "UTF-8"));
	}

	static List<String> texts(View v, List<String> out) {
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		for (int i = 0; v.isShown() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static List<List<String>> songDialogs() {
		List<List<String>> out = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ReceiveSongDialog && d.isShowing()) out.add(texts(d.getWindow().getDecorView(), new ArrayList<>()));
		return out;
	}

	static List<String> kept(IDatabase db, User u) {
		List<String> out = new ArrayList<>();
		for (Message m : db.queryMessageRecordsByUser(u, 10, 1)) out.add(m.getMsgType() + ":" + m.getContent());
		return out;
	}

	@Test
	public void eachMessageTypeTakesItsBranch() throws Exception {
		ApiServer server = ApiServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			String base = "http://127.0.0.1:" + server.getPort() + "/";
			LhbApplication app = LhbApplication.getInstance();
			for (int i = 0; i < 100 && !app.getDatabaseInterface().queryBooleanSetting("message_record"); i++) Thread.sleep(50); // the app's first import
			User me = new User();
			me.setUserId(10001);
			app.setUser(me);
			SystemProperties p = new SystemProperties();
			p.setApiUrl(base + "api/");
			p.setImServer(base + "im/fetchMessage");
			app.setProperties(p);
			ScreenManager.getScreenManager().setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());

			send(server, 10002, 0, "在吗");
			send(server, 10003, 1, "DJ小鱼送了一首脉冲的《霓虹》给您", "30031", "霓虹", "脉冲", "晚安", "10003", "DJ小鱼", "2004");
			send(server, 10002, 13, "我正在主持直播，邀请你参与！", "2002", "摇滚不眠夜", "DJ阿木", "TA在直播，来听吧", "10002", "DJ阿木", "2002");
			app.getMessageThread().start(); // as LhbTabActivity starts it
			for (int i = 0; i < 100 && songDialogs().size() < 2; i++) SendSongRulesTest.settle(100);
			List<List<String>> shown = songDialogs();
			assertEquals(shown.toString(), 2, shown.size());
			List<String> song = shown.get(0).contains("收听") ? shown.get(0) : shown.get(1), live = shown.get(shown.indexOf(song) ^ 1);
			assertTrue(song.toString(), song.containsAll(List.of("DJ小鱼", "《霓虹》", "晚安", "收听", "答谢")));
			assertTrue("the invitation's wishes name its DJ: " + live, live.containsAll(List.of("《摇滚不眠夜》", "DJ阿木在直播，来听吧", "加入直播")));

			IDatabase db = new DatabaseImpl(app);
			User her = new User();
			her.setUserId(10003);
			User dj = new User();
			dj.setUserId(10002);
			assertEquals(List.of("1:DJ小鱼送了一首脉冲的《霓虹》给您"), kept(db, her));
			assertEquals("an invitation is not kept as a talk", List.of("0:在吗"), kept(db, dj));
			assertEquals("the chat message is unread, the song was seen in its dialog", 1, db.countAllUnReadedMessage());
			assertEquals(1, app.getUnReadMessageCount());

			send(server, 10003, 1, "DJ小鱼送了一首脉冲的《频率》给您", "30032", "频率", "脉冲", "", "10003", "DJ小鱼", "2004");
			for (int i = 0; i < 50 && db.countAllUnReadedMessage() < 2; i++) SendSongRulesTest.settle(100);
			SendSongRulesTest.settle(500);
			assertEquals("a second song within five minutes opens no dialog", 2, songDialogs().size());
			assertEquals("and waits unread", 2, db.countAllUnReadedMessage());
			assertEquals(2, app.getUnReadMessageCount());
		} finally {
			server.stop();
		}
	}
}
