package com.lanvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvaro.activity.LhbMainActivity;
import com.lanvaro.activity.LhbTabActivity;
import com.lanvaro.standin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

/** The app's start from its launcher, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LaunchTest {

	@Test
	public void startSignsInAndOpensTheHomeTabWithTheServersRadios() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			LhbApplication lhb = LhbApplication.getInstance();
			assertNotNull("properties queried", lhb.getProperties());
			assertEquals("signed in by IMSI as the seeded user", 10001, lhb.getUserId());
			assertTrue(app.current() instanceof LhbTabActivity);
			assertTrue(app.shown() instanceof LhbMainActivity);
			List<String> texts = app.texts();
			assertTrue(texts.toString(), texts.contains("摇滚不眠夜") && texts.contains("民谣小酒馆"));
			app.screenshot("home");
		} finally {
			server.stop();
		}
	}

	@Test
	public void firstInstallSkipsTheGuideAndBackGoesToTheMainTabs() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(false);
			app.swipe();
			app.swipe();
			app.tap("跳过");
			app.expect("直播频道火热进行中");
			app.back();
			assertTrue(String.valueOf(app.current()), app.current() instanceof LhbTabActivity);
			assertTrue(app.shown() instanceof LhbMainActivity);
		} finally {
			server.stop();
		}
	}
}
