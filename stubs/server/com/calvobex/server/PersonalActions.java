// Part of the stand-in for the app's backend (see StandInServer): one screen area's actions.
package com.calvobex.server;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The app server stand-in's profile, collection and message actions. collections rows: m_id collected target_id, c_type 1 designer,
 * 2 brand, 3 manager, 4 steward (the members.type of the target); the lists answer m_type in the app's codes (1 brand, 2 designer).
 */
class PersonalActions {

	static void register(StandInServer s) {
		s.actions.put("getProfile", q -> {
			String mid = s.member(q);
			JSONObject m = s.row("members", "m_id", mid);
			return new JSONObject().put("m_nickname", m.getString("name")).put("m_logo", s.url(m.getString("logo")))
					.put("m_sex", m.getString("sex")).put("m_tags", m.getString("sign")).put("m_phone", m.getString("mobile"))
					.put("m_prce", m.optString("province")).put("m_city", m.getString("city_name"))
					.put("m_money", String.format(Locale.US, "%.2f", MoneyActions.balance(s, mid)))
					.put("m_facelogo", s.url(m.getString("facelogo")));
		});
		s.actions.put("facelogo_save", q -> {
			JSONObject m = s.row("members", "m_id", s.member(q));
			String name = q.get("facelogoname");
			if (name.isEmpty())
				throw new StandInServer.Fail(102, "no file name");
			if (!Files.exists(s.upDir.resolve(name)))
				throw new StandInServer.Fail(202, "no such upload");
			m.put("facelogo", name);
			return "";
		});
		s.actions.put("personal_edit", q -> {
			JSONObject m = s.row("members", "m_id", s.member(q));
			String name = q.get("new_name").trim(), logo = q.get("logoname");
			if (name.isEmpty())
				throw new StandInServer.Fail(102, "no nickname");
			if (!logo.isEmpty() && !Files.exists(s.upDir.resolve(logo)))
				throw new StandInServer.Fail(202, "no such upload");
			m.put("name", name).put("sex", q.get("m_sex").equals("1") ? "1" : "0").put("sign", q.get("sign").trim());
			if (!q.get("city_id").isEmpty())
				m.put("province", q.get("province")).put("city_id", Integer.parseInt(q.get("city_id"))).put("city_name", q.get("city_name"));
			if (!logo.isEmpty())
				m.put("logo", logo);
			return "";
		});
		s.actions.put("my_collection", q -> {
			String mid = s.member(q), type = q.get("c_type");
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject c : s.rows("collections"))
				if (c.optString("m_id").equals(mid) && c.optString("c_type").equals(type)) {
					JSONObject m = s.row("members", "m_id", c.optString("target_id"));
					String bg = m.getString("facelogo").isEmpty() ? m.getString("bg") : m.getString("facelogo");
					out.add(0, new JSONObject().put("m_id", m.getString("m_id")).put("m_type", type.equals("1") ? "2" : type.equals("2") ? "1" : type)
							.put("m_nickname", m.getString("name")).put("m_facelogo", s.url(bg)).put("m_logo", s.url(m.getString("logo")))
							.put("m_star", m.getString("star")).put("m_sex", m.getString("sex")).put("m_styles", m.getString("about")));
				}
			return StandInServer.page(out, q);
		});
		s.actions.put("message_list", q -> {
			String mid = s.member(q);
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject n : s.rows("messages"))
				if (n.optString("m_id").equals(mid))
					out.add(0, new JSONObject().put("n_id", n.getString("n_id")).put("n_type", n.getString("n_type"))
							.put("n_title", n.getString("n_title")).put("n_addtime", n.getString("n_addtime")).put("n_bid", n.getString("n_bid")));
			return StandInServer.page(out, q);
		});
	}
}
