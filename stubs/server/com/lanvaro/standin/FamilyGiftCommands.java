// Stand-in commands for families and gifts: families with members, join requests, dynamics, honours
// and album (QueryGroups, QueryGroup, UserGroupMgr, GroupMgr, QueryUserGroups, ...), gifts sent
// between users (QueryGifts, SendGift, QueryGiftCategory, QueryGiftsByCategory, QueryGiftInfo) and
// props given away (QueryUserProps, GiveProp), kept in the store under "families", "gifts",
// "giftRecords" and "userProps", in the shapes JsonPaser and UserApiImpl read.
package com.lanvaro.standin;

import java.util.*;
import java.util.function.Function;

class FamilyGiftCommands {
	static final String[] TITLES = {"申请中", "族人", "长老", "族长"};
	private final ApiServer s;
	private final List<Map<String, Object>> families, gifts, records, owned;

	private FamilyGiftCommands(ApiServer s) {
		this.s = s;
		families = s.rows("families");
		gifts = s.rows("gifts");
		records = s.rows("giftRecords");
		owned = s.rows("userProps");
		for (Map<String, Object> f : families)
			for (Map<String, Object> m : list(f, "Members")) joined(f, s.user(ApiServer.num(m.get("UserId"))));
	}

	static void register(ApiServer s) {
		FamilyGiftCommands c = new FamilyGiftCommands(s);
		s.cmds.put("QueryGroups", c::groups);
		s.cmds.put("QueryGroup", c::group);
		s.cmds.put("QueryGroupAction", r -> c.withFamily(r, f -> c.rows(r, f, "Actions")));
		s.cmds.put("QueryGroupHonor", r -> c.withFamily(r, f -> ApiServer.map("List", ApiServer.page(list(f, "Honors"), r.i("Page", 1), r.i("PageSize", 10)))));
		s.cmds.put("QueryUserGroups", c::members);
		s.cmds.put("UserGroupMgr", c::memberMgr);
		s.cmds.put("GroupMgr", c::groupMgr);
		s.cmds.put("QueryGroupAlbum", r -> c.withFamily(r, f -> c.album(r, f)));
		s.cmds.put("AddGroupAlbum", c::addAlbum);
		s.cmds.put("DeleteGroupAlbum", c::deleteAlbum);
		s.cmds.put("QueryGifts", c::giftList);
		s.cmds.put("SendGift", c::sendGift);
		s.cmds.put("QueryGiftInfo", r -> { Map<String, Object> g = gift(s, r.i("GiftId", -1)); return g == null ? ApiServer.error(-2, "礼物不存在") : c.giftJson(g); });
		s.cmds.put("QueryGiftCategory", c::giftCategory);
		s.cmds.put("QueryGiftsByCategory", c::giftsByCategory);
		s.cmds.put("QueryUserProps", c::userProps);
		s.cmds.put("GiveProp", c::giveProp);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> m, String k) {
		return (List<Map<String, Object>>) m.computeIfAbsent(k, x -> new ArrayList<>());
	}

	// ---- families ----

	Map<String, Object> family(int id) {
		for (Map<String, Object> f : families) if (ApiServer.num(f.get("GId")) == id) return f;
		return null;
	}

	/** The user's role in the family: 0 guest, 1 member, 2 admin, 3 owner. */
	int role(Map<String, Object> f, int uid) {
		for (Map<String, Object> m : list(f, "Members")) if (ApiServer.num(m.get("UserId")) == uid) return ApiServer.num(m.get("Member"));
		return 0;
	}

	Object withFamily(ApiServer.Req r, Function<Map<String, Object>, Object> h) {
		Map<String, Object> f = family(r.i("GId", -1));
		return f == null ? ApiServer.error(-2, "家族不存在") : h.apply(f);
	}

	int uid(ApiServer.Req r) {
		Map<String, Object> u = s.me(r);
		return u == null ? -1 : ApiServer.num(u.get("UserId"));
	}

