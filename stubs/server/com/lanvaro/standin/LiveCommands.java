// Commands of the API server stand-in for live shows. It starts the live server stand-in
// (LiveServer) beside the API stand-in; RequestLive gives its address with the show's limits from
// data.json "live" (a DJ starts on the own radio, a listener joins a show that its DJ holds there,
// with the show's password if it has one), and a radio reads as live while its show is held. A gift
// sent in a show is paid from the store: the sender's coins, the gift's award to the DJ, both in the
// 嗨币 ledger; a flower is one of the sender's flowers, given to the show's radio.
package com.lanvaro.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.*;
import java.util.function.Function;

public class LiveCommands {
	/** The live server stand-in that the API stand-in s gives the app. */
	public static LiveServer liveServer(ApiServer s) { return s.live; }

	@SuppressWarnings("unchecked")
	static void register(ApiServer s) {
		Map<String, Object> cfg = (Map<String, Object>) s.data.get("live");
		List<Object> ids = (List<Object>) cfg.get("RockGifts");
		short[] gifts = new short[ids.size()];
		for (int k = 0; k < gifts.length; k++) gifts[k] = (short) ApiServer.num(ids.get(k));
		String img = "http://127.0.0.1:" + s.getPort() + "/img/";
		LiveServer live;
		try {
			live = LiveServer.start(Integer.getInteger("live.port", 0), s, img, gifts); // a fixed port lets LivePeer join a run
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.live = live;
		live.radioInfo = id -> {
			Map<String, Object> x = s.radio(id);
			return new String[] {x == null ? "" : String.valueOf(x.get("Title")), img + "r" + id + ".png"};
		};
		live.payGift = (u, gift) -> {
			Map<String, Object> from = s.user(u.userId);
			if (gift == 0) { // a flower: one of the sender's, to the show's radio as TopdownPRadio gives it
				Map<String, Object> x = s.radio(u.show.radioId);
				if (from == null || x == null || ApiServer.num(from.get("Flowers")) <= 0) return false;
				RadioCommands.giveFlower(s, from, x, 0);
				return true;
			}
			Map<String, Object> g = FamilyGiftCommands.gift(s, gift);
			if (from == null || g == null || ApiServer.num(from.get("UserScore")) < ApiServer.num(g.get("Price"))) return false;
			FamilyGiftCommands.pay(s, from, s.user(u.show.dj.userId), g, "直播");
			return true;
		};
		Map<Integer, String> passwords = new HashMap<>();
		s.cmds.put("RequestLive", r -> requestLive(s, live, cfg, passwords, r));
		for (String c : new String[] {"QueryPRadioInfo", "queryRadioDetailInfo"}) {
			Function<ApiServer.Req, Object> info = s.cmds.get(c);
			s.cmds.put(c, r -> {
				Object o = info.apply(r);
				int id = r.i("RadioId", -1);
				synchronized (live) {
					if (o instanceof Map && live.shows.containsKey(id)) ((Map<String, Object>) o).put("IsLive", passwords.containsKey(id) ? 2 : 1);
				}
				return o;
			});
		}
	}

	/** Type 1: the DJ starts (or sets the password, type 4); type 2: a listener joins. */
	private static Object requestLive(ApiServer s, LiveServer live, Map<String, Object> cfg,
			Map<Integer, String> passwords, ApiServer.Req r) {
		Map<String, Object> me = s.me(r), radio = s.radio(r.i("RadioId", -1));
		if (me == null) return ApiServer.error(-33, "请重新登录");
		if (radio == null) return ApiServer.error(-2, "电台不存在");
		int id = ApiServer.num(radio.get("RadioId")), type = r.i("Type", 2);
		String pwd = r.p("LivePwd", "");
		LiveServer.Show show;
		synchronized (live) { show = live.shows.get(id); }
		if (type == 1 || type == 4) {
			if (ApiServer.num(radio.get("Creator")) != ApiServer.num(me.get("UserId"))) return ApiServer.error(-1, "只有主播才能发起直播");
			if (pwd.isEmpty()) passwords.remove(id);
			else passwords.put(id, pwd);
		} else if (show == null) {
			return ApiServer.error(-113, "直播已经结束了");
		} else if (passwords.containsKey(id) && !passwords.get(id).equals(pwd)) {
			return ApiServer.error(-114, pwd.isEmpty() ? "请输入直播密码" : "直播密码不对");
		}
		Map<String, Object> m = ApiServer.map("LiveId", String.valueOf(id), "LiveIp", live.getHost(), "LivePort", String.valueOf(live.getPort()),
				"LinePort", "0", "RkHis", show == null ? 0 : show.best, "RkWeek", show == null ? 0 : show.best);
		m.putAll(cfg);
		m.remove("RockGifts");
		if (type == 4) m.put("Desc", "修改密码成功");
		return m;
	}
}
