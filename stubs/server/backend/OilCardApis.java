/*
 * Part of the backend stand-in (see BackendServer): oil cards and checkout (card applications, recharges, orders, payments).
 * A user's card application is kept on the user record as "oilCard" {recId, oil_card (null until a card is issued),
 * card_status (0 pending, 1 refused, 2 in progress, 3 done), getType, applyDate}. Recharges have rechgStatus 0 (awaiting
 * payment), 1, 2, 3, 8, 9 as the app's dictionary names them. Nothing is ever paid here: WeChat pay orders stay unpaid,
 * and a remittance is recorded on its order, which waits for the money. Only a recharge awaiting payment can be deleted.
 */
package backend;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class OilCardApis {

	static void register(BackendServer s) {
		List<JSONObject> rechgs = new ArrayList<JSONObject>();
		Map<String, JSONObject> orders = new HashMap<String, JSONObject>();

		s.api("/loadCardProcessProgress.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			JSONArray cards = new JSONArray();
			if (user != null && user.has("oilCard")) {
				cards.put(user.getJSONObject("oilCard"));
			}
			return BackendServer.obj(cards);
		});

		s.api("/doAddOilCard.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			if (user == null) {
				return BackendServer.obj(BackendServer.result(false, "用户不存在"));
			}
			if (user.has("oilCard")) {
				return BackendServer.obj(BackendServer.result(false, "您已提交过办卡申请, 请等待受理"));
			}
			JSONObject card = new JSONObject();
			card.put("recId", s.newId());
			card.put("oil_card", JSONObject.NULL);
			card.put("card_status", "0");
			card.put("getType", r.get("getType", "1"));
			card.put("applyDate", now());
			user.put("oilCard", card);
			return BackendServer.obj(BackendServer.result(true, "办卡申请提交成功"));
		});

		s.api("/createOilCardRechg.action", r -> {
			BigDecimal amt = amount(r.get("rechgAmt"));
			if (s.user(r.get("userId")) == null || amt == null || amt.signum() <= 0 || amt.scale() > 2) {
				return BackendServer.result(false, "请输入正确的充值金额").toString();
			}
			JSONObject rechg = new JSONObject();
			rechg.put("recId", s.newId());
			rechg.put("userId", r.get("userId"));
			rechg.put("rechgAmt", amt.setScale(2).toPlainString());
			rechg.put("rechgDate", now());
			rechg.put("rechgStatus", "0");
			rechgs.add(0, rechg);
			return BackendServer.result(true, "充值订单已创建").put("rtnObj", new JSONObject().put("recId", rechg.getString("recId"))).toString();
		});

		s.api("/loadOilCardPaymentOrder.action", r -> {
			String status = r.get("rechgStatus", null);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject rechg : rechgs) {
				if (rechg.getString("userId").equals(r.get("userId")) && (status == null || status.equals(rechg.getString("rechgStatus")))) {
					rows.add(rechg);
				}
			}
			return BackendServer.obj(BackendServer.page(rows, r.getInt("page", 1), r.getInt("rows", 20)));
		});

		s.api("/deleteOfflinePayment.action", r -> {
			for (JSONObject rechg : rechgs) {
				if (rechg.getString("recId").equals(r.get("recId"))) {
					if (!"0".equals(rechg.getString("rechgStatus")) || remitted(orders, rechg)) {
						return BackendServer.obj(BackendServer.result(false, "只能删除待付款的充值记录"));
					}
					rechgs.remove(rechg);
					return BackendServer.obj(BackendServer.result(true, null));
				}
			}
			return BackendServer.obj(BackendServer.result(false, "充值记录不存在"));
		});

		s.api("/createOnlPayOrderInfo.action", r -> {
			JSONObject rechg = null;
			for (JSONObject one : rechgs) {
				if (one.getString("recId").equals(r.get("materializationId")) && one.getString("userId").equals(r.get("userId"))) {
					rechg = one;
				}
			}
			if (!"0001".equals(r.get("orderType")) || rechg == null || !"0".equals(rechg.getString("rechgStatus"))) {
				return BackendServer.result(false, "没有待付款的充值订单").toString();
			}
			JSONObject order = new JSONObject();
			order.put("recId", s.newId());
			order.put("userId", rechg.getString("userId"));
			order.put("orderType", "0001");
			order.put("materializationId", rechg.getString("recId"));
			order.put("orderDesc", r.get("orderDesc", ""));
			order.put("amount", new BigDecimal(rechg.getString("rechgAmt")).movePointRight(2).intValue());
			orders.put(order.getString("recId"), order);
			return new JSONObject().put("rtnObj", new JSONObject().put("recId", order.getString("recId"))).toString();
		});

		s.api("/weixUniformPlaceOrder.action", r -> {
			JSONObject order = orders.get(r.get("orderId", ""));
			if (order == null) {
				return BackendServer.result(false, "订单不存在").toString();
			}
			int fee = r.getInt("total_fee", 0);
			int points = r.getInt("usedPoints", 0);
			String error = fee < 1 ? "微信支付金额必须大于0" : payError(s, order, fee, points);
			JSONObject rtnObj = new JSONObject().put("return_code", error == null ? "SUCCESS" : "FAIL");
			if (error != null) {
				return new JSONObject().put("rtnObj", rtnObj.put("return_msg", error)).toString();
			}
			// The order is placed with WeChat and stays unpaid: points are taken only with a payment, which never comes.
			order.put("prepay_id", "wx" + s.newId());
			order.put("total_fee", fee);
			order.put("usedPoints", points);
			rtnObj.put("prepay_id", order.getString("prepay_id"));
			rtnObj.put("nonce_str", Long.toHexString(System.nanoTime()));
			return new JSONObject().put("rtnObj", rtnObj).toString();
		});

		s.api("/finishRemittanceOrder.action", r -> {
			JSONObject order = orders.get(r.get("orderId", ""));
			int fee = r.getInt("thirdPaymentAmt", 0);
			int points = r.getInt("usePoints", 0);
			String error = order == null ? "订单不存在"
					: !order.getString("orderType").equals(r.get("orderType")) ? "订单类型不符"
					: order.has("payName") ? "该订单已登记汇款, 请等待我们确认" : payError(s, order, fee, points);
			if (error != null) {
				return new JSONObject().put("isSuccess", false).put("return_msg", error).toString();
			}
			order.put("payName", r.get("payName", ""));
			order.put("thirdPaymentAmt", fee);
			order.put("usePoints", points);
			if (points > 0) {
				s.addPoints(order.getString("userId"), r.get("userName", ""), "3", -points);
			}
			return new JSONObject().put("isSuccess", true).toString();
		});
	}

	/** Whether a remittance is registered for the recharge: it then waits for the money, no longer for a payment. */
	private static boolean remitted(Map<String, JSONObject> orders, JSONObject rechg) throws Exception {
		for (JSONObject order : orders.values()) {
			if (order.getString("materializationId").equals(rechg.getString("recId")) && order.has("payName")) {
				return true;
			}
		}
		return false;
	}

	/** Why a payment of fee (fen) and points (1 point = 1 yuan) cannot settle the order, or null. */
	private static String payError(BackendServer s, JSONObject order, int fee, int points) throws Exception {
		if (points < 0 || points > s.user(order.getString("userId")).getInt("useablePoints")) {
			return "可用积分不足";
		}
		return fee < 0 || fee + points * 100 != order.getInt("amount") ? "支付金额与订单金额不符" : null;
	}

	private static BigDecimal amount(String value) {
		try {
			return value == null ? null : new BigDecimal(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
