/*
 * Base class for screen tests. Before each test it starts BackendServer with port 0 and the stubs
 * directory and points HttpProcessor's server property at its URL. After each test it tears down
 * every activity it started, clears the property and stops the server. Subclasses open screens
 * with start, follow navigation with next and must drive the main looper through waitFor so
 * replies from the app's worker threads are delivered. The other helpers read toasts, type into
 * fields, read the userInfo preferences, register users and flatten a view tree to its visible
 * texts.
 */
package com.selvonia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvonia.util.HttpProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Runs the app's screens under Robolectric against the backend stand-in, started in-process for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected BackendServer backend;
	/**
	 * Each activity built through start is recorded here so that stopBackend can take it through
	 * pause, stop and destroy.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startBackend() throws Exception {
		backend = BackendServer.start(0, new File("stubs"));
		// Set only after the server has started, because its URL is known only then;
		// HttpProcessor.toServerUrl rewrites request hosts to this value, as CommonRulesTest
		// checks.
		System.setProperty(HttpProcessor.SERVER_PROPERTY, backend.url());
	}

	@After
	public void stopBackend() {
		for (ActivityController<?> controller : controllers) {
			// A screen the test already finished may throw when it is driven through the lifecycle
			// again; the exception is swallowed so the remaining screens are still torn down and
			// the backend is still stopped.
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished and destroyed
			}
		}
		System.clearProperty(HttpProcessor.SERVER_PROPERTY);
		backend.stop();
	}

	/** Starts a screen the way the system does. */
	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume and makes it visible, as a
		// system launch would.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	protected <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(Intent.ACTION_MAIN));
	}

	/** Waits until the screen has started another one, then starts that one with its intent. */
	protected Activity next(Activity from) {
		// A one-element array, because the lambda can capture only effectively final locals but
		// must hand the intent back out.
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the assignment inside the
		// condition keeps the first intent seen; if none appears, waitFor throws after 15 s.
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertNotNull(started[0]);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
			return start(screen, started[0]);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper while the app's worker threads answer, until the condition holds (at most 15 s). */
	protected void waitFor(BooleanSupplier condition) {
		ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
		// The deadline is checked before each round of polling, so a condition that only becomes
		// true after 15 s still fails.
		long deadline = System.currentTimeMillis() + 15000;
		// Posted work runs once before the first check, so a condition that is already true
		// returns without any polling.
		main.idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			// Waits up to 50 ms for messages from worker threads, then runs them, before the
			// condition is checked again.
			main.poll(50);
			main.idle();
		}
	}

	protected String toast() {
		// Null when no toast has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Throws ClassCastException if the id belongs to a view that is not an EditText.
	 */
	protected void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Reads the same userInfo file that storeUser writes; null when the key is absent.
	 */
	protected String prefs(String key) {
		return org.robolectric.RuntimeEnvironment.getApplication()
				.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString(key, null);
	}

	/** Registers a user on the stand-in through the app's own HTTP class and stores it as log-in does; returns its id. */
	protected String storeUser(String tel, String pwd) throws Exception {
		// The reply must carry rtnObj with userId and userName under getData(), or getString
		// throws JSONException and the test fails before any screen opens.
		org.json.JSONObject user = new com.selvonia.common.util.HTTPostman("http://203.0.113.10/doRegist4Mbl.action?userTel=" + tel
				+ "&userPwd=" + pwd + "&roleInfo=A10").doWorkRtnJsonObject().getData().getJSONObject("rtnObj");
		// commit() writes synchronously, so a screen started right after this call already sees
		// the stored user.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putString("userId", user.getString("userId")).putString("userTel", tel)
				.putString("userName", user.getString("userName")).commit();
		return user.getString("userId");
	}

	/** The texts a screen shows, in view order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// A hidden or gone view is skipped along with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// An empty text falls back to the hint, so an unfilled field reports its placeholder;
			// a null or empty hint adds nothing.
			if (text.length() == 0) {
				text = ((TextView) view).getHint();
			}
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		// Children are visited depth-first in index order, which gives the view order that texts
		// promises.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
