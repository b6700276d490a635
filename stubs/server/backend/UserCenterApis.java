/*
 * Part of the backend stand-in (see BackendServer): the user centre (personal and truck info, frequent routes, payment password, head picture).
 */
package backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class UserCenterApis {

	/** The truck fields the truck screen reads; all but carType are saved under the names the app sends. */
	private static final String[] TRUCK_FIELDS = { "carType", "carNo", "factoryDate", "carTon", "sizeLength", "sizeWidth",
			"sizeHigh", "sizeCubage", "carProperty" };

	/** The app's own administrative division files (run from the project folder), which name the route area codes. */
	private static final File DIVISIONS = new File("src/main/res/raw");

	static void register(BackendServer s) {
		s.api("/personInfo4MB.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			String name = r.get("Name", null);
			String certId = r.get("certID", null);
			if (user == null || (name == null && certId == null)) {
				return BackendServer.obj(BackendServer.result(false, "修改个人信息失败"));
			}
			if (name != null) {
				user.put("userName", name);
			}
			if (certId != null) {
				user.put("userCardId", certId);
			}
			return BackendServer.obj(BackendServer.result(true, "修改个人信息成功"));
		});

		s.api("/carInfoWizard4MB.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			return BackendServer.obj(user == null ? new JSONArray() : new JSONArray().put(truck(s, user)));
		});

		s.api("/truckInfo4MB.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			JSONObject truck = user == null ? null : truck(s, user);
			if (truck == null || !truck.getString("recId").equals(r.get("recId"))) {
				return BackendServer.obj(BackendServer.result(false, "车辆信息不存在，请稍后再试"));
			}
			for (String field : TRUCK_FIELDS) {
				if (r.get(field) != null) {
					truck.put(field, r.get(field));
				}
			}
			String typeCode = r.get("carTypeCode");
			if (typeCode != null) {
				truck.put("carTypeCode", typeCode);
				truck.put("carType", s.data.getJSONObject("userCenter").getJSONObject("truckTypes").optString(typeCode, typeCode));
				user.put("truckType", truck.getString("carType"));
			}
			user.put("truckNo", truck.getString("carNo"));
			return BackendServer.obj(BackendServer.result(true, null));
		});

		final List<JSONObject> lines = new ArrayList<JSONObject>();
		s.api("/addLine.action", r -> {
			String startName = areaName(r.get("startAreaCode"));
			String endName = areaName(r.get("endAreaCode"));
			if (s.user(r.get("userId")) == null || startName == null || endName == null) {
				return BackendServer.obj(BackendServer.result(false, "添加常跑线路失败，地区不正确"));
			}
			JSONObject line = new JSONObject().put("recId", s.newId()).put("userId", r.get("userId"));
			line.put("startAreaCode", r.get("startAreaCode")).put("startName", startName);
			line.put("endAreaCode", r.get("endAreaCode")).put("endName", endName);
			lines.add(line);
			usedRunLine(s.user(r.get("userId")), lines);
			return BackendServer.obj(BackendServer.result(true, "添加常跑线路成功"));
		});

		s.api("/queryLineList.action", r -> {
			List<JSONObject> own = new ArrayList<JSONObject>();
			for (JSONObject line : lines) {
				if (line.getString("userId").equals(r.get("userId"))) {
					own.add(line);
				}
			}
			return BackendServer.obj(BackendServer.page(own, r.getInt("page", 1), r.getInt("rows", 10)));
		});

		s.api("/delTrack.action", r -> {
			for (Iterator<JSONObject> it = lines.iterator(); it.hasNext();) {
				JSONObject line = it.next();
				if (line.getString("recId").equals(r.get("rec_id"))) {
					it.remove();
					usedRunLine(s.user(line.getString("userId")), lines);
					return BackendServer.obj(1);
				}
			}
			return BackendServer.obj(0);
		});

		s.api("/queryUserSettingInfo.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			JSONObject info = new JSONObject();
			if (user != null) {
				info.put("payPwd", user.opt("payPwd"));
			}
			return BackendServer.obj(info);
		});

		s.api("/modifyPayPwd.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			String payPwd = r.get("payPwd", "");
			if (user == null || !payPwd.matches("\\d{6}")) {
				return BackendServer.obj(BackendServer.result(false, "支付密码须为6位数字"));
			}
			user.put("payPwd", payPwd);
			return BackendServer.obj(BackendServer.result(true, "支付密码已保存"));
		});

		// Pictures of every attachment category (DictionaryEntity.Attachment); category "1" is the head picture.
		s.api("/uploadAuthImage.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			byte[] image = r.files.get("uploadImage");
			String category = r.get("attCategory", null);
			if (user == null || image == null || image.length == 0 || category == null) {
				return BackendServer.result(false, "上传图片失败，请重新选择图片").toString();
			}
			String path = "upload/" + user.getString("userId") + "/" + category + "_" + s.newId() + ".png";
			s.files.put(path, image);
			if (!user.has("attachments")) {
				user.put("attachments", new JSONObject());
			}
			user.getJSONObject("attachments").put(category, path);
			if ("1".equals(category)) {
				user.put("headUrl", path);
			}
			return BackendServer.result(true, "上传图片成功").toString();
		});
	}

	/** The user's truck record, made empty (not authenticated) the first time it is asked for. */
	private static JSONObject truck(BackendServer s, JSONObject user) throws Exception {
		if (!user.has("truck")) {
			JSONObject truck = new JSONObject().put("recId", s.newId()).put("status", "0");
			for (String field : TRUCK_FIELDS) {
				truck.put(field, "");
			}
			user.put("truck", truck);
		}
		return user.getJSONObject("truck");
	}

	/** The name of a 2-, 4- or 6-digit division code, or null when there is none. */
	private static String areaName(String code) throws Exception {
		if (code == null || !code.matches("\\d\\d(\\d\\d){0,2}")) {
			return null;
		}
		File file = new File(DIVISIONS, "division_" + (code.length() == 2 ? "00" : code.substring(0, 2)) + ".txt");
		if (file.exists()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.startsWith(code + "|")) {
					return line.substring(code.length() + 1).trim();
				}
			}
		}
		return null;
	}

	/** The user's routes as the credit profile shows them ("start-end", comma separated). */
	private static void usedRunLine(JSONObject user, List<JSONObject> lines) throws Exception {
		StringBuilder routes = new StringBuilder();
		for (JSONObject line : lines) {
			if (line.getString("userId").equals(user.getString("userId"))) {
				routes.append(routes.length() > 0 ? "，" : "").append(line.getString("startName")).append('-').append(line.getString("endName"));
			}
		}
		user.put("usedRunLine", routes.toString());
	}
}
