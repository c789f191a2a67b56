package com.lanvaro.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.activity.ChannelEditActivity;
import com.lanvaro.activity.ChannelPublishSuccessActivity;
import com.lanvaro.activity.ChannelSearchMusicResultActivity;
import com.lanvaro.activity.RadioListActivity;
import com.lanvaro.standin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

/** A signed-in user makes a channel of two searched songs, publishes it and finds it among their channels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChannelJobTest {

	@Test
	public void newChannelWithSearchedSongsIsPublishedAndListedAmongMyChannels() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			// signed in with QQ on an earlier start (what the login page stores)
			LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", "qq-channel-dj");
			LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", "3");
			app.launch(true);
			((TabHost) app.find("tabhost")).getTabWidget().getChildTabViewAt(0).performClick();
			app.settle(3000);
			app.click("ll_myRadio");
			assertTrue(app.texts().toString(), app.current() instanceof RadioListActivity && app.texts().contains("木有频道！"));
			app.click("tv_rightOperation");
			assertTrue(app.current() instanceof ChannelEditActivity);

			app.click("ll_addSong");
			app.click("rl_belowtip");
			app.type("searchbox", "林木");
			app.click("searchbtn");
			app.settle(1500);
			assertTrue(app.current() instanceof ChannelSearchMusicResultActivity);
			List<String> found = app.texts();
			assertTrue(found.toString(), found.contains("晨光") && found.contains("热拿铁") && !found.contains("窗边"));
			ListView songs = (ListView) app.find("lv_song");
			for (int i = 0; i < songs.getChildCount(); i++) {
				View add = songs.getChildAt(i).findViewById(R.id.iv_check);
				if (add != null) {
					add.performClick();
				}
			}
			app.click("tv_rightOperation"); // 确定: the picks join the song list
			assertTrue(app.texts().toString(), app.texts().containsAll(List.of("01", "晨光", "02", "热拿铁")));
			app.click("tv_rightOperation"); // 保存
			assertTrue(app.texts().toString(), app.current() instanceof ChannelEditActivity && app.texts().contains("歌曲(2)"));

			app.click("ll_edit");
			app.type("et_channelname", "咖啡与林木");
			app.click("tv_rightOperation");
			app.click("ll_publish");
			app.click("tv_save");
			app.settle(2000);
			assertTrue(app.current() instanceof ChannelPublishSuccessActivity);

			app.tap("查看我的频道");
			app.settle(1500);
			List<String> mine = app.texts();
			assertTrue(mine.toString(), app.current() instanceof RadioListActivity && mine.contains("咖啡与林木") && mine.contains("编辑"));
			assertFalse(mine.contains("木有频道！"));
			assertEquals("the listed radio has the two songs", 2,
					LhbApplication.getInstance().getPersonalRadioList().get(0).getRadioTotalSize());
			app.screenshot("my-channels");
		} finally {
			server.stop();
		}
	}
}
