// Part of the stand-in for the app's backend (see StandInServer): one screen area's actions.
package com.calvobex.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The app server stand-in's balance records (cash_log: signed cl_money, cl_type 0 top-up, 1 escrow payment),
 * top-up, escrow payment and feedback actions. A member's balance is the sum of their cash_log rows.
 */
class MoneyActions {

	static void register(StandInServer s) {
		s.actions.put("cash_log_list", q -> {
			String mid = s.member(q);
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject r : s.rows("cash_log"))
				if (r.optString("m_id").equals(mid))
					mine.add(0, r);
			return StandInServer.page(mine, q);
		});
		s.actions.put("cash_in", q -> {
			String mid = s.member(q);
			double money;
			try {
				money = Double.parseDouble(q.get("money"));
			} catch (NumberFormatException e) {
				throw new StandInServer.Fail(102, "no amount");
			}
			if (!(money > 0))
				throw new StandInServer.Fail(102, "no amount");
			record(s, mid, "0", money, "");
			return new JSONObject().put("m_money", balance(s, mid));
		});
		s.actions.put("tuoguan_pay", q -> {
			String mid = s.member(q);
			JSONObject o = s.row("orders", "bill_id", q.get("bill_id"));
			if (!o.optString("m_id").equals(mid))
				throw new StandInServer.Fail(202, "not your order");
			String type = o.getString("bill_paytype"), state = o.getString("bill_state");
			boolean five = o.getString("service_type").equals("3") || o.getString("service_type").equals("4");
			int stages = five ? 5 : 3, stage = Integer.parseInt(o.getString("bill_tgstage"));
			if (type.isEmpty() || stage >= stages || !(state.equals("2") || state.equals("3")))
				throw new StandInServer.Fail(203, "nothing to pay into escrow");
			double total = Double.parseDouble(o.getString("bill_total")), paid = Double.parseDouble(o.getString("bill_pay_money"));
			double due = type.equals("0") ? total * Double.parseDouble(o.getString("bill_discount")) / 10
					: stage == stages - 1 ? total - paid : total * (five ? 0.2 : stage == 0 ? 0.5 : 0.4);
			due = Math.round(due * 100) / 100.0;
			if (q.get("pay_type").equals("0")) {
				if (balance(s, mid) < due)
					throw new StandInServer.Fail(204, "balance too low");
				record(s, mid, "1", -due, o.optString("bill_id"));
			}
			o.put("bill_tgstage", String.valueOf(type.equals("0") ? stages : stage + 1));
			o.put("bill_pay_money", String.format(Locale.US, "%.2f", paid + due));
			o.put("bill_paystate", "1");
			if (state.equals("2"))
				o.put("bill_state", "3"); // work starts once the first stage is in escrow
			return new JSONObject().put("m_money", balance(s, mid));
		});
		s.actions.put("feedback", q -> {
			String mid = s.member(q);
			if (q.get("content").trim().isEmpty())
				throw new StandInServer.Fail(102, "no content");
			s.db.getJSONArray("feedbacks").put(new JSONObject().put("m_id", mid).put("content", q.get("content")).put("addtime", now()));
			return "";
		});
	}

	/** The member's balance: the sum of their cash_log rows. */
	static double balance(StandInServer s, String mid) throws Exception {
		double sum = 0;
		for (JSONObject r : s.rows("cash_log"))
			if (r.optString("m_id").equals(mid))
				sum += r.getDouble("cl_money");
		return Math.round(sum * 100) / 100.0;
	}

	static void record(StandInServer s, String mid, String type, double money, String billId) throws Exception {
		s.db.getJSONArray("cash_log").put(new JSONObject().put("cl_id", s.rows("cash_log").size() + 1).put("m_id", Integer.parseInt(mid))
				.put("cl_type", type).put("cl_money", money).put("bill_id", billId).put("cl_addtime", now()));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
