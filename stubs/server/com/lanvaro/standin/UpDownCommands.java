// Stand-in commands for uploads and downloads: serves song files under /song/ (the bytes a user
// uploaded, or a small MP3 of its own making: an ID3v2.3 tag with the song's title and singer, then
// silent MPEG-1 Layer III frames), with byte ranges; takes music uploads in blocks (UpAudio: phase 1
// checks the file and opens or resumes an upload, phase 2 takes one multipart block) and lists,
// deletes and sets the download permission of a user's uploads (seed: "uploadLimits", "uploads").
package com.lanvaro.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;

class UpDownCommands {
	static final int BLOCK = 16384;
	static final List<String> FORMATS = List.of("mp3", "wma", "aac", "m4a", "ogg", "wav", "amr", "flac");

	private final ApiServer s;
	private final List<Map<String, Object>> uploads;
	private final Map<String, Map<String, Object>> pending = new HashMap<>();
	private final Map<Integer, byte[]> files = new HashMap<>();
	private final String salt = Long.toHexString(new Random().nextLong());
	private int nextUpload;

	private UpDownCommands(ApiServer s) {
		this.s = s;
		uploads = s.rows("uploads");
	}

	static void register(ApiServer s) {
		UpDownCommands c = new UpDownCommands(s);
		s.cmds.put("/song/", c::song);
		s.cmds.put("UpAudio", c::upAudio);
		s.cmds.put("queryUploadList", c::list);
		s.cmds.put("UploadMusicDel", r -> {
			Map<String, Object> u = c.mine(r);
			return ApiServer.map("Result", u != null && c.uploads.remove(u) ? 0 : -1);
		});
		s.cmds.put("UploadMusicPermissionSet", r -> {
			Map<String, Object> u = c.mine(r);
			if (u == null) return ApiServer.map("Result", -1);
			u.put("DownPermission", r.i("DownPermission", 0));
			return ApiServer.map("Result", 0);
		});
	}

	/** The user's own upload named by TrackId. */
	private Map<String, Object> mine(ApiServer.Req r) {
		Map<String, Object> me = s.me(r);
		for (Map<String, Object> u : uploads)
			if (me != null && ApiServer.num(u.get("UserId")) == ApiServer.num(me.get("UserId")) && ApiServer.num(u.get("TrackId")) == r.i("TrackId", -1)) return u;
		return null;
	}

	@SuppressWarnings("unchecked")
	private int limit(String k) { return ApiServer.num(((Map<String, Object>) s.data.get("uploadLimits")).get(k)); }

	private String key(Object userId) { return Integer.toHexString(Objects.hash(salt, String.valueOf(userId))); }

