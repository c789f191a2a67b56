// Part of the live server stand-in (LiveServer): the games beside a show. A DJ's vote (the options
// go to the listeners, each votes once, the end sends the counts to everyone); rock gift packs (a
// user gives coins into a pack of one of the show's rock gifts, and when a rock ends the users who
// shook grab from the packs, the better shaker more); bets on a PK between two shows (the coins go
// to the side's pot, and the winners' bettors share both pots); and the record of the PKs that the
// API stand-in lists. Runs under the API stand-in's lock, then the LiveServer's.
package com.lanvaro.standin;

import com.lanvaro.standin.LiveServer.F;
import com.lanvaro.standin.LiveServer.Show;
import com.lanvaro.standin.LiveServer.User;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.BiPredicate;
import java.util.function.Function;

public class LiveGames {
	/** Takes coins from a user's store (gives them when negative); false when the user has too few. */
	public BiPredicate<Integer, Integer> pay = (user, coins) -> true;
	/** Records a change of a user's coins paid through pay, for the 嗨币 ledger; the API stand-in tells. */
	public Ledger ledger = (user, title, coins) -> {};
	/** A rock gift's name by its id; the API stand-in tells it. */
	public Function<Integer, String> giftName = id -> "";
	/** Every PK, oldest first. */
	public final List<Pk> pks = new ArrayList<>();
	private final LiveServer live;
	private final Map<Show, Vote> votes = new HashMap<>();
	private final Map<Show, List<Pack>> packs = new HashMap<>();
	/** What each user grabbed in the show's last rock. */
	private final Map<Show, Map<Integer, Integer>> grabbed = new HashMap<>();

	static final class Vote {
		String title;
		String[] items;
		int[] counts;
		final Set<Integer> voted = new HashSet<>();
	}

	/** A rock gift pack: the giver's coins less the fee, grabbed when a rock ends. */
	public static final class Pack {
		public int giver, giftId, score, fee, left, min, max;
		/** Who grabbed how much: {userId, coins}. */
		public final List<int[]> picks = new ArrayList<>();
	}

	/** A PK: m the show that started it (the challenger, or the one that offered it), c the other. */
	public static final class Pk {
		public int id, mRadio, cRadio, mScore, cScore, players, ledou, winner;
		public long start = System.currentTimeMillis();
		public String desc = "";
		public boolean ended;
		/** Each bettor's bets on m and on c, then the coins won. */
		public final Map<Integer, int[]> bets = new LinkedHashMap<>();
	}

	public interface Ledger { void record(int user, String title, int coins); }

	LiveGames(LiveServer live) { this.live = live; }

	/** pay, recorded in the ledger under the title when done. */
	private boolean pay(int user, int coins, String title) {
		if (!pay.test(user, coins)) return false;
		ledger.record(user, title, coins);
		return true;
	}

	void handle(int cmd, int sq, ByteBuffer in, User u) throws IOException {
		if (cmd == 28) vote(sq, in, u);
		else if (cmd == 26) bet(sq, in, u);
		else rockGift(sq, in, u);
	}

	// ---- votes ----

	private void vote(int sq, ByteBuffer in, User u) throws IOException {
		Show sh = u.show;
		Vote v = votes.get(sh);
		int act = in.get();
		String no = null;
		if (act == 1) {
			int n = in.getShort();
			if (u != sh.dj) no = "只有主播才能发起投票";
			else if (v != null) no = "上一次投票还没有结束";
			else if (n < 2 || n > 5) no = "投票要有2到5个选项";
			else {
				v = new Vote();
				v.title = u.nick + "发起了投票";
				v.items = new String[n];
				v.counts = new int[n];
				for (int k = 0; k < n; k++) v.items[k] = str16(in);
				votes.put(sh, v);
				for (User o : live.others(u)) live.send(items(new F(28, live.next()).s(u.liveId).b(1), v), o);
			}
		} else if (act == 2) {
			int k = in.getShort();
			if (v == null) no = "投票已经结束了";
			else if (!v.voted.add(u.userId)) no = "你已经投过票了";
			else if (k < 0 || k >= v.counts.length) {
				v.voted.remove(u.userId);
				no = "没有这个选项";
			} else v.counts[k]++;
		} else if (act == 3) {
			if (u != sh.dj || v == null) no = "现在没有投票";
			else {
				votes.remove(sh);
				for (User o : sh.users.values()) {
					F f = items(new F(28, live.next()).s(u.liveId).b(3), v);
					for (int c : v.counts) f.s(c);
					live.send(f.s(v.voted.size()), o);
				}
			}
		}
		F res = new F(-28, sq).b(no == null ? 0 : -1);
		live.send(no == null ? res : res.str(no), u);
	}

