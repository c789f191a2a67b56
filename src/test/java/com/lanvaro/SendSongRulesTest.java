package com.lanvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvaro.activity.SendSongActivity;
import com.lanvaro.dialog.ReceiveSongDialog;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.User;
import com.lanvaro.standin.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

/** What sending a song rests on: the wishes' limits, the voice note's length, its upload and the receiver's player, a refused send. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SendSongRulesTest {

	static void settle(long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The song screen as ShareUtil.sendSong opens it for the song playing. */
	static SendSongActivity open(int to, String nick) {
		User u = new User();
		u.setUserId(to);
		u.setNickName(nick);
		PlayListItem item = new PlayListItem();
		item.setTrackId(30011);
		item.setTitle("午夜公路");
		item.setCreator("铁轨乐队");
		Intent i = new Intent().putExtra("user", u).putExtra("PlayListItem", item).putExtra("msgType", 1).putExtra("radioId", 2002);
		return Robolectric.buildActivity(SendSongActivity.class, i).setup().get();
	}

	/** Holds the record button down for ms, as a finger would. */
	static void record(Activity a, long ms) throws Exception {
		View v = a.findViewById(R.id.img_record);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		settle(ms);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 0, 0, 0));
		settle(100);
	}

	static void send(Activity a, String wishes) throws Exception {
		((EditText) a.findViewById(R.id.et_message)).setText(wishes);
		a.findViewById(R.id.btn_send).performClick();
		settle(1500);
	}

	@Test
	public void theWishesAndTheVoiceNoteHaveLimitsAndANoteGoesUpWithTheSongForTheReceiverToPlay() throws Exception {
		ApiServer server = ApiServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		try {
			String base = "http://127.0.0.1:" + server.getPort() + "/";
			LhbApplication app = LhbApplication.getInstance();
			User me = new User();
			me.setUserId(10001);
			me.setNickName("小岚");
			app.setUser(me);
			SystemProperties p = new SystemProperties();
			p.setApiUrl(base + "api/");
			p.setPortaitUpUrl(base + "upload/");
			app.setProperties(p);

			SendSongActivity a = open(10003, "DJ小鱼");
			send(a, "好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好");
			assertEquals("31 Chinese characters are 62 GBK bytes", "祝福语太长了哦", ShadowToast.getTextOfLatestToast());
			send(a, "100%喜欢");
			assertEquals("祝福语不能包含%", ShadowToast.getTextOfLatestToast());
			record(a, 1200);
			send(a, "听听这首");
			assertEquals("语音不能少于两秒", ShadowToast.getTextOfLatestToast());
			assertTrue("nothing went out", FriendsChatTest.asOtherClient(server, "fetchMessage&UserId=10003&GId=0&ID=").contains("\"IMList\":[]"));

			record(a, 2300);
			assertEquals("0\"/2\"", ((TextView) a.findViewById(R.id.tv_voicetime)).getText().toString());
			send(a, "听听这首");
			for (int i = 0; i < 50 && !a.isFinishing(); i++) settle(100);
			assertEquals("点歌完成", ShadowToast.getTextOfLatestToast());
			assertTrue(a.isFinishing());
			JSONObject m = new JSONObject(FriendsChatTest.asOtherClient(server, "fetchMessage&UserId=10003&GId=0&ID=")).getJSONArray("IMList").getJSONObject(0);
			assertEquals(1, m.getInt("MsgType"));
			assertEquals("小岚送了一首铁轨乐队的《午夜公路》给您", m.getString("Content"));
			String ext = m.getString("Extended");
			String[] f = ext.split("_~-");
			assertEquals("song, singer, wishes, sender, radio, ten times the note's seconds, its address",
					"30011|午夜公路|铁轨乐队|听听这首|10001|小岚|2002|20", String.join("|", Arrays.copyOf(f, 8)));
			assertTrue(f[8], f.length == 9 && f[8].startsWith(base + "voice/10001_"));

			// the receiver's dialog offers the note and plays it from the server
			Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			ReceiveSongDialog d = new ReceiveSongDialog(host, ext, (byte) 0);
			d.show();
			settle(300);
			assertEquals("《午夜公路》", ((TextView) d.findViewById(R.id.tv_song)).getText().toString());
			assertEquals("2\"", ((TextView) d.findViewById(R.id.tv_voiceLen)).getText().toString());
			d.findViewById(R.id.img_playVoice).performClick();
			for (int i = 0; i < 50 && !app.getVoicePlayerInterface().isPlaying(); i++) settle(100);
			assertTrue("the note plays", app.getVoicePlayerInterface().isPlaying());

			// a send the server refuses: the screen stays with the reason
			SendSongActivity b = open(99999, "无名");
			send(b, "");
			assertEquals("点歌失败:用户不存在", ShadowToast.getTextOfLatestToast());
			assertFalse(b.isFinishing());
		} finally {
			server.stop();
		}
	}
}
