// Part of the stand-in for the app's backend (see StandInServer): one screen area's actions.
package com.calvobex.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app server stand-in's order contract, work log, rating and refund actions. */
class OrderActions {

	static void register(StandInServer s) {
		s.actions.put("order_contract", q -> {
			JSONObject o = order(s, q);
			for (JSONObject c : s.rows("contracts"))
				if (c.getString("bill_id").equals(o.getString("bill_id")))
					return c;
			throw new StandInServer.Fail(250, "no contract");
		});
		s.actions.put("work_log", q -> {
			JSONObject o = order(s, q);
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject w : s.rows("work_logs"))
				if (w.getString("bill_id").equals(o.getString("bill_id"))) {
					JSONObject m = s.row("members", "m_id", w.getString("m_id"));
					list.add(new JSONObject(w.toString()).put("m_nickname", m.getString("name")).put("m_logo", s.url(m.getString("logo"))));
				}
			list.sort((a, b) -> b.optString("wl_addtime").compareTo(a.optString("wl_addtime")));
			return StandInServer.page(list, q);
		});
		s.actions.put("order_eval", q -> {
			JSONObject o = order(s, q);
			if (!o.getString("bill_state").equals("4"))
				throw new StandInServer.Fail(203, "the order cannot be rated now");
			int star = q.get("star").isEmpty() ? 0 : Integer.parseInt(q.get("star"));
			if (q.get("content").isEmpty() || star < 1 || star > 5)
				throw new StandInServer.Fail(102, "star and content needed");
			s.db.getJSONArray("order_evals").put(new JSONObject().put("bill_id", o.get("bill_id")).put("m_id", o.get("m_id"))
					.put("star", star).put("my_content", q.get("content")).put("maps", ""));
			o.put("bill_state", "6");
			return "";
		});
		s.actions.put("eval_result", q -> {
			JSONObject o = order(s, q);
			for (JSONObject e : s.rows("order_evals"))
				if (e.getString("bill_id").equals(o.getString("bill_id")))
					return new JSONObject().put("star", e.getString("star")).put("my_content", e.getString("my_content"))
							.put("maps", urls(s, e.getString("maps")));
			throw new StandInServer.Fail(202, "not rated");
		});
		s.actions.put("my_can_rfdlist", q -> {
			String mid = s.member(q);
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject o : s.rows("orders"))
				if (o.getString("m_id").equals(mid) && (q.get("city_id").isEmpty() || o.getString("city_id").equals(q.get("city_id")))
						&& refundable(s, o)) {
					JSONObject m = s.row("members", "m_id", o.getString("service_mid"));
					list.add(new JSONObject().put("bill_id", o.get("bill_id")).put("bill_addtime", o.getString("bill_addtime"))
							.put("m_nickname", m.getString("name")).put("m_facelogo", s.url(m.getString("logo"))));
				}
			return StandInServer.page(list, q);
		});
		s.actions.put("add_refund", q -> {
			JSONObject o = order(s, q);
			if (q.get("rfd_reason").isEmpty() || q.get("rfd_content").isEmpty())
				throw new StandInServer.Fail(102, "reason and content needed");
			if (refunded(s, o))
				throw new StandInServer.Fail(350, "refund already requested");
			if (!refundable(s, o))
				throw new StandInServer.Fail(202, "the order cannot be refunded");
			s.db.getJSONArray("refunds").put(new JSONObject().put("bill_id", o.get("bill_id")).put("m_id", o.get("m_id"))
					.put("rfd_reason", q.get("rfd_reason")).put("rfd_apply_content", q.get("rfd_content")).put("maps", "")
					.put("rfd_apply_addtime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()))
					.put("rfd_state", "1"));
			return "";
		});
	}

	/** The member's order named by bill_id. */
	static JSONObject order(StandInServer s, StandInServer.Req q) throws Exception {
		String mid = s.member(q);
		if (q.get("bill_id").isEmpty())
			throw new StandInServer.Fail(102, "no bill_id");
		JSONObject o = s.row("orders", "bill_id", q.get("bill_id"));
		if (!o.getString("m_id").equals(mid))
			throw new StandInServer.Fail(202, "not your order");
		return o;
	}

	/** Paid, not cancelled and no refund asked yet. */
	static boolean refundable(StandInServer s, JSONObject o) throws Exception {
		return o.getString("bill_paystate").equals("1") && !o.getString("bill_state").equals("5") && !refunded(s, o);
	}

	static boolean refunded(StandInServer s, JSONObject o) throws Exception {
		for (JSONObject r : s.rows("refunds"))
			if (r.getString("bill_id").equals(o.getString("bill_id")))
				return true;
		return false;
	}

	static String urls(StandInServer s, String names) {
		List<String> out = new ArrayList<>();
		for (String n : names.split(","))
			if (!n.isEmpty())
				out.add(s.url(n));
		return String.join(",", out);
	}
}
