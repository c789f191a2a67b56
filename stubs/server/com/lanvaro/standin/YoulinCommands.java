// Stand-in commands of 有邻, the 朋友 tab's neighbours: where users are (each user's last position,
// from the X/Y that AnnounceQuery and bumpReq carry; seed: "positions") and whether they hide it
// (UserLFSetting, kept as the user's LF), the distances the lists show, what songs users listened
// to, shared or threw away (actionFeedback, kept in "feedbacks"), 和我有缘 (queryFriends: users
// who share songs, favourite radios, interests, age or city with the asker) with the details of one
// (queryFriendDetail), and 碰一碰: bumpReq of two phones close in time and place are paired (a
// request waits up to 5 s for its pair), and bumpFb tells the other phone which song was taken.
package com.lanvaro.standin;

import java.util.*;
import java.util.function.Function;

class YoulinCommands {
	static final int UNKNOWN = FriendsCommands.UNKNOWN_DISTANCE, BUMP_WAIT = 5000, BUMP_TIME = 10000, BUMP_KEEP = 600000, BUMP_PLACE = 1000;
	private final ApiServer s;
	private final List<Map<String, Object>> bumps = new ArrayList<>();
	private int nextBump;

	private YoulinCommands(ApiServer s) { this.s = s; }

	static void register(ApiServer s) {
		YoulinCommands c = new YoulinCommands(s);
		Function<ApiServer.Req, Object> adverts = s.cmds.get("AnnounceQuery"), feedback = s.cmds.get("actionFeedback");
		s.cmds.put("AnnounceQuery", r -> { c.locate(r); return adverts.apply(r); });
		s.cmds.put("actionFeedback", r -> { c.feedback(r); return feedback.apply(r); });
		s.cmds.put("UserLFSetting", c::hide);
		s.cmds.put("queryFriends", c::friends);
		s.cmds.put("queryFriendDetail", c::detail);
		s.cmds.put("bumpReq", c::bump);
		s.cmds.put("bumpFb", c::bumpFeedback);
	}

	// ---- where users are ----

	/** A user's last known position {Y, X}, or null. */
	static double[] position(ApiServer s, int id) {
		for (Map<String, Object> p : s.rows("positions"))
			if (ApiServer.num(p.get("UserId")) == id) return new double[] {((Number) p.get("Y")).doubleValue(), ((Number) p.get("X")).doubleValue()};
		return null;
	}

	/** Keeps the position a request of the asker carries; 0,0 is the app's "no fix" and keeps the last one. */
	private void locate(ApiServer.Req r) {
		Map<String, Object> me = s.me(r);
		double y, x;
		try { y = Double.parseDouble(r.p("Y", "0")); x = Double.parseDouble(r.p("X", "0")); } catch (NumberFormatException e) { return; }
		if (me == null || y == 0 && x == 0) return;
		s.rows("positions").removeIf(p -> ApiServer.num(p.get("UserId")) == ApiServer.num(me.get("UserId")));
		s.rows("positions").add(ApiServer.map("UserId", me.get("UserId"), "Y", y, "X", x));
	}

	/**
	 * Metres from user a to user b, as the app reads a distance: -1 when a's own position is not
	 * known, UNKNOWN when b's is not or b hides it.
	 */
	static int distance(ApiServer s, Map<String, Object> a, Map<String, Object> b) {
		double[] p = a == null ? null : position(s, ApiServer.num(a.get("UserId"))), q = b == null ? null : position(s, ApiServer.num(b.get("UserId")));
		if (p == null) return -1;
		if (q == null || ApiServer.num(b.getOrDefault("LF", 0)) == 1) return UNKNOWN;
		double f1 = Math.toRadians(p[0]), f2 = Math.toRadians(q[0]), df = f2 - f1, dl = Math.toRadians(q[1] - p[1]);
		double h = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
	}

	/** Whether both positions are known and b shows it. */
	static boolean known(int distance) { return distance >= 0 && distance != UNKNOWN; }

