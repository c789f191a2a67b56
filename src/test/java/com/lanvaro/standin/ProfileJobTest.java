package com.lanvaro.standin;

import static com.lanvaro.FriendsChatTest.asOtherClient;
import static com.lanvaro.FriendsChatTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvaro.AppDriver;

import com.lanvaro.activity.LhbTabActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.activity.ReportBadMessageActivity;
import com.lanvaro.activity.SimpleFriendListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** Another user's page: a remark name, praise, a report and the blacklist, each through the page's own buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileJobTest {

	/** Opens DJ阿木's page from the 朋友 tab's 我关注的人. */
	static AppDriver openDjPage() throws Exception {
		AppDriver app = new AppDriver();
		app.launch(true);
		((LhbTabActivity) app.current()).getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
		app.click("myFriendtab");
		app.pick("lv_friend", 1);
		app.expect("DJ阿木");
		app.pick("lv_dynamic", 0);
		assertTrue(app.current() instanceof PersonInfoActivity_new);
		app.expect("TA的主页", "DJ阿木");
		return app;
	}

	/** Types text into the dialog in front and confirms it. */
	static void answer(AppDriver app, String text) throws Exception {
		app.type("", text);
		app.tap("确定");
	}

	@Test
	public void setARemarkName() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = openDjPage();
			app.click("rl_markName");
			answer(app, "100%阿木");
			assertEquals("昵称不允许包含字符'%',并且不能超过15个汉字！", ShadowToast.getTextOfLatestToast());
			app.click("rl_markName");
			answer(app, "阿木老师");
			app.expect("备注名", "阿木老师");
			assertTrue(asOtherClient(server, "queryUserInfo&UserId=10001&TUId=10002").contains("\"MName\":\"阿木老师\""));
		} finally {
			server.stop();
		}
	}

	@Test
	public void praiseAUser() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = openDjPage();
			assertEquals("0", text(app, "tv_doTop"));
			app.click("ll_doTop");
			app.until("one praise", () -> "1".equals(text(app, "tv_doTop")));
			app.click("ll_doTop");
			app.until("praised once only", () -> "您已经赞过了哦~".equals(ShadowToast.getTextOfLatestToast()));
			String info = asOtherClient(server, "queryUserInfo&UserId=10001&TUId=10002");
			assertTrue(info, info.contains("\"PraiseCount\":1") && info.contains("\"IsPraise\":1"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void reportAUser() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = openDjPage();
			app.tap("举报");
			assertTrue(app.current() instanceof ReportBadMessageActivity);
			app.click("tv_submit");
			assertEquals("您还没有输入举报内容", ShadowToast.getTextOfLatestToast());
			app.type("et_content", "频道里有广告");
			app.click("tv_submit");
			app.until("the report is sent", () -> "提交成功！".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(app.current() instanceof PersonInfoActivity_new);
			String kept = server.data.get("reports").toString();
			assertTrue(kept, kept.startsWith("[{UserId=10001, TUId=10002, Type=1, RadioId=0, Content=频道里有广告, Time="));
		} finally {
			server.stop();
		}
	}

	@Test
	public void blacklistAUser() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = openDjPage();
			app.click("tv_blackStatus");
			app.tap("取消");
			assertEquals("拉黑", text(app, "tv_blackStatus"));
			app.click("tv_blackStatus");
			app.tap("确定");
			app.until("blacklisted", () -> "取消拉黑".equals(text(app, "tv_blackStatus")));
			app.until("blacklisted", () -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
			app.back();
			app.back();
			app.pick("lv_friend", 8);
			assertTrue(app.current() instanceof SimpleFriendListActivity);
			app.expect("黑名单", "DJ阿木");
		} finally {
			server.stop();
		}
	}
}
