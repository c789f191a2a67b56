// Stand-in commands for one's profile and what users do to each other: editing the profile
// (modifyUserInfo) and the photos (UserAlbumMgr, kept in the user record as "UserAlbumList"),
// remark names, the blacklist, reports, praise, the 嗨币 ledger, tasks, invitations, feedback and
// the privileged users' messages to their fans. Kept in the store under "markNames", "blacklist",
// "reports", "praises", "scoreDetails", "tasks", "taskLog", "invites", "privileged" and "feedback";
// queryUserInfo adds what the asker sees of a user (about).
package com.lanvaro.standin;

import java.util.*;
import java.util.function.BiFunction;
import java.util.function.Function;

class ProfileCommands {
	/** A user above this level can no longer name an inviter. */
	static final int INVITE_MAX_LEVEL = 10;
	static final int ALBUM_LIMIT = 8;
	static final String[] PROFILE = {"NickName", "Sex", "Signing", "Interest", "Email", "HeadPortrait", "Birthday", "UserPhoneNum", "City"};
	private final ApiServer s;

	private ProfileCommands(ApiServer s) { this.s = s; }

	static void register(ApiServer s) {
		ProfileCommands c = new ProfileCommands(s);
		s.cmds.put("modifyUserInfo", c::modify);
		s.cmds.put("UserAlbumMgr", c::album);
		s.cmds.put("SetMarkName", c::markName);
		s.cmds.put("BlacklistMgr", c::blacklist);
		s.cmds.put("Prosecution", c::report);
		s.cmds.put("Praise", c::praise);
		s.cmds.put("QueryUserScoreDetails", c::scores);
		s.cmds.put("QueryTasks", c::tasks);
		s.cmds.put("QueryUserInviter", c::inviter);
		s.cmds.put("InvitedUserReg", c::setInviter);
		s.cmds.put("sinaWeibo", r -> {
			Map<String, Object> me = s.me(r);
			s.rows("feedback").add(ApiServer.map("UserId", me == null ? 0 : me.get("UserId"), "Content", r.p("Content", ""), "Time", ApiServer.now()));
			return ApiServer.map("Result", 0);
		});
		// A blacklisted user can't follow or write to the one who blacklisted him; a follow counts for the tasks.
		Function<ApiServer.Req, Object> follow = s.cmds.get("follow"), sent = s.cmds.get("sentMessage");
		s.cmds.put("follow", r -> {
			Map<String, Object> me = s.me(r);
			int action = r.i("action", 2);
			boolean follows = action == 2 || action == 4 || action == 5;
			if (me != null && follows && c.blocked(ApiServer.num(me.get("UserId")), r.i("FId", -1))) return ApiServer.error(-6, "你已被对方拉黑");
			Object o = follow.apply(r);
			if (me != null && follows && !((Map<?, ?>) o).containsKey("exId")) did(s, ApiServer.num(me.get("UserId")), "follow");
			return o;
		});
		s.cmds.put("sentMessage", r -> c.sent(r, sent));
	}

	// ---- one's profile ----

	Object modify(ApiServer.Req r) {
		Map<String, Object> u = s.me(r);
		if (u == null) return ApiServer.error(-33, "请重新登录");
		if (r.p("NickName", "").trim().isEmpty()) return ApiServer.error(-4, "昵称不能为空");
		for (String k : PROFILE) if (r.q.containsKey(k)) u.put(k, r.q.get(k));
		did(s, ApiServer.num(u.get("UserId")), "profile");
		return ApiServer.map("Result", 0);
	}