	private Object list(ApiServer.Req r) {
		Map<String, Object> me = s.user(r.i("UserId", -1));
		if (me == null) return ApiServer.error(-2, "用户不存在");
		List<Map<String, Object>> mine = new ArrayList<>();
		for (Map<String, Object> u : uploads) if (ApiServer.num(u.get("UserId")) == ApiServer.num(me.get("UserId"))) mine.add(0, u);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> u : ApiServer.page(mine, r.i("Page", 1), r.i("Pagesize", 20)))
			out.add(ApiServer.map("TrackId", String.valueOf(u.get("TrackId")), "Title", u.get("Title"), "Creator", u.get("Creator"),
					"Location", "{base}song/" + u.get("TrackId") + ".mp3", "HasLRC", "0", "RightsType", String.valueOf(u.get("RightsType")),
					"DownPermission", u.getOrDefault("DownPermission", 0)));
		return ApiServer.map("TotalNum", mine.size(), "Limit", limit("Limit"), "SizeLimit", limit("SizeLimit"), "DuraLimit", limit("DuraLimit"),
				"DJSec", key(me.get("UserId")), "PlayList", out);
	}

	private Object upAudio(ApiServer.Req r) {
		Map<String, Object> me = s.user(r.i("UserId", -1));
		if (me == null) return ApiServer.error(-2, "用户不存在");
		String title = r.p("title", ""), singer = r.p("singer", "");
		if ("2".equals(r.p("phase", "1"))) return block(r, me);
		if (!key(me.get("UserId")).equals(r.p("DJSec", ""))) return ApiServer.map("Result", -4);
		if (!FORMATS.contains(r.p("filePostfix", "").toLowerCase())) return ApiServer.map("Result", -5);
		if (r.i("size", 0) > limit("SizeLimit")) return ApiServer.map("Result", -1);
		for (Map<String, Object> u : uploads) {
			boolean md5 = r.p("md5", "").equals(u.get("Md5")), named = title.equals(u.get("Title")) && singer.equals(u.get("Creator"));
			if (md5 || named) return found(md5 ? named ? 3 : 1 : 2, u.get("TrackId"), u.get("Title"), u.get("Creator"));
		}
		for (Map<String, Object> x : s.radios)
			for (Object o : (List<?>) x.get("Songs")) {
				Map<?, ?> song = (Map<?, ?>) o;
				if (title.equals(song.get("Title")) && singer.equals(song.get("Creator"))) return found(2, song.get("TrackId"), title, singer);
			}
		if (s.count("uploads", "UserId", ApiServer.num(me.get("UserId"))) >= limit("Limit")) return ApiServer.map("Result", -3);
		Map<String, Object> up = null;
		for (Map<String, Object> p : pending.values())
			if (p.get("UserId").equals(me.get("UserId")) && p.get("Md5").equals(r.p("md5", ""))) up = p;
		if (up == null) {
			String id = "U" + (++nextUpload);
			up = ApiServer.map("UploadId", id, "UserId", me.get("UserId"), "Md5", r.p("md5", ""), "Data", new ByteArrayOutputStream());
			pending.put(id, up);
		}
		int at = ((ByteArrayOutputStream) up.get("Data")).size();
		return ApiServer.map("Result", 0, "UploadId", up.get("UploadId"), "PreBlkSize", BLOCK,
				"StartPos", at, "DJSec", key(me.get("UserId")));
	}

	private static Object found(int result, Object trackId, Object title, Object singer) {
		return ApiServer.map("Result", result, "TrackId", String.valueOf(trackId), "Title", title, "Singer", singer);
	}

	/** Phase 2: one block at the offset the server asked for; the last one makes the track. */
	private Object block(ApiServer.Req r, Map<String, Object> me) {
		Map<String, Object> up = pending.get(r.p("uploadId", ""));
		if (up == null || !up.get("UserId").equals(me.get("UserId"))) return ApiServer.map("Result", -4);
		ByteArrayOutputStream data = (ByteArrayOutputStream) up.get("Data");
		byte[] part = part(r);
		if (part == null) return ApiServer.error(-1, "没有收到文件");
		if (r.i("start", -1) == data.size()) data.write(part, 0, part.length);
		if (data.size() < r.i("size", Integer.MAX_VALUE))
			return ApiServer.map("Result", 0, "StartPos", data.size(), "PreBlkSize", BLOCK);
		pending.remove(up.get("UploadId"));
		int id = 40001;
		for (Map<String, Object> u : uploads) id = Math.max(id, ApiServer.num(u.get("TrackId")) + 1);
		uploads.add(ApiServer.map("TrackId", id, "UserId", me.get("UserId"), "Title", r.p("title", ""), "Creator", r.p("singer", ""),
				"RightsType", r.i("rightsType", 100), "DownPermission", 0, "Md5", up.get("Md5")));
		files.put(id, data.toByteArray());
		DynamicCommands.record(s, ApiServer.num(me.get("UserId")), 1, "上传", "上传了" + r.p("singer", "") + "的《" + r.p("title", "") + "》", ApiServer.num(me.get("UserId")));
		return ApiServer.map("Result", 1, "TrackId", String.valueOf(id));
	}

	/** The content of the multipart body's first part. */
	static byte[] part(ApiServer.Req r) {
		String type = r.h.getOrDefault("content-type", "");
		int b = type.indexOf("boundary=");
		if (b < 0) return null;
		byte[] body = r.body, end = ("\r\n--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
		int from = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
		int to = from < 0 ? -1 : indexOf(body, end, from + 4);
		return to < 0 ? null : Arrays.copyOfRange(body, from + 4, to);
	}

	private static int indexOf(byte[] a, byte[] p, int from) {
		outer:
		for (int i = from; i <= a.length - p.length; i++) {
			for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** GET /song/ID.mp3, whole or from a "Range: bytes=N-" offset. */
	private Object song(ApiServer.Req r) {
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		int id;
		try { id = Integer.parseInt(name.replaceAll("\\.mp3$", "")); } catch (NumberFormatException e) { id = -1; }
		byte[] b = files.get(id);
		Map<String, Object> song = s.track(id);
		if (b == null && song != null) b = mp3(String.valueOf(song.get("Title")), String.valueOf(song.get("Creator")));
		if (b == null) return new ApiServer.Resp(404, "text/plain", "not found".getBytes());
		String range = r.h.get("range");
		if (range == null || !range.startsWith("bytes=")) return new ApiServer.Resp(200, "audio/mpeg", b);
		int from = Math.min(b.length, Integer.parseInt(range.substring(6).split("-")[0].trim()));
		ApiServer.Resp p = new ApiServer.Resp(206, "audio/mpeg", Arrays.copyOfRange(b, from, b.length));
		p.headers.put("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
		p.headers.put("Accept-Ranges", "bytes");
		return p;
	}

	/** About two and a half seconds of silence: 96 mono 128 kbit/s 44.1 kHz frames after an ID3v2.3 tag. */
	static byte[] mp3(String title, String singer) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		text(frames, "TIT2", title);
		text(frames, "TPE1", singer);
		int n = frames.size();
		out.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
		out.writeBytes(frames.toByteArray());
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC4;
		for (int i = 0; i < 96; i++) out.writeBytes(frame);
		return out.toByteArray();
	}

	private static void text(ByteArrayOutputStream out, String id, String v) {
		byte[] t = v.getBytes(StandardCharsets.UTF_16LE);
		int len = 3 + t.length;
		out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
		out.writeBytes(new byte[] {(byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len, 0, 0, 1, (byte) 0xFF, (byte) 0xFE});
		out.writeBytes(t);
	}
}
