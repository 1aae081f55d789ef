// Part of the stand-in for the app's backend (see StandInServer): one screen area's actions.
package com.calvobex.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app server stand-in's designer, manager, steward and brand list actions, on members of type 1 (designer,
 * styles: comma-separated des_styles ids), 2 (brand, sub-type bbt_id of brand_subtypes under brand_types), 3 (manager)
 * and 4 (steward). Guests may browse; a logged-in member's stale mtoken answers 130.
 */
class ProActions {

	static void register(StandInServer s) {
		s.actions.put("designer_list", q -> {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject m : members(s, q, 1)) {
				List<String> styles = Arrays.asList(m.getString("style").split(","));
				if ((q.get("sex").isEmpty() || m.getString("sex").equals(q.get("sex")))
						&& (q.get("style_id").isEmpty() || styles.contains(q.get("style_id")))) {
					List<String> names = new ArrayList<>();
					for (String id : styles)
						if (!id.isEmpty())
							names.add(s.row("des_styles", "dsstyle_id", id).getString("dsstyle_name"));
					out.add(row(s, m).put("m_styles", String.join(" / ", names)));
				}
			}
			return StandInServer.page(out, q);
		});
		s.actions.put("des_styles", q -> {
			if (s.rows("des_styles").isEmpty())
				throw new StandInServer.Fail(250, "no styles");
			return s.db.getJSONArray("des_styles");
		});
		s.actions.put("manage_list", q -> pros(s, q, 3));
		s.actions.put("guanjia_list", q -> pros(s, q, 4));
		s.actions.put("brands_typelist", q -> {
			List<String> present = new ArrayList<>();
			for (JSONObject b : members(s, q, 2))
				present.add(b.optString("bbt_id"));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject t : s.rows("brand_types")) {
				JSONArray subs = new JSONArray();
				for (JSONObject b : s.rows("brand_subtypes"))
					if (b.getString("t_id").equals(t.getString("t_id")) && present.contains(b.getString("bbt_id")))
						subs.put(new JSONObject().put("bbt_id", b.getString("bbt_id")).put("bbt_name", b.getString("bbt_name"))
								.put("bbt_logo", s.url(b.getString("bbt_logo"))));
				if (subs.length() > 0)
					out.add(new JSONObject().put("t_id", t.getString("t_id")).put("t_name", t.getString("t_name")).put("s_types", subs));
			}
			return StandInServer.page(out, q);
		});
		s.actions.put("brands_list", q -> {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject m : members(s, q, 2))
				out.add(new JSONObject().put("m_id", m.getString("m_id")).put("m_pplogo", s.url(m.getString("logo")))
						.put("m_nickname", m.getString("name")));
			return StandInServer.page(out, q);
		});
		s.actions.put("brands_list2", q -> {
			if (q.get("brand_type").isEmpty())
				throw new StandInServer.Fail(102, "brand_type missing");
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject m : members(s, q, 2))
				if (m.optString("bbt_id").equals(q.get("brand_type")))
					out.add(row(s, m));
			return StandInServer.page(out, q);
		});
	}

	/** Members of type in q's city with q's star ("" for any city or star). */
	static List<JSONObject> members(StandInServer s, StandInServer.Req q, int type) throws Exception {
		if (!q.get("app_mid").isEmpty())
			s.member(q);
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject m : s.rows("members"))
			if (m.getInt("type") == type && (q.get("city_id").isEmpty() || m.getString("city_id").equals(q.get("city_id")))
					&& (q.get("star").isEmpty() || m.getString("star").equals(q.get("star"))))
				out.add(m);
		return out;
	}

	/** A page of managers or stewards, filtered by city, star and fee_type. */
	static JSONArray pros(StandInServer s, StandInServer.Req q, int type) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject m : members(s, q, type))
			if (q.get("fee_type").isEmpty() || m.getString("fee").equals(q.get("fee_type")))
				out.add(row(s, m));
		return StandInServer.page(out, q);
	}

	/** A member as the lists read it. */
	static JSONObject row(StandInServer s, JSONObject m) throws Exception {
		String bg = m.getString("facelogo").isEmpty() ? m.getString("bg") : m.getString("facelogo");
		return new JSONObject().put("m_id", m.getString("m_id")).put("m_nickname", m.getString("name"))
				.put("m_facelogo", s.url(bg)).put("m_logo", s.url(m.getString("logo"))).put("m_star", m.getString("star"))
				.put("m_sex", m.getString("sex"));
	}
}