	/** The app sends the album size it started from: another change since then gets -110. */
	@SuppressWarnings("unchecked")
	Object album(ApiServer.Req r) {
		Map<String, Object> u = s.me(r);
		if (u == null) return ApiServer.error(-33, "请重新登录");
		List<Object> old = (List<Object>) u.getOrDefault("UserAlbumList", new ArrayList<>());
		if (r.i("UserAlbumListSize", -1) != old.size()) return ApiServer.error(-110, "相册已在别处修改");
		List<Object> list = (List<Object>) new ApiServer.P(r.p("UserAlbumList", "[]")).v();
		int limit = ApiServer.num(u.getOrDefault("UserAlbumLimitCount", ALBUM_LIMIT));
		if (list.size() > limit) return ApiServer.error(-111, "生活照最多" + limit + "张");
		u.put("UserAlbumList", list);
		if (list.size() > old.size()) did(s, ApiServer.num(u.get("UserId")), "album");
		return ApiServer.map("Result", 0, "UserAlbumListSize", list.size());
	}

	/** What the asker sees of user u beside its public fields: remark name, blacklist, praise, album, invitation, privilege. */
	static Map<String, Object> about(ApiServer s, ApiServer.Req r, Map<String, Object> u) {
		Map<String, Object> me = s.me(r);
		int my = me == null ? -1 : ApiServer.num(me.get("UserId")), id = ApiServer.num(u.get("UserId"));
		Map<String, Object> mark = pair(s, "markNames", my, id), invite = pair(s, "invites", id, -1);
		List<?> album = (List<?>) u.getOrDefault("UserAlbumList", new ArrayList<>());
		return ApiServer.map("MName", mark == null ? "" : mark.get("MName"), "IsBlacklist", pair(s, "blacklist", my, id) == null ? "0" : "1",
				"PraiseCount", s.count("praises", "TUId", id), "IsPraise", pair(s, "praises", my, id) == null ? 0 : 1,
				"UserAlbumList", album, "UserAlbumListSize", album.size(), "UserAlbumLimitCount", u.getOrDefault("UserAlbumLimitCount", ALBUM_LIMIT),
				"InvitingUser", invite == null ? 0 : invite.get("Inviter"), "PrivGrade", ((List<?>) s.data.getOrDefault("privileged", List.of())).contains((long) id) ? 1 : 0);
	}

	/** The row of store list k with UserId from and TUId to (to -1: any), or null. */
	static Map<String, Object> pair(ApiServer s, String k, int from, int to) {
		for (Map<String, Object> x : s.rows(k))
			if (ApiServer.num(x.get("UserId")) == from && (to < 0 || ApiServer.num(x.get("TUId")) == to)) return x;
		return null;
	}

	/** Whether user from may not reach user to: to has blacklisted from. */
	boolean blocked(int from, int to) { return pair(s, "blacklist", to, from) != null; }

	// ---- what users do to each other ----

	/** The asker and the user TUId (not the asker), or an error. */
	private Object target(ApiServer.Req r, BiFunction<Integer, Integer, Object> then) {
		Map<String, Object> me = s.me(r), t = s.user(r.i("TUId", -1));
		if (me == null) return ApiServer.error(-33, "请重新登录");
		if (t == null) return ApiServer.error(-2, "用户不存在");
		if (t == me) return ApiServer.error(-3, "不能对自己操作");
		return then.apply(ApiServer.num(me.get("UserId")), ApiServer.num(t.get("UserId")));
	}

	Object markName(ApiServer.Req r) {
		return target(r, (my, to) -> {
			Map<String, Object> m = pair(s, "markNames", my, to);
			if (m == null) s.rows("markNames").add(m = ApiServer.map("UserId", my, "TUId", to));
			m.put("MName", r.p("MName", ""));
			return ApiServer.map("Result", 0);
		});
	}

	/** Type 0 puts TUId on the asker's blacklist, 1 takes him off. */
	Object blacklist(ApiServer.Req r) {
		return target(r, (my, to) -> {
			Map<String, Object> b = pair(s, "blacklist", my, to);
			if (r.i("Type", 0) == 1) s.rows("blacklist").remove(b);
			else if (b == null) s.rows("blacklist").add(ApiServer.map("UserId", my, "TUId", to));
			return ApiServer.map("Result", 0);
		});
	}

