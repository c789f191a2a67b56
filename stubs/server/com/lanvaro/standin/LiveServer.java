// Stand-in for the app's live server: a small UDP server (plain JDK) that holds the live shows and
// their users in memory. It reads the frames live/LiveClient sends (command, sequence, live id,
// body) and answers with the frames live/MsgDecoder reads: a DJ opens a show and ends it by leaving,
// users enter, talk and leave, the DJ's audio and the title of the song playing go to the others
// (and the song to those who enter), the DJ's shake game (rock) is scored from the users' reports, and
// two shows shake against each other in a PK: one DJ challenges, the other accepts, both pick
// players, and the side whose players shook more wins when the PK's time is up; a DJ may also offer
// a PK to any show, which another DJ takes up; a show that ends ends its PK, the other side winning.
// Votes, rock gift packs and PK bets are in LiveGames. Packets and timer tasks are handled under the
// lock of the API stand-in (whose store the hooks below reach), then under this server's.
package com.lanvaro.standin;

import java.io.IOException;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

public class LiveServer {
	static final int ROCK_PERIOD = 2, ROCK_SECS = 60, ROCK_TIMES = 5;

	/** A user in a show; score is the user's beats in the current rock. */
	public static class User {
		public short liveId;
		public int userId, score, best;
		public String nick, head;
		public final long joined = System.currentTimeMillis();
		byte flag, proto;
		short prop;
		SocketAddress addr;
		Show show;
	}

	/**
	 * A show: its radio, DJ and users, the DJ's song (songId, song: its title); rockStart is ms after
	 * open, -1 off. In a PK, opp is the other show, players the users picked to shake, pkStart ms after open.
	 */
	public static class Show {
		public int radioId, rocks, best, rockStart = -1, pkScore, pkId, songId;
		public String song;
		public Show opp;
		public Set<Short> players;
		int ledou, pkNum, pkStart = -1;
		boolean broadcast;
		public User dj;
		public final Map<Short, User> users = new LinkedHashMap<>();
		long open = System.currentTimeMillis();
	}

	public final Map<Integer, Show> shows = new HashMap<>();
	/** A PK's length in seconds after its 5 s countdown. */
	public int pkSecs = 60;
	/** A radio's title and image, for the PK's opponent; the API stand-in tells them. */
	public Function<Integer, String[]> radioInfo = id -> new String[] {"", ""};
	/** Takes a gift's price (gift 0: a flower) from the user who sends it in a show; false when too few. The API stand-in tells. */
	public BiPredicate<User, Short> payGift = (u, gift) -> true;
	/** A user's score when a rock ends (a user who shook); the API stand-in records it. */
	public Consumer<User> rocked = u -> {};
	/** Votes, rock gift packs, PK bets and the PKs' record. */
	public final LiveGames games = new LiveGames(this);
	private final Timer timer = new Timer(true);
	private final Map<Short, User> byId = new HashMap<>();
	private final DatagramSocket socket;
	/** The API stand-in's lock, taken before this server's. */
	private final Object store;
	final String giftBase;
	final short[] gifts;
	private short nextId;
	private byte seq;
	private int world, pkIds;

	private LiveServer(int port, Object store, String giftBase, short[] gifts) throws IOException {
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		this.store = store;
		this.giftBase = giftBase;
		this.gifts = gifts;
		Thread t = new Thread(this::receive, "live-standin");
		t.setDaemon(true);
		t.start();
	}

	/** Starts on the port (0: a free one) under the API stand-in's lock store; rock gifts' images are giftBase + "rg" + id + ".png". */
	public static LiveServer start(int port, Object store, String giftBase, short... gifts) throws IOException {
		return new LiveServer(port, store, giftBase, gifts);
	}

	public int getPort() { return socket.getLocalPort(); }

	public String getHost() { return socket.getLocalAddress().getHostAddress(); }

	public void stop() {
		socket.close();
		timer.cancel();
	}

