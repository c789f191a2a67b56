package com.lanvaro.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lanvaro.AppDriver;
import com.lanvaro.activity.AccountSettingActivity;
import com.lanvaro.activity.DoubanAuthActivity;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.activity.PlayRadioEditActivity;
import com.lanvaro.activity.ShareActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 帐号设置: binding QQ, Weibo and Douban to a signed-in account; then sharing a song to the bound 新浪 and QQ空间. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountShareJobTest {

	@After
	public void endProcess() throws Exception {
		new SignInJobTest().endProcess();
	}

	/** The TPTypes bound to the user in the stand-in's store. */
	private static List<Integer> bound(ApiServer server, int userId) {
		List<Integer> out = new ArrayList<>();
		for (Map<String, Object> b : server.rows("bindings")) if (ApiServer.num(b.get("UserId")) == userId) out.add(ApiServer.num(b.get("TPType")));
		return out;
	}

	private static AppDriver signedIn(String name, String password) throws Exception {
		AppDriver app = SignInJobTest.toLogin();
		SignInJobTest.signIn(app, name, password);
		app.until("我的主页", () -> app.shown() instanceof PersonInfoActivity_new);
		return app;
	}

	/** 更多 → 帐号设置. */
	private static void accountSettings(AppDriver app) throws Exception {
		app.tap("帐号设置");
		app.until("帐号设置", () -> app.current() instanceof AccountSettingActivity && !app.find("pb_loading").isShown());
	}

	private static String text(AppDriver app, String id) {
		return ((android.widget.TextView) app.find(id)).getText().toString();
	}

	@Test
	public void qqAndWeiboAreBoundAndUnboundAndDoubanIsBoundThroughItsPage() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = signedIn("amu", "amu2024");
			SignInJobTest.more(app);
			accountSettings(app);
			app.expect("账号绑定", "你现在用自注册账号登录", "QQ", "新浪微博", "豆瓣");
			app.click("bt_bind1");
			app.until("QQ bound", () -> "已绑定".equals(text(app, "bt_bind1")));
			app.click("bt_bind2");
			app.until("Weibo bound", () -> "已绑定".equals(text(app, "bt_bind2")));
			SignInJobTest.toast(app, "认证成功");
			assertEquals(List.of(4, 1), bound(server, 10002));

			app.click("bt_bind1");
			assertEquals(List.of("提示", "你确定要解除绑定吗？", "确定", "取消"), app.dialogTexts());
			app.tap("取消");
			assertEquals("已绑定", text(app, "bt_bind1"));
			app.click("bt_bind1");
			app.tap("确定");
			app.until("QQ unbound", () -> "+绑定".equals(text(app, "bt_bind1")));
			assertEquals(List.of(1), bound(server, 10002));

			// Douban's page sends the WebView on to the redirect address with a code at once.
			app.click("bt_bind3");
			assertTrue(app.current() instanceof DoubanAuthActivity);
			WebView web = (WebView) app.find("webview_auth");
			String page = URLDecoder.decode(shadowOf(web).getLastLoadedUrl().substring("data:text/html;charset=utf-8,".length()), StandardCharsets.UTF_8);
			String to = page.substring(page.indexOf("location.replace('") + 18, page.indexOf("')"));
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, to));
			app.until("Douban bound and the page closed", () -> app.current() instanceof AccountSettingActivity);
			assertEquals(List.of(1, 5), bound(server, 10002));
			app.until("Douban shown as bound", () -> "已绑定".equals(text(app, "bt_bind3")));

			app.back();
			accountSettings(app);
			assertEquals(List.of("+绑定", "已绑定", "已绑定"), List.of(text(app, "bt_bind1"), text(app, "bt_bind2"), text(app, "bt_bind3")));
		} finally {
			server.stop();
		}
	}

	/** Her QQ and Weibo accounts, bound earlier from her phone as 帐号设置 binds them. */
	private static void bindEarlier(ApiServer server, int userId) {
		for (String[] a : new String[][] {{"4", "qq_test_account"}, {"1", ""}}) {
			ApiServer.Req r = new ApiServer.Req();
			r.q.putAll(Map.of("UserId", String.valueOf(userId), "TPType", a[0], "AToken", "token" + a[0], "ETime", "4102444800000", "OID", a[1], "BType", "1"));
			server.cmds.get("BindingAccount").apply(r);
		}
	}

	/** The song list of the first radio on the home tab → the first song's 分享 → the given target. */
	private static ShareActivity share(AppDriver app, String target) throws Exception {
		app.tap("嗨吧");
		app.click("profile0_avatar");
		app.until("the player", () -> app.current() instanceof LhbPlayerActivity && app.texts().contains("午夜公路"));
		app.click("iv_playing_more");
		app.until("the song list", () -> app.current() instanceof PlayRadioEditActivity && app.texts().contains("午夜公路"));
		app.click("ivMoreImg");
		app.click("rl_list_share");
		assertTrue(app.dialogTexts().toString(), app.dialogTexts().containsAll(List.of("分享到QQ空间", "分享到新浪", "分享到豆瓣")));
		app.tap(target);
		app.until("the share screen", () -> app.current() instanceof ShareActivity);
		ShareActivity share = (ShareActivity) app.current();
		app.until("her bound accounts", () -> share.isShareable);
		return share;
	}

	@Test
	public void aSongIsSharedToTheBoundSinaAndQzoneAccounts() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			bindEarlier(server, 10003);
			AppDriver app = signedIn("xiaoyu", "fish888");
			SignInJobTest.more(app);
			accountSettings(app);
			assertEquals(List.of("已绑定", "已绑定", "+绑定"), List.of(text(app, "bt_bind1"), text(app, "bt_bind2"), text(app, "bt_bind3")));
			app.back();
			app.back();
			ShareActivity sina = share(app, "分享到新浪");
			String song = "我正在收听频道《摇滚不眠夜》的歌曲《午夜公路》";
			assertTrue(app.texts().toString(), app.texts().get(app.texts().indexOf("分享") + 1).startsWith(song));
			app.type("et_content", " ");
			app.click("btn_share");
			SignInJobTest.toast(app, "没有输入分享的内容");
			app.type("et_content", song + "，晚上听正好");
			app.click("btn_share");
			SignInJobTest.toast(app, "分享成功");
			app.until("the share screen closes", () -> sina.isFinishing());

			app.back();
			app.back();
			ShareActivity qzone = share(app, "分享到QQ空间");
			app.click("btn_share");
			SignInJobTest.toast(app, "分享成功");
			app.until("the share screen closes", () -> qzone.isFinishing());
			assertEquals("shared through the bound accounts, none bound again", List.of(4, 1), bound(server, 10003));
		} finally {
			server.stop();
		}
	}
}
