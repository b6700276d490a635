/*
 * Robolectric tests that drive the account screens through their widgets. They launch from
 * WelcomeActivity, register and reset a password with a six-digit SMS code read from
 * backend.sentSms(), log in and out, swipe through the guide and switch the main tabs. Buttons are
 * found by their visible text, fields are typed by id, and waitFor polls for asynchronous results
 * such as toasts. Login and registration checks also inspect backend.lastRequest to confirm that
 * credentials came in the POST body rather than the query.
 */
package com.selvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selvonia.common.activity.AboutUsInfoActivity;
import com.selvonia.common.activity.MainActivity;
import com.selvonia.common.activity.MultiScreenActivity;
import com.selvonia.usermgmt.activity.ForgetPasswordActivity;
import com.selvonia.usermgmt.activity.LoginActivity;
import com.selvonia.usermgmt.activity.RegistActivity;
import com.selvonia.usermgmt.activity.WelcomeActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J02–J07, J17: the account jobs from the launcher. */
public class AccountJobsTest extends AppTestSupport {

	/**
	 * Every account step uses this number; 13912345679 serves as a number that did not receive the
	 * code.
	 */
	private static final String TEL = "13912345678";

	/**
	 * Launches WelcomeActivity and asserts that the activity it starts is LoginActivity.
	 */
	private Activity login() {
		Activity login = next(start(WelcomeActivity.class));
		assertTrue(login instanceof LoginActivity);
		return login;
	}

	private static void click(Activity screen, String text) {
		// Clicks the first view whose text exactly equals text. If no view matches, find returns
		// null and the click fails with a NullPointerException.
		find(screen.getWindow().getDecorView(), text).performClick();
	}

	/**
	 * Depth-first, visiting children in index order, so the first match in layout order wins; only
	 * TextViews, including Buttons, are compared.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Asks for an SMS code and reads it from the gateway stand-in, as the person reads it from the phone. */
	private String smsCode(Activity screen, int telId) {
		// Counting the messages before sending lets waitFor spot the new one even when earlier
		// messages exist.
		int sent = backend.sentSms().size();
		type(screen, telId, TEL);
		screen.findViewById(R.id.btn_send_msg).performClick();
		waitFor(() -> backend.sentSms().size() > sent);
		List<String[]> sms = backend.sentSms();
		// The newest message must be addressed to TEL, and its first run of six digits becomes the
		// code.
		assertEquals(TEL, sms.get(sms.size() - 1)[0]);
		Matcher code = Pattern.compile("\\d{6}").matcher(sms.get(sms.size() - 1)[1]);
		assertTrue(code.find());
		return code.group();
	}

	/** Types a code, taps the button and checks that the screen refuses it. */
	private void refused(Activity screen, int codeId, String code, String button, String message) {
		// Clearing earlier toasts makes sure the asserted message comes from this tap.
		ShadowToast.reset();
		type(screen, codeId, code);
		click(screen, button);
		assertEquals(message, toast());
	}

	private void logIn(Activity login, String pwd) {
		type(login, R.id.login_user_tel, TEL);
		type(login, R.id.login_pass_word, pwd);
		click(login, "登录");
	}

	@Test
	public void registerWithTheSmsCodeThenLogIn() {
		Activity login = login();
		login.findViewById(R.id.do_regist).performClick();
		Activity regist = next(login);
		assertTrue(regist instanceof RegistActivity);
		type(regist, R.id.login_user_tel, TEL);
		type(regist, R.id.login_pass_word, "Road+Map9");
		// Even a well-formed code is refused before any code has been sent.
		refused(regist, R.id.verification_code, "198111", "注册", "您输入的验证码不正确，请重新输入"); // no code sent yet
		String code = smsCode(regist, R.id.login_user_tel);
		// A wrong code is tried only when it differs from the real one, since a random code can
		// equal 666666, 000000 or 000001.
		for (String wrong : new String[] { "666666", "000000", "000001" }) {
			if (!wrong.equals(code)) {
				refused(regist, R.id.verification_code, wrong, "注册", "您输入的验证码不正确，请重新输入");
			}
		}
		type(regist, R.id.login_user_tel, "13912345679"); // the code was sent to TEL
		// The right code with a different number is refused, so the code is tied to the number it
		// was sent to.
		refused(regist, R.id.verification_code, code, "注册", "您输入的验证码不正确，请重新输入");
		type(regist, R.id.login_user_tel, TEL);
		type(regist, R.id.verification_code, code);
		click(regist, "注册");
		// A correct registration opens MainActivity, finishes the registration screen and stores
		// the number in preferences.
		assertTrue(next(regist) instanceof MainActivity);
		assertTrue(regist.isFinishing());
		assertEquals(TEL, prefs("userTel"));

		// Clearing userInfo removes the local login while the account stays on the backend, so the
		// next launch shows the login screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().clear().commit();
		Activity again = login();
		logIn(again, "wrong");
		// The login reply arrives asynchronously, hence waiting on the toast.
		waitFor(() -> "密码错误，请重新输入".equals(toast()));
		logIn(again, "Road+Map9");
		assertTrue(next(again) instanceof MainActivity);
		assertEquals(TEL, prefs("userTel"));
		// the stand-in speaks only TLS; the password came in the request body, not in the address
		assertNull(backend.lastRequest("/doLogin.action").query);
		// The + in the password survives only if the client URL-encodes it in the body, which this
		// assertion checks.
		assertEquals("Road+Map9", backend.lastRequest("/doLogin.action").get("userPwd"));
		assertNull(backend.lastRequest("/doRegist4Mbl.action").query);
	}

