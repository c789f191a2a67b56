package com.lanvaro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.RadioDynamicActivity;
import com.lanvaro.activity.SettingActivity;
import com.lanvaro.mediaplayer.IPlayerEngine;
import com.lanvaro.standin.ApiServer;
import com.lanvaro.util.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * What a listener does in the player of 摇滚不眠夜 (the home tab's first radio): writes a comment
 * and deletes it, sends flowers, opens the radio's dynamics, and sets the timers that stop and
 * start the music.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class RadioJobTest {

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static AppDriver openRockRadio() throws Exception {
		AppDriver app = new AppDriver();
		app.launch(true);
		app.click("profile0_avatar");
		app.until("player of 摇滚不眠夜", () -> app.current() instanceof LhbPlayerActivity && app.texts().contains("吉他solo太燃了"));
		return app;
	}

	@Test
	public void aCommentIsWrittenListedAndDeleted() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = openRockRadio();
			app.click("iv_player_comment");
			app.click("btn_send");
			assertEquals("评论的内容不能为空", toast());

			app.type("et_comment", "第一次来，好听");
			app.click("btn_send");
			app.until("sent", () -> "发送成功".equals(toast()));
			app.expect("小岚", "第一次来，好听", "DJ小鱼", "吉他solo太燃了");
			assertEquals("only one's own comment can be deleted", 1, Collections.frequency(app.texts(), "删除"));

			app.tap("删除");
			app.until("deleted", () -> !app.texts().contains("第一次来，好听"));
			assertEquals(1, LhbApplication.getInstance().getRadioApi().getCommentsById(10001, 2002, 1, 1, 20).size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theNextPageOfCommentsShowsEachOlderCommentInOrder() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			// 21 more comments beside the seeded one: a page of 20, then a page of 2
			for (int i = 1; i <= 21; i++)
				HttpRequest.HttpRequest4String("share.do?cmd=Comment&",
						"Type=1&Id=2002&Content=" + URLEncoder.encode("{\"msg\":\"第" + i + "条\"}"), false);
			app.click("profile0_avatar");
			app.until("first page", () -> app.current() instanceof LhbPlayerActivity && app.texts().contains("第21条"));
			assertFalse(app.texts().contains("第1条"));
			app.tap("获取下一页");
			app.until("second page", () -> app.texts().contains("吉他solo太燃了"));
			List<String> texts = app.texts();
			assertTrue(texts.toString(), texts.contains("第1条"));
			assertTrue(texts.toString(), texts.indexOf("第2条") < texts.indexOf("第1条")
					&& texts.indexOf("第1条") < texts.indexOf("吉他solo太燃了"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void flowersGoToAnotherDjsRadioNotToOnesOwn() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = openRockRadio();
			TextView count = (TextView) app.find("tv_flowerCount");
			assertEquals("0", count.getText().toString());
			app.click("rl_flower");
			app.until("one flower", () -> "1".contentEquals(count.getText()));
			app.click("rl_flower");
			app.until("two flowers", () -> "2".contentEquals(count.getText()));
			assertEquals("five flowers, two sent", 3, LhbApplication.getInstance().getCurrentUser().getFlowers());

			app.back();
			app.tap("清晨咖啡馆");
			app.until("own radio", () -> app.current() instanceof LhbPlayerActivity && app.texts().contains("慢一点的早晨"));
			app.click("rl_flower");
			assertEquals("不能给自己送花哦！", toast());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aRadiosDynamicsShowWhatListenersDidThere() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = openRockRadio();
			app.click("iv_player_collect");
			app.until("favoured", () -> "收藏成功".equals(toast()));
			app.tap("动态");
			assertTrue(app.current() instanceof RadioDynamicActivity);
			app.expect("频道动态", "DJ小鱼", "评论：吉他solo太燃了", "2024-01-04 22:10:00", "关注", "小岚", "收藏了这个频道");

			app.tap("关注");
			app.expect("聊天");
			app.tap("获取下一页");
			app.until("no next page", () -> "没有更多的数据了".equals(toast()));
		} finally {
			server.stop();
		}
	}

	/** The player of 摇滚不眠夜 playing its first song, the app's services running. */
	static AppDriver playing() throws Exception {
		// the host's media player: every file plays for three minutes
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		AppDriver app = new AppDriver();
		app.runServices();
		app.launch(true);
		app.click("profile0_avatar");
		app.until("player", () -> app.current() instanceof LhbPlayerActivity && app.texts().contains("午夜公路"));
		app.click("iv_play");
		app.until("plays", LhbApplication.getInstance().getPlayerEngineInterface()::isPlaying);
		return app;
	}

	/** From the player: back to the home tab, then 更多 → 设置. */
	static void settings(AppDriver app) throws Exception {
		app.back();
		app.click("btn_more");
		app.tap("设置");
	}

	@Test
	public void theTimerStopsTheMusic() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = playing();
			IPlayerEngine engine = LhbApplication.getInstance().getPlayerEngineInterface();
			settings(app);
			assertTrue(app.current() instanceof SettingActivity);
			app.tap("定时停止");
			Dialog d = ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(android.R.id.edit)).setText("99999999999");
			app.tap("OK");
			assertEquals("数字格式不正确", toast());
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.app().getSystemService(Context.ALARM_SERVICE));
			assertEquals(0, alarms.getScheduledAlarms().size());

			app.tap("定时停止");
			((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("1");
			long tapped = System.currentTimeMillis();
			app.tap("OK");
			ShadowAlarmManager.ScheduledAlarm stop = alarms.peekNextScheduledAlarm();
			// "1" ends at the start of the minute after the tap, whatever its second
			assertTrue("in a minute of the tap", stop.getTriggerAtMs() > tapped && stop.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
			assertTrue(engine.isPlaying());
			alarms.fireAlarm(stop);
			app.until("stopped", () -> !engine.isPlaying());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theTimerStartsTheMusicAtTheTimeSet() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = playing();
			app.runAlarms();
			IPlayerEngine engine = LhbApplication.getInstance().getPlayerEngineInterface();
			app.click("iv_play");
			app.until("paused", () -> !engine.isPlaying());
			settings(app);
			app.tap("定时播放");
			app.tap("定时播放时间");
			app.tap("OK");
			assertEquals("输入值有误！", toast());

			Calendar now = Calendar.getInstance();
			if (now.get(Calendar.SECOND) > 50 || now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) == 59) {
				// the minute typed is to lie ahead, on this day: start from the next minute
				app.settle((60 - now.get(Calendar.SECOND)) * 1000L);
			}
			app.tap("定时播放时间");
			Calendar at = Calendar.getInstance();
			at.add(Calendar.MINUTE, 1);
			at.set(Calendar.SECOND, 0);
			at.set(Calendar.MILLISECOND, 0);
			app.type("", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
			app.tap("OK");
			app.settle(Math.max(0, at.getTimeInMillis() - 1000 - System.currentTimeMillis()));
			assertFalse("paused until the time set", engine.isPlaying());
			app.until("plays", engine::isPlaying);
			assertTrue("plays within 10 s of the time set", System.currentTimeMillis() < at.getTimeInMillis() + 10000);
		} finally {
			server.stop();
		}
	}

	@Test
	public void aStartTimeAlreadyPassedTodayIsSetForTomorrow() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			app.click("btn_more");
			app.tap("设置");
			assertTrue(app.current() instanceof SettingActivity);
			app.tap("定时播放");
			app.tap("定时播放时间");
			app.type("", "0:00");
			app.tap("OK");
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.app().getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm start = alarms.peekNextScheduledAlarm();
			assertTrue("not at once, but at 0:00 of the next day", start.getTriggerAtMs() > System.currentTimeMillis());
		} finally {
			server.stop();
		}
	}
}
