// Stand-in commands for friends and chat: who follows whom ("follows" in data.json), the friend
// lists and counts of the 朋友 tab and the lists of 有邻 (near, same city, age or interests, recent
// visitors), recent visitors ("visits", kept without a time, and added as users open others'
// pages), following, and chat messages: a sent message is stored and handed to its receiver (or
// the family of a group message) once, by the next fetchMessage of that user.
package com.lanvaro.standin;

import java.util.*;

class FriendsCommands {
	/** The app's value for "the other's position is not known" (or hidden, 位置保密). */
	static final int UNKNOWN_DISTANCE = 2000000000;
	private final ApiServer s;
	/** The 朋友 tab's counts: each category's Type (as MyFriendsActivity reads it) and its list's Sort (LhbConstant.FRIEND_TYPE). */
	static final int[][] CATEGORIES = {{15, 2}, {16, 16}, {21, 5}, {19, 19}, {20, 20}, {9, 9}, {10, 10}, {8, 8}, {12, 12}};
	private final List<Map<String, Object>> follows, visits, messages;

	private FriendsCommands(ApiServer s) {
		this.s = s;
		follows = s.rows("follows");
		visits = s.rows("visits");
		messages = s.rows("messages");
	}

	static void register(ApiServer s) {
		FriendsCommands c = new FriendsCommands(s);
		s.cmds.put("FriendCategory", c::category);
		s.cmds.put("FriendPart", c::friendPart);
		s.cmds.put("RelationUsers", c::relationUsers);
		s.cmds.put("recentVisitors", c::recentVisitors);
		s.cmds.put("follow", c::follow);
		s.cmds.put("sentMessage", c::sent);
		s.cmds.put("fetchMessage", c::fetch);
		s.cmds.put("queryUsersByUserIds", c::usersByIds);
	}

	/**
	 * The users of one list of user me, by its Sort: 2 special care, 16 following, 5 fans, 19
	 * mutual, 20 recent chats, 9 family, 10 friends in the same city, 3 same city, 7 and 15
	 * visitors, 1 near (by distance; not those who hide where they are), 13 the same age, 14 the
	 * same interests (most shared first).
	 */
	private List<Map<String, Object>> part(int me, int sort) {
		Map<String, Object> u = s.user(me);
		List<Map<String, Object>> out = new ArrayList<>();
		if (u == null) return out;
		if (sort == 7 || sort == 15) return visitors(me, 0);
		for (Map<String, Object> x : s.users) {
			int id = ApiServer.num(x.get("UserId"));
			if (id == me) continue;
			Map<String, Object> out1 = s.follow(me, id), in = s.follow(id, me);
			boolean ok;
			switch (sort) {
			case 2: ok = out1 != null && ApiServer.num(out1.getOrDefault("Special", 0)) == 1; break;
			case 16: ok = out1 != null; break;
			case 5: ok = in != null; break;
			case 3: ok = String.valueOf(u.get("City")).equals(x.get("City")); break;
			case 19: ok = out1 != null && in != null; break;
			case 20: ok = talked(me, id); break;
			case 9: ok = ApiServer.num(u.getOrDefault("GId", 0)) > 0 && ApiServer.num(u.getOrDefault("GId", 0)) == ApiServer.num(x.getOrDefault("GId", 0)); break;
			case 10: ok = (out1 != null || in != null) && String.valueOf(u.get("City")).equals(x.get("City")); break;
			case 8: ok = ProfileCommands.pair(s, "praises", id, me) != null; break;
			case 12: ok = ProfileCommands.pair(s, "blacklist", me, id) != null; break;
			case 1: ok = YoulinCommands.known(YoulinCommands.distance(s, u, x)); break;
			case 13: ok = YoulinCommands.year(u) > 0 && YoulinCommands.year(u) == YoulinCommands.year(x); break;
			case 14: ok = !YoulinCommands.shared(u, x).isEmpty(); break;
			default: ok = false;
			}
			if (ok) out.add(x);
		}
		if (sort == 1) out.sort(Comparator.comparingInt(x -> YoulinCommands.distance(s, u, x)));
		if (sort == 14) out.sort(Comparator.comparingInt(x -> -YoulinCommands.shared(u, x).size()));
		return out;
	}