	/** The distance as the lists show it (the app's own wording: 位置保密, ?km, <1km, 12km). */
	static String distanceText(ApiServer s, Map<String, Object> a, Map<String, Object> b) {
		int d = distance(s, a, b);
		if (!known(d)) return d == UNKNOWN && ApiServer.num(b.getOrDefault("LF", 0)) == 1 ? "位置保密" : "?km";
		return d < 1000 ? "<1km" : d / 1000 + "km";
	}

	/** UserLFSetting: LF 1 hides the user's position from others, 0 shows it. */
	private Object hide(ApiServer.Req r) {
		Map<String, Object> me = s.me(r);
		if (me == null) return ApiServer.error(-33, "请重新登录");
		int lf = r.i("LF", -1);
		if (lf != 0 && lf != 1) return ApiServer.error(-1, "参数错误");
		me.put("LF", lf);
		return ApiServer.map("Result", 0);
	}

	/** For queryUserInfo: the asker's distance to user u, and the asker's visit to u's page. */
	static void seen(ApiServer s, ApiServer.Req r, Map<String, Object> u, Map<String, Object> m) {
		Map<String, Object> me = s.me(r);
		m.put("Distance", distance(s, me, u));
		if (me == null || me == u) return;
		List<Map<String, Object>> visits = s.rows("visits");
		visits.removeIf(v -> ApiServer.num(v.get("UserId")) == ApiServer.num(me.get("UserId")) && ApiServer.num(v.get("TUId")) == ApiServer.num(u.get("UserId"))
				&& ApiServer.num(v.getOrDefault("PRadioId", 0)) == 0);
		visits.add(ApiServer.map("UserId", me.get("UserId"), "TUId", u.get("UserId")));
	}

	// ---- what users have in common ----

	/** The year of a user's Birthday (as "1990-3-7"), or 0. */
	static int year(Map<String, Object> u) {
		String b = String.valueOf(u.getOrDefault("Birthday", ""));
		return b.matches("\\d{4}-.*") ? Integer.parseInt(b.substring(0, 4)) : 0;
	}

	/** The interests of u that x has too. */
	static List<String> shared(Map<String, Object> u, Map<String, Object> x) {
		List<String> mine = new ArrayList<>(Arrays.asList(String.valueOf(u.getOrDefault("Interest", "")).split("[,，、;；/\\s]+")));
		mine.retainAll(Arrays.asList(String.valueOf(x.getOrDefault("Interest", "")).split("[,，、;；/\\s]+")));
		mine.remove("");
		return mine;
	}

	/** actionFeedback: keeps what a user did with a song: 1 threw it away, 2 and 5 listened to it whole, 6 shared it. */
	private void feedback(ApiServer.Req r) {
		int user = r.i("UserId", 0), track = r.i("TrackId", 0), action = r.i("Action", 0);
		if (s.user(user) == null || track <= 0 || !List.of(1, 2, 5, 6).contains(action)) return;
		for (Map<String, Object> f : s.rows("feedbacks"))
			if (ApiServer.num(f.get("UserId")) == user && ApiServer.num(f.get("TrackId")) == track && ApiServer.num(f.get("Action")) == action) return;
		s.rows("feedbacks").add(ApiServer.map("UserId", user, "TrackId", track, "Action", action));
	}

	/** The songs user id listened to (actions 2, 5), shared (6) or threw away (1). */
	private Set<Integer> songs(int id, int... actions) {
		Set<Integer> out = new LinkedHashSet<>();
		for (Map<String, Object> f : s.rows("feedbacks"))
			for (int a : actions) if (ApiServer.num(f.get("UserId")) == id && ApiServer.num(f.get("Action")) == a) out.add(ApiServer.num(f.get("TrackId")));
		return out;
	}

