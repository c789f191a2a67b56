package com.lanvaro.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.activity.GameRankActivity;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.MoreActivity;
import com.lanvaro.activity.RadioListActivity;
import com.lanvaro.activity.ReportMusicActivity;
import com.lanvaro.activity.TopRadioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * What a listener finds beyond the player: the rankings of the 排名 tab, the radios they listened
 * to and the week's shake rank on 我的, and under 更多 reporting a missing song and deleting a play
 * list of local songs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ListenerJobTest {

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** 小岚 signed in with QQ on an earlier start (what the login page stores), so 我的 opens her page. */
	private static void signedIn(ApiServer server) {
		server.user(10001).put("ThirdPartyId", "qq-xiaolan");
		LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", "qq-xiaolan");
		LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", "3");
	}

	/** The titles and values in the first grid of the pager's current ranking page: the top two. */
	private static List<String> topTwo(AppDriver app) {
		ViewPager pager = (ViewPager) app.find("viewpager");
		List<String> out = new ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() != pager.getCurrentItem() * pager.getWidth()) continue;
			GridView top = (GridView) page.findViewById(R.id.gv_fst_list);
			for (int k = 0; k < top.getChildCount(); k++)
				out.add(((TextView) top.getChildAt(k).findViewById(R.id.tv_radioTitle)).getText() + " " + ((TextView) top.getChildAt(k).findViewById(R.id.tv_val1)).getText());
		}
		return out;
	}

	@Test
	public void theRankingsRankRadiosAndDjs() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			app.tap("排名");
			assertTrue(app.shown() instanceof TopRadioActivity);
			app.expect("排行榜", "人气榜", "收藏榜", "鲜花榜", "DJ榜");
			app.click("iv_handleIcon");
			assertEquals("亲，您没在听频道哦", toast());

			app.tap("人气榜");
app.until("most played first", () -> List.of("摇滚不眠夜 1280", "电子节拍 970").equals(topTwo(app)));

			app.click("tv_rightOperation");
			app.expect("浏览");
			app.pick("listMode_gridview", 3);
			app.until("DJs by their radios' listeners", () -> List.of("DJ阿木 2140", "DJ小鱼 1610").equals(topTwo(app)));
			assertTrue(app.texts().contains("快捷"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void theRadiosPlayedAreListedOnMine() throws Exception {
		ApiServer server = AppDriver.serve();
		// the host's media player: every file plays for three minutes
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		try {
			signedIn(server);
			AppDriver app = new AppDriver();
			app.runServices();
			app.launch(true);
			app.tap("我的");
			app.tap("已听频道");
			assertTrue(app.current() instanceof RadioListActivity);
			app.expect("已听频道", "没听过频道？去找个喜欢的听听吧");
			app.back();

			app.tap("嗨吧");
			app.click("profile0_avatar");
			app.until("player", () -> app.current() instanceof LhbPlayerActivity && app.texts().contains("午夜公路"));
			app.click("iv_play");
			app.until("plays", () -> LhbApplication.getInstance().getPlayerEngineInterface().isPlaying());
			app.back();
			app.tap("我的");
			app.tap("已听频道");
			app.expect("已听频道", "摇滚不眠夜", "吉他与鼓点", "DJ阿木");
			assertFalse(app.texts().contains("没听过频道？去找个喜欢的听听吧"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void theWeeksShakeRankHoldsTheUserAndThoseSheFollows() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			signedIn(server);
			AppDriver app = new AppDriver();
			app.launch(true);
			app.tap("我的");
			app.expect("摇摇最高分", "150", "2024-01-05 20:15:00");
			app.click("rlRockInfo");
			assertTrue(app.current() instanceof GameRankActivity);
			app.expect("互粉好友周榜", "2", "DJ阿木", "320", "小岚", "150");
			assertFalse("not followed", app.texts().contains("DJ小鱼"));
			List<String> t = app.texts();
			assertTrue(t.toString(), t.indexOf("DJ阿木") < t.indexOf("小岚"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aMissingSongIsReported() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			app.click("btn_more");
			app.tap("歌曲报错");
			assertTrue(app.current() instanceof ReportMusicActivity);
			app.click("tv_rightOperation");
			assertEquals("请输入歌曲名", toast());

			app.type("etTitle", "夜航");
			app.type("etCreator", "星环");
			app.type("etDescription", "搜不到这首歌");
			app.click("tv_rightOperation");
			app.until("reported", () -> app.current() instanceof MoreActivity);
			assertEquals("感谢您登记的歌曲，我们将尽快处理。", toast());
			Map<String, Object> report = server.rows("songReports").get(0);
			assertEquals("10001 夜航 星环 搜不到这首歌", report.get("UserId") + " " + report.get("SongName") + " " + report.get("Singer") + " " + report.get("Description"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aPlayListOfLocalSongsIsDeleted() throws Exception {
		ApiServer server = AppDriver.serve();
		List<String> removed = new ArrayList<>();
		Function<ApiServer.Req, Object> remove = server.cmds.get("removeUserMusicTag");
		server.cmds.put("removeUserMusicTag", r -> {
			removed.add(r.p("TrackId", "") + " " + r.p("Tag", ""));
			return remove.apply(r);
		});
		try {
			List<File> songs = new ArrayList<>();
			for (String name : new String[] {"晴天.mp3", "夜曲.mp3"}) {
				File f = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), new byte[4000]);
				songs.add(f);
			}
			AppDriver app = new AppDriver();
			app.media(songs);
			app.launch(true);
			app.click("btn_more");
			app.tap("本地音乐");
			app.expect("全部音乐(共2首)", "添加列表");
			app.tap("添加列表");
			app.tap("自定义名称");
			app.type("newclasslist_edittext", "我最爱听的老歌们");
			app.tap("确定");
			assertEquals("列表名太长了，长度应在6个字符以内。", toast());
			app.tap("添加列表");
			app.tap("确定");
			app.expect("我的最爱", "0首");

			app.pick("FavClassList", 0);
			app.menu("加入列表");
			app.tap("晴天");
			app.tap("夜曲");
			app.tap("确定");
			app.expect("我的最爱", "播放全部（共2首）", "晴天", "夜曲");
			app.back();
			app.expect("我的最爱", "2首");

			app.hold("我的最爱");
			app.tap("删除");
			app.tap("确定");
			app.until("the server asked", () -> !removed.isEmpty());
			assertTrue(removed.toString(), removed.get(0).matches("-\\d+\\|-\\d+\\| 我的最爱"));
			app.until("both songs' removal kept", () -> server.rows("removedTags").size() == 2);
			assertFalse(app.texts().contains("我的最爱"));
			assertTrue("nothing kept to retry", LhbApplication.getInstance().getDatabaseInterface().queryClientLabelFailOperations().isEmpty());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aPlayListDialogLeftWithBackLetsTheListsBeChangedAgain() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			app.click("btn_more");
			app.tap("本地音乐");
			app.tap("添加列表");
			app.tap("确定");
			app.expect("我的最爱", "0首");

			app.hold("我的最爱");
			app.tap("删除");
			assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("是否确认删除列表\"我的最爱\"？"));
			app.back();
			app.tap("添加列表");
			assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("请输入新列表的名称："));
		} finally {
			server.stop();
		}
	}
}