	private boolean talked(int a, int b) {
		for (Map<String, Object> m : messages) {
			int f = ApiServer.num(m.get("FromUserId")), t = ApiServer.num(m.get("ToUserId"));
			if (f == a && t == b || f == b && t == a) return true;
		}
		return false;
	}

	private Object category(ApiServer.Req r) {
		Map<String, Object> me = s.me(r);
		if (me == null) return ApiServer.error(-33, "请重新登录");
		List<Object> out = new ArrayList<>();
		for (int[] t : CATEGORIES)
			out.add(ApiServer.map("Type", t[0], "Value", String.valueOf(part(ApiServer.num(me.get("UserId")), t[1]).size())));
		return ApiServer.map("ListItems", out);
	}

	private Object friendPart(ApiServer.Req r) {
		Map<String, Object> me = s.me(r);
		if (me == null) return ApiServer.error(-33, "请重新登录");
		int my = ApiServer.num(me.get("UserId"));
		if (r.i("Sort", 0) == 1 && YoulinCommands.position(s, my) == null) return ApiServer.error(-9, "还没有获取到你的位置，请稍后再试");
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : ApiServer.page(part(r.i("TUId", my), r.i("Sort", 0)), r.i("Page", 1), r.i("PageSize", 20))) {
			int id = ApiServer.num(x.get("UserId"));
			out.add(ApiServer.map("UserId", id, "NickName", x.get("NickName"), "HeadPortrait", x.get("HeadPortrait"),
					"Sex", x.get("Sex"), "Vip", x.getOrDefault("VIP", 0), "Signing", x.getOrDefault("Signing", ""),
					"IsFollowed", s.follow(my, id) != null ? 1 : 0, "IsOnline", 1, "PropImg", "",
					"Distance", YoulinCommands.distanceText(s, me, x), "Action", DynamicCommands.latest(s, id)));
		}
		return ApiServer.map("ListItems", out);
	}

	/** The users who visited user tu (or tu's radio, PRadioId; 0 for tu's page), newest first, each once. */
	private List<Map<String, Object>> visitors(int tu, int radioId) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (int i = visits.size() - 1; i >= 0; i--) {
			Map<String, Object> v = visits.get(i), x = s.user(ApiServer.num(v.get("UserId")));
			if (ApiServer.num(v.get("TUId")) == tu && ApiServer.num(v.getOrDefault("PRadioId", 0)) == radioId && x != null && !found.contains(x))
				found.add(x);
		}
		return found;
	}

	/** recentVisitors: the visitors of TUId's page (VisitType 1) or of its radio PRadioId, from StartIndex. */
	private Object recentVisitors(ApiServer.Req r) {
		int size = Math.max(1, r.i("PageSize", 6));
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : ApiServer.page(visitors(r.i("TUId", -1), r.i("PRadioId", 0)), r.i("StartIndex", 0) / size + 1, size)) {
			Map<String, Object> m = s.publicUser(x);
			m.putAll(ApiServer.map("VisitTime", "", "IsOnline", 1));
			out.add(m);
		}
		return ApiServer.map("List", out);
	}

	/** Recent visitors of TUId: Sort 2 those who are friends (a follow either way), 1 the others. */
	private Object relationUsers(ApiServer.Req r) {
		int tu = r.i("TUId", -1);
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> x : visitors(tu, 0)) {
			int id = ApiServer.num(x.get("UserId"));
			if ((s.follow(tu, id) != null || s.follow(id, tu) != null) == (r.i("Sort", 2) == 2)) found.add(x);
		}
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : ApiServer.page(found, r.i("Page", 1), r.i("PageSize", 12)))
			out.add(ApiServer.map("UserId", x.get("UserId"), "HeadPortrait", x.get("HeadPortrait"), "Sex", x.get("Sex"),
					"IsOnline", 1, "Vip", x.getOrDefault("VIP", 0)));
		return ApiServer.map("TotalUserListSize", found.size(), "ListItems", out);
	}

	private Object usersByIds(ApiServer.Req r) {
		Map<String, Object> me = s.me(r);
		List<Object> out = new ArrayList<>();
		for (String id : r.p("UserIds", "").split(",")) {
			Map<String, Object> x = id.trim().matches("-?\\d+") ? s.user(Integer.parseInt(id.trim())) : null;
			if (x != null) out.add(ApiServer.map("UserId", x.get("UserId"), "NickName", x.get("NickName"), "Sex", x.get("Sex"),
					"Signing", x.getOrDefault("Signing", ""), "HeadPortrait", x.get("HeadPortrait"), "IsOnline", "1", "VIP", x.getOrDefault("VIP", 0), "Distance", YoulinCommands.distance(s, me, x)));
		}
		return ApiServer.map("UserList", out);
	}

	/** action 2 or 4 follows FId, 3 stops following, 5 and 6 set and clear the special mark. */
	private Object follow(ApiServer.Req r) {
		Map<String, Object> me = s.me(r);
		if (me == null) return ApiServer.error(-33, "请重新登录");
		int my = ApiServer.num(me.get("UserId")), to = r.i("FId", -1), action = r.i("action", 2);
		if (s.user(to) == null) return ApiServer.error(-2, "用户不存在");
		if (to == my) return ApiServer.error(-3, "不能关注自己");
		Map<String, Object> f = s.follow(my, to);
		if (action == 3) follows.remove(f);
		else if (f == null && action != 6) {
			follows.add(ApiServer.map("From", my, "To", to, "Special", action == 5 ? 1 : 0));
			DynamicCommands.record(s, my, 1, "关注", "关注了" + s.user(to).get("NickName"), to);
		}
		else if (f != null && action >= 5) f.put("Special", action == 5 ? 1 : 0);
		return ApiServer.map("Result", 0);
	}

	private Object sent(ApiServer.Req r) {
		Map<String, Object> me = r.session != null ? s.me(r) : s.user(r.i("FromUserId", r.i("UserId", -1)));
		if (me == null) return ApiServer.error(-33, "请重新登录");
		int type = r.i("MsgType", 0), to = r.i("ToUserId", -1), gid = r.i("GId", 0);
		if (type == 16 ? gid <= 0 : s.user(to) == null) return ApiServer.error(-2, "用户不存在");
		String content = r.p("Content", "");
		if (content.trim().isEmpty()) return ApiServer.error(-4, "消息内容为空");
		message(s, me, to, type, gid, content, r.p("Extended", ""));
		String[] song = r.p("Extended", "").split("_~-");
		if (type == 1 && song.length > 2)
			DynamicCommands.record(s, ApiServer.num(me.get("UserId")), 1, "送歌", "送了一首" + song[2] + "的《" + song[1] + "》给" + s.user(to).get("NickName"), to);
		return ApiServer.map("Result", "0");
	}

	/** Stores a message of user from to user to (or to the family gid, MsgType 16) for their next fetchMessage. */
	static void message(ApiServer s, Map<String, Object> from, int to, int type, int gid, String content, String extended) {
		List<Map<String, Object>> messages = s.rows("messages");
		messages.add(ApiServer.map("MsgId", String.valueOf(messages.size() + 1), "FromUserId", String.valueOf(from.get("UserId")),
				"ToUserId", String.valueOf(to), "Nick", from.get("NickName"), "Sex", from.get("Sex"), "HeadPortrait", from.get("HeadPortrait"),
				"Signing", from.getOrDefault("Signing", ""), "Content", content, "MsgType", type, "GId", gid, "Extended", extended,
				"SendTime", ApiServer.now(), "To", new HashSet<Integer>()));
	}

	/** The messages for UserId not handed to it yet: its own, and its family's (GId) from others. */
	@SuppressWarnings("unchecked")
	private Object fetch(ApiServer.Req r) {
		int my = r.i("UserId", -1), gid = r.i("GId", 0);
		List<Object> out = new ArrayList<>();
		String last = r.p("ID", "0");
		for (Map<String, Object> m : messages) {
			Set<Integer> to = (Set<Integer>) m.get("To");
			boolean mine = ApiServer.num(m.get("MsgType")) == 16
					? gid > 0 && ApiServer.num(m.get("GId")) == gid && ApiServer.num(m.get("FromUserId")) != my
					: ApiServer.num(m.get("ToUserId")) == my;
			if (mine && to.add(my)) {
				Map<String, Object> x = new LinkedHashMap<>(m);
				x.remove("To");
				out.add(x);
				last = (String) m.get("MsgId");
			}
		}
		return ApiServer.map("ID", last, "IMList", out);
	}
}
