// Part of the stand-in for the app's backend (see StandInServer): one screen area's actions.
package com.calvobex.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app server stand-in's decoration case and knowledge article actions. */
class CaseActions {
	/** Upper bounds (exclusive, m²) of the area_type ranges 1-4. */
	static final int[] AREA_TOP = { 60, 90, 120, Integer.MAX_VALUE };

	static void register(StandInServer s) {
		s.actions.put("decorate_case_list", q -> {
			String mid = HomeActions.viewer(s, q), hl = q.get("hl_id"), at = q.get("area_type");
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject c : s.rows("cases")) {
				double area = c.getDouble("case_area");
				int t = at.isEmpty() ? 0 : Integer.parseInt(at);
				if ((q.get("city_id").isEmpty() || c.getString("city_id").equals(q.get("city_id")))
						&& (hl.isEmpty() || c.getString("hl_id").equals(hl))
						&& (t == 0 || area < AREA_TOP[t - 1] && (t == 1 || area >= AREA_TOP[t - 2])))
					out.add(HomeActions.caseRow(s, c, mid));
			}
			return StandInServer.page(out, q);
		});
		s.actions.put("hl_types", q -> s.db.getJSONArray("hl_types"));
		s.actions.put("decorate_case_des", q -> {
			JSONObject c = found(s, "cases", "case_id", q.get("case_id"));
			List<String> urls = new ArrayList<>();
			for (String img : c.getString("case_map").split(","))
				urls.add(s.url(img));
			return HomeActions.caseRow(s, c, HomeActions.viewer(s, q)).put("case_map", String.join(",", urls))
					.put("case_donetime", c.getString("case_donetime"));
		});
		s.actions.put("dc_knowledg_des", q -> {
			JSONObject k = found(s, "knowledge", "dk_id", q.get("dk_id"));
			String mid = HomeActions.viewer(s, q);
			return new JSONObject().put("dk_title", k.getString("dk_title")).put("dk_content", k.getString("dk_content"))
					.put("dk_addtime", k.getString("dk_addtime")).put("dk_share", k.getString("dk_share"))
					.put("dk_upvote", String.valueOf(likes(s, k, null).size())).put("up_state", likes(s, k, mid).isEmpty() ? "0" : "1")
					.put("share_url", s.base + "knowledge/" + k.getString("dk_id"));
		});
		s.actions.put("dk_upvote", q -> {
			String mid = s.member(q);
			JSONObject k = found(s, "knowledge", "dk_id", q.get("dk_id"));
			JSONArray ups = s.db.getJSONArray("knowledge_upvotes");
			List<JSONObject> mine = likes(s, k, mid);
			if (mine.isEmpty())
				ups.put(new JSONObject().put("dk_id", k.getString("dk_id")).put("m_id", mid));
			else
				ups.remove(s.rows("knowledge_upvotes").indexOf(mine.get(0)));
			return new JSONObject().put("up_state", mine.isEmpty() ? "1" : "0").put("dk_upvote", String.valueOf(likes(s, k, null).size()));
		});
	}

	/** The row, or 250 (nothing found) when there is none. */
	static JSONObject found(StandInServer s, String table, String key, String value) throws Exception {
		try {
			return s.row(table, key, value);
		} catch (StandInServer.Fail f) {
			throw new StandInServer.Fail(250, f.getMessage());
		}
	}

	/** The article's likes by mid, or all of them for a null mid. */
	static List<JSONObject> likes(StandInServer s, JSONObject k, String mid) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject u : s.rows("knowledge_upvotes"))
			if (u.getString("dk_id").equals(k.getString("dk_id")) && (mid == null || u.getString("m_id").equals(mid)))
				out.add(u);
		return out;
	}
}
