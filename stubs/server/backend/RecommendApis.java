/*
 * Part of the backend stand-in (see BackendServer): recommendations and points.
 * A recommended phone that registers through the app is a successful recommendation: the new user's recommenderId is
 * the recommender, who earns the level-one points (type "1"); the recommender's own recommender earns the level-two
 * points (type "2"). The amounts are under "recommend" in backend-data.json.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RecommendApis {

	private static final String PENDING = "推荐中";
	private static final String SUCCESS = "推荐成功";

	static void register(BackendServer s) {
		// every recommendation, newest first
		List<JSONObject> recommends = new ArrayList<JSONObject>();
		// the successful ones, in the order they succeeded
		List<JSONObject> successes = new ArrayList<JSONObject>();

		s.api("/addRecommendInfo.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			String refused = user == null ? "用户不存在" : refusal(s, recommends, r, null);
			if (refused != null) {
				return BackendServer.obj(BackendServer.result(false, refused));
			}
			JSONObject recommend = new JSONObject();
			recommend.put("rec_id", s.newId());
			recommend.put("userId", user.getString("userId"));
			recommend.put("recommend_status", PENDING);
			recommend.put("recommend_time", new JSONObject().put("time", System.currentTimeMillis()));
			fill(recommend, r);
			recommends.add(0, recommend);
			return BackendServer.obj(BackendServer.result(true, "推荐盟友成功"));
		});

		s.api("/updateRecommendInfo.action", r -> {
			JSONObject recommend = null;
			for (JSONObject each : recommends) {
				if (each.getString("rec_id").equals(r.get("recId"))) {
					recommend = each;
				}
			}
			String refused = recommend == null ? "推荐信息不存在"
					: SUCCESS.equals(recommend.getString("recommend_status")) ? "推荐成功的盟友不能修改" : refusal(s, recommends, r, recommend);
			if (refused != null) {
				return BackendServer.result(false, refused).toString();
			}
			fill(recommend, r);
			return BackendServer.result(true, "修改盟友成功").toString();
		});

		s.api("/queryRecommendInfosList.action", r -> {
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject recommend : recommends) {
				if (recommend.getString("userId").equals(r.get("userId"))) {
					mine.add(recommend);
				}
			}
			JSONArray rows = BackendServer.page(mine, r.getInt("page", 1), r.getInt("rows", 15));
			return BackendServer.obj(new JSONObject().put("rtnObj", rows));
		});

		// rows: how many of the list the caller holds already (its cache); only the ones after those are sent
		s.api("/querySuccessRecommendLst.action", r -> {
			List<JSONObject> allies = allies(successes, r.get("userId"));
			JSONArray rows = new JSONArray();
			for (int i = Math.max(r.getInt("rows", 0), 0); i < allies.size(); i++) {
				JSONObject ally = allies.get(i);
				JSONObject row = new JSONObject();
				row.put("userName", ally.getString("recommend_name"));
				row.put("userTel", ally.getString("recommend_tel"));
				row.put("recommendScssCount", String.valueOf(allies(successes, ally.getString("allyId")).size()));
				row.put("userId", ally.getString("allyId"));
				rows.put(row);
			}
			return new JSONObject().put("flag", true).put("obj", rows).toString();
		});

		s.api("/queryIncomingPointsDetailInfos.action", r -> {
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject record : s.points) {
				if (record.getString("userId").equals(r.get("userId"))) {
					mine.add(0, record);
				}
			}
			return BackendServer.obj(BackendServer.page(mine, r.getInt("page", 1), r.getInt("rows", 30)));
		});

		s.onRegister.add(user -> {
			for (JSONObject recommend : recommends) {
				if (PENDING.equals(recommend.getString("recommend_status"))
						&& recommend.getString("recommend_tel").equals(user.getString("userTel"))) {
					JSONObject recommender = s.user(recommend.getString("userId"));
					JSONObject amounts = s.data.getJSONObject("recommend");
					recommend.put("recommend_status", SUCCESS);
					recommend.put("allyId", user.getString("userId"));
					successes.add(recommend);
					user.put("recommenderId", recommender.getString("userId"));
					s.addPoints(recommender.getString("userId"), recommend.getString("recommend_name"), "1",
							amounts.getInt("levelOnePoints"));
					if (recommender.has("recommenderId")) {
						s.addPoints(recommender.getString("recommenderId"), recommend.getString("recommend_name"), "2",
								amounts.getInt("levelTwoPoints"));
					}
					return;
				}
			}
		});
	}

	/** Why a recommendation (new, or a change to the given one) cannot be taken, or null. */
	private static String refusal(BackendServer s, List<JSONObject> recommends, BackendServer.Request r, JSONObject changed)
			throws Exception {
		String tel = r.get("recommendTel", "").replaceAll("\\s", "");
		if (r.get("recommendName", "").isEmpty() || tel.isEmpty() || r.get("recommendCarno", "").isEmpty()) {
			return "推荐用户姓名、手机号和车牌号码不能为空";
		}
		if (s.userByTel(tel) != null) {
			return "该手机号码已注册";
		}
		for (JSONObject recommend : recommends) {
			if (recommend != changed && PENDING.equals(recommend.getString("recommend_status"))
					&& recommend.getString("recommend_tel").equals(tel)) {
				return "该手机号码已被推荐";
			}
		}
		return null;
	}

	private static void fill(JSONObject recommend, BackendServer.Request r) throws Exception {
		recommend.put("recommend_name", r.get("recommendName"));
		recommend.put("recommend_tel", r.get("recommendTel").replaceAll("\\s", ""));
		recommend.put("recommend_carno", r.get("recommendCarno"));
	}

	/** The successful recommendations of one user, in the order they succeeded. */
	private static List<JSONObject> allies(List<JSONObject> successes, String userId) throws Exception {
		List<JSONObject> allies = new ArrayList<JSONObject>();
		for (JSONObject recommend : successes) {
			if (recommend.getString("userId").equals(userId)) {
				allies.add(recommend);
			}
		}
		return allies;
	}
}
