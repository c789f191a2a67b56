package com.lanvaro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lanvaro.AppDriver;
import com.lanvaro.standin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** The search screen's next page, an empty result and a lost server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchScreenTest {

	@Test
	public void nextPageEmptyResultAndNoServer() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			app.click("btn_search");
			app.type("et_search", "摇滚");
			app.click("tv_search_radio");
			assertTrue(app.texts().toString(), app.texts().contains("摇滚不眠夜"));

			// page 2 is empty: the first page stays and the footer says it was the last
			((View) app.find("tvNextPageDesc").getParent()).performClick();
			app.settle(1500);
			assertTrue(ShadowToast.showedToast("找不到符合条件的频道"));
			assertEquals("已经是最后一页了", ((TextView) app.find("tvNextPageDesc")).getText().toString());
			assertTrue(app.texts().contains("摇滚不眠夜"));

			// a new search without matches hides the list
			app.type("et_search", "爵士");
			app.click("ib_search");
			assertEquals(View.GONE, app.find("list_search_result").getVisibility());
			assertFalse(app.texts().contains("摇滚不眠夜"));

			server.stop();
			app.type("et_search", "摇滚");
			app.click("ib_search");
			assertTrue(ShadowToast.showedToast("网络连接有问题"));
			assertEquals(View.GONE, app.find("list_search_result").getVisibility());
		} finally {
			server.stop();
		}
	}
}
