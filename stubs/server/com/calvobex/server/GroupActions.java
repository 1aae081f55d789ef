// Part of the stand-in for the app's backend (see StandInServer): one screen area's actions.
package com.calvobex.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app server stand-in's group and group chat actions. groups (seed.json) hold the name, logo and owner m_id;
 * group_members rows: a group's member m_id with their nickname in it; group_notices rows: a group's notice.
 * Reports go to the feedbacks table with their group_id.
 */
class GroupActions {

	static void register(StandInServer s) {
		s.actions.put("my_groups", q -> {
			String mid = s.member(q);
			JSONArray out = new JSONArray();
			for (JSONObject gm : s.rows("group_members"))
				if (gm.getString("m_id").equals(mid)) {
					JSONObject g = s.row("groups", "g_id", gm.getString("g_id"));
					out.put(new JSONObject().put("group_id", g.getString("g_id")).put("group_name", g.getString("name"))
							.put("group_logo", s.url(g.getString("logo"))));
				}
			return out;
		});
		// my_friends matching the keyword, each marked has_joined when already in the group
		s.actions.put("my_friends_togroup", q -> {
			String gid = group(s, q, s.member(q)).getString("g_id"), key = q.get("keyword").trim().toLowerCase();
			JSONArray out = new JSONArray();
			JSONArray all = (JSONArray) s.actions.get("my_friends").run(q);
			for (int i = 0; i < all.length(); i++) {
				JSONObject py = all.getJSONObject(i);
				JSONArray in = new JSONArray(py.getString("friends")), fs = new JSONArray();
				for (int j = 0; j < in.length(); j++) {
					JSONObject f = in.getJSONObject(j);
					if (f.getString("friend_name").toLowerCase().contains(key))
						fs.put(f.put("has_joined", joined(s, gid, f.getString("friend_id")) == null ? "0" : "1"));
				}
				if (fs.length() > 0)
					out.put(py.put("friends", fs.toString()));
			}
			return out;
		});
		// a new group of me (its owner) and the friends, named after its members
		s.actions.put("initiate_groupchat", q -> {
			String mid = s.member(q);
			List<String> ids = friendIds(s, q, mid);
			int gid = 0;
			for (JSONObject g : s.rows("groups"))
				gid = Math.max(gid, g.getInt("g_id"));
			gid++;
			ids.add(0, mid);
			List<String> names = new ArrayList<>();
			for (String id : ids) {
				names.add(s.row("members", "m_id", id).getString("name"));
				add(s, String.valueOf(gid), id);
			}
			JSONObject g = new JSONObject().put("g_id", gid).put("name", String.join(", ", names)).put("logo", "").put("m_id", Integer.parseInt(mid));
			s.db.getJSONArray("groups").put(g);
			return new JSONObject().put("group_id", String.valueOf(gid)).put("group_name", g.getString("name"));
		});
		s.actions.put("add_friend_togroup", q -> {
			String mid = s.member(q);
			JSONObject g = group(s, q, mid);
			for (String id : friendIds(s, q, mid))
				if (joined(s, g.getString("g_id"), id) == null)
					add(s, g.getString("g_id"), id);
			return new JSONObject().put("group_id", g.getString("g_id")).put("group_name", g.getString("name"));
		});
		s.actions.put("get_groupinfo", q -> {
			String mid = s.member(q);
			JSONObject g = group(s, q, mid);
			JSONArray ms = members(s, g.getString("g_id"), "");
			return new JSONObject().put("group_name", g.getString("name")).put("group_notice", notice(s, g).getString("notice"))
					.put("group_number", String.valueOf(ms.length())).put("group_logo", s.url(g.getString("logo")))
					.put("mgroup_nickname", joined(s, g.getString("g_id"), mid).getString("nickname"))
					.put("is_admin", g.getString("m_id").equals(mid) ? "1" : "0").put("group_members", ms);
		});
		s.actions.put("edit_groupname", q -> {
			JSONObject g = owned(s, q);
			if (q.get("group_name").trim().isEmpty())
				throw new StandInServer.Fail(102, "no group_name");
			g.put("name", q.get("group_name").trim());
			return "";
		});
		s.actions.put("edit_groupnotice", q -> {
			notice(s, owned(s, q)).put("notice", q.get("group_notice").trim());
			return "";
		});
		s.actions.put("edit_mgroupnickname", q -> {
			String mid = s.member(q);
			joined(s, group(s, q, mid).getString("g_id"), mid).put("nickname", q.get("group_nickname").trim());
			return "";
		});
		s.actions.put("group_feedback", q -> {
			String mid = s.member(q);
			JSONObject g = s.row("groups", "g_id", q.get("group_id"));
			if (q.get("content").trim().isEmpty())
				throw new StandInServer.Fail(102, "no content");
			s.db.getJSONArray("feedbacks").put(new JSONObject().put("m_id", mid).put("group_id", g.getString("g_id"))
					.put("content", q.get("content").trim()).put("addtime", MoneyActions.now()));
			return "";
		});
		s.actions.put("quit_group", q -> {
			String mid = s.member(q);
			JSONObject g = group(s, q, mid);
			if (g.getString("m_id").equals(mid))
				throw new StandInServer.Fail(202, "the owner cannot quit the group");
			remove(s, g.getString("g_id"), mid);
			return "";
		});
		// the members whose nickname or name holds the keyword
		s.actions.put("group_members", q -> members(s, group(s, q, s.member(q)).getString("g_id"), q.get("keyword").trim().toLowerCase()));
		s.actions.put("del_groupmember", q -> {
			JSONObject g = owned(s, q);
			if (q.get("member_ids").trim().isEmpty())
				throw new StandInServer.Fail(102, "no member_ids");
			for (String id : q.get("member_ids").split(","))
				if (!id.trim().equals(g.getString("m_id")))
					remove(s, g.getString("g_id"), id.trim());
			return "";
		});
	}

