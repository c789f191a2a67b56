package com.lanvaro.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import com.lanvaro.AppDriver;
import com.lanvaro.activity.GiftListActivity;
import com.lanvaro.activity.GiveEquipmentActivity;
import com.lanvaro.activity.LhbTabActivity;
import com.lanvaro.activity.MyGiftsActivity;
import com.lanvaro.activity.MyGiftsCategoryActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.activity.SendGiftActivity;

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
 * A gift and a prop for another user, from his profile (reached through his family's members):
 * the gift list, the send screen, the gifts he has received, and the props the user can give.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GiftJobTest {

	@Test
	public void userSendsAGiftAndGivesAProp() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			((LhbTabActivity) app.current()).getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
			app.settle(3000);
			app.pick("lvFamilyList", 0);
			app.click("tvPeopleDetail");
			app.click("iv_radio");
			app.settle(2000);
			assertTrue(app.current() instanceof PersonInfoActivity_new);
			app.expect("TA的主页", "DJ阿木", "礼物");
			assertTrue(app.find("ll_uploadfile").isShown());
			assertEquals("1", ((TextView) app.find("tv_fileNum")).getText().toString());

			app.tap("送礼");
			assertTrue(app.current() instanceof GiftListActivity);
			app.expect("玫瑰", "吉他", "150", "TA获80嗨币", "跑车", "1000");
			app.tap("跑车");
			assertEquals("送礼失败，嗨币不足，要去充值吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();

			app.tap("吉他");
			assertTrue(app.current() instanceof SendGiftActivity);
			app.expect("DJ阿木", "吉他", "赠送");
			app.type("et_message", "弹得真好");
			app.click("btn_send");
			assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
			assertTrue(app.current() instanceof GiftListActivity);
			List<?> records = (List<?>) server.data.get("giftRecords");
			Map<String, Object> sent = FamilyGiftCommands.cast(records.get(records.size() - 1));
			assertEquals("[2, 10001, 10002, 弹得真好]", String.valueOf(List.of(sent.get("GiftId"), sent.get("From"), sent.get("To"), sent.get("SendMsg"))));
			assertEquals(50, ApiServer.num(server.user(10001).get("UserScore")));

			// The screen still counts the 200 the user had; the server refuses the second guitar.
			app.tap("吉他");
			app.click("btn_send");
			assertEquals("嗨币不足", ShadowToast.getTextOfLatestToast());
			assertTrue(app.current() instanceof SendGiftActivity);
			assertEquals(3, records.size());

			app.back();
			app.back();
			app.click("ll_uploadfile");
			assertTrue(app.current() instanceof MyGiftsCategoryActivity);
			assertEquals(List.of("礼物", "吉他", "1", "玫瑰", "1"), app.texts());
			app.tap("吉他");
			assertTrue(app.current() instanceof MyGiftsActivity);
			app.expect("小岚", "吉他");

			app.back();
			app.back();
			app.tap("道具");
			assertTrue(app.current() instanceof GiveEquipmentActivity);
			app.expect("墨镜", "赠送", "皇冠", "好友赠送\n不能转增");
			app.click("btn_give");
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			app.settle(2000);
			assertEquals("赠送成功！", ShadowToast.getTextOfLatestToast());
			assertTrue(app.texts().toString(), !app.texts().contains("墨镜"));
			assertEquals(10002, ApiServer.num(FamilyGiftCommands.cast(((List<?>) server.data.get("userProps")).get(0)).get("UserId")));
		} finally {
			server.stop();
		}
	}
}
