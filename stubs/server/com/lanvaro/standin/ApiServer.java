// Stand-in for the app's API server: a small HTTP/1.1 server (plain JDK) that keeps users, radios
// and properties in memory, seeded from data.json, and answers the app's commands in the shapes
// util/JsonPaser reads. It also serves as the app's HTTP proxy (http.proxyHost/http.proxyPort):
// requests for the app's own host are answered here, any other host gets 404; nothing is forwarded.
package com.lanvaro.standin;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApiServer {
	static final String APP_HOST = "m.app-server.example";
	static final String DATA = "stubs/server/com/lanvaro/standin/data.json";

	private final ServerSocket socket;
	private final int port;
	private final String base;
	final Map<String, Object> data;
	final List<Map<String, Object>> users, radios;
	private final Map<String, Integer> sessions = new HashMap<>();
	final Map<String, Function<Req, Object>> cmds = new HashMap<>();
	LiveServer live;

	static class Req {
		Map<String, String> q = new LinkedHashMap<>(), h = new HashMap<>();
		String session, setCookie, path;
		byte[] body = new byte[0];
		String p(String k, String d) { String v = q.get(k); return v == null || v.isEmpty() ? d : v; }
		int i(String k, int d) { try { return Integer.parseInt(p(k, "")); } catch (NumberFormatException e) { return d; } }
	}

	/** A reply other than JSON: status, type, extra headers and bytes. */
	static class Resp {
		final int code;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();
		Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
	}

	@SuppressWarnings("unchecked")
	private ApiServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.port = socket.getLocalPort();
		base = "http://127.0.0.1:" + this.port + "/";
		data = (Map<String, Object>) new P(readData()).v();
		users = rows("users");
		radios = rows("radios");
		cmds.put("PropertiesQuery", this::properties);
		cmds.put("queryVersion", this::properties);
		cmds.put("/download/", this::download);
		cmds.put("Login", this::login);
		cmds.put("LoginForThirdParty", this::login);
		cmds.put("AnnounceQuery", this::adverts);
		cmds.put("GetHomeModules", this::homeModules);
		cmds.put("QueryHomePRadioList", this::homeRadios);
		cmds.put("QueryHomeUserList", this::homeUsers);
		cmds.put("QueryPRadioListByUser", this::radiosByUser);
		cmds.put("QueryPRadioInfo", this::radioInfo);
		cmds.put("queryRadioDetailInfo", this::radioInfo);
		cmds.put("queryTrackInfo", this::trackInfo);
		cmds.put("queryUserInfo", this::userInfo);
		cmds.put("SignIn", this::signIn);
		cmds.put("GetActionNum", r -> map("IMList", new ArrayList<>()));
		cmds.put("actionFeedback", r -> map("Result", "0", "IsHaveNewMessage", "false", "AddExp", 0));
		cmds.put("_report.jpg", r -> map());
		cmds.put("a.gif", r -> map());
		PlayerCommands.register(this);
		ChannelCommands.register(this);
		SearchCommands.register(this);
		FriendsCommands.register(this);
		UpDownCommands.register(this);
		FamilyGiftCommands.register(this);
		LiveCommands.register(this);
		LiveGameCommands.register(this);
		SongCommands.register(this);
		ProfileCommands.register(this);
		DynamicCommands.register(this);
		YoulinCommands.register(this);
		PictureCommands.register(this);
		AccountCommands.register(this);
		PropCommands.register(this);
		RadioCommands.register(this);
		Thread t = new Thread(this::accept, "api-standin");
		t.setDaemon(true);
		t.start();
	}

	public static ApiServer start(int port) throws IOException { return new ApiServer(port); }

	public int getPort() { return port; }

	public void stop() {
		try { socket.close(); } catch (IOException e) { }
		live.stop();
	}

	public static void main(String[] args) throws Exception {
		ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.getPort());
		Thread.currentThread().join();
	}

	private static String readData() throws IOException {
		try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
			if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8);
	}

	// ---- commands ----

	@SuppressWarnings("unchecked")
	private Object properties(Req r) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : ((Map<String, Object>) data.get("properties")).entrySet())
			m.put(e.getKey(), e.getValue() instanceof Map ? json(e.getValue()) : e.getValue());
		return m;
	}

	/** The update package of the properties' DownloadURL: an archive of the store's VersionNum, unsigned. */
	@SuppressWarnings("unchecked")
	private Object download(Req r) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			z.write(("<manifest package=\"com.lanvaro\" android:versionName=\"" + ((Map<String, Object>) data.get("properties")).get("VersionNum")
					+ "\"/>").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) { throw new UncheckedIOException(e); }
		return new Resp(200, "application/vnd.android.package-archive", b.toByteArray());
	}

	private Object login(Req r) {
		Map<String, Object> u = null;
		String third = r.p("Id", null), imsi = r.p("IMSI", "");
		for (Map<String, Object> x : users)
			if (third != null ? third.equals(x.get("ThirdPartyId")) : imsi.equals(x.get("IMSI"))) u = x;
		if (u == null && third == null)
			for (Map<String, Object> x : users)
				if ("".equals(x.get("IMSI")) && u == null) { u = x; x.put("IMSI", imsi); }
		if (u == null) {
			u = newUser(third == null ? imsi : "-");
			if (third != null) { u.put("ThirdPartyId", third); u.put("ThirdPartyType", r.p("ThirdPartyType", "0")); }
		}
		String sid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.put(sid, num(u.get("UserId")));
		r.setCookie = "JSESSIONID=" + sid + "; Path=/";
		Map<String, Object> m = publicUser(u);
		m.put("SessionId", sid);
		return m;
	}

	/** A new user with the next free id, added to the users. */
	Map<String, Object> newUser(String imsi) {
		int id = 10001;
		for (Map<String, Object> x : users) id = Math.max(id, num(x.get("UserId")) + 1);
		Map<String, Object> u = map("UserId", id, "IMSI", imsi, "NickName", "用户" + id, "Sex", "0", "HeadPortrait", "{base}img/u" + id + ".png",
				"Level", 1, "EXP", 0, "Flowers", 0, "Eggs", 0, "UserScore", 0, "VIP", 0);
		users.add(u);
		return u;
	}

	private Object adverts(Req r) {
		Map<String, Object> m = map("ans", data.get("adverts"));
		if (r.q.containsKey("LRId")) m.put("BL", data.get("blessings"));
		return m;
	}

	@SuppressWarnings("unchecked")
	private Object homeModules(Req r) {
		List<Object> rows = new ArrayList<>();
		for (Map<String, Object> h : (List<Map<String, Object>>) data.get("home")) {
			List<Object> items = new ArrayList<>();
			for (Object id : (List<Object>) h.get("Radios")) {
				Map<String, Object> x = radioJson(radio(num(id)), false, 0, 0);
				items.add(map("ImageUrl", x.get("SmallImage"), "Title", x.get("Title"), "Target", String.valueOf(data.get("playerTarget")),
						"TargetParam", json(map("RadioId", String.valueOf(id))), "Icon1", "1", "Value1", String.valueOf(x.get("Playtimes")), "VIP", "0"));
			}
			rows.add(map("Text", h.get("Text"), "Icon", String.valueOf(h.get("Icon")), "Type", String.valueOf(h.get("Type")),
					"Target", String.valueOf(h.getOrDefault("Target", 9)), "TargetParam", json(map("Type", String.valueOf(h.get("Type")))), "Content", items));
		}
		return map("ListItems", rows);
	}

	@SuppressWarnings("unchecked")
	private Object homeRadios(Req r) {
		List<Map<String, Object>> list = radios;
		for (Map<String, Object> h : (List<Map<String, Object>>) data.get("home"))
			if (String.valueOf(h.get("Type")).equals(r.p("Type", ""))) {
				list = new ArrayList<>();
				for (Object id : (List<Object>) h.get("Radios")) list.add(radio(num(id)));
			}
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> y : page(list, r.i("Page", 1), r.i("PageSize", 20))) {
			Map<String, Object> x = radioJson(y, false, 0, 0);
			out.add(map("RadioId", x.get("RadioId"), "SmallImage", x.get("SmallImage"), "BigImage", x.get("BigImage"),
					"Title", x.get("Title"), "IsOnline", 1, "IsLive", 0, "Icon1", 1, "Value1", String.valueOf(x.get("Playtimes"))));
		}
		return map("ListItems", out);
	}

	private Object homeUsers(Req r) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> u : page(users, r.i("Page", 1), r.i("PageSize", 20)))
			out.add(map("UserId", u.get("UserId"), "HeadPortrait", u.get("HeadPortrait"), "NickName", u.get("NickName"),
					"IsOnline", 1, "Icon1", 1, "Value1", u.getOrDefault("City", "")));
		return map("ListItems", out);
	}

	private Object radiosByUser(Req r) {
		List<Map<String, Object>> mine = new ArrayList<>();
		for (Map<String, Object> x : radios) if (num(x.get("Creator")) == r.i("TargetUserId", -1)) mine.add(x);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : page(mine, r.i("Page", 1), r.i("Pagesize", 50))) out.add(radioJson(x, false, 0, 0));
		return map("TotalRadioListSize", String.valueOf(mine.size()), "ListItems", out);
	}

	private Object radioInfo(Req r) {
		Map<String, Object> x = radio(r.i("RadioId", -1)), me = me(r);
		if (x == null) return error(-2, "电台不存在");
		Map<String, Object> m = radioJson(x, true, r.i("Page", 1), r.i("Pagesize", 50));
		m.put("FavorRadio", PlayerCommands.favs(this, r).contains((long) r.i("RadioId", -1)) ? 1 : 0);
		m.put("FollowDJ", me != null && follow(num(me.get("UserId")), num(x.get("Creator"))) != null ? 1 : 0);
		return m;
	}

	@SuppressWarnings("unchecked")
	private Object trackInfo(Req r) {
		for (Map<String, Object> x : radios)
			for (Map<String, Object> s : (List<Map<String, Object>>) x.get("Songs"))
				if (num(s.get("TrackId")) == r.i("TrackId", -1)) return song(x, s);
		return error(-2, "歌曲不存在");
	}

	private Object userInfo(Req r) {
		Map<String, Object> u = user(r.i("TUId", -1));
		if (u == null) return error(-2, "用户不存在");
		Map<String, Object> m = profile(r, u);
		int id = num(u.get("UserId"));
		m.putAll(map("Notices", count("actions", "UserId", id), "Comments", 0, "Radiofavors", ((List<?>) u.getOrDefault("FavorRadios", List.of())).size(),
				"IsSignIn", u.getOrDefault("IsSignIn", "0"), "GiftCount", String.valueOf(count("giftRecords", "To", id)),
				"PropCount", count("userProps", "UserId", id)));
		m.putAll(ProfileCommands.about(this, r, u));
		YoulinCommands.seen(this, r, u, m);
		return m;
	}

	private Object signIn(Req r) {
		Map<String, Object> u = me(r);
		if (u == null) return error(-33, "请重新登录");
		u.put("IsSignIn", "1");
		u.put("UserScore", num(u.get("UserScore")) + 10);
		ProfileCommands.coins(this, num(u.get("UserId")), "每日签到", "+10 嗨币", "signIn");
		return map("Result", 0, "Mend", 0);
	}

	// ---- store ----

	public Map<String, Object> user(int id) {
		for (Map<String, Object> u : users) if (num(u.get("UserId")) == id) return u;
		return null;
	}

	Map<String, Object> me(Req r) {
		Integer id = r.session == null ? null : sessions.get(r.session);
		return user(id != null ? id : r.i("UserId", -1));
	}

	Map<String, Object> radio(int id) {
		for (Map<String, Object> x : radios) if (num(x.get("RadioId")) == id) return x;
		return null;
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> rows(String k) { return (List<Map<String, Object>>) data.computeIfAbsent(k, x -> new ArrayList<>()); }

	/** How many rows of the store's list k have id in field f. */
	int count(String k, String f, int id) {
		int n = 0;
		for (Map<String, Object> x : rows(k)) if (num(x.get(f)) == id) n++;
		return n;
	}

	/** User from's follow of user to ("follows"), or null. */
	Map<String, Object> follow(int from, int to) {
		for (Map<String, Object> f : rows("follows")) if (num(f.get("From")) == from && num(f.get("To")) == to) return f;
		return null;
	}

	/** A user's public fields with the counts of radios, fans and follows, and whether the asker follows the user. */
	Map<String, Object> profile(Req r, Map<String, Object> u) {
		int id = num(u.get("UserId"));
		Map<String, Object> me = me(r), m = publicUser(u);
		m.putAll(map("PRadioCount", count("radios", "Creator", id), "FollowerCount", count("follows", "To", id),
				"FriendCount", count("follows", "From", id), "IsOnline", "1",
				"IsFollowed", me != null && follow(num(me.get("UserId")), id) != null ? "1" : "0"));
		return m;
	}

	/** The store's song of the given TrackId (the first radio's that holds it), or null. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> track(int id) {
		for (Map<String, Object> x : radios)
			for (Map<String, Object> t : (List<Map<String, Object>>) x.get("Songs"))
				if (num(t.get("TrackId")) == id) return t;
		return null;
	}

	Map<String, Object> publicUser(Map<String, Object> u) {
		Map<String, Object> m = map("UserName", "", "UserPhoneNum", "", "Interest", "", "Birthday", "", "City", "",
				"Signing", "", "HeadPortrait", "", "GId", 0, "LF", 0, "IsAdmin", 0);
		m.putAll(u);
		m.remove("IMSI");
		return m;
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> radioJson(Map<String, Object> x, boolean songs, int page, int size) {
		Map<String, Object> dj = user(num(x.get("Creator")));
		String id = String.valueOf(x.get("RadioId")), small = "{base}img/r" + id + ".png", big = "{base}img/r" + id + "b.png";
		List<Map<String, Object>> all = (List<Map<String, Object>>) x.get("Songs"), images = (List<Map<String, Object>>) x.get("Images");
		if (images == null || images.isEmpty()) images = List.of(map("SmallImage", small, "BigImage", big, "ImageState", "1"));
		small = (String) images.get(0).get("SmallImage");
		big = (String) images.get(0).get("BigImage");
		Map<String, Object> m = map("RadioId", id, "Title", x.get("Title"), "Type", "1", "SmallImage", small, "BigImage", big,
				"Image", small + "|" + big, "Creator", x.get("Creator"), "CreatorName", dj.get("NickName"),
				"CreatorImage", dj.get("HeadPortrait"), "CreatorGender", dj.get("Sex"), "CreatorLevel", dj.get("Level"),
				"Score", 0, "Top", x.getOrDefault("Top", 0), "Down", 0, "Playtimes", x.get("Playtimes"), "Favortimes", x.get("Favortimes"),
				"Updatetime", "2024-01-01 08:00:00", "Permission", x.getOrDefault("Permission", 0),
				"Playmode", x.getOrDefault("Playmode", 0), "State", 1, "CommentCount", 0,
				"Info", x.get("Info"), "Annotation", "", "MusicCount", all.size(), "ImageSize", images.size(), "IsLive", 0,
				"IsOnline", "1", "VIP", dj.get("VIP"));
		if (songs) {
			List<Object> pl = new ArrayList<>();
			for (Map<String, Object> s : page(all, page, size)) pl.add(song(x, s));
			m.putAll(map("PlayList", pl, "ImageList", images,
					"ActionCount", 0, "RadioImageLimit", 8));
		}
		return m;
	}

	Map<String, Object> song(Map<String, Object> x, Map<String, Object> s) {
		String id = String.valueOf(x.get("RadioId"));
		return map("TrackId", String.valueOf(s.get("TrackId")), "Title", s.get("Title"), "Creator", s.get("Creator"),
				"Album", x.get("Title"), "Location", "{base}song/" + s.get("TrackId") + ".mp3", "HasLRC", "0", "LRC", "",
				"AllImageUrl", "{base}img/r" + id + ".png|{base}img/r" + id + "b.png", "DownPermission", s.getOrDefault("DownPermission", 0));
	}

	static <T> List<T> page(List<T> l, int page, int size) {
		int from = Math.max(0, page - 1) * Math.max(1, size);
		return from >= l.size() ? new ArrayList<>() : l.subList(from, Math.min(l.size(), from + Math.max(1, size)));
	}

	static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

	static Map<String, Object> error(int id, String desc) { return map("exId", String.valueOf(id), "exDesc", desc); }

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static int num(Object o) { return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o)); }

	// ---- HTTP ----

	private void accept() {
		while (!socket.isClosed()) {
			try {
				Socket so = socket.accept();
				Thread t = new Thread(() -> serve(so), "api-standin-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) { }
		}
	}

	private void serve(Socket so) {
		try (Socket s = so) {
			s.setSoTimeout(20000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String[] line = readLine(in).split(" ");
			Map<String, String> hd = new HashMap<>();
			for (String h; !(h = readLine(in)).isEmpty(); ) {
				int c = h.indexOf(':');
				if (c > 0) hd.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
			}
			String target = line.length > 1 ? line[1] : "/", host = hd.getOrDefault("host", "");
			if (target.startsWith("http://")) {
				int p = target.indexOf('/', 7);
				host = target.substring(7, p < 0 ? target.length() : p);
				target = p < 0 ? "/" : target.substring(p);
			} else if (!target.startsWith("/")) host = target; // CONNECT host:port
			Req r = new Req();
			int qi = target.indexOf('?');
			String path = qi < 0 ? target : target.substring(0, qi);
			if (qi >= 0) params(target.substring(qi + 1), r.q);
			if (hd.containsKey("content-length")) {
				if ("100-continue".equalsIgnoreCase(hd.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
				r.body = in.readNBytes(Integer.parseInt(hd.get("content-length")));
				if (!hd.getOrDefault("content-type", "").startsWith("multipart/")) params(new String(r.body, StandardCharsets.UTF_8), r.q);
			}
			r.h = hd;
			r.path = path;
			String cookie = hd.getOrDefault("cookie", "");
			int ci = cookie.indexOf("JSESSIONID=");
			if (ci >= 0) r.session = cookie.substring(ci + 11).split("[;\\s]")[0];
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (name.endsWith(".do")) name = r.p("cmd", name);
			int code = 200;
			String type = "application/json; charset=utf-8";
			byte[] body;
			Map<String, String> extra = new LinkedHashMap<>();
			Function<Req, Object> h = cmds.get(name);
			if (h == null) h = cmds.get(path.substring(0, path.lastIndexOf('/') + 1)); // a handler for a whole folder
			if (!own(host)) { code = 404; body = "not found".getBytes(); type = "text/plain"; }
			else if (h != null) {
				Object o;
				synchronized (this) { o = h.apply(r); }
				if (o instanceof Resp) { Resp p = (Resp) o; code = p.code; type = p.type; body = p.body; extra = p.headers; }
				else body = json(o).getBytes(StandardCharsets.UTF_8);
			}
			else if (path.startsWith("/img/")) { body = png(name); type = "image/png"; }
			else if (name.contains(".")) { code = 404; body = "not found".getBytes(); type = "text/plain"; }
			else body = json(error(-1, "unknown command")).getBytes(StandardCharsets.UTF_8);
			System.err.println("[api-standin] " + code + " " + host + " " + name + " " + r.q);
			String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 206 ? " Partial Content" : " Not Found") + "\r\nContent-Type: " + type
					+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n"
					+ (r.setCookie != null ? "Set-Cookie: " + r.setCookie + "\r\n" : "");
			for (Map.Entry<String, String> e : extra.entrySet()) head += e.getKey() + ": " + e.getValue() + "\r\n";
			head += "\r\n";
			out.write(head.getBytes(StandardCharsets.UTF_8));
			if (!"HEAD".equals(line[0])) out.write(body);
			out.flush();
		} catch (Exception e) {
			System.err.println("[api-standin] " + e);
		}
	}

	private boolean own(String host) {
		String h = host.toLowerCase();
		return h.isEmpty() || h.equals(APP_HOST) || h.startsWith(APP_HOST + ":")
				|| h.equals("127.0.0.1:" + port) || h.equals("localhost:" + port);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) break;
			if (c != '\r') b.write(c);
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	private static void params(String s, Map<String, String> q) {
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int e = kv.indexOf('=');
			q.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
		}
	}

	private static String decode(String s) {
		try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
	}

	/** A small solid PNG, its colour picked from the file name. */
	static byte[] png(String name) throws IOException {
		int[] palette = {0x3F7FBF, 0xE0584F, 0x4FAF6A, 0xE8A33D, 0x8A5FBF, 0x3DB5B0};
		int rgb = palette[Math.abs(name.hashCode() % palette.length)], w = 64, row = 1 + w * 3;
		byte[] raw = new byte[w * row];
		for (int i = 0; i < raw.length; i++) {
			int x = i % row;
			raw[i] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(), z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw); }
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] b) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 c = new CRC32();
		c.update(t);
		c.update(b);
		d.writeInt(b.length);
		d.write(t);
		d.write(b);
		d.writeInt((int) c.getValue());
	}

	// ---- JSON ----

	String json(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				b.append(b.length() == 0 ? "{" : ",").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof List) {
			for (Object e : (List<?>) o) b.append(b.length() == 0 ? "[" : ",").append(json(e));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
		for (char c : o.toString().replace("{base}", base).toCharArray())
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		return "\"" + b + "\"";
	}

	/** Reads the seed data: objects, arrays, strings, whole and decimal numbers, true/false/null. */
	static final class P {
		private final String s;
		private int i;

		P(String s) { this.s = s; }

		private char peek() {
			while (Character.isWhitespace(s.charAt(i))) i++;
			return s.charAt(i);
		}

		private char next() { char c = peek(); i++; return c; }

		Object v() {
			char c = peek();
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				if (peek() == '}') { i++; return m; }
				do { String k = (String) v(); next(); m.put(k, v()); } while (next() == ',');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				if (peek() == ']') { i++; return l; }
				do l.add(v()); while (next() == ',');
				return l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				i++;
				for (char d; (d = s.charAt(i++)) != '"'; ) {
					if (d == '\\') {
						d = s.charAt(i++);
						d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'u' ? (char) Integer.parseInt(s.substring(i, i += 4), 16) : d;
					}
					b.append(d);
				}
				return b.toString();
			}
			int st = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			String w = s.substring(st, i);
			if (w.equals("null")) return null;
			if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
			return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : Double.valueOf(w);
		}
	}
}