	private static F items(F f, Vote v) {
		f.s(v.items.length);
		str16(f, v.title);
		for (String s : v.items) str16(f, s);
		return f;
	}

	// ---- PK bets and the PKs' record ----

	void paired(Show m, Show c) {
		Pk pk = new Pk();
		pk.id = m.pkId;
		pk.mRadio = m.radioId;
		pk.cRadio = c.radioId;
		pk.players = m.pkNum;
		pk.ledou = m.ledou;
		pks.add(pk);
	}

	/** The record of show x's PK, or null. */
	public Pk pk(Show x) {
		for (Pk p : pks) if (p.id == x.pkId && (p.mRadio == x.radioId || p.cRadio == x.radioId)) return p;
		return null;
	}

	/** Coins bet in x's PK on the side's show (null: both), by the user (0: by all). */
	int bets(Show x, Show side, int userId) {
		Pk pk = pk(x);
		int n = 0;
		if (pk != null)
			for (Map.Entry<Integer, int[]> e : pk.bets.entrySet())
				if (userId == 0 || e.getKey() == userId)
					n += (side == null || side.radioId == pk.mRadio ? e.getValue()[0] : 0) + (side == null || side.radioId == pk.cRadio ? e.getValue()[1] : 0);
		return n;
	}

	/** Coins the user won in x's PK. */
	int won(Show x, int userId) {
		Pk pk = pk(x);
		int[] b = pk == null ? null : pk.bets.get(userId);
		return b == null ? 0 : b[2];
	}

	/** A bet of the user's coins on a show of the PK: the totals back, the bet to both shows. */
	private void bet(int sq, ByteBuffer in, User u) throws IOException {
		Show sh = u.show;
		int radioId = in.getInt(), bet = in.getShort();
		Pk pk = sh.opp == null ? null : pk(sh);
		String no = null;
		if (pk == null || pk.ended) no = "现在没有PK，不能押注";
		else if (bet <= 0 || radioId != pk.mRadio && radioId != pk.cRadio) no = "押注不对";
		else if (!pay(u.userId, bet, "PK押注：" + live.radioInfo.apply(radioId)[0])) no = "嗨币不足，押注失败";
		else pk.bets.computeIfAbsent(u.userId, k -> new int[3])[radioId == pk.mRadio ? 0 : 1] += bet;
		live.send(new F(-26, sq).i(bets(sh, sh, 0)).i(bets(sh, sh.opp, 0)).s(bets(sh, sh, u.userId)).s(bets(sh, sh.opp, u.userId))
				.b(no == null ? 1 : -1).str(no == null ? "" : no), u);
		if (no != null) return;
		for (Show x : List.of(sh, sh.opp))
			for (User o : x.users.values())
				live.send(new F(26, live.next()).s(u.liveId).s(bet).i(radioId).i(bets(x, x, 0)).i(bets(x, x.opp, 0)).s(o.liveId)
						.str(u.nick).str(u.head).i(u.userId), o);
	}

	/** The PK's end: the winners' bettors share both pots by their bets. */
	void ended(Show win, Show lose, String desc) {
		Pk pk = pk(win);
		if (pk == null) return;
		pk.ended = true;
		pk.winner = win.radioId;
		pk.desc = desc;
		pk.mScore = win.radioId == pk.mRadio ? win.pkScore : lose.pkScore;
		pk.cScore = win.radioId == pk.mRadio ? lose.pkScore : win.pkScore;
		int pot = bets(win, null, 0), onWin = bets(win, win, 0);
		for (Map.Entry<Integer, int[]> e : pk.bets.entrySet()) {
			int[] b = e.getValue();
			b[2] = onWin == 0 ? 0 : (win.radioId == pk.mRadio ? b[0] : b[1]) * pot / onWin;
			if (b[2] > 0) pay(e.getKey(), -b[2], "PK押注赢得：" + live.radioInfo.apply(win.radioId)[0]);
		}
	}

	// ---- rock gift packs ----

	/** The show's packs of the gift (0: of every gift), oldest first. */
	public List<Pack> packs(Show sh, int gift) {
		List<Pack> l = new ArrayList<>();
		for (Pack p : packs.getOrDefault(sh, List.of())) if (gift == 0 || p.giftId == gift) l.add(p);
		return l;
	}

	private int left(Show sh, int gift) {
		int n = 0;
		for (Pack p : packs(sh, gift)) n += p.left;
		return n;
	}

