// Stand-in commands of the search screen (SearchResultActivity): SearchPRadio finds radios whose
// title, info or DJ name holds the keyword, queryUserListByNickName finds users by nickname; both
// page the matches with Page/PageSize. An empty keyword is refused with an exId answer.
package com.lanvaro.standin;

import java.util.*;

class SearchCommands {

	static void register(ApiServer s) {
		s.cmds.put("SearchPRadio", r -> {
			String k = r.p("Keyword", "").toLowerCase();
			if (k.isEmpty()) return ApiServer.error(-1, "请输入关键词");
			List<Map<String, Object>> hits = new ArrayList<>();
			for (Map<String, Object> x : s.radios) {
				Map<String, Object> dj = s.user(ApiServer.num(x.get("Creator")));
				String text = x.get("Title") + "\n" + x.get("Info") + "\n" + (dj == null ? "" : dj.get("NickName"));
				if (text.toLowerCase().contains(k)) hits.add(x);
			}
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> x : ApiServer.page(hits, r.i("Page", 1), r.i("PageSize", 20)))
				out.add(s.radioJson(x, false, 0, 0));
			return ApiServer.map("ListItems", out);
		});
		s.cmds.put("queryUserListByNickName", r -> {
			String k = r.p("NickName", "").toLowerCase();
			if (k.isEmpty()) return ApiServer.error(-1, "请输入关键词");
			List<Map<String, Object>> hits = new ArrayList<>();
			for (Map<String, Object> u : s.users)
				if (String.valueOf(u.get("NickName")).toLowerCase().contains(k)) hits.add(u);
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> u : ApiServer.page(hits, r.i("Page", 1), r.i("PageSize", 20))) out.add(s.profile(r, u));
			return ApiServer.map("ListItems", out);
		});
	}
}
