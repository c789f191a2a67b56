// Stand-in commands around a radio and its listeners: the rankings of the 排名 tab (GetTopMenu,
// GetTopList, ranked from the store by the field each "topMenu" entry names), the radios a user
// played (recorded from the app's actionFeedback reports, listed by QueryPRadioList Sort=8),
// comments on a radio (Comment, GetCommentsById, DeleteComment; kept under "comments"), flowers
// for a radio (TopdownPRadio; kept under "flowers"), a radio's dynamics (QueryActionsByRadioId:
// its comments, flowers and favourites), song reports (feedbackNoSongsSearch, kept under
// "songReports"), removing a play list's tag (removeUserMusicTag, kept under "removedTags") and the
// week's shake rank among the users one follows (GetWeekBestInFriends, from "rockScores", seeded and
// added to when a user beats his best in a live show's shake round; the best also goes on a user's
// page: queryUserInfo's RkWeek and RkWeekT).
package com.lanvaro.standin;

import java.util.*;
import java.util.function.Function;

class RadioCommands {
	private final ApiServer s;
	private final List<Map<String, Object>> menu, comments, flowers, listened, reports, rocks, removedTags;

	private RadioCommands(ApiServer s) {
		this.s = s;
		menu = s.rows("topMenu");
		comments = s.rows("comments");
		flowers = s.rows("flowers");
		listened = s.rows("listened");
		reports = s.rows("songReports");
		rocks = s.rows("rockScores");
		removedTags = s.rows("removedTags");
	}

	static void register(ApiServer s) {
		RadioCommands c = new RadioCommands(s);
		s.cmds.put("GetTopMenu", c::topMenu);
		s.cmds.put("GetTopList", c::topList);
		s.cmds.put("QueryPRadioList", c::radioList);
		s.cmds.put("Comment", c::comment);
		s.cmds.put("GetCommentsById", c::commentList);
		s.cmds.put("DeleteComment", c::deleteComment);
		s.cmds.put("TopdownPRadio", c::flower);
		s.cmds.put("QueryActionsByRadioId", c::actions);
		s.cmds.put("feedbackNoSongsSearch", c::reportSong);
		s.cmds.put("removeUserMusicTag", c::removeTag);
		s.cmds.put("GetWeekBestInFriends", c::weekRank);
		s.live.rocked = u -> { // a shake round's end in a live show: the user's new best
			if (u.score > ApiServer.num(c.best(u.userId, 1).get("RkWeek")))
				c.rocks.add(ApiServer.map("UserId", u.userId, "GT", 1, "Score", u.score, "Time", ApiServer.now()));
		};
		Function<ApiServer.Req, Object> feedback = s.cmds.get("actionFeedback"), info = s.cmds.get("queryUserInfo");
		s.cmds.put("actionFeedback", r -> { c.played(r); return feedback.apply(r); });
		s.cmds.put("queryUserInfo", r -> { // a user's page shows the week's best shake score
			Object o = info.apply(r);
			if (o instanceof Map && !((Map<?, ?>) o).containsKey("exId")) FamilyGiftCommands.cast(o).putAll(c.best(r.i("TUId", -1), 1));
			return o;
		});
	}

	// ---- rankings ----

