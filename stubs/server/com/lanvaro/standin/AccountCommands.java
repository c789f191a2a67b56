// Stand-in commands for signing in and accounts: the login page's timestamp and random, kept per
// IMSI, and its entries (LoginPageInfo; seed: "loginPage"); signing in with a user name or e-mail and a password (UserNameLogin; seed:
// "accounts" in data.json), the password-reset mail (ResetMailSent: recorded, nothing is sent);
// the build tag of the registration page (Register) and registering from that page (WebRegister,
// which checks the tag the app made from it); the third-party accounts bound to a user
// (QueryBindingAccount, BindingAccount: QQ 4, Weibo 1, Douban 5); and the web pages the app opens,
// the files of web/ beside this file, under /web/ (with WebChangePassword, the form of the
// password page).
package com.lanvaro.standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;

class AccountCommands {
	static final String WEB = "stubs/server/com/lanvaro/standin/web/";
	static final List<Integer> BIND_TYPES = List.of(1, 4, 5);
	private final ApiServer s;
	private final List<Map<String, Object>> accounts, bindings, mails;
	/** The timestamp and random last given to each IMSI's login page, and the build tag of each IMSI. */
	private final Map<String, String> pages = new HashMap<>(), tags = new HashMap<>();
	private final Random random = new Random();

	private AccountCommands(ApiServer s) {
		this.s = s;
		accounts = s.rows("accounts");
		bindings = s.rows("bindings");
		mails = s.rows("resetMails");
	}

	static void register(ApiServer s) {
		AccountCommands c = new AccountCommands(s);
		s.cmds.put("LoginPageInfo", c::loginPage);
		s.cmds.put("UserNameLogin", c::nameLogin);
		s.cmds.put("ResetMailSent", c::resetMail);
		s.cmds.put("Register", c::buildTag);
		s.cmds.put("WebRegister", c::webRegister);
		s.cmds.put("WebChangePassword", c::changePassword);
		s.cmds.put("QueryBindingAccount", c::queryBindings);
		s.cmds.put("BindingAccount", c::bind);
		for (String dir : new String[] {"/web/", "/web/help/", "/web/m/"}) s.cmds.put(dir, c::page);
	}

