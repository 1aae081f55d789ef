// Part of the stand-in for the app's backend (see StandInServer): one screen area's actions.
package com.calvobex.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app server stand-in's discovery feed, post, reply and upvote actions, on the tables posts (photos: comma-separated
 * image names), post_upvotes (newest last) and post_replies (link_mid: the member answered, or "").
 */
class FoundActions {

	static void register(StandInServer s) {
		s.actions.put("all_discovery", q -> feed(s, q, "city_id", q.get("city_id")));
		s.actions.put("other_discovery", q -> {
			if (q.get("other_id").isEmpty())
				throw new StandInServer.Fail(102, "other_id missing");
			return feed(s, q, "m_id", q.get("other_id"));
		});
		s.actions.put("dis_info", q -> {
			JSONObject p = post(s, q.get("dis_id"));
			return post(s, p, HomeActions.viewer(s, q)).put("upvotes", new JSONArray(upvoters(s, p.optString("dis_id"))));
		});
		s.actions.put("dis_allupers", q -> StandInServer.page(upvoters(s, post(s, q.get("dis_id")).optString("dis_id")), q));
		s.actions.put("dis_upvote", q -> {
			String mid = s.member(q);
			JSONObject p = post(s, q.get("dis_id"));
			List<JSONObject> ups = s.rows("post_upvotes");
			int i = 0;
			while (i < ups.size() && !(ups.get(i).optString("dis_id").equals(p.optString("dis_id")) && ups.get(i).optString("m_id").equals(mid)))
				i++;
			if (i < ups.size())
				s.db.getJSONArray("post_upvotes").remove(i);
			else
				s.db.getJSONArray("post_upvotes").put(new JSONObject().put("dis_id", p.optString("dis_id")).put("m_id", mid));
			JSONObject r = post(s, p, mid);
			return new JSONObject().put("praise_state", r.get("praise_state")).put("praise_number", r.get("praise_number"));
		});
		s.actions.put("dis_replies", q -> {
			String id = post(s, q.get("dis_id")).optString("dis_id");
			JSONArray out = new JSONArray();
			for (JSONObject r : s.rows("post_replies"))
				if (r.optString("dis_id").equals(id)) {
					JSONObject m = s.row("members", "m_id", r.optString("m_id"));
					String link = r.optString("link_mid");
					out.put(new JSONObject().put("reply_id", r.optString("reply_id")).put("reply_content", r.optString("content"))
							.put("link_nickname", link.isEmpty() ? "" : s.row("members", "m_id", link).optString("name"))
							.put("reply_time", r.optString("time")).put("now_time", now()).put("replier_mid", m.optString("m_id"))
							.put("replier_type", FriendActions.mType(m)).put("replier_nickname", m.optString("name"))
							.put("replier_avatar", s.url(m.optString("logo"))));
				}
			return out;
		});
		s.actions.put("send_dis_replay", q -> {
			String mid = s.member(q);
			JSONObject p = post(s, q.get("dis_id"));
			if (q.get("content").trim().isEmpty())
				throw new StandInServer.Fail(102, "content missing");
			String link = q.get("reply_mid").isEmpty() ? "" : s.row("members", "m_id", q.get("reply_mid")).optString("m_id");
			int last = 0;
			for (JSONObject r : s.rows("post_replies"))
				last = Math.max(last, r.getInt("reply_id"));
			s.db.getJSONArray("post_replies").put(new JSONObject().put("reply_id", last + 1).put("dis_id", p.optString("dis_id"))
					.put("m_id", mid).put("link_mid", link).put("content", q.get("content").trim()).put("time", now()));
			return new JSONObject().put("reply_id", String.valueOf(last + 1));
		});
		s.actions.put("del_dis_reply", q -> {
			String mid = s.member(q);
			JSONObject r = s.row("post_replies", "reply_id", q.get("reply_id"));
			if (!r.optString("m_id").equals(mid))
				throw new StandInServer.Fail(202, "not your reply");
			s.db.getJSONArray("post_replies").remove(s.rows("post_replies").indexOf(r));
			return "";
		});
	}

	/** The post dis_id; 250 when there is none. */
	static JSONObject post(StandInServer s, String id) throws Exception {
		for (JSONObject p : s.rows("posts"))
			if (p.optString("dis_id").equals(id))
				return p;
		throw new StandInServer.Fail(250, "no such post");
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** Page q.page of the posts whose key equals value (all posts for an empty value), newest first. */
	static JSONArray feed(StandInServer s, StandInServer.Req q, String key, String value) throws Exception {
		String mid = HomeActions.viewer(s, q);
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject p : s.rows("posts"))
			if (value.isEmpty() || p.optString(key).equals(value))
				out.add(post(s, p, mid));
		out.sort((a, b) -> b.optString("publish_time").compareTo(a.optString("publish_time")));
		return StandInServer.page(out, q);
	}

	/** A post as the screens read it; praise_state "1" when mid has upvoted it. */
	static JSONObject post(StandInServer s, JSONObject p, String mid) throws Exception {
		String id = p.optString("dis_id");
		JSONObject m = s.row("members", "m_id", p.optString("m_id"));
		List<String> photos = new ArrayList<>();
		for (String name : p.optString("photos").split(","))
			if (!name.isEmpty())
				photos.add(s.url(name));
		int ups = 0, replies = 0;
		String state = "0";
		for (JSONObject u : s.rows("post_upvotes"))
			if (u.optString("dis_id").equals(id)) {
				ups++;
				if (u.optString("m_id").equals(mid))
					state = "1";
			}
		for (JSONObject r : s.rows("post_replies"))
			if (r.optString("dis_id").equals(id))
				replies++;
		return new JSONObject().put("dynamic_id", id).put("publisher_mid", m.optString("m_id")).put("publisher_type", FriendActions.mType(m))
				.put("publisher_avatar", s.url(m.optString("logo"))).put("publisher_nickname", m.optString("name"))
				.put("publish_content", p.optString("content")).put("publish_photos", String.join(",", photos))
				.put("publish_time", p.optString("time")).put("now_time", now()).put("praise_number", String.valueOf(ups))
				.put("comment_number", String.valueOf(replies)).put("praise_state", state);
	}

	/** The members who upvoted post id, newest first, as praise_* rows. */
	static List<JSONObject> upvoters(StandInServer s, String id) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject u : s.rows("post_upvotes"))
			if (u.optString("dis_id").equals(id)) {
				JSONObject m = s.row("members", "m_id", u.optString("m_id"));
				out.add(0, new JSONObject().put("praise_mid", m.optString("m_id")).put("praise_type", FriendActions.mType(m))
						.put("praise_nickname", m.optString("name")).put("praise_avatar", s.url(m.optString("logo"))));
			}
		return out;
	}
}