	/** The group of q's group_id, which mid must be a member of. */
	static JSONObject group(StandInServer s, StandInServer.Req q, String mid) throws Exception {
		JSONObject g = s.row("groups", "g_id", q.get("group_id"));
		if (joined(s, g.getString("g_id"), mid) == null)
			throw new StandInServer.Fail(202, "not a member of the group");
		return g;
	}

	/** The group of q's group_id, which the logged-in member must own. */
	static JSONObject owned(StandInServer s, StandInServer.Req q) throws Exception {
		String mid = s.member(q);
		JSONObject g = group(s, q, mid);
		if (!g.getString("m_id").equals(mid))
			throw new StandInServer.Fail(202, "only the owner may do this");
		return g;
	}

	/** The group_members row of mid in gid, or null. */
	static JSONObject joined(StandInServer s, String gid, String mid) throws Exception {
		for (JSONObject gm : s.rows("group_members"))
			if (gm.getString("g_id").equals(gid) && gm.getString("m_id").equals(mid))
				return gm;
		return null;
	}

	static void add(StandInServer s, String gid, String mid) throws Exception {
		s.db.getJSONArray("group_members").put(new JSONObject().put("g_id", Integer.parseInt(gid)).put("m_id", Integer.parseInt(mid)).put("nickname", ""));
	}

	static void remove(StandInServer s, String gid, String mid) throws Exception {
		JSONObject gm = joined(s, gid, mid);
		if (gm != null)
			s.db.getJSONArray("group_members").remove(s.rows("group_members").indexOf(gm));
	}

	/** The group's group_notices row, made empty when it has none. */
	static JSONObject notice(StandInServer s, JSONObject g) throws Exception {
		for (JSONObject n : s.rows("group_notices"))
			if (n.getString("g_id").equals(g.getString("g_id")))
				return n;
		JSONObject n = new JSONObject().put("g_id", g.get("g_id")).put("notice", "");
		s.db.getJSONArray("group_notices").put(n);
		return n;
	}

	/** The group's members shown by their nickname, else their name, whose shown name or name holds key. */
	static JSONArray members(StandInServer s, String gid, String key) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject gm : s.rows("group_members"))
			if (gm.getString("g_id").equals(gid)) {
				JSONObject m = s.row("members", "m_id", gm.getString("m_id"));
				String shown = gm.getString("nickname").isEmpty() ? m.getString("name") : gm.getString("nickname");
				if (shown.toLowerCase().contains(key) || m.getString("name").toLowerCase().contains(key))
					out.put(new JSONObject().put("m_id", m.getString("m_id")).put("m_nickname", shown)
							.put("m_logo", s.url(m.getString("logo"))).put("m_type", FriendActions.mType(m)));
			}
		return out;
	}

	/** The ids of q's friend_ids, each a friend of mid. */
	static List<String> friendIds(StandInServer s, StandInServer.Req q, String mid) throws Exception {
		List<String> ids = new ArrayList<>();
		for (String id : q.get("friend_ids").split(","))
			if (!id.trim().isEmpty() && !ids.contains(id.trim())) {
				if (FriendActions.friend(s, mid, id.trim()) == null)
					throw new StandInServer.Fail(202, "not your friend: " + id);
				ids.add(id.trim());
			}
		if (ids.isEmpty())
			throw new StandInServer.Fail(102, "no friend_ids");
		return ids;
	}
}
