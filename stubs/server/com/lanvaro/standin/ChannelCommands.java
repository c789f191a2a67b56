// Stand-in commands of a user's own channels (api/PersonalRadioApiImpl, SearchApiImpl.queryFromServer):
// PublishPRadio creates the signed-in user's radio from the Radio JSON (RadioId 0) or updates one
// of theirs, keeping its permission, play mode and pictures (ImageList, the first is the cover); it
// refuses an update whose old song or image count no longer matches (-110). QueryMusicWI finds the
// store's songs by title or singer. RemovePRadio deletes an own radio, UpdatePRadioPlaylist adds a song to one.
package com.lanvaro.standin;

import java.util.*;

class ChannelCommands {

	@SuppressWarnings("unchecked")
	static void register(ApiServer s) {
		s.cmds.put("PublishPRadio", r -> {
			Map<String, Object> u = s.me(r);
			if (u == null) return ApiServer.error(-33, "请重新登录");
			Map<String, Object> in;
			try { in = (Map<String, Object>) new ApiServer.P(r.p("Radio", "")).v(); } catch (RuntimeException e) { in = null; }
			if (in == null) return ApiServer.error(-1, "频道数据有误");
			String title = in.get("Title") == null ? "" : String.valueOf(in.get("Title")).trim();
			if (title.isEmpty()) return ApiServer.error(-1, "频道名称不能为空");
			List<Object> songs = new ArrayList<>();
			for (Map<String, Object> t : (List<Map<String, Object>>) in.getOrDefault("PlayList", new ArrayList<>())) {
				Object song = track(s, ApiServer.num(t.get("TrackId")));
				if (song == null) return ApiServer.error(-2, "歌曲不存在");
				songs.add(song);
			}
			if (songs.isEmpty()) return ApiServer.error(-1, "歌单里还没有歌曲");
			int id = ApiServer.num(in.getOrDefault("RadioId", 0));
			Map<String, Object> x = id > 0 ? s.radio(id) : null;
			if (id > 0) {
				if (x == null) return ApiServer.error(-2, "电台不存在");
				if (ApiServer.num(x.get("Creator")) != ApiServer.num(u.get("UserId"))) return ApiServer.error(-3, "不能修改别人的频道");
				if (ApiServer.num(in.getOrDefault("OldPlayListSize", 0)) != ((List<?>) x.get("Songs")).size()
						|| ApiServer.num(in.getOrDefault("OldImageSize", 0)) != Math.max(1, ((List<?>) x.getOrDefault("Images", List.of())).size()))
					return ApiServer.error(-110, "频道已在别处修改");
			} else {
				id = 2001;
				for (Map<String, Object> y : s.radios) id = Math.max(id, ApiServer.num(y.get("RadioId")) + 1);
				x = ApiServer.map("RadioId", id, "Creator", u.get("UserId"), "Playtimes", 0, "Favortimes", 0);
				s.radios.add(x);
			}
			x.putAll(ApiServer.map("Title", title, "Info", in.getOrDefault("Info", ""), "Songs", songs,
					"Permission", in.getOrDefault("Permission", 0), "Playmode", in.getOrDefault("Playmode", 0), "Images", in.getOrDefault("ImageList", List.of())));
			return ApiServer.map("RadioId", id);
		});
		s.cmds.put("QueryMusicWI", r -> {
			String k = r.p("Keyword", "").toLowerCase();
			if (k.isEmpty()) return ApiServer.error(-1, "请输入关键词");
			List<Object> hits = new ArrayList<>();
			Set<Integer> seen = new HashSet<>();
			for (Map<String, Object> x : s.radios)
				for (Map<String, Object> t : (List<Map<String, Object>>) x.get("Songs"))
					if ((t.get("Title") + "\n" + t.get("Creator")).toLowerCase().contains(k) && seen.add(ApiServer.num(t.get("TrackId"))))
						hits.add(s.song(x, t));
			return ApiServer.map("Result", ApiServer.map("TotalNum", hits.size(), "List", ApiServer.page(hits, r.i("PageIndex", 1), r.i("PageSize", 20))));
		});
		s.cmds.put("RemovePRadio", r -> {
			Map<String, Object> x = own(s, r, r.i("RadioId", -1));
			if (x == null) return ApiServer.error(-2, "电台不存在");
			s.radios.remove(x);
			return ApiServer.map("Rt", 0);
		});
		s.cmds.put("UpdatePRadioPlaylist", r -> {
			Map<String, Object> in = (Map<String, Object>) new ApiServer.P(r.p("Radio", "{}")).v();
			Map<String, Object> x = own(s, r, ApiServer.num(in.getOrDefault("RadioId", -1)));
			if (x == null) return ApiServer.error(-2, "电台不存在");
			List<Object> songs = (List<Object>) x.get("Songs");
			for (Map<String, Object> t : (List<Map<String, Object>>) in.getOrDefault("Add", new ArrayList<>())) {
				Object song = track(s, ApiServer.num(t.get("TrackId")));
				if (song == null) return ApiServer.error(-2, "歌曲不存在");
				songs.add(song);
			}
			return ApiServer.map("Rt", 0);
		});
	}

	/** The radio of the given id if the signed-in user made it. */
	static Map<String, Object> own(ApiServer s, ApiServer.Req r, int id) {
		Map<String, Object> u = s.me(r), x = s.radio(id);
		return u == null || x == null || ApiServer.num(x.get("Creator")) != ApiServer.num(u.get("UserId")) ? null : x;
	}

	/** A song of the store by its TrackId (a copy, so a radio's list is its own). */
	static Map<String, Object> track(ApiServer s, int id) {
		Map<String, Object> t = s.track(id);
		return t == null ? null : new LinkedHashMap<>(t);
	}
}
