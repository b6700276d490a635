/*
 * Part of the backend stand-in (see BackendServer): the user centre (personal and truck info, frequent routes, payment password, head picture).
 */
package backend;

import org.json.JSONObject;

class UserCenterApis {

	static void register(BackendServer s) {
		// A picture for the user: stored and served back, kept on the user as attachments (category -> path); category 1 is the head picture.
		s.api("/uploadAuthImage.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			byte[] file = r.files.get("uploadImage");
			String category = r.get("attCategory", "");
			if (user == null) {
				return BackendServer.result(false, "用户不存在").toString();
			}
			if (file == null || file.length == 0 || category.isEmpty()) {
				return BackendServer.result(false, "请选择要上传的图片").toString();
			}
			String path = "upload/" + user.getString("userId") + "_" + category + "_" + s.newId() + ".png";
			s.files.put(path, file);
			if (!user.has("attachments")) {
				user.put("attachments", new JSONObject());
			}
			user.getJSONObject("attachments").put(category, path);
			if ("1".equals(category)) {
				user.put("headUrl", path);
			}
			return BackendServer.result(true, null).toString();
		});
	}
}