	/** The songs of the radios that user u favours. */
	@SuppressWarnings("unchecked")
	private Set<Integer> favoured(Map<String, Object> u) {
		Set<Integer> out = new LinkedHashSet<>();
		for (Object id : (List<Object>) u.getOrDefault("FavorRadios", List.of())) {
			Map<String, Object> x = s.radio(ApiServer.num(id));
			if (x != null) for (Map<String, Object> t : (List<Map<String, Object>>) x.get("Songs")) out.add(ApiServer.num(t.get("TrackId")));
		}
		return out;
	}

	private static <T> Set<T> both(Set<T> a, Set<T> b) {
		Set<T> out = new LinkedHashSet<>(a);
		out.retainAll(b);
		return out;
	}

	/** queryFriends (和我有缘): the users who have most in common with the asker, with a star for each thing (5 at most). */
	private Object friends(ApiServer.Req r) {
		Map<String, Object> me = s.me(r);
		if (me == null) return ApiServer.error(-33, "请重新登录");
		int my = ApiServer.num(me.get("UserId"));
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> x : s.users) {
			int id = ApiServer.num(x.get("UserId"));
			if (id == my) continue;
			Set<Integer> liked = both(favoured(me), favoured(x)), heard = both(songs(my, 2, 5), songs(id, 2, 5)), told = both(songs(my, 6), songs(id, 6));
			List<String> why = new ArrayList<>();
			for (Set<Integer> l : List.of(liked, heard, told))
				if (!l.isEmpty()) why.add((l == liked ? "都收藏了《" : l == heard ? "都听过《" : "都分享过《") + s.track(l.iterator().next()).get("Title") + "》");
			for (String i : shared(me, x)) why.add("都喜欢" + i);
			if (year(me) > 0 && year(me) == year(x)) why.add("同龄");
			if (!"".equals(me.getOrDefault("City", "")) && me.get("City").equals(x.get("City"))) why.add("同在" + me.get("City"));
			int score = liked.size() + heard.size() + told.size() + why.size() - (liked.isEmpty() ? 0 : 1) - (heard.isEmpty() ? 0 : 1) - (told.isEmpty() ? 0 : 1);
			if (score == 0) continue;
			Map<String, Object> m = s.publicUser(x);
			m.putAll(ApiServer.map("isOnline", "1", "Score", score, "Star", Math.min(5, score), "Title", why.get(0),
					"Distance", distance(s, me, x), "PropImg", ""));
			found.add(m);
		}
		found.sort(Comparator.comparingInt(m -> -ApiServer.num(m.get("Score"))));
		return ApiServer.map("Friends", ApiServer.page(found, r.i("Page", 1), r.i("PageSize", 20)));
	}

	/** queryFriendDetail: how many songs the asker and TargetUserId both favour, listened to, shared and threw away. */
	private Object detail(ApiServer.Req r) {
		Map<String, Object> me = s.me(r), x = s.user(r.i("TargetUserId", -1));
		if (me == null || x == null) return ApiServer.error(-2, "用户不存在");
		int a = ApiServer.num(me.get("UserId")), b = ApiServer.num(x.get("UserId"));
		return ApiServer.map("LikeSize", both(favoured(me), favoured(x)).size(), "ListenedSize", both(songs(a, 2, 5), songs(b, 2, 5)).size(),
				"SharedSize", both(songs(a, 6), songs(b, 6)).size(), "DislikeSize", both(songs(a, 1), songs(b, 1)).size(), "Distance", distance(s, me, x));
	}

	// ---- 碰一碰 ----

	/** Whether two bump requests came from two users close in time and place (by position, else by Wi-Fi or cell). */
	private boolean close(Map<String, Object> a, Map<String, Object> b) {
		if (a.get("UserId").equals(b.get("UserId")) || Math.abs((long) a.get("Time") - (long) b.get("Time")) > BUMP_TIME) return false;
		int d = distance(s, s.user(ApiServer.num(a.get("UserId"))), s.user(ApiServer.num(b.get("UserId"))));
		if (known(d)) return d <= BUMP_PLACE;
		return !"".equals(a.get("Wifi")) && a.get("Wifi").equals(b.get("Wifi")) || !"0".equals(a.get("Cell")) && a.get("Cell").equals(b.get("Cell"));
	}

	/** The other phones' bumps close to b, the latest of each phone. */
	private List<Map<String, Object>> pairs(Map<String, Object> b) {
		Map<Object, Map<String, Object>> out = new LinkedHashMap<>();
		for (Map<String, Object> x : bumps) if (close(b, x)) out.put(x.get("UserId"), x);
		return new ArrayList<>(out.values());
	}

	/** bumpReq: the asker's bump; answered with the other phones' bumps close to it, waiting up to BUMP_WAIT for one. */
	private Object bump(ApiServer.Req r) {
		Map<String, Object> me = s.me(r);
		if (me == null) return ApiServer.error(-33, "请重新登录");
		locate(r);
		long now = System.currentTimeMillis();
		bumps.removeIf(x -> now - (long) x.get("Time") > BUMP_KEEP);
		Map<String, Object> b = ApiServer.map("BumpId", ++nextBump, "UserId", me.get("UserId"), "Time", now, "Cell", r.p("cellId", "0"), "Wifi", r.p("wifiApMac", ""), "RadioId", r.i("radioId", 0),
				"MusicId", r.i("musicId", 0), "MusicName", r.p("musicName", ""), "Singer", r.p("singer", ""));
		bumps.add(b);
		synchronized (s) { // the stand-in answers under its lock: waiting lets the other phone's request in
			s.notifyAll();
			try {
				for (long end = now + BUMP_WAIT; pairs(b).isEmpty() && System.currentTimeMillis() < end; ) s.wait(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		List<Map<String, Object>> found = pairs(b);
		if (found.isEmpty()) return ApiServer.error(-10, "没有找到和你一起碰的人");
		b.put("Pairs", found);
		List<Object> cand = new ArrayList<>();
		for (Map<String, Object> x : found) {
			Map<String, Object> u = s.user(ApiServer.num(x.get("UserId")));
			cand.add(ApiServer.map("bumpId", x.get("BumpId"), "phone", u.getOrDefault("UserPhoneNum", ""), "nick", u.get("NickName"),
					"userId", u.get("UserId"), "musicId", x.get("MusicId"), "musicName", x.get("MusicName"), "singer", x.get("Singer"),
					"headPortrait", u.get("HeadPortrait"), "distance", distance(s, me, u), "sex", u.get("Sex"), "radioId", x.get("RadioId")));
		}
		return ApiServer.map("bumpId", b.get("BumpId"), "cand", cand);
	}

	/** bumpFb: the asker's choice among the phones of its bump (op 1: took that phone's song), told to each chosen phone as a message. */
	@SuppressWarnings("unchecked")
	private Object bumpFeedback(ApiServer.Req r) {
		Map<String, Object> me = s.me(r), b = null;
		if (me == null) return ApiServer.error(-33, "请重新登录");
		for (Map<String, Object> x : bumps) if (ApiServer.num(x.get("BumpId")) == r.i("bumpId", -1) && x.get("UserId").equals(me.get("UserId"))) b = x;
		if (b == null || !b.containsKey("Pairs")) return ApiServer.error(-2, "碰一碰已过期");
		for (int i = 0; r.q.containsKey("peerBId" + i); i++)
			for (Map<String, Object> x : (List<Map<String, Object>>) b.get("Pairs"))
				if (ApiServer.num(x.get("BumpId")) == r.i("peerBId" + i, -1) && r.i("op" + i, 0) == 1)
					FriendsCommands.message(s, me, ApiServer.num(x.get("UserId")), 0, 0, me.get("NickName") + "碰一碰收下了你的《" + x.get("MusicName") + "》", "");
		return ApiServer.map("Result", 0);
	}
}
