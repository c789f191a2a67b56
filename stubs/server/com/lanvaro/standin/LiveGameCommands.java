// Commands of the API server stand-in about live shows' audiences and PKs, answered from the live
// server stand-in (LiveServer and its LiveGames): the audience of a show and one user in it by live
// id, the shows a DJ can challenge, the PKs offered to any show, and the PKs being run and ended.
// It also lets LiveGames take and give users' coins (UserScore, each change in the 嗨币 ledger) and
// name the rock gifts ("gifts").
package com.lanvaro.standin;

import com.lanvaro.standin.LiveGames.Pk;
import com.lanvaro.standin.LiveServer.Show;
import com.lanvaro.standin.LiveServer.User;

import java.text.SimpleDateFormat;
import java.util.*;

import static com.lanvaro.standin.ApiServer.map;
import static com.lanvaro.standin.ApiServer.num;

class LiveGameCommands {

	static void register(ApiServer s) {
		LiveServer live = s.live;
		live.games.pay = (id, coins) -> {
			Map<String, Object> u = s.user(id);
			if (u == null) return false;
			int have = num(u.getOrDefault("UserScore", 0));
			if (coins > have) return false;
			u.put("UserScore", have - coins);
			return true;
		};
		live.games.ledger = (id, title, coins) -> ProfileCommands.coins(s, id, title, (coins > 0 ? "-" + coins : "+" + -coins) + " 嗨币", "live");
		live.games.giftName = id -> {
			Map<String, Object> g = FamilyGiftCommands.gift(s, id);
			return g == null ? "礼包" + id : String.valueOf(g.get("GiftName"));
		};
		s.cmds.put("QueryLRadioAudiences", r -> {
			synchronized (live) {
				Show sh = live.shows.get(r.i("RadioId", -1));
				if (sh == null) return ApiServer.error(-113, "直播已经结束了");
				List<User> l = new ArrayList<>(sh.users.values());
				l.remove(sh.dj);
				List<Object> out = new ArrayList<>();
				for (User o : ApiServer.page(l, r.i("Page", 1), r.i("PageSize", 20))) {
					Map<String, Object> m = user(s, o);
					m.putAll(map("IsOnline", 1, "LiveId", String.valueOf(o.liveId),
							"JoinTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(o.joined))));
					out.add(m);
				}
				return map("List", out);
			}
		});
		s.cmds.put("QueryUserByLiveId", r -> {
			synchronized (live) {
				Show sh = live.shows.get(r.i("RadioId", -1));
				User o = sh == null ? null : sh.users.get((short) r.i("LiveId", 0));
				if (o == null) return ApiServer.error(-2, "Ta已经离开直播了");
				Map<String, Object> m = user(s, o);
				m.put("PropId", String.valueOf(o.prop));
				return m;
			}
		});
		s.cmds.put("QueryLive4P2PRockPK", r -> { // shows not in a PK with as many listeners as the players asked
			List<Object> out = new ArrayList<>();
			synchronized (live) {
				List<Show> l = new ArrayList<>();
				for (Show sh : live.shows.values())
					if (sh.radioId != r.i("RadioId", -1) && sh.opp == null && sh.users.size() - 1 >= r.i("Player", 1)) l.add(sh);
				l.sort(Comparator.comparingInt(sh -> sh.radioId));
				for (Show sh : ApiServer.page(l, r.i("Page", 1), r.i("Pagesize", 10))) {
					Map<String, Object> x = s.radioJson(s.radio(sh.radioId), false, 0, 0);
					out.add(map("RadioId", sh.radioId, "Title", x.get("Title"), "SmallImage", x.get("SmallImage"), "BigImage", x.get("BigImage"),
							"IsLive", 1, "IsOnline", 1, "Screen", "0"));
				}
			}
			return map("ListItems", out);
		});
		s.cmds.put("QueryRockPK", r -> { // the PKs offered to any show; InPK: the asker's own show offers one or is in one
			List<Object> out = new ArrayList<>();
			synchronized (live) {
				Show mine = live.shows.get(r.i("RadioId", -1));
				List<Show> l = new ArrayList<>();
				for (Show sh : live.shows.values()) if (sh.broadcast && sh.opp == null) l.add(sh);
				l.sort(Comparator.comparingInt(sh -> sh.radioId));
				for (Show sh : ApiServer.page(l, r.i("Page", 1), r.i("PageSize", 20))) {
					int won = 0, all = 0;
					for (Pk pk : live.games.pks)
						if (pk.ended && (pk.mRadio == sh.radioId || pk.cRadio == sh.radioId)) {
							all++;
							if (pk.winner == sh.radioId) won++;
						}
					out.add(map("MrId", sh.radioId, "MrTitle", s.radio(sh.radioId).get("Title"), "MrImg", "{base}img/r" + sh.radioId + ".png",
							"Flower", 0, "Ledou", sh.ledou, "PN", sh.pkNum, "MWin", (all == 0 ? 0 : won * 100 / all) + "%", "Screen", "0"));
				}
				return map("L", out, "InPK", mine != null && (mine.broadcast || mine.opp != null) ? 1 : 0);
			}
		});
		s.cmds.put("GetTopRockPKList", r -> { // newest first; an ended PK puts its winner first
			List<Object> out = new ArrayList<>();
			synchronized (live) {
				List<Pk> l = new ArrayList<>(live.games.pks);
				Collections.reverse(l);
				for (Pk pk : ApiServer.page(l, r.i("Page", 1), r.i("PageSize", 20))) {
					int[] bets = new int[2], scores = {pk.mScore, pk.cScore}, ids = {pk.mRadio, pk.cRadio};
					for (int[] b : pk.bets.values()) {
						bets[0] += b[0];
						bets[1] += b[1];
					}
					for (int k = 0; k < 2 && !pk.ended; k++) {
						Show sh = live.shows.get(ids[k]);
						scores[k] = sh != null && sh.pkId == pk.id ? sh.pkScore : 0;
					}
					int m = pk.ended && pk.winner == pk.cRadio ? 1 : 0, c = 1 - m;
					out.add(map("MrId", ids[m], "MrTitle", s.radio(ids[m]).get("Title"), "MrImg", "{base}img/r" + ids[m] + ".png",
							"MScore", scores[m], "MBet", bets[m], "CrId", ids[c], "CrTitle", s.radio(ids[c]).get("Title"),
							"CrImg", "{base}img/r" + ids[c] + ".png", "CScore", scores[c], "CBet", bets[c], "PN", pk.players,
							"ST", new SimpleDateFormat("MM-dd HH:mm").format(new Date(pk.start)), "State", pk.ended ? 100 : 1,
							"Flower", pk.ledou, "Desc", pk.desc));
				}
			}
			return map("List", out);
		});
	}

	/** A live user as the store knows the user. */
	private static Map<String, Object> user(ApiServer s, User o) {
		Map<String, Object> x = s.user(o.userId);
		return map("UserId", o.userId, "NickName", x == null ? o.nick : x.get("NickName"), "HeadPortrait", x == null ? o.head : x.get("HeadPortrait"),
				"UserSex", x == null ? "0" : x.get("Sex"), "VIP", x == null ? 0 : x.getOrDefault("VIP", 0),
				"Signing", x == null ? "" : x.getOrDefault("Signing", ""));
	}
}
