/*
 * Part of the backend stand-in (see BackendServer): app version, register, log in, reset password, the SMS gateway,
 * and the two summaries the tabs load on start.
 */
package backend;

import org.json.JSONObject;

class AccountApis {

	static void register(BackendServer s) {
		s.api("/checkeAppVersion.action", r -> new JSONObject().put("appVersion", s.data.getInt("appVersion")).toString());

		s.api("/SendLenSms.aspx", r -> {
			String mobile = r.get("mobile", "");
			String text = r.get("msg", "");
			boolean sent = mobile.matches("\\d{11}") && !text.isEmpty();
			if (sent) {
				s.sentSms.add(new String[] { mobile, text });
				System.out.println("SMS to " + mobile + ": " + text);
			}
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?><SendResult><SendNum>" + (sent ? 1 : 0)
					+ "</SendNum><Result>" + (sent ? 1 : 0) + "</Result><MobileNum>" + mobile + "</MobileNum></SendResult>";
		});

		s.api("/doRegist4Mbl.action", r -> {
			String tel = r.get("userTel", "");
			String pwd = r.get("userPwd", "");
			if (tel.isEmpty() || pwd.isEmpty()) {
				return BackendServer.result(false, "手机号码和密码不能为空").toString();
			}
			if (s.userByTel(tel) != null) {
				return BackendServer.result(false, "该手机号码已注册").toString();
			}
			JSONObject user = new JSONObject();
			user.put("userId", s.newId());
			user.put("userTel", tel);
			user.put("userPwd", pwd);
			user.put("roleInfo", r.get("roleInfo", "A10"));
			user.put("userName", "");
			user.put("userCardId", "");
			user.put("authStatus", "0");
			user.put("truckNo", "");
			user.put("headUrl", s.data.getString("defaultHeadUrl"));
			user.put("userIdentityUrl", s.data.getString("defaultIdentityUrl"));
			user.put("useablePoints", 0);
			s.users.put(user.getString("userId"), user);
			for (BackendServer.UserListener listener : s.onRegister) {
				listener.registered(user);
			}
			return BackendServer.result(true, null).put("rtnObj", account(user)).toString();
		});

		s.api("/doLogin.action", r -> {
			JSONObject user = s.userByTel(r.get("userTel", ""));
			if (user == null) {
				return BackendServer.obj(BackendServer.result(false, "该手机号码尚未注册"));
			}
			if (!user.getString("userPwd").equals(r.get("userPwd"))) {
				return BackendServer.obj(BackendServer.result(false, "密码错误，请重新输入"));
			}
			return BackendServer.obj(BackendServer.result(true, null).put("rtnObj", account(user)));
		});

		s.api("/resetUserPwd.action", r -> {
			JSONObject user = s.userByTel(r.get("userTel", ""));
			String pwd = r.get("userPwd", "");
			if (user == null) {
				return BackendServer.result(false, "该手机号码尚未注册").toString();
			}
			if (pwd.isEmpty()) {
				return BackendServer.result(false, "新密码不能为空").toString();
			}
			user.put("userPwd", pwd);
			return BackendServer.result(true, null).toString();
		});

		s.api("/getUserInfo4MB.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			if (user == null) {
				return BackendServer.obj(BackendServer.result(false, "用户不存在"));
			}
			JSONObject info = new JSONObject();
			for (String key : new String[] { "authStatus", "userName", "truckNo", "headUrl", "userIdentityUrl" }) {
				info.put(key, user.getString(key));
			}
			if (user.has("creditAuthStatus")) {
				info.put("creditAuthStatus", user.getString("creditAuthStatus"));
			}
			return BackendServer.obj(info);
		});

		s.api("/getAppWelcomeInfo.action", r -> {
			JSONObject user = s.user(r.get("userId"));
			if (user == null) {
				return BackendServer.obj(new JSONObject());
			}
			int alliesCntNum = 0;
			for (JSONObject ally : s.users.values()) {
				if (user.getString("userId").equals(ally.optString("recommenderId"))) {
					alliesCntNum++;
				}
			}
			int alliesEarn = 0;
			for (JSONObject record : s.points) {
				if (record.getString("userId").equals(user.getString("userId"))
						&& ("1".equals(record.getString("type")) || "2".equals(record.getString("type")))) {
					alliesEarn += record.getInt("tran_points");
				}
			}
			JSONObject info = new JSONObject();
			info.put("alliesCntNum", alliesCntNum);
			info.put("alliesEarn", alliesEarn);
			info.put("useablePoints", user.getInt("useablePoints"));
			return BackendServer.obj(info);
		});
	}

	/** The account fields the app stores after log-in or registration. */
	private static JSONObject account(JSONObject user) throws Exception {
		JSONObject account = new JSONObject();
		for (String key : new String[] { "userId", "roleInfo", "userTel", "userName", "userCardId" }) {
			account.put(key, user.getString(key));
		}
		return account;
	}
}
