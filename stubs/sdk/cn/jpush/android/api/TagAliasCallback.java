/*
 * Stand-in for the JPush Android SDK (cn.jpush.android.api), which no registry serves: only the members the app calls.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
