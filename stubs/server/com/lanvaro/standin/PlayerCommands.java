// Stand-in commands of the player job: adding and removing favourite radios (kept per user under
// "FavorRadios" in the store; ApiServer's radio answer marks them) and the user's list of them. The
// radios' song files are served by UpDownCommands.
package com.lanvaro.standin;

import java.util.*;

class PlayerCommands {
	@SuppressWarnings("unchecked")
	static void register(ApiServer s) {
		s.cmds.put("AddFavorPRadio", r -> fav(s, r, true));
		s.cmds.put("RemoveFavorPRadio", r -> fav(s, r, false));
		s.cmds.put("QueryFavorPRadioList", r -> {
			Map<String, Object> u = s.user(r.i("TargetUserId", -1));
			List<Object> ids = u == null ? new ArrayList<>() : (List<Object>) u.getOrDefault("FavorRadios", new ArrayList<>());
			List<Object> out = new ArrayList<>();
			for (Object id : ApiServer.page(ids, r.i("Page", 1), r.i("Pagesize", 50)))
				out.add(s.radioJson(s.radio(ApiServer.num(id)), false, 0, 0));
			return ApiServer.map("TotalRadioListSize", String.valueOf(ids.size()), "ListItems", out);
		});
	}

	@SuppressWarnings("unchecked")
	static List<Object> favs(ApiServer s, ApiServer.Req r) {
		Map<String, Object> u = s.me(r);
		if (u == null) return new ArrayList<>();
		return (List<Object>) u.computeIfAbsent("FavorRadios", k -> new ArrayList<>());
	}

	static Object fav(ApiServer s, ApiServer.Req r, boolean add) {
		Map<String, Object> x = s.radio(r.i("RadioId", -1));
		if (x == null) return ApiServer.error(-2, "电台不存在");
		if (s.me(r) == null) return ApiServer.error(-33, "请重新登录");
		List<Object> l = favs(s, r);
		Long id = (long) r.i("RadioId", -1);
		if (add == l.contains(id)) return ApiServer.error(-3, add ? "已经收藏过了" : "还没有收藏");
		if (add) l.add(id); else l.remove(id);
		x.put("Favortimes", ApiServer.num(x.get("Favortimes")) + (add ? 1 : -1));
		return ApiServer.map("Rt", 0);
	}
}
