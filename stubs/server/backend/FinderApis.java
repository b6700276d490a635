/*
 * Part of the backend stand-in (see BackendServer): the finder boards (goods, second-hand trucks, jobs).
 * Goods are published by shippers, not by the app: they come from the data file ("finder" -> "goods") and are filtered
 * by area code (a province or city code takes in every place under it). Second-hand and job ads are published through
 * the app and kept in memory, newest first; a sale ad's photo is served back from the files. The lists are answered as
 * a bare JSON array, which the app reads as text.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class FinderApis {

	static void register(BackendServer s) {
		List<JSONObject> secondhand = new ArrayList<JSONObject>();
		List<JSONObject> jobs = new ArrayList<JSONObject>();

		s.api("/salad/queryGoodsInfo4WenB.action", r -> {
			JSONArray goods = s.data.getJSONObject("finder").getJSONArray("goods");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = 0; i < goods.length(); i++) {
				JSONObject item = goods.getJSONObject(i);
				if (item.getString("start_code").startsWith(r.get("startAreaCode", ""))
						&& item.getString("end_code").startsWith(r.get("endAreaCode", ""))) {
					rows.add(item);
				}
			}
			return page(rows, r);
		});

		s.api("/salad/querySecondHandInfos4WenB.action", r -> page(find(secondhand, r, "truck_model", "truck_describe"), r));
		s.api("/salad/createInSecondHand.action", r -> publish(s, secondhand, secondhandAd(r)));
		s.api("/salad/createOutSecondHand4MB.action", r -> {
			JSONObject ad = secondhandAd(r);
			String answer = publish(s, secondhand, ad);
			byte[] photo = r.files.get("truckImg1File");
			if (photo != null) {
				String path = "salad/secondhand/" + ad.getString("rec_id") + ".png";
				s.files.put(path, photo);
				ad.put("truck_img_1", path);
			}
			return answer;
		});
		s.api("/salad/deleteMySecondhand.action", r -> delete(secondhand, r.get("recId")));

		s.api("/salad/queryJobInfos4WenB.action", r -> page(find(jobs, r, "position", "position_desc"), r));
		s.api("/salad/createJob.action", r -> {
			JSONObject ad = new JSONObject();
			ad.put("type", r.getInt("type", 0));
			ad.put("position", r.get("position"));
			ad.put("position_desc", r.get("positionDesc"));
			ad.put("treatment", r.get("treatment"));
			ad.put("telephone", r.get("telephone"));
			ad.put("user_id", r.get("userId", null));
			return publish(s, jobs, ad);
		});
		s.api("/salad/deleteJob.action", r -> delete(jobs, r.get("recId")));
	}

	/** A second-hand ad from the request: type 0 sells, 1 wants to buy. */
	private static JSONObject secondhandAd(BackendServer.Request r) throws Exception {
		JSONObject ad = new JSONObject();
		ad.put("type", r.getInt("type", 0));
		ad.put("truck_model", r.get("truckModel"));
		ad.put("truck_describe", r.get("truckDescribe"));
		ad.put("price", r.get("price"));
		ad.put("linkman_tel", r.get("linkmanTel"));
		ad.put("user_id", r.get("userId", null));
		return ad;
	}

	private static String publish(BackendServer s, List<JSONObject> ads, JSONObject ad) throws Exception {
		ad.put("rec_id", s.newId());
		ad.put("release_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		ads.add(0, ad);
		return BackendServer.result(true, "发布成功").toString();
	}

	/** The ads of the user asked (all when none) whose two text fields hold the key words asked. */
	private static List<JSONObject> find(List<JSONObject> ads, BackendServer.Request r, String field1, String field2) {
		String userId = r.get("userId", null);
		String keyWords = r.get("keyWords", "");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject ad : ads) {
			if ((userId == null || userId.equals(ad.optString("user_id")))
					&& (ad.optString(field1).contains(keyWords) || ad.optString(field2).contains(keyWords))) {
				rows.add(ad);
			}
		}
		return rows;
	}

	private static String delete(List<JSONObject> ads, String recId) throws Exception {
		for (JSONObject ad : ads) {
			if (ad.getString("rec_id").equals(recId)) {
				ads.remove(ad);
				return BackendServer.result(true, "删除成功").toString();
			}
		}
		return BackendServer.result(false, "该信息不存在").toString();
	}

	private static String page(List<JSONObject> rows, BackendServer.Request r) {
		return BackendServer.page(rows, r.getInt("page", 1), r.getInt("rows", 15)).toString();
	}
}
