// Part of the stand-in for the app's backend (see StandInServer): one screen area's actions.
package com.calvobex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app server stand-in's order list, order detail, confirm, escrow set-up and instalment actions, and the provider's
 * quote. orders.bill_state: 0 placed, 1 quoted, 2 confirmed, 3 in progress (first escrow stage paid), 4 done (last
 * instalment paid), 5 cancelled, 6 rated. bill_tgstage counts the escrow stages paid, bill_zfstage the instalments
 * released to the provider (bill_zf_money in all); m_del "1" hides a deleted order from its member's list.
 */
class OrderFlowActions {

	static void register(StandInServer s) {
		s.actions.put("my_order_list", q -> {
			String mid = s.member(q), type = q.get("type");
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject o : s.rows("orders")) {
				String st = o.getString("bill_state");
				if (!o.getString("m_id").equals(mid) || o.optString("m_del").equals("1")
						|| type.equals("2") && "0123".indexOf(st) < 0 || type.equals("3") && !st.equals("4") && !st.equals("6"))
					continue;
				JSONObject m = s.row("members", "m_id", o.getString("service_mid"));
				list.add(new JSONObject().put("bill_id", o.get("bill_id")).put("bill_addtime", o.getString("bill_addtime"))
						.put("m_nickname", m.getString("name")).put("m_facelogo", s.url(m.getString("logo")))
						.put("bill_paystate", o.getString("bill_paystate")).put("bill_state", st));
			}
			list.sort((a, b) -> b.optString("bill_addtime").compareTo(a.optString("bill_addtime")));
			return StandInServer.page(list, q);
		});
		s.actions.put("cancel_order", q -> {
			JSONObject o = OrderActions.order(s, q);
			String st = o.getString("bill_state");
			if (!(st.equals("0") || st.equals("1")) || o.getString("bill_paystate").equals("1"))
				throw new StandInServer.Fail(202, "the order cannot be cancelled");
			o.put("bill_state", "5");
			return "";
		});
		s.actions.put("del_order", q -> {
			JSONObject o = OrderActions.order(s, q);
			if (!o.getString("bill_state").equals("5") && !o.getString("bill_state").equals("6"))
				throw new StandInServer.Fail(202, "only cancelled or rated orders can be deleted");
			o.put("m_del", "1");
			return "";
		});
		s.actions.put("my_order_info", q -> {
			JSONObject o = mine(s, q), m = s.row("members", "m_id", o.getString("service_mid"));
			JSONObject out = new JSONObject().put("service_phone", m.getString("mobile")).put("service_type", o.getString("service_type"));
			for (String k : new String[] { "bill_state", "bill_mark", "bill_baddress", "bill_saddress", "bill_addtime", "bill_total",
					"bill_starttime", "bill_endtime", "bill_items" })
				out.put(k, o.get(k));
			return out;
		});
		s.actions.put("my_order_sop", q -> {
			JSONObject o = mine(s, q), m = s.row("members", "m_id", o.getString("service_mid"));
			JSONObject out = new JSONObject().put("service_name", m.getString("name")).put("service_phone", m.getString("mobile"))
					.put("service_logo", s.url(m.getString("logo")));
			for (String k : new String[] { "bill_state", "bill_total", "bill_paystate", "bill_discount", "bill_pay_money", "bill_paytype",
					"bill_tgstage" })
				out.put(k, o.getString(k));
			return out;
		});
		s.actions.put("sure_order", q -> {
			JSONObject o = mine(s, q);
			String st = o.getString("bill_state");
			if (!st.equals("1"))
				throw new StandInServer.Fail("2346".contains(st) ? 350 : 201, "the order is not waiting for confirmation");
			o.put("bill_state", "2");
			return "";
		});
		// the provider's side (its app is not part of this project): prices a placed order
		s.actions.put("quote_order", q -> {
			String mid = s.member(q);
			JSONObject o = s.row("orders", "bill_id", q.get("bill_id"));
			if (!o.getString("service_mid").equals(mid))
				throw new StandInServer.Fail(202, "not your customer's order");
			if (!o.getString("bill_state").equals("0"))
				throw new StandInServer.Fail(350, "already quoted");
			JSONArray items = new JSONArray(q.get("bill_items").isEmpty() ? "[]" : q.get("bill_items"));
			double total = 0;
			for (int i = 0; i < items.length(); i++)
				total += Double.parseDouble(items.getJSONObject(i).getString("bitem_price"));
			if (!(total > 0) || q.get("bill_starttime").isEmpty() || q.get("bill_endtime").isEmpty())
				throw new StandInServer.Fail(102, "items, start and end needed");
			o.put("bill_items", items).put("bill_total", String.format(Locale.US, "%.0f", total)).put("bill_mark", q.get("bill_mark"))
					.put("bill_starttime", q.get("bill_starttime")).put("bill_endtime", q.get("bill_endtime")).put("bill_state", "1");
			return "";
		});
		s.actions.put("set_tuoguan", q -> {
			JSONObject o = OrderActions.order(s, q);
			String st = o.getString("bill_state"), type = q.get("tg_type"), now = o.getString("bill_paytype");
			if (!type.equals("0") && !type.equals("1"))
				throw new StandInServer.Fail(102, "tg_type 0 or 1");
			int stage = Integer.parseInt(o.getString("bill_tgstage"));
			if (!(st.equals("2") || st.equals("3")) || stage >= stages(o) || stage > 0 && !now.equals(type))
				throw new StandInServer.Fail(202, "the escrow mode cannot be set now");
			o.put("bill_paytype", type);
			return "";
		});
		s.actions.put("fukuan_check", q -> {
			JSONObject o = OrderActions.order(s, q);
			return new JSONObject().put("bill_total", money(base(o))).put("bill_zfstage", o.getString("bill_zfstage"))
					.put("bill_pay_money", money(released(o)));
		});
		s.actions.put("fukuan_pay", q -> {
			JSONObject o = OrderActions.order(s, q);
			int n = stages(o), stage = Integer.parseInt(o.getString("bill_zfstage"));
			double price;
			try {
				price = Double.parseDouble(q.get("price"));
			} catch (NumberFormatException e) {
				throw new StandInServer.Fail(102, "no price");
			}
			if (stage >= n)
				throw new StandInServer.Fail(206, "every instalment is paid");
			if (!o.getString("bill_state").equals("3"))
				throw new StandInServer.Fail(203, "the order is not in progress");
			if (stage >= Integer.parseInt(o.getString("bill_tgstage")))
				throw new StandInServer.Fail(204, "this stage is not in escrow yet");
			double due = stage == n - 1 ? base(o) - released(o) : base(o) * (n == 5 ? 0.2 : stage == 0 ? 0.5 : 0.4);
			if (Math.abs(price - due) > 0.011)
				throw new StandInServer.Fail(205, "the amount is not this stage's");
			o.put("bill_zf_money", money(released(o) + price)).put("bill_zfstage", String.valueOf(stage + 1));
			if (stage + 1 == n)
				o.put("bill_state", "4");
			return "";
		});
	}

	/** The member's order named by bill_id; 250 when there is none. */
	static JSONObject mine(StandInServer s, StandInServer.Req q) throws Exception {
		try {
			return OrderActions.order(s, q);
		} catch (StandInServer.Fail f) {
			throw f.code == 202 ? new StandInServer.Fail(250, f.getMessage()) : f;
		}
	}

	/** Escrow stages: five for managers and stewards (service_type 3, 4), else three. */
	static int stages(JSONObject o) throws Exception {
		String t = o.getString("service_type");
		return t.equals("3") || t.equals("4") ? 5 : 3;
	}

	/** What the instalments pay out in all: the escrowed discounted total for one-time escrow, else the total. */
	static double base(JSONObject o) throws Exception {
		double total = Double.parseDouble(o.getString("bill_total"));
		return o.getString("bill_paytype").equals("0") ? Math.round(total * Double.parseDouble(o.getString("bill_discount")) * 10) / 100.0 : total;
	}

	static double released(JSONObject o) {
		return Double.parseDouble(o.optString("bill_zf_money", "0"));
	}

	static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}
}