	private Object topMenu(ApiServer.Req r) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> m : menu)
			out.add(ApiServer.map("TypeId", String.valueOf(m.get("TypeId")), "TypeName", m.get("TypeName"), "TargetType", String.valueOf(m.get("TargetType"))));
		return ApiServer.map("List", out);
	}

	/** A radio's value in field by; a user's is the sum over the user's radios. */
	private int value(Map<String, Object> x, String by, boolean user) {
		if (!user) return ApiServer.num(x.getOrDefault(by, 0));
		int n = 0;
		for (Map<String, Object> y : s.radios) if (ApiServer.num(y.get("Creator")) == ApiServer.num(x.get("UserId"))) n += value(y, by, false);
		return n;
	}

	/** The radios (TargetType 2) or DJs (1) ranked by the menu entry's field, highest first. */
	private Object topList(ApiServer.Req r) {
		Map<String, Object> m = null;
		for (Map<String, Object> x : menu) if (ApiServer.num(x.get("TypeId")) == r.i("TypeId", -1)) m = x;
		if (m == null) return ApiServer.error(-2, "榜单不存在");
		String by = String.valueOf(m.get("By"));
		boolean users = ApiServer.num(m.get("TargetType")) == 1;
		List<Map<String, Object>> all = new ArrayList<>(users ? s.users : s.radios);
		if (users) all.removeIf(u -> s.count("radios", "Creator", ApiServer.num(u.get("UserId"))) == 0);
		all.sort((a, b) -> value(b, by, users) - value(a, by, users));
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : ApiServer.page(all, r.i("Page", 1), r.i("PageSize", 17))) {
			Map<String, Object> dj = users ? x : s.user(ApiServer.num(x.get("Creator")));
			String img = users ? String.valueOf(x.get("HeadPortrait")) : "{base}img/r" + x.get("RadioId") + ".png";
			out.add(ApiServer.map("RadioId", users ? "0" : String.valueOf(x.get("RadioId")), "UserId", String.valueOf(dj.get("UserId")),
					"SmallImgUrl", img, "BigImgUrl", users ? img : "{base}img/r" + x.get("RadioId") + "b.png",
					"Val1", String.valueOf(value(x, by, users)), "Val2", users ? dj.getOrDefault("City", "") : dj.get("NickName"),
					"Val3", users ? dj.get("NickName") : x.get("Title"), "Icon1", String.valueOf(m.get("TypeId")), "Icon2", "6",
					"IsOnline", 1, "VIP", String.valueOf(dj.getOrDefault("VIP", 0))));
		}
		return ApiServer.map("List", out);
	}

	// ---- listened radios ----

	/** The app's play reports: Action 4 is a song of RadioId starting; the radio goes to the user's listened ones. */
	private void played(ApiServer.Req r) {
		Map<String, Object> me = s.me(r), x = s.radio(r.i("RadioId", -1));
		if (me != null && x != null && r.i("Action", 0) == 4) {
			int id = ApiServer.num(me.get("UserId"));
			listened.removeIf(l -> ApiServer.num(l.get("UserId")) == id && ApiServer.num(l.get("RadioId")) == ApiServer.num(x.get("RadioId")));
			listened.add(ApiServer.map("UserId", id, "RadioId", x.get("RadioId"), "Time", ApiServer.now()));
		}
	}

	/** Sort 8: the radios UserId played, the latest first. */
	private Object radioList(ApiServer.Req r) {
		if (r.i("Sort", -1) != 8) return ApiServer.error(-1, "不支持的排序");
		List<Map<String, Object>> mine = new ArrayList<>();
		for (Map<String, Object> l : listened)
			if (ApiServer.num(l.get("UserId")) == r.i("UserId", -1)) mine.add(0, s.radio(ApiServer.num(l.get("RadioId"))));
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : ApiServer.page(mine, r.i("Page", 1), r.i("Pagesize", 20))) out.add(s.radioJson(x, false, 0, 0));
		return ApiServer.map("TotalRadioListSize", String.valueOf(mine.size()), "ListItems", out);
	}

	// ---- comments ----

	private Map<String, Object> find(List<Map<String, Object>> l, String k, int id) {
		for (Map<String, Object> x : l) if (ApiServer.num(x.get(k)) == id) return x;
		return null;
	}

	/** Type 1, a comment on radio Id; Content is {"msg": text, "at": [{"userid", "nickname"}]}. */
	private Object comment(ApiServer.Req r) {
		Map<String, Object> me = s.me(r), x = s.radio(r.i("Id", -1));
		if (me == null) return ApiServer.error(-33, "请重新登录");
		if (r.i("Type", 1) != 1 || x == null) return ApiServer.error(-2, "电台不存在");
		Object c;
		try { c = new ApiServer.P(r.p("Content", "{}")).v(); } catch (RuntimeException e) { c = null; }
		Map<String, Object> content = c instanceof Map ? FamilyGiftCommands.cast(c) : new HashMap<>();
		String msg = String.valueOf(content.getOrDefault("msg", "")).trim();
		if (msg.isEmpty()) return ApiServer.error(-4, "评论内容为空");
		List<Object> at = new ArrayList<>();
		if (content.get("at") instanceof List)
			for (Object a : (List<?>) content.get("at")) {
				Map<String, Object> who = FamilyGiftCommands.cast(a);
				at.add(ApiServer.map("AtUserId", who.get("userid"), "AtNickName", who.get("nickname")));
			}
		int id = 1;
		for (Map<String, Object> o : comments) id = Math.max(id, ApiServer.num(o.get("CommentId")) + 1);
		comments.add(ApiServer.map("CommentId", id, "RadioId", x.get("RadioId"), "UserId", me.get("UserId"), "Msg", msg, "At", at, "CreateTime", ApiServer.now()));
		DynamicCommands.record(s, ApiServer.num(me.get("UserId")), 2, "评论", "评论了" + x.get("Title") + "：" + msg, ApiServer.num(x.get("RadioId")));
		return ApiServer.map("result", 0);
	}

	/** The comments on radio Id, the latest first. */
	private Object commentList(ApiServer.Req r) {
		List<Object> mine = new ArrayList<>();
		for (Map<String, Object> o : comments) {
			Map<String, Object> u = s.user(ApiServer.num(o.get("UserId")));
			if (ApiServer.num(o.get("RadioId")) == r.i("Id", -1) && u != null)
				mine.add(0, ApiServer.map("CommentId", o.get("CommentId"), "UserId", u.get("UserId"), "NickName", u.get("NickName"),
						"UserSex", u.get("Sex"), "CreateTime", o.get("CreateTime"), "IsOnline", "1", "HeadPortrait", u.get("HeadPortrait"),
						"PropImg", "", "Comment", ApiServer.map("Msg", o.get("Msg"), "At", o.get("At"))));
		}
		return ApiServer.map("List", ApiServer.page(mine, r.i("Page", 1), r.i("PageSize", 20)));
	}

	/** Comment Id goes, if the asker wrote it or made its radio. */
	private Object deleteComment(ApiServer.Req r) {
		Map<String, Object> me = s.me(r), o = find(comments, "CommentId", r.i("Id", -1));
		if (me == null) return ApiServer.error(-33, "请重新登录");
		if (o == null) return ApiServer.error(-2, "评论不存在");
		Map<String, Object> x = s.radio(ApiServer.num(o.get("RadioId")));
		int my = ApiServer.num(me.get("UserId"));
		if (ApiServer.num(o.get("UserId")) != my && (x == null || ApiServer.num(x.get("Creator")) != my)) return ApiServer.error(-3, "只能删除自己的评论");
		comments.remove(o);
		return ApiServer.map("result", "0");
	}

	// ---- flowers and dynamics ----

	/** Action 1: one of the user's flowers to radio RadioId (for song TrackId, 0 for the radio). */
	private Object flower(ApiServer.Req r) {
		Map<String, Object> me = s.me(r), x = s.radio(r.i("RadioId", -1));
		if (me == null) return ApiServer.error(-33, "请重新登录");
		if (x == null) return ApiServer.error(-2, "电台不存在");
		if (r.i("Action", 0) != 1) return ApiServer.error(-1, "不支持的操作");
		if (ApiServer.num(x.get("Creator")) == ApiServer.num(me.get("UserId"))) return ApiServer.error(-3, "不能给自己送花哦！");
		if (ApiServer.num(me.get("Flowers")) <= 0) return ApiServer.error(-5, "你的花花已经送完了");
		giveFlower(s, me, x, r.i("TrackId", 0));
		return ApiServer.map("Top", x.get("Top"), "Down", x.getOrDefault("Down", 0), "AddExp", 1, "SendMsg", "送花成功",
				"UserScore", me.get("UserScore"), "Flowers", me.get("Flowers"), "Eggs", me.get("Eggs"));
	}

	/** One of user me's flowers to radio x (for song trackId, 0 for the radio), kept under "flowers". */
	static void giveFlower(ApiServer s, Map<String, Object> me, Map<String, Object> x, int trackId) {
		me.put("Flowers", ApiServer.num(me.get("Flowers")) - 1);
		x.put("Top", ApiServer.num(x.getOrDefault("Top", 0)) + 1);
		s.rows("flowers").add(ApiServer.map("UserId", me.get("UserId"), "RadioId", x.get("RadioId"), "TrackId", trackId, "Time", ApiServer.now()));
	}

	/** What users did on radio RadioId: comments and flowers, the latest first, then who favours it. */
	@SuppressWarnings("unchecked")
	private Object actions(ApiServer.Req r) {
		int radio = r.i("RadioId", -1);
		List<Map<String, Object>> done = new ArrayList<>();
		for (Map<String, Object> o : comments)
			if (ApiServer.num(o.get("RadioId")) == radio) done.add(ApiServer.map("UserId", o.get("UserId"), "ActionId", o.get("CommentId"), "ActionType", 2, "ActionName", "评论", "Content", "评论：" + o.get("Msg"), "ActionTime", o.get("CreateTime")));
		for (Map<String, Object> f : flowers)
			if (ApiServer.num(f.get("RadioId")) == radio) done.add(ApiServer.map("UserId", f.get("UserId"), "ActionId", f.get("RadioId"), "ActionType", 3, "ActionName", "送花", "Content", "送了一朵花", "ActionTime", f.get("Time")));
		done.sort((a, b) -> String.valueOf(b.get("ActionTime")).compareTo(String.valueOf(a.get("ActionTime"))));
		for (Map<String, Object> u : s.users)
			if (((List<Object>) u.getOrDefault("FavorRadios", List.of())).contains((long) radio))
				done.add(ApiServer.map("UserId", u.get("UserId"), "ActionId", radio, "ActionType", 1, "ActionName", "收藏", "Content", "收藏了这个频道", "ActionTime", ""));
		Map<String, Object> me = s.me(r);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> a : ApiServer.page(done, r.i("Page", 1), r.i("PageSize", 20))) {
			Map<String, Object> u = s.user(ApiServer.num(a.get("UserId")));
			a.putAll(ApiServer.map("NickName", u.get("NickName"), "Sex", u.get("Sex"), "HeadPortrait", u.get("HeadPortrait"), "Signing", u.getOrDefault("Signing", ""),
					"IsOnline", "1", "IsFollowed", me != null && s.follow(ApiServer.num(me.get("UserId")), ApiServer.num(u.get("UserId"))) != null ? "1" : "0",
					"VIP", String.valueOf(u.getOrDefault("VIP", 0)), "propImg", ""));
			out.add(a);
		}
		return ApiServer.map("List", out);
	}

	// ---- songs, play lists, the week's rank ----

	private Object reportSong(ApiServer.Req r) {
		if (s.me(r) == null) return ApiServer.map("Result", -2, "Desc", "用户不存在");
		if (r.p("SongName", "").trim().isEmpty()) return ApiServer.map("Result", -1, "Desc", "歌曲名为空");
		reports.add(ApiServer.map("UserId", r.p("UserId", ""), "SongName", r.p("SongName", ""), "Singer", r.p("Singer", ""),
				"Description", r.p("Description", ""), "Time", ApiServer.now()));
		return ApiServer.map("Result", 0);
	}

	/** TrackId is a|b| (local songs have negative ids): the user's tracks that lose the play list's tag Tag. */
	private Object removeTag(ApiServer.Req r) {
		Map<String, Object> me = s.me(r);
		if (me == null) return ApiServer.map("Result", "-2", "Desc", "用户不存在");
		if (r.p("Tag", "").isEmpty() || !r.p("TrackId", "").matches("(-?\\d+\\|)+")) return ApiServer.map("Result", "-1", "Desc", "参数错误");
		for (String t : r.p("TrackId", "").split("\\|"))
			removedTags.add(ApiServer.map("UserId", me.get("UserId"), "TrackId", t, "Tag", r.p("Tag", ""), "Time", ApiServer.now()));
		return ApiServer.map("Result", "0");
	}

	/** The user's best score in game gt this week, and when: RkWeek 0 for none. */
	private Map<String, Object> best(int id, int gt) {
		Map<String, Object> best = ApiServer.map("RkWeek", 0, "RkWeekT", "");
		for (Map<String, Object> k : rocks)
			if (ApiServer.num(k.get("UserId")) == id && ApiServer.num(k.get("GT")) == gt && ApiServer.num(k.get("Score")) > ApiServer.num(best.get("RkWeek")))
				best = ApiServer.map("RkWeek", k.get("Score"), "RkWeekT", k.get("Time"));
		return best;
	}

	/** GT 1: the best shake score of the user and of each user followed; MPos is the user's place, 0 with no score. */
	private Object weekRank(ApiServer.Req r) {
		Map<String, Object> me = s.me(r);
		if (me == null) return ApiServer.error(-33, "请重新登录");
		int my = ApiServer.num(me.get("UserId"));
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> u : s.users) {
			int id = ApiServer.num(u.get("UserId"));
			if (id != my && s.follow(my, id) == null) continue;
			Map<String, Object> m = ApiServer.map("UId", id, "Nick", u.get("NickName"), "Head", u.get("HeadPortrait"));
			m.putAll(best(id, r.i("GT", 1)));
			all.add(m);
		}
		all.sort((a, b) -> ApiServer.num(b.get("RkWeek")) - ApiServer.num(a.get("RkWeek")));
		Map<String, Object> mine = find(all, "UId", my);
		return ApiServer.map("L", all, "My", mine, "MPos", ApiServer.num(mine.get("RkWeek")) > 0 ? all.indexOf(mine) + 1 : 0);
	}
}
