package com.lanvaro.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvaro.AppDriver;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.SearchResultActivity;
import com.lanvaro.standin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

/** From the home tab's search button: users by nickname, then radios by keyword, then opening a radio. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchJobTest {

	@Test
	public void searchFindsUsersAndRadiosAndOpensTheRadio() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			app.click("btn_search");
			assertTrue(app.current() instanceof SearchResultActivity);
			app.type("et_search", "dj");
			app.click("ib_search");
			app.screenshot("search-users");
			List<String> texts = app.texts();
			assertTrue(texts.toString(), texts.contains("DJ阿木") && texts.contains("DJ小鱼"));
			assertFalse(texts.contains("小岚"));

			app.type("et_search", "吉他");
			app.click("tv_search_radio");
			app.screenshot("search-radios");
			texts = app.texts();
			assertTrue(texts.toString(), texts.contains("摇滚不眠夜") && texts.contains("民谣小酒馆"));
			assertFalse(texts.contains("电子节拍"));

			app.pick("list_search_result", 1);
			assertTrue(app.current() instanceof LhbPlayerActivity);
			assertTrue(app.texts().toString(), app.texts().contains("民谣小酒馆"));
		} finally {
			server.stop();
		}
	}
}
