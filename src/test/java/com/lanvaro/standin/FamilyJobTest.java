package com.lanvaro.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvaro.AppDriver;
import com.lanvaro.activity.FamilyActivity;
import com.lanvaro.activity.FamilyAlbumActivity;
import com.lanvaro.activity.FamilyListActivity;
import com.lanvaro.activity.FamilyMemberListActivity;
import com.lanvaro.activity.LhbTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The 家族 tab: the families, one family as a guest, a join request, and the family once the owner lets the user in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FamilyJobTest {

	@Test
	public void userAsksToJoinAFamilyAndSeesItOnceLetIn() throws Exception {
		ApiServer server = ApiServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			((LhbTabActivity) app.current()).getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
			app.settle(3000);
			assertTrue(app.shown() instanceof FamilyListActivity);
			assertTrue(app.texts().toString(), app.texts().containsAll(List.of("摇滚部落", "1/50", "DJ阿木", "电音联盟", "1/1")));

			app.pick("lvFamilyList", 0);
			app.settle(2000);
			assertTrue(app.current() instanceof FamilyActivity);
			List<String> texts = app.texts();
			assertTrue(texts.toString(), texts.containsAll(List.of("家族详情", "申请加入", "摇滚部落", "爱摇滚的人都在这里", "家族荣誉", "DJ阿木", "摇滚不眠夜登上热门榜")));

			app.click("tv_rightOperation");
			app.settle(1000);
			assertEquals("申请成功，请耐心等待管理员审核", ShadowToast.getTextOfLatestToast());
			Map<String, Object> rock = FamilyGiftCommands.cast(((List<?>) server.data.get("families")).get(0));
			assertEquals(List.of(ApiServer.map("UserId", 10001)), rock.get("Applicants"));
			app.click("tv_rightOperation");
			app.settle(1000);
			assertEquals("已经申请过了，请耐心等待审核", ShadowToast.getTextOfLatestToast());

			// The owner, on his own phone, lets the user in.
			ApiServer.Req ok = new ApiServer.Req();
			ok.q.putAll(Map.of("UserId", "10002", "GId", "501", "TUId", "10001", "Action", "2"));
			assertEquals(ApiServer.map("Result", 0), server.cmds.get("UserGroupMgr").apply(ok));

			app.back();
			app.pick("lvFamilyList", 0);
			app.settle(2000);
			texts = app.texts();
			app.report("member");
			assertTrue(texts.toString(), texts.containsAll(List.of("我的家族", "2/50", "周五晚八点家族电台见", "家族动态", "小岚", "加入了家族")));

			app.click("tv_rightOperation");
			ShadowAlertDialog menu = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			menu.clickOnItem(0);
			app.settle(2000);
			app.report("menu0");
			app.back();
			app.click("tv_rightOperation");
			org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
			app.settle(3000);
			app.report("album");
			System.out.println(ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}
}
