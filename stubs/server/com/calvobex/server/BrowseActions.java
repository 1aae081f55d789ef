// Part of the stand-in for the app's backend (see StandInServer): one screen area's actions.
package com.calvobex.server;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app server stand-in's adverts, cities and invite-share actions. */
class BrowseActions {

	static void register(StandInServer s) {
		s.actions.put("syadvs_info", q -> {
			JSONObject a = s.row("advs", "advs_id", q.get("advs_id"));
			return new JSONObject().put("advs_ptype", a.getString("advs_ptype")).put("advs_title", a.getString("advs_title"))
					.put("advs_content", a.getString("advs_content")).put("advs_addtime", a.getString("advs_addtime"))
					.put("share_url", s.base + "advs_share?advs_id=" + a.getString("advs_id"));
		});
		// the open cities grouped by index letter, groups and their cities in alphabetical order
		s.actions.put("city_list2", q -> {
			TreeMap<String, TreeMap<String, JSONObject>> groups = new TreeMap<>();
			for (JSONObject c : s.rows("cities"))
				if (c.getString("city_isopen").equals("1"))
					groups.computeIfAbsent(c.getString("zim"), k -> new TreeMap<>()).put(c.getString("city_name"),
							new JSONObject().put("city_id", c.getString("city_id")).put("city_name", c.getString("city_name")));
			JSONArray out = new JSONArray();
			for (String zim : groups.keySet())
				out.put(new JSONObject().put("zim", zim).put("cities", new JSONArray(groups.get(zim).values())));
			return out;
		});
		// a located name may carry the "市" (city) suffix; a city not in the table is not open
		s.actions.put("check_city", q -> {
			String name = q.get("city_name").trim();
			if (name.isEmpty())
				throw new StandInServer.Fail(102, "city_name missing");
			for (JSONObject c : s.rows("cities"))
				if (name.equals(c.getString("city_name")) || name.equals(c.getString("city_name") + "\u5e02"))
					return new JSONObject().put("city_id", c.getString("city_id")).put("city_isopen", c.getString("city_isopen"));
			return new JSONObject().put("city_id", "").put("city_isopen", "0");
		});
		// the member's invite page: code from the member id, link to sign-up with that code
		s.actions.put("get_tjshare", q -> {
			JSONObject m = s.row("members", "m_id", s.member(q));
			JSONObject t = s.rows("tj_share").get(0);
			String code = String.format("TJ%05d", m.getInt("m_id"));
			return new JSONObject().put("title", t.getString("title")).put("share_code", code)
					.put("share_url", s.base + "reg?share_code=" + code)
					.put("content", String.format(t.getString("content"), m.getString("name"), code));
		});
	}
}