	/** A self-registered account signs in again (LoginForThirdParty) by its user name, type 99. */
	private static void selfRegistered(Map<String, Object> u) {
		u.put("ThirdPartyId", u.get("UserName"));
		u.put("ThirdPartyType", "99");
	}

	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032X", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String code(int n) {
		StringBuilder b = new StringBuilder();
		while (b.length() < n) b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
		return b.toString();
	}

	private Map<String, Object> account(String nameOrMail) {
		for (Map<String, Object> a : accounts) {
			Map<String, Object> u = s.user(ApiServer.num(a.get("UserId")));
			if (nameOrMail.equals(u.get("UserName")) || nameOrMail.equalsIgnoreCase(String.valueOf(a.get("Email")))) return a;
		}
		return null;
	}

	private Object loginPage(ApiServer.Req r) {
		String ts = String.valueOf(System.currentTimeMillis()), rnd = code(6);
		pages.put(r.p("IMSI", ""), ts + rnd);
		return ApiServer.map("Timestamp4Login", ts, "Random4Login", rnd, "List", s.rows("loginPage"));
	}

	/** AuthStr is MD5(timestamp + random + MD5(password)), upper case, with the pair this IMSI's login page got. */
	private Object nameLogin(ApiServer.Req r) {
		String pair = pages.get(r.p("IMSI", ""));
		if (pair == null) return ApiServer.error(-6, "登录页已过期，请重新打开");
		Map<String, Object> a = account(r.p("UserName", ""));
		if (a == null || !md5(pair + md5(String.valueOf(a.get("Password")))).equals(r.p("AuthStr", "")))
			return ApiServer.error(-5, "用户名或密码错误");
		pages.remove(r.p("IMSI", ""));
		Map<String, Object> u = s.user(ApiServer.num(a.get("UserId")));
		selfRegistered(u);
		r.q.put("Id", String.valueOf(u.get("ThirdPartyId")));
		return s.cmds.get("LoginForThirdParty").apply(r);
	}

	private Object resetMail(ApiServer.Req r) {
		String to = r.p("Email", "");
		for (Map<String, Object> a : accounts)
			if (to.equalsIgnoreCase(String.valueOf(a.get("Email")))) {
				mails.add(ApiServer.map("UserId", a.get("UserId"), "Email", to, "Time", ApiServer.now()));
				return ApiServer.map("Result", 0);
			}
		return ApiServer.error(-7, "该邮箱没有注册");
	}

	private Object buildTag(ApiServer.Req r) {
		String tag = code(10);
		tags.put(r.p("IMSI", ""), tag);
		return ApiServer.map("Build", tag);
	}

	/** The build the app makes of its tag (PrivateWebviewActivity.buildTag) and hands to its pages. */
	static String build(String tag, String imsi) {
		int n = tag.length();
		return md5(tag.substring(0, n - 5) + imsi + tag.substring(n - 3) + tag.substring(n - 5, n - 3));
	}

	/** The registration form of mlogin.html: UserName, Password, Email, NickName, with the app's IMSI and Build. */
	private Object webRegister(ApiServer.Req r) {
		String imsi = r.p("IMSI", ""), tag = tags.get(imsi), name = r.p("UserName", "").trim(), mail = r.p("Email", "").trim();
		if (tag == null || !build(tag, imsi).equals(r.p("Build", ""))) return ApiServer.error(-8, "请在客户端内注册");
		if (!name.matches("[A-Za-z0-9_]{3,20}")) return ApiServer.error(-9, "用户名为3到20个字母、数字或下划线");
		if (r.p("Password", "").length() < 6) return ApiServer.error(-10, "密码至少6位");
		if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return ApiServer.error(-11, "邮箱格式不对");
		if (account(name) != null || account(mail) != null) return ApiServer.error(-12, "用户名或邮箱已被注册");
		for (Map<String, Object> u : s.users) if (name.equals(u.get("UserName"))) return ApiServer.error(-12, "用户名或邮箱已被注册");
		Map<String, Object> u = s.newUser("-");
		int id = ApiServer.num(u.get("UserId"));
		u.put("NickName", r.p("NickName", String.valueOf(u.get("NickName"))));
		u.put("UserName", name);
		selfRegistered(u);
		accounts.add(ApiServer.map("UserId", id, "Email", mail, "Password", r.p("Password", "")));
		return ApiServer.map("UserId", id, "TPId", name, "TPType", "99", "NickName", u.get("NickName"), "IsReg", "1",
				"KeySeed", md5(r.p("Password", "")));
	}

	/** The form of m/meditpassword.html: UserId, OldPassword, NewPassword; answers the new key seed. */
	private Object changePassword(ApiServer.Req r) {
		Map<String, Object> a = null;
		for (Map<String, Object> x : accounts) if (ApiServer.num(x.get("UserId")) == r.i("UserId", -1)) a = x;
		if (a == null) return ApiServer.error(-16, "只有自注册帐号可以修改密码");
		if (!String.valueOf(a.get("Password")).equals(r.p("OldPassword", ""))) return ApiServer.error(-5, "原密码不对");
		if (r.p("NewPassword", "").length() < 6) return ApiServer.error(-10, "密码至少6位");
		a.put("Password", r.p("NewPassword", ""));
		return ApiServer.map("Result", 0, "KeySeed", md5(r.p("NewPassword", "")));
	}

	private List<Map<String, Object>> bound(int userId) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> b : bindings) if (ApiServer.num(b.get("UserId")) == userId) out.add(b);
		return out;
	}

	private Object queryBindings(ApiServer.Req r) {
		if (s.user(r.i("userId", -1)) == null) return ApiServer.error(-2, "用户不存在");
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> b : bound(r.i("userId", -1))) {
			Map<String, Object> m = new LinkedHashMap<>(b);
			m.remove("UserId");
			out.add(m);
		}
		return ApiServer.map("List", out);
	}

	/** BType 1 binds the account of TPType (the one before it goes), 0 unbinds it. */
	private Object bind(ApiServer.Req r) {
		int id = r.i("UserId", -1), type = r.i("TPType", -1);
		if (s.user(id) == null) return ApiServer.error(-2, "用户不存在");
		if (!BIND_TYPES.contains(type)) return ApiServer.error(-13, "不支持的帐号类型");
		Map<String, Object> old = null;
		for (Map<String, Object> b : bound(id)) if (ApiServer.num(b.get("TPType")) == type) old = b;
		if (r.i("BType", -1) == 0) {
			if (old == null) return ApiServer.error(-14, "还没有绑定这个帐号");
			bindings.remove(old);
			return ApiServer.map("Result", 0);
		}
		if (r.i("BType", -1) != 1 || r.p("AToken", "null").equals("null")) return ApiServer.error(-15, "授权信息不全");
		bindings.remove(old);
		bindings.add(ApiServer.map("UserId", id, "TPType", type, "TPId", type, "AToken", r.p("AToken", ""), "ETime", r.p("ETime", "0"),
				"OID", r.p("OID", ""), "BType", 1, "LiveId", 0));
		return ApiServer.map("Result", 0);
	}

	private Object page(ApiServer.Req r) {
		Path p = Paths.get(WEB + r.path.substring("/web/".length()));
		try {
			return new ApiServer.Resp(200, "text/html; charset=utf-8", Files.readAllBytes(p));
		} catch (Exception e) {
			return new ApiServer.Resp(404, "text/plain", "not found".getBytes());
		}
	}
}
