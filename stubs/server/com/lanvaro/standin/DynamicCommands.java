// Stand-in commands for users' dynamics (动态): the actions that the stand-in records as users do
// them (following, sending a song, uploading, commenting on a radio, joining a family; seed: "actions"), answered newest
// first as the followed users' (QueryFriendsAction, the 动态 tab), everyone's (QueryRecentActions,
// 看看热闹) or one user's (QueryActionsById), in the fields JsonPaser.parseDynamic reads.
package com.lanvaro.standin;

import java.util.*;

class DynamicCommands {
	private final ApiServer s;

	private DynamicCommands(ApiServer s) { this.s = s; }

	static void register(ApiServer s) {
		DynamicCommands c = new DynamicCommands(s);
		s.cmds.put("QueryFriendsAction", r -> c.list(r, (me, a) -> s.follow(me, ApiServer.num(a.get("UserId"))) != null));
		s.cmds.put("QueryRecentActions", r -> c.list(r, (me, a) -> true));
		s.cmds.put("QueryActionsById", r -> c.list(r, (me, a) -> ApiServer.num(a.get("UserId")) == r.i("TUId", -1)));
	}

	/**
	 * Records that a user did something to a target: TargetType 1 a user, 2 a radio; toId is its
	 * id. typeName is the kind of action shown in brackets, content what was done.
	 */
	static void record(ApiServer s, int userId, int targetType, String typeName, String content, int toId) {
		List<Map<String, Object>> actions = s.rows("actions");
		int id = 1;
		for (Map<String, Object> a : actions) id = Math.max(id, ApiServer.num(a.get("ActionId")) + 1);
		actions.add(ApiServer.map("ActionId", id, "UserId", userId, "TargetType", targetType, "TypeName", typeName,
				"Content", content, "ToId", toId, "ActionTime", ApiServer.now()));
	}

	/** A user's latest action as the friend lists show it, or null. */
	static Map<String, Object> latest(ApiServer s, int userId) {
		Map<String, Object> m = null;
		for (Map<String, Object> a : s.rows("actions"))
			if (ApiServer.num(a.get("UserId")) == userId) m = ApiServer.map("TargetId", a.get("ToId"), "Type", a.get("TargetType"),
					"TypeName", a.get("TypeName"), "Content", a.get("Content"), "UpdateTime", a.get("ActionTime"));
		return m;
	}

	interface Filter { boolean test(int me, Map<String, Object> action); }

	private Object list(ApiServer.Req r, Filter f) {
		Map<String, Object> me = s.me(r);
		if (me == null) return ApiServer.error(-33, "请重新登录");
		int my = ApiServer.num(me.get("UserId"));
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> a : s.rows("actions")) if (f.test(my, a) && target(a) != null) found.add(0, a);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> a : ApiServer.page(found, r.i("Page", 1), r.i("PageSize", 20))) out.add(row(me, a));
		return ApiServer.map("List", out);
	}

	/** The user or radio the action was done to, or null once it is gone. */
	private Map<String, Object> target(Map<String, Object> a) {
		int to = ApiServer.num(a.get("ToId"));
		return ApiServer.num(a.get("TargetType")) == 1 ? s.user(to) : s.radio(to);
	}

	private Map<String, Object> row(Map<String, Object> me, Map<String, Object> a) {
		Map<String, Object> u = s.user(ApiServer.num(a.get("UserId"))), t = target(a);
		boolean person = ApiServer.num(a.get("TargetType")) == 1;
		Map<String, Object> who = person ? t : s.user(ApiServer.num(t.get("Creator")));
		Map<String, Object> m = new LinkedHashMap<>(a);
		m.putAll(ApiServer.map("NickName", u.get("NickName"), "HeadPortrait", u.get("HeadPortrait"), "UserSex", u.get("Sex"),
				"VIP", u.getOrDefault("VIP", 0), "IsOnline", 1, "PropImg", "", "Distance", YoulinCommands.distanceText(s, me, u),
				"IsFollowed", s.follow(ApiServer.num(me.get("UserId")), ApiServer.num(u.get("UserId"))) != null ? 1 : 0,
				"ToTitle", person ? t.get("NickName") : t.get("Title"),
				"ToSubTitle", person ? t.getOrDefault("Signing", "") : who.get("NickName"),
				"ToImgUrl", person ? t.get("HeadPortrait") : "{base}img/r" + t.get("RadioId") + ".png",
				"ToUserSex", ApiServer.num(who.get("Sex")), "ToIsOnline", 1,
				"ToType", person && t == me ? 1 : 0));
		return m;
	}
}
