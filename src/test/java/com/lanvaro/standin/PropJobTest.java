package com.lanvaro.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.activity.EquipmentActivity;
import com.lanvaro.activity.MyEquipmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The props of 我的 → 道具: buying and exchanging in the shop, and putting one on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class PropJobTest {

	/** Starts the app as 小岚, who signed in with her QQ account earlier, and opens 我的 → 道具. */
	private static AppDriver open(ApiServer server) throws Exception {
		server.user(10001).put("ThirdPartyId", "qq-xiaolan");
		LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", "qq-xiaolan");
		LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", "3");
		AppDriver app = new AppDriver();
		app.launch(true);
		app.tap("我的");
		app.tap("道具");
		assertTrue(app.current() instanceof MyEquipmentActivity);
		return app;
	}

	/** Checks the question of the dialog in front and answers 确定. */
	private static void confirm(AppDriver app, String question) throws Exception {
		assertEquals(question, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		app.tap("确定");
	}

	/** Taps the row of the prop list that shows the prop's name (its description takes clicks of its own). */
	private static void row(AppDriver app, String name) throws Exception {
		ListView list = ((PullToRefreshListView) app.find("pull_list")).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tv_carname)).getText())) {
				int k = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), k, list.getItemIdAtPosition(k));
			}
		}
		app.settle(1500);
	}

	@Test
	public void userBuysAPropAndExchangesOne() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = open(server);
			app.tap("商店");
			assertTrue(app.current() instanceof EquipmentActivity);
			app.expect("装备商店", "光环", "未购买", "简介：头顶一圈光", "30天", "2000", "话筒", "120", "皇冠", "已有");
			// 200 coins don't buy the halo; a rose received does.
			app.tap("购买");
			confirm(app, "2000嗨币用30天,你确定要购买 <光环>吗？");
			SignInJobTest.toast(app, "嗨币不足");
			app.tap("兑换");
			confirm(app, "1朵玫瑰换30天,你确定要兑换 <光环>吗？");
			SignInJobTest.toast(app, "操作成功");
			app.tap("购买");
			confirm(app, "120嗨币用30天,你确定要购买 <话筒>吗？");
			SignInJobTest.toast(app, "操作成功");
			app.expect("光环", "话筒", "已有", "续期");
			app.until("no 未购买 on " + app.texts(), () -> !app.texts().contains("未购买"));
			assertEquals(80, ApiServer.num(server.user(10001).get("UserScore")));
			assertEquals("the rose went for the halo", 0, server.count("giftRecords", "To", 10001));
			assertEquals("[2, 1, 3, 4, 5]", ((List<?>) server.data.get("userProps")).stream().map(o -> FamilyGiftCommands.cast(o).get("PropId")).toList().toString());
			// A row of the shop puts the prop on.
			row(app, "话筒");
			confirm(app, "金色话筒你确定要设置<话筒>吗？");
			SignInJobTest.toast(app, "操作成功");
			assertEquals("[2, 2, -1, 2, 1]", ((List<?>) server.data.get("userProps")).stream().map(o -> FamilyGiftCommands.cast(o).get("UseState")).toList().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void userPutsOnAProp() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = open(server);
			app.expect("我的装备", "墨镜", "备用", "皇冠", "使用中", "翅膀", "过期", "2024-01-31");
			row(app, "翅膀");
			confirm(app, "带你飞进直播间你确定要设置<翅膀>吗？");
			SignInJobTest.toast(app, "道具已过期，续期后才能使用");
			row(app, "墨镜");
			confirm(app, "酷酷的墨镜你确定要设置<墨镜>吗？");
			SignInJobTest.toast(app, "操作成功");
			List<String> shown = app.texts();
			assertEquals("使用中", shown.get(shown.indexOf("墨镜") + 1));
			assertEquals("备用", shown.get(shown.indexOf("皇冠") + 1));
			assertEquals("[1, 2, -1]", ((List<?>) server.data.get("userProps")).stream().map(o -> FamilyGiftCommands.cast(o).get("UseState")).toList().toString());
		} finally {
			server.stop();
		}
	}
}