	private void rockGift(int sq, ByteBuffer in, User u) throws IOException {
		Show sh = u.show;
		int act = in.get();
		F f = new F(-24, sq).b(act);
		if (act == 1) { // the show's rock gifts with the coins their packs hold
			f.str("你派发的嗨币在下一轮摇起来结束时由摇过的人抢，摇得越多抢得越多，收10%手续费").b(live.gifts.length);
			if (live.gifts.length > 0) f.str(live.giftBase);
			for (short g : live.gifts) f.s(g).str("rg" + g + ".png").str(giftName.apply((int) g)).s(left(sh, g));
		} else if (act == 2) { // a pack given: its coins taken, the new sums to the show
			Pack p = new Pack();
			p.giver = u.userId;
			p.giftId = in.getShort();
			p.score = in.getShort() & 0xFFFF;
			p.min = in.getShort();
			p.max = in.getShort();
			String no = null;
			boolean known = false;
			for (short g : live.gifts) known |= g == p.giftId;
			if (!known) no = "没有这种礼包";
			else if (p.min <= 0 || p.min > p.max || p.max > p.score) no = "礼包的数值不对";
			else if (!pay(u.userId, p.score, "派发礼包：" + giftName.apply(p.giftId))) no = "嗨币不足，派发失败";
			live.send(no == null ? f.b(0) : f.b(-1).str(no), u);
			if (no != null) return;
			p.fee = p.score / 10;
			p.left = p.score - p.fee;
			packs.computeIfAbsent(sh, k -> new ArrayList<>()).add(p);
			for (User o : sh.users.values()) {
				F g = new F(24, live.next()).b(6).b(live.gifts.length);
				for (short x : live.gifts) g.s(left(sh, x));
				live.send(g.str(u.nick + "派发了" + giftName.apply(p.giftId) + "礼包，" + p.left + "嗨币等你来抢"), o);
			}
			return;
		} else if (act == 3 || act == 7) { // my packs; a gift's packs
			List<Pack> l = new ArrayList<>();
			int gift = act == 7 ? in.getShort() : 0;
			for (Pack p : packs(sh, gift)) if (act == 7 || p.giver == u.userId) l.add(p);
			f.b(l.size());
			for (Pack p : l) (act == 3 ? f.s(p.giftId) : f.i(p.giver)).s(p.score).s(p.fee).s(p.left);
		} else if (act == 4 || act == 5) { // the grabs of my k-th pack; of the gift's k-th pack
			List<Pack> l = new ArrayList<>();
			int gift = act == 5 ? in.getShort() : 0, k = in.getShort();
			for (Pack p : packs(sh, gift)) if (act == 5 || p.giver == u.userId) l.add(p);
			List<int[]> picks = k >= 0 && k < l.size() ? l.get(k).picks : List.of();
			f.b(picks.size());
			for (int[] x : picks) f.i(x[0]).s(x[1]);
		} else return;
		live.send(f, u);
	}

	/** A rock's end: the shakers, best first, each grab from every pack, from its max down to its min. */
	void handOut(Show sh, List<User> rank) {
		Map<Integer, Integer> got = new HashMap<>();
		grabbed.put(sh, got);
		for (Pack p : packs(sh, 0)) {
			for (int k = 0; k < rank.size() && p.left > 0; k++) {
				int n = Math.min(p.left, p.max - (p.max - p.min) * k / rank.size());
				p.left -= n;
				p.picks.add(new int[] {rank.get(k).userId, n});
				got.merge(rank.get(k).userId, n, Integer::sum);
				pay(rank.get(k).userId, -n, "抢到礼包：" + giftName.apply(p.giftId));
			}
		}
	}

	/** The end of rock frame's pack part for user o: the sums left, the best grab, o's grab. */
	F grabs(F f, Show sh, User o) {
		f.b(live.gifts.length);
		if (live.gifts.length == 0) return f;
		for (short g : live.gifts) f.s(left(sh, g));
		int best = 0, bestUser = 0;
		Map<Integer, Integer> got = grabbed.getOrDefault(sh, Map.of());
		for (Map.Entry<Integer, Integer> e : got.entrySet())
			if (e.getValue() > best) {
				best = e.getValue();
				bestUser = e.getKey();
			}
		return f.i(bestUser).s(best).s(got.getOrDefault(o.userId, 0));
	}

	private static String str16(ByteBuffer in) {
		byte[] b = new byte[Math.max(0, in.getShort())];
		in.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static void str16(F f, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		f.s(b.length).b.put(b);
	}
}
