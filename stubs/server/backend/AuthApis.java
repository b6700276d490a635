/*
 * Part of the backend stand-in (see BackendServer): documents (credit and insurance authentication, uploads, credit profile).
 * On the user record: "auths" (module code -> auth status code), "attachments" (category -> stored picture, kept by
 * /uploadAuthImage.action) and the credit profile fields. Which categories a module asks for is reference data
 * ("auth" in backend-data.json).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthApis {

	static void register(BackendServer s) {
		s.api("/queryUserAuthInfos.action", r -> {
			JSONObject auths = section(s.user(r.get("userId")), "auths");
			JSONArray infos = new JSONArray();
			for (String modular : r.all("modular")) {
				if (auths.has(modular)) {
					infos.put(new JSONObject().put("authModular", Integer.parseInt(modular)).put("authStatus", auths.getString(modular)));
				}
			}
			return BackendServer.obj(infos);
		});

		s.api("/queryModularAttachmentLst.action", r -> {
			JSONArray categories = s.data.getJSONObject("auth").getJSONObject("modularCategories").optJSONArray(r.get("modular", ""));
			JSONObject attachments = section(s.user(r.get("mainId")), "attachments");
			JSONArray rows = new JSONArray();
			for (int i = 0; categories != null && i < categories.length(); i++) {
				String category = categories.getString(i);
				rows.put(new JSONObject().put("att_category", category).put("att_path", attachments.opt(category) == null ? JSONObject.NULL : attachments.get(category)));
			}
			return BackendServer.obj(rows);
		});

		s.api("/createUserAuth.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			if (user == null) {
				return BackendServer.result(false, "用户不存在").toString();
			}
			user.put("auths", section(user, "auths").put(r.get("authModular", ""), "1"));
			return BackendServer.result(true, null).toString();
		});

		s.api("/queryBaseCreditInfo.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			if (user == null) {
				return BackendServer.result(false, "用户不存在").toString();
			}
			return fields(user, "maritalStatus", "address", "registeredResidence").put("userCardId", user.getString("userCardId")).toString();
		});
		s.api("/updateCreditBaseInfo.action", r -> update(s, r, "maritalStatus", "address", "registeredResidence"));

		// usedRunLine and truckType are only shown: answered from the user record when something has put them there
		s.api("/queryManagementCreditInfo.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			if (user == null) {
				return BackendServer.result(false, "用户不存在").toString();
			}
			return fields(user, "selfDrive", "monthEarning", "usedRunLine", "truckType").toString();
		});
		s.api("/updateCreditManagementInfo.action", r -> update(s, r, "monthEarning", "selfDrive"));
	}

	/** A JSONObject field of the user record (empty when there is none yet, or no user). */
	private static JSONObject section(JSONObject user, String name) {
		JSONObject section = user == null ? null : user.optJSONObject(name);
		return section == null ? new JSONObject() : section;
	}

	/** The named fields of the user record, null where unset. */
	private static JSONObject fields(JSONObject user, String... names) throws Exception {
		JSONObject fields = new JSONObject();
		for (String name : names) {
			fields.put(name, user.has(name) ? user.get(name) : JSONObject.NULL);
		}
		return fields;
	}

	/** Saves the given fields that the request carries; the others keep their values. */
	private static String update(BackendServer s, BackendServer.Request r, String... names) throws Exception {
		JSONObject user = s.user(r.get("userId"));
		if (user == null) {
			return BackendServer.result(false, "用户不存在").toString();
		}
		for (String name : names) {
			if (r.get(name) != null) {
				user.put(name, r.get(name));
			}
		}
		return BackendServer.result(true, null).toString();
	}
}
