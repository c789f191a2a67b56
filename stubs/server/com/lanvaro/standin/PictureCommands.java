// Stand-in for picture uploads: UpFile3 with a picture's FileType (1 a portrait, 2 a channel's cover,
// 5 an album photo, 14 a family's portrait, 15 a family picture) keeps the multipart file and answers
// status, big and small (FileUpdateApiImpl.uploadPicture), two addresses under /pic/ that serve it back.
package com.lanvaro.standin;

import java.util.*;
import java.util.function.Function;

class PictureCommands {
	static final Set<Integer> TYPES = Set.of(1, 2, 5, 14, 15);
	private final Map<String, byte[]> pictures = new HashMap<>();

	static void register(ApiServer s) {
		PictureCommands c = new PictureCommands();
		Function<ApiServer.Req, Object> other = s.cmds.get("UpFile3");
		s.cmds.put("UpFile3", r -> TYPES.contains(r.i("FileType", -1)) ? c.upPicture(s, r)
				: other != null ? other.apply(r) : ApiServer.error(-1, "unknown command"));
		s.cmds.put("/pic/", r -> {
			String name = r.path.substring(r.path.lastIndexOf('/') + 1);
			byte[] b = c.pictures.get(name.replaceAll("_[bs](\\.\\w+)$", "$1"));
			return b == null ? new ApiServer.Resp(404, "text/plain", "not found".getBytes()) : new ApiServer.Resp(200, "image/jpeg", b);
		});
	}

	private Object upPicture(ApiServer s, ApiServer.Req r) {
		if (s.user(r.i("UserId", -1)) == null) return ApiServer.map("status", -2, "desc", "用户不存在");
		byte[] b = UpDownCommands.part(r);
		if (b == null || b.length == 0) return ApiServer.map("status", -1, "desc", "没有收到图片");
		String id = r.p("UserId", "") + "_" + r.p("FileType", "") + "_" + (pictures.size() + 1);
		pictures.put(id + ".jpg", b);
		return ApiServer.map("status", 0, "big", "{base}pic/" + id + "_b.jpg", "small", "{base}pic/" + id + "_s.jpg");
	}
}