	@Test
	public void emptyFieldsAndUnknownPhoneAreRefused() {
		Activity login = login();
		click(login, "登录");
		// The phone field is checked first, then the password field.
		assertEquals("请填写注册手机号码名称", toast());
		type(login, R.id.login_user_tel, TEL);
		click(login, "登录");
		assertEquals("请填写注册密码", toast());
		logIn(login, "secret1");
		waitFor(() -> "该手机号码尚未注册".equals(toast()));
		// With the backend stopped, the same login must report a network error and leave no userId
		// stored.
		backend.stop();
		logIn(login, "secret1");
		waitFor(() -> "网络连接异常，请检查网络状况".equals(toast()));
		assertNull(prefs("userId"));
	}

	@Test
	public void resetTheForgottenPassword() throws Exception {
		storeUser(TEL, "old1");
		// Clearing userInfo after storeUser makes the launch land on LoginActivity, as login()
		// asserts.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().clear().commit();
		Activity login = login();
		login.findViewById(R.id.forget_pw).performClick();
		Activity forget = next(login);
		assertTrue(forget instanceof ForgetPasswordActivity);
		String code = smsCode(forget, R.id.user_tel);
		// The new password contains +, & and %, which only arrive intact if the form body is
		// encoded.
		type(forget, R.id.user_pwd, "New+1&%");
		// A code with an extra leading character is refused, so the match must be exact.
		refused(forget, R.id.verification_code, "x" + code, "重置密码", "您输入的短信验证码不准确，请重新输入");
		type(forget, R.id.user_tel, "13912345679"); // the code was sent to TEL
		refused(forget, R.id.verification_code, code, "重置密码", "您输入的短信验证码不准确，请重新输入");
		type(forget, R.id.user_tel, TEL);
		type(forget, R.id.verification_code, code);
		forget.findViewById(R.id.btn_reset_pwd).performClick();
		waitFor(() -> "修改密码成功".equals(toast()));
		// Success finishes the reset screen, leaving the same login screen that is used below.
		assertTrue(forget.isFinishing());
		// The old password must now fail and the new one succeed.
		logIn(login, "old1");
		waitFor(() -> "密码错误，请重新输入".equals(toast()));
		logIn(login, "New+1&%");
		assertTrue(next(login) instanceof MainActivity);
	}

	@Test
	public void aboutUsFromTheLoginScreen() {
		Activity login = login();
		login.findViewById(R.id.copy_right).performClick();
		assertTrue(next(login) instanceof AboutUsInfoActivity);
	}

	@Test
	public void guidePagesShowOnceThenMain() throws Exception {
		storeUser(TEL, "pw");
		Activity guide = next(start(WelcomeActivity.class));
		assertTrue(guide instanceof MultiScreenActivity);
		View pages = guide.findViewById(R.id.mymulti_view_group);
		// The test expects no activity to start before each of the three swipes and MainActivity
		// after the third, so the third swipe is the one that ends the guide.
		for (int page = 0; page < 3; page++) {
			assertTrue(shadowOfNoStart(guide));
			swipeLeft(pages);
		}
		assertTrue(next(guide) instanceof MainActivity);
		// A second launch skips the guide and goes straight to MainActivity.
		assertTrue(next(start(WelcomeActivity.class)) instanceof MainActivity);
	}

	private static boolean shadowOfNoStart(Activity screen) {
		// peekNextStartedActivity does not consume the recorded intent; null means the screen has
		// started nothing yet.
		return org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivity() == null;
	}

	private static void swipeLeft(View view) {
		// Down near the right edge, a move to the middle, and up near the left edge. With width
		// 1080, the release distance is 1070 - 10 = 1060, well past the quarter-width threshold of
		// 270.
		long now = SystemClock.uptimeMillis();
		int width = view.getWidth();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width - 10, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, width / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 100, 0));
	}

	@Test
	public void mainTabsSwitchAndThePushAliasIsSetOnce() throws Exception {
		storeUser(TEL, "pw");
		FragmentActivity main = (FragmentActivity) start(MainActivity.class);
		// Starting MainActivity with a stored user must record pushAliasSet before any tab is
		// touched.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getBoolean("pushAliasSet", false));
		ViewGroup indicator = (ViewGroup) main.findViewById(R.id.track_owner_indicator);
		// Indicator child 1 must show the finder fragment and hide welcome; child 2 must show user
		// management and hide finder.
		indicator.getChildAt(1).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.finder).isVisible());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.welcome).isHidden());
		indicator.getChildAt(2).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.truck_owner_user_mgmt).isVisible());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.finder).isHidden());
	}

	@Test
	public void logOutFromTheUserCentre() throws Exception {
		storeUser(TEL, "pw");
		FragmentActivity main = (FragmentActivity) start(MainActivity.class);
		((ViewGroup) main.findViewById(R.id.track_owner_indicator)).getChildAt(2).performClick();
		ListView rows = (ListView) main.findViewById(R.id.user_info_lst);
		// The user-centre rows load asynchronously, so the test waits for all 8. Clicking the last
		// row, index 7, and confirming the dialog's positive button must finish MainActivity.
		waitFor(() -> rows.getCount() == 8);
		// getView builds the row view to pass as the clicked view; position and id are both 7.
		rows.performItemClick(rows.getAdapter().getView(7, null, rows), 7, 7);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> main.isFinishing());
		// Logging out must remove userId and pushAliasSet, so the next launch lands on the login
		// screen.
		assertNull(prefs("userId"));
		assertTrue(next(start(WelcomeActivity.class)) instanceof LoginActivity);
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).contains("pushAliasSet"));
	}
}