	private void receive() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				synchronized (store) {
					synchronized (this) { handle(ByteBuffer.wrap(buf, 0, p.getLength()), p.getSocketAddress()); }
				}
			} catch (Exception e) {
				if (!socket.isClosed()) System.err.println("[live-standin] " + e);
			}
		}
	}

	private void handle(ByteBuffer in, SocketAddress from) throws IOException {
		int cmd = in.get();
		if (cmd == 2) { // the DJ's audio goes to the audience without the sender's live id
			User dj = byId.get(in.getShort());
			if (dj != null && dj == dj.show.dj) for (User u : others(dj)) send(new F(2).bytes(in.duplicate()), u);
			return;
		}
		if (cmd <= 0 || cmd == 4 || cmd == 9) return; // answers to our requests, packet resend asks
		int sq = in.get();
		if (cmd == 1) { start(in, sq, from); return; }
		User u = byId.get(in.getShort());
		if (u == null) {
			if (cmd == 7) send(new F(-7, sq).b(1).s(0), from); // unknown: the client starts again
			return;
		}
		u.addr = from;
		Show sh = u.show;
		switch (cmd) {
		case 3: // text: relayed to the others
			String text = str(in);
			send(new F(-3, sq), u);
			for (User o : others(u)) send(new F(3, next()).s(u.liveId).s(secs(sh)).str(text), o);
			break;
		case 5: // attend: the seated audience back, the newcomer to the others
			send(sits(new F(-5, sq), sh), u);
			for (User o : others(u)) {
				F f = new F(5, next()).s(u.liveId).i(u.userId).b(u.flag & 0x79).s(audience(sh));
				if ((u.flag & 8) != 0) f.s(u.prop);
				f.str(u.nick).str(u.head);
				if (u.prop >= 1001) f.str("");
				send(f.s(u.best).s(u.best).b(u.proto), o);
			}
			break;
		case 6: // leave: the DJ's leave ends the show
			send(new F(-6, sq).b(0), u);
			leave(u);
			break;
		case 7:
			send(new F(-7, sq).b(0).s(audience(sh)), u);
			break;
		case 8: // the DJ's song: kept for those who enter, passed to the others
			int songId = in.getInt();
			String song = str(in);
			send(new F(-8, sq), u);
			if (u != sh.dj) break;
			sh.songId = songId;
			sh.song = song;
			for (User o : others(u)) send(new F(8, next()).i(songId).str(song), o);
			break;
		case 10: // a flower (type 1) or gift (2): the sender answered and told the result, the others given it once paid
			int kind = in.get();
			short gift = kind == 1 ? 0 : in.getShort();
			send(new F(-10, sq), u);
			if (kind != 1 && kind != 2) break;
			boolean paid = payGift.test(u, gift);
			send(flowerOrGift(new F(12, next()).b(paid ? 0 : -1), kind, gift), u);
			if (paid) for (User o : others(u)) send(flowerOrGift(new F(10, next()).s(u.liveId), kind, gift), o);
			break;
		case 13: // query: type 2 the seated audience, type 3 one user (live id 0: not here)
			int type = in.get();
			if (type == 2) {
				send(sits(new F(-13, sq).b(2), sh), u);
			} else if (type == 3) {
				User o = sh.users.get(in.getShort());
				if (o == null) o = new User();
				send(user(new F(-13, sq).b(3), o).s(o.best).s(o.best).b(o.proto), u);
			}
			break;
		case 14: // the DJ starts a rock
			if (u != sh.dj) break;
			if (sh.rockStart >= 0 || sh.rocks >= ROCK_TIMES) {
				send(new F(-14, sq).b(sh.rocks >= ROCK_TIMES ? -1 : -3).b(0).s(0).b(0).s(0).s(0).b(0).i(0).b(0).s(0).s(0).b(0), u);
				break;
			}
			sh.rocks++;
			sh.rockStart = (int) (System.currentTimeMillis() - sh.open);
			for (User o : sh.users.values()) o.score = 0;
			send(gifts(new F(-14, sq).b(0).b(ROCK_PERIOD).s(ROCK_SECS).b(ROCK_TIMES).s(sh.best).s(sh.best).b(0).i(sh.rockStart))
					.s(0).s(world).b(sh.rocks), u);
			for (User o : others(u))
				send(gifts(new F(14, next()).b(ROCK_PERIOD).s(ROCK_SECS).b(ROCK_TIMES).s(sh.best).s(sh.best).b(0).i(sh.rockStart))
						.s(world), o);
			break;
		case 15: // a rock report: beats per second, scored while the rock is on
			if (sh.rockStart < 0) {
				send(new F(0, sq).b(-3).b(15).str("摇起来已经结束了"), u);
				break;
			}
			in.get();
			u.score += in.get() & 0xFF;
			List<User> rank = rank(sh);
			int total = total(sh), at = rank.indexOf(u);
			send(new F(-15, sq).b(Math.min(7, total / 100) | records(sh, total) << 5).s(total).s(id(rank, 0)).s(id(rank, 1))
					.s(id(rank, 2)).s(at + 1).b(0).b(0).s(audience(sh)).s(u.score)
					.s(at > 0 ? rank.get(at - 1).score - u.score : 0).s(at >= 0 && at + 1 < rank.size() ? u.score - rank.get(at + 1).score : 0), u);
			break;
		case 16: // the DJ ends the rock: ranks, flowers and experience to everyone
			if (u != sh.dj || sh.rockStart < 0) break;
			send(new F(-16, sq), u);
			endRock(sh);
			break;
		case 22: // PK: 7 a DJ challenges the radio's show, 2 its DJ accepts, 5 each DJ's players
			int act = in.get(), state = -1;
			Show o = shows.get(in.getInt());
			short ledou = in.getShort(), num = in.getShort();
			in.position(in.position() + 12);
			if (u != sh.dj) {
			} else if (act == 1 && sh.opp == null) { // a PK offered to any show: QueryRockPK lists it
				state = 0;
				sh.broadcast = true;
				sh.ledou = ledou;
				sh.pkNum = num;
			} else if (act == 7 && o != null && o != sh && o.opp == null && sh.opp == null) {
				state = 0;
				pair(sh, o, ledou, num);
				send(pk(7, o, o.dj, false), o.dj);
			} else if (act == 2 && o != null && (sh.opp == o && sh.pkStart < 0 || o.broadcast && o.opp == null && sh.opp == null && o != sh)) {
				state = 0;
				if (sh.opp == null) pair(o, sh, o.ledou, o.pkNum); // taking up an offered PK: the offer's stake and players
				sh.broadcast = o.broadcast = false;
				for (Show x : List.of(sh, o)) for (User p : x.users.values()) send(pk(3, x, p, false), p);
			} else if (act == 5 && sh.opp != null && sh.pkStart < 0) {
				state = 0;
				sh.players = new HashSet<>();
				for (int n = in.getShort(); n > 0; n--) sh.players.add(in.getShort());
				if (sh.opp.players != null) startPk(sh);
			}
			send(new F(-22, sq).i(sh.pkId).i(0).i(0).b(state).b(act).str(state < 0 ? "现在不能PK" : ""), u);
			break;
		case 25: // a PK report: a player's beats count for the side
			if (sh.opp == null || sh.pkStart < 0) {
				send(new F(0, sq).b(-3).b(25).str("PK已经结束了"), u);
				break;
			}
			in.get();
			if (sh.players.contains(u.liveId)) {
				int beats = in.get() & 0xFF;
				u.score += beats;
				sh.pkScore += beats;
			}
			List<User> ours = rank(sh), theirs = rank(sh.opp);
			F r = new F(-25, sq).s(sh.pkScore).s(sh.opp.pkScore);
			for (int k = 0; k < 6; k++) r.s(id(k < 3 ? ours : theirs, k % 3));
			for (int k = 0; k < 3; k++) r.str(k < theirs.size() ? theirs.get(k).head : "");
			for (int k = 0; k < 3; k++) r.str(k < theirs.size() ? theirs.get(k).nick : "");
			int left = pkSecs - (int) ((System.currentTimeMillis() - sh.open - sh.pkStart) / 1000 - 5);
			send(r.s(u.score).s(ours.indexOf(u) + 1).b(0).s(Math.max(0, Math.min(pkSecs, left))).b(0), u);
			break;
		case 24: // rock gift packs, PK bets and votes: LiveGames
		case 26:
		case 28:
			games.handle(cmd, sq, in, u);
			break;
		}
	}

	private void start(ByteBuffer in, int sq, SocketAddress from) throws IOException {
		int userId = in.getInt(), djUserId = in.getInt(), radioId = in.getInt(), flag = in.get();
		byte proto = in.get();
		String nick = str(in), head = str(in);
		if (userId == djUserId) in.getInt(); // audience and time limits
		Show sh = shows.get(radioId);
		if (sh == null && userId == djUserId) {
			sh = new Show();
			sh.radioId = radioId;
			shows.put(radioId, sh);
		}
		if (sh == null) { // no such show: refused
			send(new F(-1, sq).b(-1).s(0).s(0).i(0).s(0).i(0).str("").b(0).b(0), from);
			return;
		}
		User u = null;
		for (User o : sh.users.values()) if (o.userId == userId) u = o;
		if (u == null) {
			u = new User();
			u.liveId = ++nextId == 0 ? ++nextId : nextId;
			u.show = sh;
			sh.users.put(u.liveId, u);
			byId.put(u.liveId, u);
		}
		u.userId = userId;
		u.nick = nick;
		u.head = head;
		u.flag = (byte) ((flag >> 2 & 1) | (flag & 0x78));
		u.prop = (flag & 8) != 0 ? in.getShort() : 0;
		u.proto = proto;
		u.addr = from;
		if (userId == djUserId) sh.dj = u;
		boolean rock = sh.rockStart >= 0;
		F f = new F(-1, sq).b(rock ? 0x10 : 0).s(u.liveId).s(audience(sh)).i((int) (System.currentTimeMillis() - sh.open))
				.s(sh.dj == null ? 0 : sh.dj.liveId).i(sh.songId).str(sh.song);
		if (rock) gifts(f.b(ROCK_PERIOD).s(ROCK_SECS).s(sh.best).i(sh.rockStart).s(sh.best).s(world));
		send(f.b(0).b(0), u);
	}

	private void leave(User u) throws IOException {
		Show sh = u.show;
		if (u == sh.dj && sh.opp != null) endPk(sh, sh.opp); // the show ends: its PK, accepted or not, goes to the other
		List<User> gone = u == sh.dj ? new ArrayList<>(sh.users.values()) : List.of(u);
		for (User o : gone) {
			sh.users.remove(o.liveId);
			byId.remove(o.liveId);
			o.show = null;
		}
		if (u == sh.dj) shows.remove(sh.radioId);
		List<User> sits = sits(sh), told = u == sh.dj ? gone : new ArrayList<>(sh.users.values());
		for (User o : told) {
			if (o == u) continue;
			F f = new F(6, next()).s(u.liveId).b(sits.size());
			for (User s : sits) f.s(s.liveId);
			send(f, o);
		}
	}

	/** A PK frame for user p of show x: the opponent's radio, the PK's times, p's role. */
	private F pk(int act, Show x, User p, boolean player) {
		String[] opp = radioInfo.apply(x.opp.radioId);
		return gifts(new F(22, next()).s(x.dj.liveId).b(act).i(x.opp.radioId).s(x.ledou).s(x.pkNum).i(x.pkId).i(0).i(0).i(0)
				.i(Math.max(0, x.pkStart)).b(ROCK_PERIOD).b(player ? 1 : 2).s(p.liveId).s(act == 3 ? 30 : 0)
				.str(opp[0]).str(opp[1]).s(pkSecs).i(games.bets(x, x, 0)).i(games.bets(x, x.opp, 0)).s(games.bets(x, x, p.userId))
				.s(games.bets(x, x.opp, p.userId)));
	}

	/** Shows m (the challenger, or the one that offered) and c in a new PK of that stake and number of players. */
	private void pair(Show m, Show c, int ledou, int num) {
		m.opp = c;
		c.opp = m;
		m.pkId = c.pkId = ++pkIds;
		m.ledou = c.ledou = ledou;
		m.pkNum = c.pkNum = num;
		m.players = c.players = null;
		games.paired(m, c);
	}

	private void startPk(Show a) throws IOException {
		for (Show x : List.of(a, a.opp)) {
			x.pkScore = 0;
			x.pkStart = (int) (System.currentTimeMillis() - x.open);
			for (User p : x.users.values()) {
				p.score = 0;
				send(pk(6, x, p, x.players.contains(p.liveId)), p);
			}
		}
		int id = a.pkId;
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (store) {
					synchronized (LiveServer.this) {
						try {
							if (a.opp != null && a.pkId == id) endPk(a, a.pkScore >= a.opp.pkScore ? a : a.opp);
						} catch (Exception e) { // logged, so that the timer runs the later PKs
							System.err.println("[live-standin] " + e);
						}
					}
				}
			}
		}, (pkSecs + 5) * 1000L);
	}

	/** The PK's end with its winner, told to everyone in both shows. */
	private void endPk(Show a, Show win) throws IOException {
		Show b = a.opp, lose = win.opp;
		String[] w = radioInfo.apply(win.radioId);
		games.ended(win, lose, "《" + w[0] + "》赢得了PK");
		for (Show x : List.of(a, b)) {
			for (User p : x.users.values())
				send(new F(23, next()).s(x.dj.liveId).i(x.pkId).s(win.pkScore).s(lose.pkScore).i(win.radioId).i(lose.radioId)
						.s(games.bets(x, null, p.userId)).s(games.won(x, p.userId)).i(0).s(p.liveId).b(0).str("《" + w[0] + "》赢得了PK"), p);
			x.opp = null;
			x.players = null;
			x.pkStart = -1;
		}
	}

	private void endRock(Show sh) throws IOException {
		List<User> rank = rank(sh);
		int total = total(sh), r = records(sh, total);
		F top = new F(16, 0).b(r).s(total);
		for (int k = 0; k < 3; k++) top.s(id(rank, k)).b(k < rank.size() ? 3 - k : 0).s(k < rank.size() ? rank.get(k).score / 10 : 0);
		top.b(rank.size()).s(total / 10);
		sh.best = Math.max(sh.best, total);
		world = Math.max(world, total);
		sh.rockStart = -1;
		games.handOut(sh, rank);
		for (User o : sh.users.values()) {
			int at = rank.indexOf(o);
			o.best = Math.max(o.best, o.score);
			if (o.score > 0) rocked.accept(o);
			F f = new F(16, next());
			f.b.put(top.b.array(), 2, top.b.position() - 2);
			f.s(o.score).s(at + 1).b(at >= 0 && at < 3 ? 3 - at : 0).s(o.score / 10);
			for (int k = 0; k < 3; k++) f.s(k < rank.size() ? rank.get(k).score : 0);
			send(games.grabs(f, sh, o), o);
		}
	}

	/** Bits of a rock's result: 1 the day's best, 2 the show's record, 4 the world record broken. */
	private int records(Show sh, int total) {
		return total > sh.best ? 3 | (total > world ? 4 : 0) : 0;
	}

	/** A flower's or gift's type, the gift's id (a flower has none) and no seats changed. */
	private static F flowerOrGift(F f, int kind, short gift) { return (kind == 1 ? f.b(kind) : f.b(kind).s(gift)).b(0); }

	private F gifts(F f) {
		f.b(gifts.length);
		if (gifts.length > 0) f.str(giftBase);
		for (short g : gifts) f.s(g).str("rg" + g + ".png");
		return f;
	}

	List<User> others(User u) {
		List<User> l = new ArrayList<>(u.show.users.values());
		l.remove(u);
		return l;
	}

	/** The seated audience as the answers carry it: count, a head prefix, the users, their bests. */
	private static F sits(F f, Show sh) {
		List<User> l = sits(sh);
		f.b(l.size());
		if (!l.isEmpty()) f.str("");
		for (User o : l) user(f, o);
		for (User o : l) f.s(o.best).s(o.best).b(o.proto);
		return f;
	}

	private static F user(F f, User o) { return f.b(o.flag & 0x71).i(o.userId).s(o.prop).s(o.liveId).str(o.nick).str(o.head); }

	/** The seated audience: the first five users in the show other than the DJ. */
	private static List<User> sits(Show sh) {
		List<User> l = new ArrayList<>();
		for (User o : sh.users.values()) if (o != sh.dj && l.size() < 5) l.add(o);
		return l;
	}

	private static List<User> rank(Show sh) {
		List<User> l = new ArrayList<>();
		for (User o : sh.users.values()) if (o.score > 0) l.add(o);
		l.sort((a, b) -> b.score - a.score);
		return l;
	}

	private static int total(Show sh) {
		int t = 0;
		for (User o : sh.users.values()) t += o.score;
		return t;
	}

	private static short id(List<User> rank, int k) { return k < rank.size() ? rank.get(k).liveId : 0; }

	private static int audience(Show sh) { return sh.users.size() - (sh.dj != null && sh.users.containsKey(sh.dj.liveId) ? 1 : 0); }

	private static int secs(Show sh) { return (int) ((System.currentTimeMillis() - sh.open) / 1000); }

	int next() { return ++seq == 0 ? ++seq : seq; }

	static String str(ByteBuffer in) {
		byte[] b = new byte[in.get() & 0xFF];
		in.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	void send(F f, User u) throws IOException { send(f, u.addr); }

	private void send(F f, SocketAddress to) throws IOException {
		socket.send(new DatagramPacket(f.b.array(), f.b.position(), to));
	}

	/** A frame to send: command, then the fields as written. */
	static final class F {
		final ByteBuffer b = ByteBuffer.allocate(2048);

		F(int... head) { for (int v : head) b(v); }

		F b(int v) { b.put((byte) v); return this; }

		F s(int v) { b.putShort((short) v); return this; }

		F i(int v) { b.putInt(v); return this; }

		F str(String s) {
			byte[] x = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
			b.put((byte) (x.length > 255 ? 0 : x.length)).put(x, 0, x.length > 255 ? 0 : x.length);
			return this;
		}

		F bytes(ByteBuffer in) { b.put(in); return this; }
	}
}
