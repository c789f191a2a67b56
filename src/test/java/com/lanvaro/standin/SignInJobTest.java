package com.lanvaro.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.activity.AccountSettingActivity;
import com.lanvaro.activity.JSInterface;
import com.lanvaro.activity.LoginActivity;
import com.lanvaro.activity.LoginSuccessActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.activity.PrivateWebviewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Signing in from 我的, as a guest is sent there: with a password, after a forgotten one, and on
 * the registration page mlogin.html, whose scripts are played here through the app's interface
 * partner4java as the page calls it (Robolectric's WebView runs no script).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SignInJobTest {

	/** The guest taps 我的 and is sent to the login screen. */
	static AppDriver toLogin() throws Exception {
		AppDriver app = new AppDriver();
		app.launch(true);
		app.tap("我的");
		app.until("the login screen", () -> app.current() instanceof LoginActivity);
		return app;
	}

	static void signIn(AppDriver app, String name, String password) throws Exception {
		app.type("et_name", name);
		app.type("et_psw", password);
		app.click("btn_login");
	}

	/** 嗨吧 → 更多. */
	static void more(AppDriver app) throws Exception {
		app.tap("嗨吧");
		app.click("btn_more");
	}

	/** Waits for a toast with the text, shown since the last one waited for. */
	static void toast(AppDriver app, String text) throws Exception {
		app.until("toast " + text + ", not " + ShadowToast.getTextOfLatestToast(), () -> ShadowToast.showedToast(text));
		ShadowToast.reset();
	}

	@Test
	public void twoAccountsSignInWithTheirPasswordsEachToTheirOwnPage() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = toLogin();
			app.click("btn_login");
			toast(app, "用户名或密码不能为空");
			signIn(app, "amu", "amu2025");
			toast(app, "用户名或密码错误");
			assertTrue(app.current() instanceof LoginActivity);

			signIn(app, "amu", "amu2024");
			app.until("我的主页", () -> app.shown() instanceof PersonInfoActivity_new);
			app.expect("我的主页", "DJ阿木", "夜里的摇滚", "北京");
			assertEquals(10002, LhbApplication.getInstance().getUserId());

			more(app);
			app.tap("切换帐号");
			app.tap("确定");
			assertTrue(app.current() instanceof LoginActivity);
			signIn(app, "XiaoYu@example.com", "fish888");
			app.until("我的主页", () -> app.shown() instanceof PersonInfoActivity_new);
			app.expect("我的主页", "DJ小鱼", "节拍停不下来", "上海");
			assertEquals(10003, LhbApplication.getInstance().getUserId());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aGuestLeftWithNoUserOpensTheLoginScreenFromTheAccountSettingsLoginEntry() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			// The stand-in turns the guest's sign-in down at the start, so the app runs with no user.
			server.cmds.put("Login", r -> ApiServer.error(-1, "服务器忙，请稍后再试"));
			AppDriver app = new AppDriver();
			app.launch(true);
			more(app);
			app.tap("帐号设置");
			app.until("帐号设置", () -> app.current() instanceof AccountSettingActivity);
			app.expect("账号绑定", "你现在是游客");
			app.tap("你现在是游客");
			app.until("the login screen", () -> app.current() instanceof LoginActivity);
		} finally {
			server.stop();
		}
	}

	private static void mailTo(AppDriver app, String address) throws Exception {
		app.tap("忘记密码");
		app.type("et_psw", address);
		app.tap("确定");
	}

	@Test
	public void aForgottenPasswordIsMailedOnlyToAnAddressThatHasAnAccount() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = toLogin();
			mailTo(app, "xiaoyu@example");
			toast(app, "输入邮箱格式不对");
			app.tap("取消");
			app.until("the dialog closes", () -> app.dialogTexts().isEmpty());
			mailTo(app, "nobody@example.com");
			toast(app, "该邮箱没有注册");
			mailTo(app, "xiaoyu@example.com");
			toast(app, "发送成功");
			List<?> sent = (List<?>) server.data.get("resetMails");
			assertEquals(1, sent.size());
			assertEquals(10003, ApiServer.num(((Map<?, ?>) sent.get(0)).get("UserId")));
		} finally {
			server.stop();
		}
	}

	/** What mlogin.html's registration form sends, with the app's IMSI and build (see web/mlogin.html). */
	static JSONObject registerAsThePage(ApiServer server, JSInterface js, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api/auth.do?cmd=WebRegister")
				.openConnection(Proxy.NO_PROXY);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write((form + "&IMSI=" + URLEncoder.encode(js.getImsi(), "UTF-8") + "&Build=" + js.getBuild()).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The login screen's 注册 opens mlogin.html, served by the stand-in; returns the page's interface. */
	static JSInterface openLoginPage(AppDriver app, ApiServer server) throws Exception {
		app.tap("注册");
		app.until("the page", () -> app.current() instanceof PrivateWebviewActivity
				&& shadowOf((WebView) app.find("webView")).getLastLoadedUrl() != null);
		app.expect("注册/登录");
		String url = shadowOf((WebView) app.find("webView")).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/web/mlogin.html#reg?BT=Y&width="));
		return (JSInterface) shadowOf((WebView) app.find("webView")).getJavascriptInterface("partner4java");
	}

	@Test
	public void aNewUserRegistersOnTheLoginPageAndAnotherSignsInWithQQThere() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = toLogin();
			JSInterface page = openLoginPage(app, server);
			JSONObject r = registerAsThePage(server, page, "UserName=lan_lan&Password=123456&Email=lan%40example.com&NickName=%E5%B0%8F%E8%93%9D");
			page.getBackData(r.getString("TPId"), r.getString("TPType"), r.getString("NickName"), String.valueOf(r.getInt("UserId")), r.getString("IsReg"), r.getString("KeySeed"));
			app.until("signed in as the new user", () -> app.current() instanceof LoginSuccessActivity);
			assertEquals(r.getInt("UserId"), LhbApplication.getInstance().getUserId());
			assertEquals("小蓝", LhbApplication.getInstance().getCurrentUser().getNickName());
			app.expect("推荐你关注这些人", "一键关注", "下一步");

			// Back on the login screen, another user signs in with QQ on the same page.
			app.back();
			page = openLoginPage(app, server);
			page.getBackData("qq_test_account", "3", "", "", "0", "");
			app.until("我的主页", () -> app.shown() instanceof PersonInfoActivity_new);
			int qq = LhbApplication.getInstance().getUserId();
			assertEquals(r.getInt("UserId") + 1, qq);
			app.expect("我的主页", "用户" + qq);
		} finally {
			server.stop();
		}
	}
}
