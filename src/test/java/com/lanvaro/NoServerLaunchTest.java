package com.lanvaro;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvaro.activity.LhbTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** The app's start from its launcher with the API server stand-in stopped (a JVM of its own: the app keeps static state). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NoServerLaunchTest {

	@Test
	public void withoutTheServerTheStartSaysSoAndOpensTheTabs() throws Exception {
		AppDriver.serve().stop();
		AppDriver app = new AppDriver();
		app.launch(true);
		assertNull(LhbApplication.getInstance().getProperties());
		assertTrue(ShadowToast.showedToast("亲，您好像没上网哦~"));
		assertTrue(app.current() instanceof LhbTabActivity);
	}
}
