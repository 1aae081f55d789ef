// Part of the stand-in for the app's backend (see StandInServer): one screen area's actions.
package com.calvobex.server;

import org.json.JSONObject;

/** The app server stand-in's sign-up, log-in and account screens' actions. */
class AccountActions {

	static void register(StandInServer s) {
		// a new plain member (type 0), logged in at once; 201 when the mobile is taken
		s.actions.put("register", q -> {
			String mobile = q.get("mobile");
			if (mobile.isEmpty() || q.get("password").isEmpty())
				throw new StandInServer.Fail(102, "mobile and password are required");
			int last = 0;
			for (JSONObject m : s.rows("members")) {
				if (m.optString("mobile").equals(mobile))
					throw new StandInServer.Fail(201, "mobile already registered");
				last = Math.max(last, m.getInt("m_id"));
			}
			JSONObject m = new JSONObject().put("m_id", last + 1).put("mobile", mobile).put("password", q.get("password"))
					.put("name", mobile).put("type", 0).put("logo", "").put("city_id", 0).put("province", "").put("city_name", "")
					.put("sex", "").put("sign", "").put("star", 0).put("about", "").put("bg", "").put("facelogo", "").put("fee", 0).put("style", "");
			s.db.getJSONArray("members").put(m);
			return s.login(m, q.get("password"));
		});
	}
}
