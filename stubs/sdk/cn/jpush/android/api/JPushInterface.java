/*
 * Stand-in for the JPush Android SDK (cn.jpush.android.api), which no registry serves: only the members the app calls.
 * There is no push service here: a non-null alias is reported as set (code 0); a null alias is not set.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		if (alias != null) {
			callback.gotResult(0, alias, null);
		}
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
