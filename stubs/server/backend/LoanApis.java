/*
 * Part of the backend stand-in (see BackendServer): loans (new-truck loan, Easy Credit Bao, requests, repayment plans).
 * Product parameters come from the data file's "loan" key; requests are kept in memory.
 */
package backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class LoanApis {

	/** The new-truck hub's auth entry opens this document module. */
	private static final String NEW_TRUCK_AUTH_MODULAR = "6";

	static void register(BackendServer s) throws Exception {
		JSONObject loan = s.data.getJSONObject("loan");
		List<JSONObject> requests = new ArrayList<JSONObject>();

		s.api("/queryNewTruckCreditInfo.action", r -> {
			JSONObject answer = new JSONObject().put("annualInterestRate", loan.getString("annualInterestRate"))
					.put("serviceChangeRate", loan.getString("serviceChangeRate"));
			JSONObject user = s.user(r.get("userId"));
			JSONObject auths = user == null ? null : user.optJSONObject("auths");
			if (auths != null && auths.has(NEW_TRUCK_AUTH_MODULAR)) {
				answer.put("authStatus", auths.getString(NEW_TRUCK_AUTH_MODULAR));
			}
			return answer.toString();
		});

		s.api("/queryFinCreditParaInfos.action", r -> {
			JSONArray rows = new JSONArray();
			JSONArray products = loan.getJSONArray("products");
			for (int i = 0; i < products.length(); i++) {
				if (products.getJSONObject(i).getString("prodType").equals(r.get("prodType"))) {
					rows.put(products.getJSONObject(i));
				}
			}
			return BackendServer.obj(rows);
		});

		s.api("/createFinCreditRequest.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			JSONObject product = product(loan, r.get("type"), r.get("prodCode"));
			if (user == null) {
				return BackendServer.result(false, "用户不存在，请重新登录").toString();
			}
			if (product == null) {
				return BackendServer.result(false, "没有该贷款方式，请重新选择").toString();
			}
			JSONObject request = new JSONObject();
			for (String name : r.params.keySet()) {
				request.put(name, r.get(name));
			}
			BigDecimal amount = new BigDecimal(r.get("requstAmtStr", "0")).setScale(2, RoundingMode.HALF_UP);
			int cycle = product.getInt("cycle");
			request.put("id", s.newId());
			request.put("requestDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			request.put("requestStatus", "0");
			request.put("requestReason", JSONObject.NULL);
			request.put("rate", product.getString("rate"));
			request.put("cycle", String.valueOf(cycle));
			request.put("repaymentDay", product.getInt("repaymentDay"));
			request.put("reallyShouldLoan", amount.toPlainString());
			request.put("expires", new BigDecimal(cycle).divide(new BigDecimal(12), 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
			request.put("repayment", monthRepayment(amount, monthlyRate(request), cycle).setScale(2, RoundingMode.HALF_UP).toPlainString());
			requests.add(request);
			return BackendServer.result(true, null).toString();
		});

		s.api("/queryFinRequest.action", r -> {
			JSONArray rows = new JSONArray();
			for (JSONObject request : requests) {
				if (request.getString("userId").equals(r.get("userId")) && matches(request, "type", r.get("type", null))
						&& matches(request, "id", r.get("finRequestId", null))) {
					rows.put(request);
				}
			}
			return BackendServer.obj(rows);
		});

		s.api("/queryFinRepayment.action", r -> {
			JSONArray rows = new JSONArray();
			for (JSONObject request : requests) {
				if (request.getString("userId").equals(r.get("userId")) && request.getString("id").equals(r.get("finRequestId"))) {
					plan(request, rows);
				}
			}
			return BackendServer.obj(rows);
		});
	}

	private static JSONObject product(JSONObject loan, String type, String prodCode) throws Exception {
		JSONArray products = loan.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			if (product.getString("prodType").equals(type) && product.getString("prodCode").equals(prodCode)) {
				return product;
			}
		}
		return null;
	}

	private static boolean matches(JSONObject request, String field, String wanted) throws Exception {
		return wanted == null || wanted.equals(request.getString(field));
	}

	/** The annual rate over 12, at 7 places, as the app's calculator takes it. */
	private static BigDecimal monthlyRate(JSONObject request) throws Exception {
		return new BigDecimal(request.getString("rate")).divide(new BigDecimal(12), 7, RoundingMode.HALF_UP);
	}

	/** Equal monthly instalment: principal x r x (1+r)^n / ((1+r)^n - 1), the formula of the app's CommonUtil. */
	private static BigDecimal monthRepayment(BigDecimal principal, BigDecimal monthlyRate, int months) {
		if (months <= 0) {
			return BigDecimal.ZERO;
		}
		if (monthlyRate.signum() == 0) {
			return principal.divide(new BigDecimal(months), 10, RoundingMode.HALF_UP);
		}
		BigDecimal factor = BigDecimal.ONE.add(monthlyRate).pow(months);
		return principal.multiply(monthlyRate).multiply(factor).divide(factor.subtract(BigDecimal.ONE), 10, RoundingMode.HALF_UP);
	}

	/** One row a month from the month after the request, on the product's repayment day; the last one clears the rest. */
	private static void plan(JSONObject request, JSONArray rows) throws Exception {
		BigDecimal left = new BigDecimal(request.getString("reallyShouldLoan"));
		BigDecimal rate = monthlyRate(request);
		int months = request.getInt("cycle");
		BigDecimal instalment = new BigDecimal(request.getString("repayment"));
		Calendar due = Calendar.getInstance();
		due.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(request.getString("requestDate")));
		due.set(Calendar.DAY_OF_MONTH, request.getInt("repaymentDay"));
		for (int i = 1; i <= months && left.signum() > 0; i++) {
			BigDecimal interest = left.multiply(rate).setScale(2, RoundingMode.HALF_UP);
			BigDecimal principal = i == months ? left : instalment.subtract(interest);
			left = left.subtract(principal);
			due.add(Calendar.MONTH, 1);
			rows.put(new JSONObject().put("sequence", i).put("repaymentDate", new SimpleDateFormat("yyyy-MM-dd").format(due.getTime()))
					.put("principal", principal.toPlainString()).put("interest", interest.toPlainString())
					.put("total", principal.add(interest).toPlainString()).put("status", "0").put("statusDicValue", "未还款"));
		}
	}
}