	/** Type 1 reports the user TUId, Type 2 the radio RadioId. */
	Object report(ApiServer.Req r) {
		Map<String, Object> me = s.me(r);
		if (me == null) return ApiServer.error(-33, "请重新登录");
		boolean radio = r.i("Type", 1) == 2;
		if (radio ? s.radio(r.i("RadioId", -1)) == null : s.user(r.i("TUId", -1)) == null) return ApiServer.error(-2, radio ? "电台不存在" : "用户不存在");
		if (r.p("Content", "").trim().isEmpty()) return ApiServer.error(-4, "举报内容为空");
		s.rows("reports").add(ApiServer.map("UserId", me.get("UserId"), "TUId", r.i("TUId", 0), "Type", radio ? 2 : 1, "RadioId", r.i("RadioId", 0),
				"Content", r.p("Content", ""), "Time", ApiServer.now()));
		return ApiServer.map("Result", 0);
	}

	Object praise(ApiServer.Req r) {
		return target(r, (my, to) -> {
			if (pair(s, "praises", my, to) != null) return ApiServer.error(-5, "您已经赞过了");
			s.rows("praises").add(ApiServer.map("UserId", my, "TUId", to));
			return ApiServer.map("Result", 0, "PraiseCount", s.count("praises", "TUId", to));
		});
	}

	/** MsgType 6 to all of the asker's fans, 8 to his recent visitors (ToUserId 0): one message each, for the privileged only. */
	Object sent(ApiServer.Req r, Function<ApiServer.Req, Object> sent) {
		Map<String, Object> me = r.session != null ? s.me(r) : s.user(r.i("FromUserId", r.i("UserId", -1)));
		int type = r.i("MsgType", 0);
		if (me != null && blocked(ApiServer.num(me.get("UserId")), r.i("ToUserId", -1))) return ApiServer.error(-6, "你已被对方拉黑");
		if (me == null || type != 6 && type != 8 || r.i("ToUserId", -1) != 0) return sent.apply(r);
		int my = ApiServer.num(me.get("UserId"));
		if (ApiServer.num(about(s, r, me).get("PrivGrade")) != 1) return ApiServer.error(-7, "您还没有特权");
		Set<Object> to = new LinkedHashSet<>();
		for (Map<String, Object> f : s.rows(type == 6 ? "follows" : "visits"))
			if (ApiServer.num(f.get(type == 6 ? "To" : "TUId")) == my) to.add(f.get(type == 6 ? "From" : "UserId"));
		Object o = ApiServer.map("Result", "0");
		for (Object id : to) {
			r.q.put("ToUserId", String.valueOf(id));
			o = sent.apply(r);
		}
		return o;
	}

	// ---- coins, tasks, invitations ----

	/** Records a change of user id's 嗨币 for the ledger, and what he did for the tasks. */
	static void coins(ApiServer s, int id, String title, String desc, String kind) {
		s.rows("scoreDetails").add(ApiServer.map("UserId", id, "Title", title, "Desc", desc, "Icon", "{base}img/coin.png", "UpdateTime", ApiServer.now()));
		did(s, id, kind);
	}

	/** Records the first time user id did kind of thing (a task's Kind). */
	static void did(ApiServer s, int id, String kind) {
		for (Map<String, Object> x : s.rows("taskLog")) if (ApiServer.num(x.get("UserId")) == id && kind.equals(x.get("Kind"))) return;
		s.rows("taskLog").add(ApiServer.map("UserId", id, "Kind", kind, "Time", ApiServer.now()));
	}

