// Stand-in commands of the prop shop: the catalogue with the asker's state of each prop (QueryProps),
// buying a prop with coins or exchanging it for gifts received (PropBuy), putting one on (PropApply)
// and one prop's name and image (QueryPropInfo). The catalogue is "props" in the store, the props
// users hold "userProps" (UseState 1 in use, 2 spare, -1 expired; ValidTime yyyy-MM-dd); a user's
// sign-in and profile answers carry the prop in use (PropId, PropImg).
package com.lanvaro.standin;

import java.time.LocalDate;
import java.util.*;
import java.util.function.Function;

class PropCommands {
	private final ApiServer s;
	private final List<Map<String, Object>> props, owned;

	private PropCommands(ApiServer s) {
		this.s = s;
		props = s.rows("props");
		owned = s.rows("userProps");
	}

	@SuppressWarnings("unchecked")
	static void register(ApiServer s) {
		PropCommands c = new PropCommands(s);
		s.cmds.put("QueryProps", c::shop);
		s.cmds.put("PropBuy", c::buy);
		s.cmds.put("PropApply", c::apply);
		s.cmds.put("QueryPropInfo", r -> {
			Map<String, Object> p = c.prop(r.p("PropId", ""));
			return p == null ? ApiServer.error(-2, "道具不存在") : ApiServer.map("PropId", p.get("PropId"), "PropImg", p.get("PropImg"), "PropName", p.get("PropName"));
		});
		for (String cmd : new String[] {"Login", "LoginForThirdParty", "UserNameLogin", "queryUserInfo"}) {
			Function<ApiServer.Req, Object> h = s.cmds.get(cmd);
			s.cmds.put(cmd, r -> {
				Object o = h.apply(r);
				Map<String, Object> in = o instanceof Map && ((Map<String, Object>) o).containsKey("UserId")
						? c.inUse(ApiServer.num(((Map<String, Object>) o).get("UserId"))) : null;
				if (in != null) ((Map<String, Object>) o).putAll(ApiServer.map("PropId", in.get("PropId"), "PropImg", c.prop(String.valueOf(in.get("PropId"))).get("PropImg")));
				return o;
			});
		}
	}

	Map<String, Object> prop(String id) {
		for (Map<String, Object> p : props) if (String.valueOf(p.get("PropId")).equals(id)) return p;
		return null;
	}

	Map<String, Object> held(int uid, String id) {
		for (Map<String, Object> o : owned) if (ApiServer.num(o.get("UserId")) == uid && String.valueOf(o.get("PropId")).equals(id)) return o;
		return null;
	}

	Map<String, Object> inUse(int uid) {
		for (Map<String, Object> o : owned) if (ApiServer.num(o.get("UserId")) == uid && "1".equals(o.get("UseState"))) return o;
		return null;
	}

	/** The catalogue as the asker sees it: UseState 0 and the period for a prop not held, else the held prop's state and end. */
	Object shop(ApiServer.Req r) {
		Map<String, Object> u = s.me(r);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> p : props) {
			Map<String, Object> m = new LinkedHashMap<>(p), o = u == null ? null : held(ApiServer.num(u.get("UserId")), String.valueOf(p.get("PropId")));
			m.put("UseState", o == null ? "0" : o.get("UseState"));
			m.put("ValidTime", o == null ? p.get("ValidPeriod") + "天" : o.get("ValidTime"));
			out.add(m);
		}
		return ApiServer.map("List", out);
	}

	/** Action 1 buys with coins (PayChannel 1 or 2), 2 exchanges gifts received (PayChannel 1 or 3); a prop held is renewed. */
	Object buy(ApiServer.Req r) {
		Map<String, Object> u = s.me(r), p = prop(r.p("PropId", ""));
		if (u == null) return ApiServer.error(-33, "请重新登录");
		if (p == null) return ApiServer.error(-2, "道具不存在");
		int uid = ApiServer.num(u.get("UserId")), action = r.i("Action", 1);
		String pay = String.valueOf(p.get("PayChannel"));
		if (!pay.equals("1") && !pay.equals(action == 1 ? "2" : "3")) return ApiServer.error(-15, action == 1 ? "该道具不能购买" : "该道具不能兑换");
		if (action == 1) {
			int price = ApiServer.num(p.get("Price"));
			if (ApiServer.num(u.get("UserScore")) < price) return ApiServer.error(-11, "嗨币不足");
			u.put("UserScore", ApiServer.num(u.get("UserScore")) - price);
			ProfileCommands.coins(s, uid, "购买道具：" + p.get("PropName"), "-" + price + " 嗨币", "prop");
		} else {
			Map<String, Object> need = FamilyGiftCommands.cast(((List<?>) p.get("Conversion")).get(0));
			List<Map<String, Object>> got = new ArrayList<>();
			for (Map<String, Object> x : s.rows("giftRecords"))
				if (ApiServer.num(x.get("To")) == uid && ApiServer.num(x.get("GiftId")) == ApiServer.num(need.get("GiftId"))) got.add(x);
			if (got.size() < ApiServer.num(need.get("Count"))) return ApiServer.error(-16, "礼物不够，不能兑换");
			s.rows("giftRecords").removeAll(got.subList(0, ApiServer.num(need.get("Count"))));
		}
		Map<String, Object> o = held(uid, String.valueOf(p.get("PropId")));
		LocalDate from = LocalDate.now();
		if (o == null) { // a new prop starts as an expired one renewed
			o = ApiServer.map("UserId", uid, "PropId", p.get("PropId"), "GiveFlag", "0", "UseState", "-1");
			owned.add(o);
		} else if (LocalDate.parse(String.valueOf(o.get("ValidTime"))).isAfter(from)) {
			from = LocalDate.parse(String.valueOf(o.get("ValidTime")));
		}
		if ("-1".equals(o.get("UseState"))) o.put("UseState", inUse(uid) == null ? "1" : "2");
		o.put("ValidTime", from.plusDays(ApiServer.num(p.get("ValidPeriod"))).toString());
		p.put("BuyTimes", String.valueOf(ApiServer.num(p.get("BuyTimes")) + 1));
		return ApiServer.map("Result", 0, "UserScore", String.valueOf(u.get("UserScore")), "ValidTime", o.get("ValidTime"));
	}

	/** Puts on a prop the user holds; the one in use before becomes spare. */
	Object apply(ApiServer.Req r) {
		Map<String, Object> u = s.me(r);
		if (u == null) return ApiServer.error(-33, "请重新登录");
		int uid = ApiServer.num(u.get("UserId"));
		Map<String, Object> o = held(uid, r.p("PropId", "")), before = inUse(uid);
		if (o == null) return ApiServer.error(-12, "你没有这个道具");
		if ("-1".equals(o.get("UseState"))) return ApiServer.error(-14, "道具已过期，续期后才能使用");
		if (before != null) before.put("UseState", "2");
		o.put("UseState", "1");
		return ApiServer.map("Result", 0);
	}
}
