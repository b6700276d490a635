/*
 * Starts the app at the welcome screen and checks where it goes next: login for a fresh install,
 * the main screen with its three tabs for a stored user, and onward after a failed or cancelled
 * version check. A newer appVersion on the backend makes the check offer an update, and the test
 * checks its download progress and result. Finishing the welcome screen early must keep that offer
 * from appearing.
 */
package com.selvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.selvonia.common.activity.MainActivity;
import com.selvonia.usermgmt.activity.LoginActivity;
import com.selvonia.usermgmt.activity.WelcomeActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** J01: the start from the launcher and its version check. */
public class StartTest extends AppTestSupport {

	@Test
	public void freshInstallReachesLogin() {
		Activity next = next(start(WelcomeActivity.class));
		assertTrue(next instanceof LoginActivity);
	}

	@Test
	public void storedUserReachesMainWithItsTabs() throws Exception {
		storeUser("13800000001", "pw1");
		// With the stored user, seeGWPic set to true is the setup under which welcome moves on to
		// `MainActivity`.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putBoolean("seeGWPic", true).commit();
		Activity welcome = start(WelcomeActivity.class);
		FragmentActivity main = (FragmentActivity) next(welcome);
		assertTrue(main instanceof MainActivity);
		assertTrue(welcome.isFinishing());
		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.welcome));
		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.finder));
		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.truck_owner_user_mgmt));
		// The indicator holds one child per tab, three here.
		assertEquals(3, ((ViewGroup) main.findViewById(R.id.track_owner_indicator)).getChildCount());
	}

	@Test
	public void failedCheckStillGoesOn() {
		// Stopping the backend makes the version check fail, yet welcome still moves on to login.
		backend.stop();
		Activity next = next(start(WelcomeActivity.class));
		assertTrue(next instanceof LoginActivity);
	}

	@Test
	public void storedUserStartsOfflineOnMainWithTheNetworkMessage() throws Exception {
		storeUser("13800000001", "pw1");
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putBoolean("seeGWPic", true).commit();
		backend.stop();
		assertTrue(next(start(WelcomeActivity.class)) instanceof MainActivity);
		// Main still opens offline and reports the network error in a toast.
		waitFor(() -> "网络连接异常，请检查网络状况".equals(toast()));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void newerVersionDownloadsAndTheSignerCheckRefusesIt() throws Exception {
		// Setting appVersion to 2 on the backend leads the check to show its update dialog.
		backend.data.put("appVersion", 2);
		Field files = backend.getClass().getDeclaredField("files"); // a package of under twenty bytes
		// The backend's files map is private, so it is reached through reflection.
		files.setAccessible(true);
		((Map<String, byte[]>) files.get(backend)).put("transport/Selvonia.apk", "PK small apk".getBytes());
		// External storage is mounted so that the download has somewhere to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start(WelcomeActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		waitFor(() -> "文件下载完成".equals(toast()));
		assertEquals(100, ((ProgressBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progress_download)).getProgress());
		File apk = new File(Environment.getExternalStorageDirectory(), "download/Selvonia.apk");
		// The download reaches 100 percent, yet no package is left at download/Selvonia.apk.
		assertFalse(apk.exists());
	}

	@Test
	public void leavingBeforeTheCheckAnswersShowsNoUpdateDialog() throws Exception {
		backend.data.put("appVersion", 2);
		start(WelcomeActivity.class).finish();
		// Waits until the version request has reached the backend, so its answer can only arrive
		// after the finish.
		waitFor(() -> backend.lastRequest("/checkeAppVersion.action") != null);
		// Up to 20 rounds of a 100 ms sleep plus main-looper idling, about 2 s, give the late
		// answer time to run.
		for (int i = 0; i < 20 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(100);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cancellingTheUpdateGoesOn() throws Exception {
		backend.data.put("appVersion", 2);
		Activity welcome = start(WelcomeActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The negative button declines the update, and startup continues to login.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(next(welcome) instanceof LoginActivity);
	}
}
