// Part of the stand-in for the app's backend (see StandInServer): one screen area's actions.
package com.calvobex.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The app server stand-in's work check and refund list actions, and the provider's side of both. checks.ys_state: "0"
 * waiting for the member's check, "1" checked (star, eva_content, my_content). refunds.rfd_state: "1" asked, "2" settled.
 */
class CheckActions {

	static void register(StandInServer s) {
		s.actions.put("yanshou_list", q -> {
			JSONObject o = order(s, q);
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject c : s.rows("checks"))
				if (c.getString("bill_id").equals(o.getString("bill_id"))) {
					JSONObject m = s.row("members", "m_id", c.getString("m_id"));
					list.add(new JSONObject().put("ys_id", c.get("ys_id")).put("ys_content", c.getString("ys_content"))
							.put("ys_state", c.getString("ys_state")).put("ys_map", OrderActions.urls(s, c.getString("ys_map")))
							.put("ys_addtime", c.getString("ys_addtime")).put("now_time", now)
							.put("m_nickname", m.getString("name")).put("m_logo", s.url(m.getString("logo"))));
				}
			list.sort((a, b) -> b.optString("ys_addtime").compareTo(a.optString("ys_addtime")));
			return StandInServer.page(list, q);
		});
		s.actions.put("sure_yanshou", q -> {
			JSONObject c = check(s, q);
			if (c.getString("ys_state").equals("1"))
				throw new StandInServer.Fail(203, "already checked");
			if (!s.row("orders", "bill_id", c.getString("bill_id")).getString("bill_state").equals("3"))
				throw new StandInServer.Fail(204, "the order is not in progress");
			int star = q.get("star").matches("[1-5]") ? Integer.parseInt(q.get("star")) : 0;
			List<String> labels = new ArrayList<>();
			for (String l : q.get("eva_content").split(","))
				if (!l.trim().isEmpty())
					labels.add(l.trim());
			if (star == 0 || labels.isEmpty())
				throw new StandInServer.Fail(102, "star and labels needed");
			c.put("ys_state", "1").put("star", star).put("eva_content", String.join(",", labels)).put("my_content", q.get("my_content"));
			return "";
		});
		s.actions.put("yanshou_result", q -> {
			JSONObject c = check(s, q);
			if (!c.getString("ys_state").equals("1"))
				throw new StandInServer.Fail(202, "not checked yet");
			return new JSONObject().put("star", c.getString("star")).put("eva_content", c.getString("eva_content"))
					.put("my_content", c.getString("my_content"));
		});
		// the provider's side (its app is not part of this project): a stage of an order in progress is ready for checking
		s.actions.put("post_yanshou", q -> {
			String mid = s.member(q);
			JSONObject o = s.row("orders", "bill_id", q.get("bill_id"));
			if (!o.getString("service_mid").equals(mid))
				throw new StandInServer.Fail(202, "not your customer's order");
			if (!o.getString("bill_state").equals("3"))
				throw new StandInServer.Fail(203, "the order is not in progress");
			if (q.get("ys_content").isEmpty())
				throw new StandInServer.Fail(102, "ys_content needed");
			int id = 0;
			for (JSONObject c : s.rows("checks"))
				id = Math.max(id, c.getInt("ys_id"));
			s.db.getJSONArray("checks").put(new JSONObject().put("ys_id", id + 1).put("bill_id", o.get("bill_id")).put("m_id", mid)
					.put("ys_content", q.get("ys_content")).put("ys_map", q.get("ys_map")).put("ys_state", "0")
					.put("ys_addtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
			return new JSONObject().put("ys_id", id + 1);
		});
		s.actions.put("my_refund_list", q -> {
			String mid = s.member(q), state = q.get("type").equals("2") ? "1" : q.get("type").equals("3") ? "2" : "";
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject r : s.rows("refunds"))
				if (r.getString("m_id").equals(mid) && (state.isEmpty() || r.getString("rfd_state").equals(state))) {
					JSONObject o = s.row("orders", "bill_id", r.getString("bill_id")), m = s.row("members", "m_id", o.getString("service_mid"));
					list.add(new JSONObject().put("bill_id", o.get("bill_id")).put("bill_addtime", o.getString("bill_addtime"))
							.put("bill_paystate", o.getString("bill_paystate")).put("rfd_apply_content", r.getString("rfd_apply_content"))
							.put("rfd_apply_addtime", r.getString("rfd_apply_addtime"))
							.put("m_nickname", m.getString("name")).put("m_facelogo", s.url(m.getString("logo"))));
				}
			list.sort((a, b) -> b.optString("rfd_apply_addtime").compareTo(a.optString("rfd_apply_addtime")));
			return StandInServer.page(list, q);
		});
		s.actions.put("my_rfdorder_info", q -> {
			JSONObject r = refund(s, order(s, q)), m = s.row("members", "m_id", s.row("orders", "bill_id", r.getString("bill_id")).getString("service_mid"));
			return new JSONObject().put("rfd_reason", r.getString("rfd_reason")).put("rfd_apply_content", r.getString("rfd_apply_content"))
					.put("rfd_apply_addtime", r.getString("rfd_apply_addtime")).put("maps", OrderActions.urls(s, r.getString("maps")))
					.put("service_name", m.getString("name")).put("service_logo", s.url(m.getString("logo")));
		});
		// the provider's side: settles a refund asked on one of its orders
		s.actions.put("agree_refund", q -> {
			String mid = s.member(q);
			JSONObject o = s.row("orders", "bill_id", q.get("bill_id"));
			if (!o.getString("service_mid").equals(mid))
				throw new StandInServer.Fail(202, "not your customer's order");
			JSONObject r = refund(s, o);
			if (r.getString("rfd_state").equals("2"))
				throw new StandInServer.Fail(350, "already settled");
			r.put("rfd_state", "2");
			return "";
		});
	}

	/** The member's order named by bill_id; 250 when the member has none such. */
	static JSONObject order(StandInServer s, StandInServer.Req q) throws Exception {
		try {
			return OrderActions.order(s, q);
		} catch (StandInServer.Fail f) {
			throw f.code == 202 ? new StandInServer.Fail(250, f.getMessage()) : f;
		}
	}

	/** The check named by ys_id on one of the member's orders. */
	static JSONObject check(StandInServer s, StandInServer.Req q) throws Exception {
		String mid = s.member(q);
		JSONObject c = s.row("checks", "ys_id", q.get("ys_id"));
		if (!s.row("orders", "bill_id", c.getString("bill_id")).getString("m_id").equals(mid))
			throw new StandInServer.Fail(202, "not your order's check");
		return c;
	}

	static JSONObject refund(StandInServer s, JSONObject o) throws Exception {
		for (JSONObject r : s.rows("refunds"))
			if (r.getString("bill_id").equals(o.getString("bill_id")))
				return r;
		throw new StandInServer.Fail(250, "no refund asked for the order");
	}
}
