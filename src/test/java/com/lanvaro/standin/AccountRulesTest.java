package com.lanvaro.standin;

import static com.lanvaro.standin.FamilyGiftRulesTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvaro.LhbApplication;
import com.lanvaro.api.IUserApi;
import com.lanvaro.model.Account;
import com.lanvaro.model.LoginInfo;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.User;
import com.lanvaro.util.MD5HashUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** What signing in and binding rest on: UserApiImpl's login, reset mail and binding calls. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	private ApiServer server;

	private IUserApi serve(int userId) throws Exception {
		server = ApiServer.start(0);
		SystemProperties p = new SystemProperties();
		p.setApiUrl("http://127.0.0.1:" + server.getPort() + "/api/");
		LhbApplication.getInstance().setProperties(p);
		User u = new User();
		u.setUserId(userId);
		LhbApplication.getInstance().setUser(u);
		return LhbApplication.getInstance().getUserApi();
	}

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	/** AuthStr as LoginActivity makes it from the login page's timestamp and random. */
	private static String auth(LoginInfo page, String password) {
		MD5HashUtil md5 = MD5HashUtil.getInstance();
		return md5.hashCode(page.getTimestamp4Login() + page.getRandom4Login() + md5.hashCode(password).toUpperCase()).toUpperCase();
	}

	@Test
	public void aPasswordSignsInOnceWithTheLoginPagesTimestampAndRandom() throws Exception {
		IUserApi api = serve(10001);
		refused("登录页已过期，请重新打开", () -> api.login("amu", "x", (byte) 1));
		LoginInfo page = api.queryLoginPageInfo();
		refused("用户名或密码错误", () -> api.login("amu", auth(page, "amu2025"), (byte) 1));
		refused("用户名或密码错误", () -> api.login("nobody", auth(page, "amu2024"), (byte) 1));
		User amu = api.login("AMU@example.com", auth(page, "amu2024"), (byte) 1);
		assertEquals("10002 DJ阿木 amu", amu.getUserId() + " " + amu.getNickName() + " " + amu.getOtherCountId());
		refused("登录页已过期，请重新打开", () -> api.login("amu", auth(page, "amu2024"), (byte) 1));
		// The next start signs in again with the stored account id (WelcomeActivity).
		assertEquals(10002, api.login2(amu.getOtherCountId(), "99", LhbApplication.getInstance().getImsi(), 0).getUserId());

		refused("该邮箱没有注册", () -> api.findUserPsw("nobody@example.com"));
		assertTrue(api.findUserPsw("AMU@example.com"));
	}

	private static Account account(int type, String token, int bType) {
		Account a = new Account();
		a.setTpType(type);
		a.setaToken(token);
		a.seteTime("4102444800000");
		a.setoId(type == 4 ? "qq_test_account" : "");
		a.setbType(bType);
		return a;
	}

	@Test
	public void eachUserKeepsOneBindingOfEachType() throws Exception {
		IUserApi api = serve(10003);
		assertEquals(0, api.queryBindingAccount().size());
		assertTrue(api.bindingAccount(account(4, "t1", 1)));
		assertTrue(api.bindingAccount(account(1, "t2", 1)));
		assertTrue(api.bindingAccount(account(4, "t3", 1)));
		ArrayList<Account> list = api.queryBindingAccount();
		List<String> read = new ArrayList<>();
		for (Account a : list) read.add(a.getTpType() + " " + a.getaToken() + " " + a.getbType() + " " + a.getoId() + " " + a.geteTime());
		assertEquals(List.of("1 t2 1  4102444800000", "4 t3 1 qq_test_account 4102444800000"), read);

		assertTrue(api.bindingAccount(account(4, "t3", 0)));
		assertEquals(1, api.queryBindingAccount().get(0).getTpType());
	}
}