	Map<String, Object> familyJson(Map<String, Object> f, int uid) {
		String id = String.valueOf(f.get("GId"));
		Map<String, Object> dj = s.user(ApiServer.num(f.get("Creator")));
		return ApiServer.map("GId", f.get("GId"), "Title", f.get("Title"), "Introduce", f.get("Introduce"), "Notice", f.get("Notice"),
				"BigIcon", "{base}img/g" + id + "b.png", "SmallIcon", "{base}img/g" + id + ".png", "Creator", f.get("Creator"),
				"CreatorName", dj == null ? "" : dj.get("NickName"), "PNumber", list(f, "Members").size(), "PNumberLimit", f.get("PNumberLimit"),
				"Member", role(f, uid), "JoinNumber", list(f, "Applicants").size());
	}

	Object groups(ApiServer.Req r) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> f : ApiServer.page(families, r.i("Page", 1), r.i("PageSize", 20))) out.add(familyJson(f, uid(r)));
		return ApiServer.map("List", out);
	}

	Object group(ApiServer.Req r) { return withFamily(r, f -> familyJson(f, uid(r))); }

	Map<String, Object> userRow(Map<String, Object> u, int role) {
		return ApiServer.map("UserId", u.get("UserId"), "NickName", u.get("NickName"), "HeadPortrait", u.get("HeadPortrait"),
				"Signing", u.getOrDefault("Signing", ""), "IsOnline", 1, "Vip", u.get("VIP"), "Sex", u.get("Sex"), "IsFollowed", "0",
				"Member", role, "Title", TITLES[role]);
	}

	/** A page of the family's Actions (dynamics), newest first, with each actor's public fields. */
	Object rows(ApiServer.Req r, Map<String, Object> f, String key) {
		List<Map<String, Object>> all = new ArrayList<>(list(f, key));
		Collections.reverse(all);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> a : ApiServer.page(all, r.i("Page", 1), r.i("PageSize", 10))) {
			Map<String, Object> m = userRow(s.user(ApiServer.num(a.get("UserId"))), 0);
			m.keySet().removeAll(List.of("Member", "Title", "IsFollowed", "Signing"));
			m.putAll(a);
			out.add(m);
		}
		return ApiServer.map("List", out);
	}

	void act(Map<String, Object> f, int uid, int type, String text) {
		list(f, "Actions").add(ApiServer.map("UserId", uid, "ActionType", type, "Action", text, "CreateTime", ApiServer.now()));
	}

	void joined(Map<String, Object> f, Map<String, Object> u) {
		u.put("GId", f == null ? 0 : f.get("GId"));
		u.put("GName", f == null ? "" : f.get("Title"));
		u.put("GSmallIcon", f == null ? "" : "{base}img/g" + f.get("GId") + ".png");
	}

	Object members(ApiServer.Req r) {
		return withFamily(r, f -> {
			boolean apply = r.i("Action", 1) == 2;
			if (apply && role(f, uid(r)) < 2) return ApiServer.error(-6, "没有权限");
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> m : ApiServer.page(list(f, apply ? "Applicants" : "Members"), r.i("Page", 1), r.i("PageSize", 20)))
				out.add(userRow(s.user(ApiServer.num(m.get("UserId"))), ApiServer.num(m.getOrDefault("Member", 0))));
			return ApiServer.map("List", out);
		});
	}

	/** Actions: 1 apply, 2 approve, 3 reject, 4 make admin, 5 make member, 6 kick out, 7 quit (the owner quitting dissolves). */
	Object memberMgr(ApiServer.Req r) {
		return withFamily(r, f -> {
			int me = uid(r), t = r.i("TUId", me), action = r.i("Action", 1), mine = role(f, me), his = role(f, t);
			Map<String, Object> tu = s.user(t), applied = null;
			for (Map<String, Object> a : list(f, "Applicants")) if (ApiServer.num(a.get("UserId")) == t) applied = a;
			if (tu == null) return ApiServer.error(-2, "用户不存在");
			if (action == 1) {
				if (ApiServer.num(tu.getOrDefault("GId", 0)) > 0) return ApiServer.error(-3, "你已经加入了家族");
				if (applied != null) return ApiServer.error(-4, "已经申请过了，请耐心等待审核");
				if (list(f, "Members").size() >= ApiServer.num(f.get("PNumberLimit"))) return ApiServer.error(-5, "家族人数已满");
				list(f, "Applicants").add(ApiServer.map("UserId", t));
				act(f, t, 1, "申请加入家族");
			} else if (action == 2 || action == 3) {
				if (mine < 2) return ApiServer.error(-6, "没有权限");
				if (applied == null) return ApiServer.error(-7, "没有该申请");
				list(f, "Applicants").remove(applied);
				if (action == 2) {
					if (ApiServer.num(tu.getOrDefault("GId", 0)) > 0) return ApiServer.error(-3, "该用户已经加入了家族");
					list(f, "Members").add(ApiServer.map("UserId", t, "Member", 1));
					joined(f, tu);
					act(f, t, 2, "加入了家族");
					DynamicCommands.record(s, t, 1, "家族", "加入了家族" + f.get("Title"), ApiServer.num(f.get("Creator")));
				}
			} else if (action == 7) {
				if (t != me || mine == 0) return ApiServer.error(-6, "没有权限");
				for (Map<String, Object> m : mine == 3 ? list(f, "Members") : List.<Map<String, Object>>of())
					joined(null, s.user(ApiServer.num(m.get("UserId"))));
				if (mine == 3) families.remove(f);
				else leave(f, tu, "退出了家族");
			} else {
				if (his == 0 || his >= mine || mine < (action == 6 ? 2 : 3)) return ApiServer.error(-6, "没有权限");
				if (action == 6) leave(f, tu, "被移出家族");
				else for (Map<String, Object> m : list(f, "Members")) if (ApiServer.num(m.get("UserId")) == t) m.put("Member", action == 4 ? 2 : 1);
			}
			return ApiServer.map("Result", 0);
		});
	}

	void leave(Map<String, Object> f, Map<String, Object> u, String text) {
		list(f, "Members").removeIf(m -> ApiServer.num(m.get("UserId")) == ApiServer.num(u.get("UserId")));
		joined(null, u);
		act(f, ApiServer.num(u.get("UserId")), 3, text);
	}

	/** Action 1 creates a family owned by the user, 2 edits one (owner or admin); both answer the family's GId. */
	Object groupMgr(ApiServer.Req r) {
		Map<String, Object> u = s.me(r);
		if (u == null) return ApiServer.error(-33, "请重新登录");
		if (r.p("Title", "").isEmpty()) return ApiServer.error(-8, "请输入家族名称");
		Map<String, Object> f;
		if (r.i("Action", 1) == 1) {
			if (ApiServer.num(u.getOrDefault("GId", 0)) > 0) return ApiServer.error(-3, "你已经加入了家族");
			int id = 501;
			for (Map<String, Object> x : families) id = Math.max(id, ApiServer.num(x.get("GId")) + 1);
			f = ApiServer.map("GId", id, "Creator", u.get("UserId"), "PNumberLimit", 50);
			list(f, "Members").add(ApiServer.map("UserId", u.get("UserId"), "Member", 3));
			families.add(f);
			joined(f, u);
		} else {
			f = family(r.i("GId", -1));
			if (f == null) return ApiServer.error(-2, "家族不存在");
			if (role(f, ApiServer.num(u.get("UserId"))) < 2) return ApiServer.error(-6, "没有权限");
		}
		for (String k : new String[] {"Title", "Introduce", "Notice"}) f.put(k, r.p(k, ""));
		return ApiServer.map("Result", 0, "GId", f.get("GId"));
	}

	Object album(ApiServer.Req r, Map<String, Object> f) {
		int me = uid(r);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> a : ApiServer.page(list(f, "Album"), r.i("Page", 1), r.i("PageSize", 20))) {
			Map<String, Object> u = s.user(ApiServer.num(a.get("Creator")));
			Map<String, Object> m = ApiServer.map("GId", f.get("GId"), "NickName", u.get("NickName"), "UpdateTime", a.get("CreateTime"),
					"Del", ApiServer.num(a.get("Creator")) == me || role(f, me) >= 2 ? 1 : 0);
			m.putAll(a);
			out.add(m);
		}
		return ApiServer.map("Total", list(f, "Album").size(), "Limit", f.getOrDefault("AlbumLimit", 20), "List", out);
	}

	Object addAlbum(ApiServer.Req r) {
		return withFamily(r, f -> {
			int me = uid(r), aid = 1;
			if (role(f, me) == 0) return ApiServer.error(-6, "没有权限");
			if (list(f, "Album").size() >= ApiServer.num(f.getOrDefault("AlbumLimit", 20))) return ApiServer.error(-9, "相册已满");
			for (Map<String, Object> a : list(f, "Album")) aid = Math.max(aid, ApiServer.num(a.get("AId")) + 1);
			list(f, "Album").add(ApiServer.map("AId", aid, "BImg", r.p("BigImg", ""), "SImg", r.p("SmallImg", ""), "Desc", r.p("Desc", ""),
					"Creator", me, "CreateTime", ApiServer.now()));
			act(f, me, 4, "上传了照片");
			return ApiServer.map("Result", 0);
		});
	}

	Object deleteAlbum(ApiServer.Req r) {
		return withFamily(r, f -> {
			int me = uid(r);
			for (Map<String, Object> a : list(f, "Album"))
				if (ApiServer.num(a.get("AId")) == r.i("AId", -1)) {
					if (ApiServer.num(a.get("Creator")) != me && role(f, me) < 2) return ApiServer.error(-6, "没有权限");
					list(f, "Album").remove(a);
					return ApiServer.map("Result", 0);
				}
			return ApiServer.error(-2, "照片不存在");
		});
	}

	// ---- gifts ----

	static Map<String, Object> gift(ApiServer s, int id) {
		for (Map<String, Object> g : s.rows("gifts")) if (ApiServer.num(g.get("GiftId")) == id) return g;
		return null;
	}

	/** Gift g's price taken from user from and its award given to user to (null: nobody), each in the 嗨币 ledger, titled after where ("" or 直播). */
	static void pay(ApiServer s, Map<String, Object> from, Map<String, Object> to, Map<String, Object> g, String where) {
		int price = ApiServer.num(g.get("Price"));
		from.put("UserScore", ApiServer.num(from.get("UserScore")) - price);
		ProfileCommands.coins(s, ApiServer.num(from.get("UserId")), where + "送出礼物：" + g.get("GiftName"), "-" + price + " 嗨币", "gift");
		if (to == null) return;
		to.put("UserScore", ApiServer.num(to.get("UserScore")) + ApiServer.num(g.get("AwardScore")));
		ProfileCommands.coins(s, ApiServer.num(to.get("UserId")), where + "收到礼物：" + g.get("GiftName"), "+" + g.get("AwardScore") + " 嗨币", "giftReceived");
	}

	Map<String, Object> giftJson(Map<String, Object> g) {
		String id = String.valueOf(g.get("GiftId"));
		return ApiServer.map("GiftId", g.get("GiftId"), "GiftName", g.get("GiftName"), "Price", String.valueOf(g.get("Price")),
				"AwardScore", String.valueOf(g.get("AwardScore")), "Description", g.get("Description"), "BigImg", "{base}img/gift" + id + "b.png",
				"SmallImg", "{base}img/gift" + id + ".png", "IconImg", "{base}img/gift" + id + "i.png");
	}

	/** SendType 1: gifts for users, 2: gifts for a live show; the cheapest first when Sort is 1. */
	Object giftList(ApiServer.Req r) {
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> g : gifts) if (ApiServer.num(g.get("SendType")) == r.i("SendType", 1)) all.add(g);
		if (r.i("Sort", 0) == 1) all.sort(Comparator.comparingInt(g -> ApiServer.num(g.get("Price"))));
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> g : ApiServer.page(all, r.i("Page", 1), r.i("PageSize", 20))) out.add(giftJson(g));
		return ApiServer.map("List", out);
	}

	Object sendGift(ApiServer.Req r) {
		Map<String, Object> u = s.me(r), t = s.user(r.i("TUId", -1)), g = gift(s, r.i("GiftId", -1));
		if (u == null) return ApiServer.error(-33, "请重新登录");
		if (t == null) return ApiServer.error(-2, "用户不存在");
		if (g == null) return ApiServer.error(-2, "礼物不存在");
		if (t == u) return ApiServer.error(-10, "不能给自己送礼物");
		if (ApiServer.num(u.get("UserScore")) < ApiServer.num(g.get("Price"))) return ApiServer.error(-11, "嗨币不足");
		pay(s, u, t, g, "");
		records.add(ApiServer.map("GiftId", g.get("GiftId"), "From", u.get("UserId"), "To", t.get("UserId"), "SendMsg", r.p("SendMsg", ""), "SendTime", ApiServer.now()));
		return ApiServer.map("Result", 0, "UserScore", u.get("UserScore"));
	}

	/** The gifts a user received, newest first; giftId -1 for all of them. */
	List<Map<String, Object>> received(int uid, int giftId) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> x : records)
			if (ApiServer.num(x.get("To")) == uid && (giftId < 0 || ApiServer.num(x.get("GiftId")) == giftId)) out.add(0, x);
		return out;
	}

	Object giftCategory(ApiServer.Req r) {
		Map<Integer, Map<String, Object>> by = new LinkedHashMap<>();
		for (Map<String, Object> x : received(r.i("TUId", -1), -1)) {
			Map<String, Object> g = giftJson(gift(s, ApiServer.num(x.get("GiftId"))));
			Map<String, Object> c = by.computeIfAbsent(ApiServer.num(x.get("GiftId")), k -> ApiServer.map("GiftId", g.get("GiftId"),
					"GiftName", g.get("GiftName"), "GiftCount", "0", "SmallImg", g.get("SmallImg")));
			c.put("GiftCount", String.valueOf(ApiServer.num(c.get("GiftCount")) + 1));
		}
		return ApiServer.map("List", new ArrayList<>(by.values()));
	}

	Object giftsByCategory(ApiServer.Req r) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : ApiServer.page(received(r.i("TUId", -1), r.i("GiftId", -1)), r.i("Page", 1), r.i("PageSize", 20))) {
			Map<String, Object> m = giftJson(gift(s, ApiServer.num(x.get("GiftId")))), from = s.user(ApiServer.num(x.get("From")));
			m.putAll(ApiServer.map("UserId", from.get("UserId"), "NickName", from.get("NickName"), "HeadPortrait", from.get("HeadPortrait"),
					"IsOnline", "1", "SendTime", x.get("SendTime"), "SendMsg", x.get("SendMsg")));
			out.add(m);
		}
		return ApiServer.map("List", out);
	}

	// ---- props ----

	/** The props a user holds, with the catalogue's fields; GiveFlag "0" for those bought, "1" for those given. */
	Object userProps(ApiServer.Req r) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> o : owned)
			if (ApiServer.num(o.get("UserId")) == r.i("TUId", -1))
				for (Object x : (List<?>) s.data.get("props"))
					if (String.valueOf(cast(x).get("PropId")).equals(String.valueOf(o.get("PropId")))) {
						Map<String, Object> m = new LinkedHashMap<>(cast(x));
						m.putAll(ApiServer.map("PropId", String.valueOf(o.get("PropId")), "GiveFlag", o.get("GiveFlag"), "UseState", o.get("UseState"),
								"ValidTime", o.get("ValidTime")));
						out.add(m);
					}
		return ApiServer.map("List", out);
	}

	/** Moves a bought prop to the target user; answers how many props the target now holds (RPC). */
	Object giveProp(ApiServer.Req r) {
		int me = uid(r), t = r.i("TUId", -1);
		if (s.user(t) == null || t == me) return ApiServer.error(-2, "用户不存在");
		Map<String, Object> p = null;
		for (Map<String, Object> o : owned)
			if (ApiServer.num(o.get("UserId")) == me && String.valueOf(o.get("PropId")).equals(r.p("PropId", ""))) p = o;
		if (p == null) return ApiServer.error(-12, "你没有这个道具");
		if (!"0".equals(String.valueOf(p.get("GiveFlag")))) return ApiServer.error(-13, "该道具不能转赠");
		p.putAll(ApiServer.map("UserId", t, "GiveFlag", "1", "UseState", "2"));
		return ApiServer.map("Result", 0, "RPC", s.count("userProps", "UserId", t));
	}
}
