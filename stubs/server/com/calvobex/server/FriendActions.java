// Part of the stand-in for the app's backend (see StandInServer): one screen area's actions.
package com.calvobex.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app server stand-in's friend, member search, member profile, collect and employ actions. friends rows: m_id's friend
 * friend_id with m_id's remark name, one row each way. Profile actions take members.type 1 designer, 2 brand, 3 manager,
 * 4 steward (as collections.c_type and orders.service_type); replies give m_type in the app's codes ({@link #mType}).
 */
class FriendActions {

	static void register(StandInServer s) {
		// the friends (with a keyword, those whose name or remark holds it) grouped by the initial of the name shown
		// (remark, else name), groups and names in order
		s.actions.put("my_friends", q -> {
			List<String[]> list = new ArrayList<>();
			String key = q.get("keyword").trim().toLowerCase();
			for (JSONObject f : friends(s, s.member(q))) {
				JSONObject m = s.row("members", "m_id", f.getString("friend_id"));
				if (!holds(f, m, key))
					continue;
				list.add(new String[] { shown(f, m), m.getString("m_id"), s.url(m.getString("logo")), mType(m) });
			}
			list.sort((a, b) -> (initial(a[0]) + a[0].toUpperCase()).compareTo(initial(b[0]) + b[0].toUpperCase()));
			Map<String, JSONArray> groups = new LinkedHashMap<>();
			for (String[] f : list)
				groups.computeIfAbsent(initial(f[0]), k -> new JSONArray()).put(new JSONObject().put("friend_name", f[0])
						.put("friend_id", f[1]).put("friend_logo", f[2]).put("friend_type", f[3]));
			JSONArray out = new JSONArray();
			for (String py : groups.keySet())
				out.put(new JSONObject().put("friend_fpys", py).put("friends", groups.get(py).toString()));
			return out;
		});
		// other members whose name holds the keyword or whose mobile is the keyword
		s.actions.put("search_member", q -> {
			String mid = s.member(q), key = keyword(q);
			JSONArray out = new JSONArray();
			for (JSONObject m : s.rows("members"))
				if (!m.getString("m_id").equals(mid)
						&& (m.getString("name").toLowerCase().contains(key) || m.getString("mobile").equals(key)))
					out.put(new JSONObject().put("m_id", m.getString("m_id")).put("m_logo", s.url(m.getString("logo")))
							.put("m_nickname", m.getString("name")).put("is_friend", friend(s, mid, m.getString("m_id")) == null ? "0" : "1"));
			return out;
		});
		// the friends whose name or remark holds the keyword
		s.actions.put("search_friend", q -> {
			String mid = s.member(q), key = keyword(q);
			JSONArray out = new JSONArray();
			for (JSONObject f : friends(s, mid)) {
				JSONObject m = s.row("members", "m_id", f.getString("friend_id"));
				if (holds(f, m, key))
					out.put(new JSONObject().put("friend_id", m.getString("m_id")).put("friend_logo", s.url(m.getString("logo")))
							.put("friend_nickname", m.getString("name")).put("friend_remark", f.getString("remark")).put("friend_type", mType(m)));
			}
			return out;
		});
		// befriends the member both ways (kept if already friends), so the chat can start
		s.actions.put("start_chart", q -> {
			String mid = s.member(q);
			if (q.get("friend_id").isEmpty())
				throw new StandInServer.Fail(102, "no friend_id");
			JSONObject m = s.row("members", "m_id", q.get("friend_id"));
			String fid = m.getString("m_id");
			if (fid.equals(mid))
				throw new StandInServer.Fail(202, "cannot befriend yourself");
			for (String[] pair : new String[][] { { mid, fid }, { fid, mid } })
				if (friend(s, pair[0], pair[1]) == null)
					s.db.getJSONArray("friends").put(new JSONObject().put("m_id", Integer.parseInt(pair[0]))
							.put("friend_id", Integer.parseInt(pair[1])).put("remark", ""));
			return "";
		});
		s.actions.put("remark_friend", q -> {
			JSONObject f = friend(s, s.member(q), q.get("friend_id"));
			if (f == null)
				throw new StandInServer.Fail(202, "not your friend");
			if (q.get("name").trim().isEmpty())
				throw new StandInServer.Fail(102, "no name");
			f.put("remark", q.get("name").trim());
			return "";
		});
		s.actions.put("designer_des", q -> profile(s, q, q.get("des_id"), "1"));
		s.actions.put("brand_des", q -> profile(s, q, q.get("brand_id"), "2"));
		s.actions.put("manage_des", q -> profile(s, q, q.get("manage_id"), "3"));
		s.actions.put("guanjia_des", q -> profile(s, q, q.get("gj_id"), "4"));
		s.actions.put("member_info", q -> profile(s, q, q.get("other_id"), null));
		s.actions.put("collect_designer", q -> collect(s, q, q.get("des_id"), "1"));
		s.actions.put("collect_brand", q -> collect(s, q, q.get("brand_id"), "2"));
		s.actions.put("collect_mg", q -> collect(s, q, q.get("manage_id"), "3"));
		s.actions.put("collect_gj", q -> collect(s, q, q.get("gj_id"), "4"));
		// a new order with the member, waiting for their quote (bill_state 0, nothing paid)
		s.actions.put("create_order", q -> {
			String mid = s.member(q);
			if (q.get("employ_id").isEmpty())
				throw new StandInServer.Fail(102, "no employ_id");
			JSONObject m = s.row("members", "m_id", q.get("employ_id"));
			if (m.getString("m_id").equals(mid) || m.getString("type").equals("0"))
				throw new StandInServer.Fail(202, "this member takes no orders");
			int id = 1000;
			for (JSONObject o : s.rows("orders"))
				id = Math.max(id, o.getInt("bill_id"));
			s.db.getJSONArray("orders").put(new JSONObject().put("bill_id", id + 1).put("m_id", Integer.parseInt(mid))
					.put("service_mid", m.get("m_id")).put("service_type", m.getString("type")).put("city_id", m.get("city_id"))
					.put("bill_addtime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()))
					.put("bill_state", "0").put("bill_paystate", "0").put("bill_total", "0").put("bill_discount", "10")
					.put("bill_pay_money", "0").put("bill_paytype", "0").put("bill_tgstage", "0").put("bill_zfstage", "0").put("bill_zf_money", "0")
					.put("bill_mark", "").put("bill_baddress", "").put("bill_saddress", m.getString("name") + ", " + m.getString("city_name"))
					.put("bill_starttime", "").put("bill_endtime", "").put("bill_items", new JSONArray()));
			return new JSONObject().put("bill_id", id + 1);
		});
	}

	/** The app's m_type of a member: members.type with 1 and 2 swapped (the app's 1 is a brand, 2 a designer). */
	static String mType(JSONObject m) {
		String t = m.optString("type");
		return t.equals("1") ? "2" : t.equals("2") ? "1" : t;
	}

	/** The member's profile; for a type, the member must be of it and the reply adds c_state and the posts' photos (dis_map). */
	static JSONObject profile(StandInServer s, StandInServer.Req q, String id, String type) throws Exception {
		JSONObject m = s.row("members", "m_id", id);
		if (type != null && !m.getString("type").equals(type))
			throw new StandInServer.Fail(202, "no such member of this kind");
		String bg = m.getString("facelogo").isEmpty() ? m.getString("bg") : m.getString("facelogo");
		JSONObject out = new JSONObject().put("m_facelogo", s.url(bg)).put("m_logo", s.url(m.getString("logo")))
				.put("m_nickname", m.getString("name")).put("m_sex", m.getString("sex")).put("m_prce", m.optString("province"))
				.put("m_city", m.getString("city_name")).put("m_tags", m.getString("sign"));
		if (type == null)
			return out;
		List<JSONObject> posts = new ArrayList<>();
		for (JSONObject p : s.rows("posts"))
			if (p.getString("m_id").equals(m.getString("m_id")) && !p.getString("photos").isEmpty())
				posts.add(0, p);
		List<String> photos = new ArrayList<>();
		for (JSONObject p : posts)
			photos.add(OrderActions.urls(s, p.getString("photos")));
		out.put("c_state", collection(s, HomeActions.viewer(s, q), m, type) == null ? "0" : "1").put("dis_map", String.join(",", photos));
		if (type.equals("1")) {
			double sum = 0;
			int n = 0;
			for (JSONObject o : s.rows("orders"))
				if (o.getString("service_mid").equals(m.getString("m_id")) && o.getDouble("bill_total") > 0) {
					sum += o.getDouble("bill_total");
					n++;
				}
			out.put("m_jprice", n == 0 ? "" : String.format(Locale.US, "%.0f yuan", sum / n));
		}
		return out;
	}

	/** Collects the member of the type or drops the collection; returns the new c_state. */
	static JSONObject collect(StandInServer s, StandInServer.Req q, String id, String type) throws Exception {
		String mid = s.member(q);
		JSONObject m = s.row("members", "m_id", id);
		if (!m.getString("type").equals(type))
			throw new StandInServer.Fail(202, "no such member of this kind");
		JSONObject c = collection(s, mid, m, type);
		if (c != null) {
			s.db.getJSONArray("collections").remove(s.rows("collections").indexOf(c));
			return new JSONObject().put("c_state", "0");
		}
		s.db.getJSONArray("collections").put(new JSONObject().put("m_id", Integer.parseInt(mid)).put("target_id", m.get("m_id"))
				.put("c_type", Integer.parseInt(type)));
		return new JSONObject().put("c_state", "1");
	}

	static JSONObject collection(StandInServer s, String mid, JSONObject m, String type) throws Exception {
		for (JSONObject c : s.rows("collections"))
			if (c.getString("m_id").equals(mid) && c.getString("target_id").equals(m.getString("m_id")) && c.getString("c_type").equals(type))
				return c;
		return null;
	}

	static List<JSONObject> friends(StandInServer s, String mid) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject f : s.rows("friends"))
			if (f.getString("m_id").equals(mid))
				out.add(f);
		return out;
	}

	/** mid's friends row for fid, or null. */
	static JSONObject friend(StandInServer s, String mid, String fid) throws Exception {
		for (JSONObject f : friends(s, mid))
			if (f.getString("friend_id").equals(fid))
				return f;
		return null;
	}

	/** Whether the friend's name or remark holds the lower-case key (every friend does for an empty key). */
	static boolean holds(JSONObject f, JSONObject m, String key) throws Exception {
		return m.getString("name").toLowerCase().contains(key) || f.getString("remark").toLowerCase().contains(key);
	}

	static String shown(JSONObject f, JSONObject m) throws Exception {
		return f.getString("remark").isEmpty() ? m.getString("name") : f.getString("remark");
	}

	/** The index letter: the first letter A-Z, else "#". */
	static String initial(String name) {
		char c = name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}

	static String keyword(StandInServer.Req q) throws StandInServer.Fail {
		String key = q.get("keyword").trim().toLowerCase();
		if (key.isEmpty())
			throw new StandInServer.Fail(102, "no keyword");
		return key;
	}
}
