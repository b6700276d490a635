/*
 * Part of the backend stand-in (see BackendServer): insurance (requests, progress, policies).
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class InsuranceApis {

	static void register(BackendServer s) {
		// Every insurance request, newest first. A new one waits for approval ("0"), unquoted and unpaid.
		List<JSONObject> requests = new ArrayList<JSONObject>();

		s.api("/doCreateInsurance.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			if (user == null) {
				return BackendServer.result(false, "用户不存在，请重新登录").toString();
			}
			JSONObject types = s.data.getJSONObject("insurance").getJSONObject("types");
			String type = r.get("type", "");
			if (!types.has(type)) {
				return BackendServer.result(false, "请选择您要投保的种类").toString();
			}
			JSONObject request = new JSONObject();
			request.put("recId", s.newId());
			request.put("userId", user.getString("userId"));
			request.put("type", type);
			request.put("detail", types.getString(type));
			request.put("truckNo", user.getString("truckNo"));
			request.put("truckType", user.has("truck") ? user.getJSONObject("truck").optString("carType", "") : "");
			request.put("amount", "0.00");
			request.put("requestStatus", "0");
			request.put("requestDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			request.put("isPaid", false);
			requests.add(0, request);
			return BackendServer.result(true, "申请保险成功").toString();
		});

		s.api("/queryInsuranceRequest.action", r -> {
			JSONArray rows = new JSONArray();
			for (JSONObject request : requests) {
				if (request.getString("userId").equals(r.get("userId"))) {
					rows.put(request);
				}
			}
			return BackendServer.obj(rows);
		});

		// Without the request the screen keeps what the list passed it.
		s.api("/queryInsuranceDetailInfo.action", r -> {
			for (JSONObject request : requests) {
				if (request.getString("recId").equals(r.get("recId"))) {
					return BackendServer.obj(request);
				}
			}
			return "{}";
		});
	}
}
