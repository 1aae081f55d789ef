// Part of the stand-in for the app's backend (see StandInServer): one screen area's actions.
package com.calvobex.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/** The app server stand-in's home page, articles, demands and messages actions. */
class HomeActions {

	static void register(StandInServer s) {
		s.actions.put("syadvs_list", q -> {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject a : s.rows("advs"))
				if (q.get("city_id").isEmpty() || a.getString("city_id").equals("0") || a.getString("city_id").equals(q.get("city_id")))
					out.add(new JSONObject().put("advs_id", a.getString("advs_id")).put("advs_map", s.url(a.getString("advs_map"))));
			return StandInServer.page(out, q);
		});
		s.actions.put("decorate_case", q -> {
			String mid = viewer(s, q);
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject c : s.rows("cases"))
				out.add(caseRow(s, c, mid));
			return StandInServer.page(out, q);
		});
		s.actions.put("dcase_upvote", q -> {
			String mid = s.member(q);
			JSONObject c = s.row("cases", "case_id", q.get("case_id"));
			JSONObject up = upvote(s, c.getString("case_id"), mid);
			if (up == null)
				s.db.getJSONArray("case_upvotes").put(new JSONObject().put("case_id", c.getString("case_id")).put("m_id", mid));
			else
				s.db.getJSONArray("case_upvotes").remove(s.rows("case_upvotes").indexOf(up));
			JSONObject r = caseRow(s, c, mid);
			return new JSONObject().put("up_state", r.get("up_state")).put("case_upvote", r.get("case_upvote"));
		});
		s.actions.put("dc_knowledge", q -> {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject k : s.rows("knowledge"))
				out.add(new JSONObject().put("dk_id", k.getString("dk_id")).put("dk_title", k.getString("dk_title"))
						.put("dk_facemap", s.url(k.getString("dk_facemap"))).put("dk_addtime", k.getString("dk_addtime")));
			return StandInServer.page(out, q);
		});
		s.actions.put("dm_publish", q -> {
			String mid = s.member(q);
			String[] keys = { "dm_area", "dm_acreage", "dm_contact", "dm_mobile", "dm_about" };
			for (String k : keys)
				if (q.get(k).trim().isEmpty())
					throw new StandInServer.Fail(102, k + " missing");
			for (JSONObject d : s.rows("demands"))
				if (d.getString("m_id").equals(mid) && d.getString("dm_area").equals(q.get("dm_area"))
						&& d.getString("dm_mobile").equals(q.get("dm_mobile")))
					throw new StandInServer.Fail(101, "already published");
			JSONObject d = new JSONObject().put("dm_id", String.valueOf(s.rows("demands").size() + 1)).put("m_id", mid)
					.put("advs_id", q.get("advs_id")).put("dm_addtime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			for (String k : keys)
				d.put(k, q.get(k).trim());
			s.db.getJSONArray("demands").put(d);
			return new JSONObject().put("dm_id", d.getString("dm_id"));
		});
		s.actions.put("message_des", q -> {
			String mid = s.member(q);
			JSONObject n = s.row("messages", "n_id", q.get("n_id"));
			if (!n.getString("m_id").equals(mid))
				throw new StandInServer.Fail(202, "not your message");
			return new JSONObject().put("n_id", n.getString("n_id")).put("n_title", n.getString("n_title"))
					.put("n_content", n.getString("n_content")).put("n_addtime", n.getString("n_addtime"));
		});
	}

	/** The logged-in member's m_id, or "" for a guest or a stale mtoken. */
	static String viewer(StandInServer s, StandInServer.Req q) {
		try {
			return s.member(q);
		} catch (StandInServer.Fail f) {
			return "";
		}
	}

	/** The member's upvote row on the case, or null. */
	static JSONObject upvote(StandInServer s, String caseId, String mid) throws Exception {
		for (JSONObject u : s.rows("case_upvotes"))
			if (u.getString("case_id").equals(caseId) && u.getString("m_id").equals(mid))
				return u;
		return null;
	}

	/** A case as the lists read it: upvote count, and up_state "1" when mid has upvoted it. */
	static JSONObject caseRow(StandInServer s, JSONObject c, String mid) throws Exception {
		int n = 0;
		for (JSONObject u : s.rows("case_upvotes"))
			if (u.getString("case_id").equals(c.getString("case_id")))
				n++;
		return new JSONObject().put("case_id", c.getString("case_id")).put("case_facemap", s.url(c.getString("case_facemap")))
				.put("case_address", c.getString("case_address")).put("case_area", c.getString("case_area"))
				.put("case_upvote", String.valueOf(n)).put("up_state", upvote(s, c.getString("case_id"), mid) == null ? "0" : "1");
	}
}
