package com.lanvaro.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AdapterView;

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

/**
 * The 家族 tab against the API stand-in: the families, one of them seen as a guest, a request to
 * join it, and the same family once its owner has let the user in: dynamics, members and album.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FamilyJobTest {

	private static void menu(AppDriver app, String item) throws Exception {
		app.click("tv_rightOperation");
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < d.getItems().length; i++) if (item.contentEquals(d.getItems()[i])) d.clickOnItem(i);
		app.settle(2000);
	}

	@Test
	public void userAsksToJoinAFamilyAndSeesItOnceLetIn() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			((LhbTabActivity) app.current()).getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
			app.settle(3000);
			assertTrue(app.shown() instanceof FamilyListActivity);
			app.expect("家族列表", "摇滚部落", "1/50", "DJ阿木", "爱摇滚的人都在这里", "电音联盟", "1/1");

			app.pick("lvFamilyList", 0);
			app.settle(2000);
			assertTrue(app.current() instanceof FamilyActivity);
			app.expect("家族详情", "申请加入", "摇滚部落", "家族荣誉", "DJ阿木", "摇滚不眠夜登上热门榜");

			app.click("tv_rightOperation");
			assertEquals("申请成功，请耐心等待管理员审核", ShadowToast.getTextOfLatestToast());
			Map<String, Object> rock = FamilyGiftCommands.cast(((List<?>) server.data.get("families")).get(0));
			assertEquals(List.of(ApiServer.map("UserId", 10001)), rock.get("Applicants"));
			app.click("tv_rightOperation");
			assertEquals("已经申请过了，请耐心等待审核", ShadowToast.getTextOfLatestToast());

			// The owner lets the user in from his own phone.
			ApiServer.Req ok = new ApiServer.Req();
			ok.q.putAll(Map.of("UserId", "10002", "GId", "501", "TUId", "10001", "Action", "2"));
			server.cmds.get("UserGroupMgr").apply(ok);

			app.back();
			app.pick("lvFamilyList", 0);
			app.settle(2000);
			app.expect("我的家族", "2/50", "家族公告", "周五晚八点家族电台见", "家族动态", "小岚", "加入了家族", "申请加入家族", "上传了照片");

			menu(app, "家族成员");
			assertTrue(app.current() instanceof FamilyMemberListActivity);
			assertEquals(List.of("家族成员", "DJ阿木", "族长", "签名：夜里的摇滚", "关注", "小岚", "族人", "签名：每天听一首新歌"), app.texts());
			app.back();

			menu(app, "家族相册");
			assertTrue(app.current() instanceof FamilyAlbumActivity);
			app.expect("家族相册(1/20)");
			assertEquals(1, ((AdapterView<?>) app.find("gvImages")).getCount());
		} finally {
			server.stop();
		}
	}
}
