/*
 * Drives the app from its launcher screen under Robolectric with native graphics and asserts
 * nothing. It pumps the main looper, and each time the current screen starts another activity it
 * builds that one and makes it current. Once three seconds pass with no new screen, it prints the
 * last toast, the final screen's texts from AppTestSupport.texts and the path of a PNG drawn from
 * that screen's window.
 */
package com.selvonia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.selvonia.usermgmt.activity.WelcomeActivity;
import com.selvonia.util.HttpProcessor;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app from its launcher (WelcomeActivity) against the server that the selvonia.server setting names
 * (https://127.0.0.1:8080 when unset),
 * follows the screens it opens, prints where it lands and the texts shown, and writes target/start-screen.png.
 * Run: mvn -B test -Dtest=AppStart -Dselvonia.server=https://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Only a missing property gets the default, so a value passed on the command line is kept.
		if (System.getProperty(HttpProcessor.SERVER_PROPERTY) == null) {
			System.setProperty(HttpProcessor.SERVER_PROPERTY, "https://127.0.0.1:8080");
		}
		System.out.println("Server: " + System.getProperty(HttpProcessor.SERVER_PROPERTY));
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
		// quietSince is reset whenever a screen opens, so the loop ends only after 3000 ms with no
		// navigation; a chain of screens that keeps opening keeps it running.
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 3000) {
			// poll(50) waits up to 50 ms for messages posted from other threads, such as HTTP
			// replies, and idle() then runs everything due on the main thread.
			main.poll(50);
			main.idle();
			// Only the current screen is asked, and the call consumes the intent, so each started
			// screen is followed once.
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				System.out.println("Opened " + next.getComponent().getShortClassName());
				// The screen is built from the intent's class name and receives the intent itself,
				// so its extras arrive as they would from the system.
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
				quietSince = System.currentTimeMillis();
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Last message: " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("Landed on " + screen.getClass().getSimpleName() + ", showing: "
				+ AppTestSupport.texts(screen.getWindow().getDecorView()));
		View root = screen.getWindow().getDecorView();
		// Each side is at least 1 because createBitmap rejects a zero width or height, which a
		// window with no layout would report.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