	/** The user's ledger, newest first. */
	Object scores(ApiServer.Req r) {
		List<Map<String, Object>> mine = new ArrayList<>();
		for (Map<String, Object> x : s.rows("scoreDetails")) if (ApiServer.num(x.get("UserId")) == r.i("UserId", -1)) mine.add(0, x);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : ApiServer.page(mine, r.i("Page", 1), r.i("PageSize", 20)))
			out.add(ApiServer.map("Title", x.get("Title"), "Icon", x.get("Icon"), "Desc", x.get("Desc"), "UpdateTime", x.get("UpdateTime")));
		return ApiServer.map("List", out);
	}

	/** The tasks, each finished once the user did its Kind of thing. */
	Object tasks(ApiServer.Req r) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> t : s.rows("tasks")) {
			String time = "";
			for (Map<String, Object> x : s.rows("taskLog"))
				if (ApiServer.num(x.get("UserId")) == r.i("UserId", -1) && t.get("Kind").equals(x.get("Kind"))) time = (String) x.get("Time");
			out.add(ApiServer.map("Icon", String.valueOf(t.get("Icon")), "Title", t.get("Title"), "Description", t.get("Description"),
					"Content", t.get("Content"), "FinishTime", time, "IsFinish", time.isEmpty() ? "0" : "1"));
		}
		return ApiServer.map("ListItems", out);
	}

	private Map<String, Object> invited(Map<String, Object> u, Object joined) {
		return ApiServer.map("UserId", u.get("UserId"), "NickName", u.get("NickName"), "HeadPortrait", u.get("HeadPortrait"), "UserSex", u.get("Sex"),
				"Level", u.get("Level"), "EXP", u.get("EXP"), "GradeLevel", 0, "VIP", u.getOrDefault("VIP", 0), "IsOnline", 1,
				"Signing", u.getOrDefault("Signing", ""), "JoinTime", joined, "LiveId", "0", "PropImg", "");
	}

	/** TUID's inviter (InvitedUser) and the users TUID invited (UserList), paged. */
	Object inviter(ApiServer.Req r) {
		int tu = r.i("TUID", -1);
		List<Map<String, Object>> mine = new ArrayList<>();
		Map<String, Object> m = ApiServer.map("InviteMaxLevel", INVITE_MAX_LEVEL);
		for (Map<String, Object> x : s.rows("invites")) {
			if (ApiServer.num(x.get("Inviter")) == tu) mine.add(x);
			if (ApiServer.num(x.get("UserId")) == tu) m.put("InvitedUser", invited(s.user(ApiServer.num(x.get("Inviter"))), x.get("JoinTime")));
		}
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : ApiServer.page(mine, r.i("Page", 1), r.i("PageSize", 20))) out.add(invited(s.user(ApiServer.num(x.get("UserId"))), x.get("JoinTime")));
		m.putAll(ApiServer.map("TotalSize", mine.size(), "UserList", out));
		return m;
	}

	/** The asker names InviteUserId as his inviter: once, not himself nor one he invited, while his level allows. */
	Object setInviter(ApiServer.Req r) {
		Map<String, Object> me = s.me(r), t = s.user(r.i("InviteUserId", -1));
		if (me == null) return ApiServer.error(-33, "请重新登录");
		int my = ApiServer.num(me.get("UserId"));
		if (t == null) return ApiServer.error(-2, "用户不存在");
		if (t == me) return ApiServer.error(-3, "不能邀请自己");
		if (pair(s, "invites", my, -1) != null) return ApiServer.error(-8, "已经设置过邀请人了");
		if (ApiServer.num(me.get("Level")) > INVITE_MAX_LEVEL) return ApiServer.error(-9, "等级超过" + INVITE_MAX_LEVEL + "级，不能再设置邀请人");
		Map<String, Object> theirs = pair(s, "invites", ApiServer.num(t.get("UserId")), -1);
		if (theirs != null && ApiServer.num(theirs.get("Inviter")) == my) return ApiServer.error(-10, "不能设置你邀请的人为邀请人");
		s.rows("invites").add(ApiServer.map("UserId", my, "Inviter", t.get("UserId"), "JoinTime", ApiServer.now()));
		return ApiServer.map("Result", 0);
	}
}
