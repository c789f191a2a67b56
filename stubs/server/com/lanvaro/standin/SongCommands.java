// Stand-in commands for sending a song: the voice note that goes with it (UpFile3 with FileType 12,
// the recording as a multipart file) is kept and served back under /voice/ for the receiver to play.
// The song message itself goes through FriendsCommands' sentMessage and fetchMessage.
package com.lanvaro.standin;

import java.util.*;
import java.util.function.Function;

class SongCommands {
	static final int VOICE = 12;
	private final Map<String, byte[]> voices = new HashMap<>();

	static void register(ApiServer s) {
		SongCommands c = new SongCommands();
		Function<ApiServer.Req, Object> other = s.cmds.get("UpFile3");
		s.cmds.put("UpFile3", r -> r.i("FileType", -1) == VOICE ? c.upVoice(s, r)
				: other != null ? other.apply(r) : ApiServer.error(-1, "unknown command"));
		s.cmds.put("/voice/", r -> {
			byte[] b = c.voices.get(r.path.substring(r.path.lastIndexOf('/') + 1));
			return b == null ? new ApiServer.Resp(404, "text/plain", "not found".getBytes()) : new ApiServer.Resp(200, "audio/aac", b);
		});
	}

	private Object upVoice(ApiServer s, ApiServer.Req r) {
		if (s.user(r.i("UserId", -1)) == null) return ApiServer.map("status", -2, "desc", "用户不存在");
		byte[] b = UpDownCommands.part(r);
		if (b == null) return ApiServer.map("status", -1, "desc", "没有收到文件");
		String name = r.p("UserId", "") + "_" + (voices.size() + 1) + ".aac";
		voices.put(name, b);
		return ApiServer.map("status", 0, "url", "{base}voice/" + name);
	}
}
