/*
 * Tests recommending allies: a new recommendation built from a contact and typed fields, the
 * checks that refuse one, the paged management list and editing an entry, the successful
 * recommendations with their next level and local cache, and the points allies earn. Setup mostly
 * goes straight to the backend over `HTTPostman` through `recommend` and `register`, so only the
 * screen under test is driven by taps. Forms open one editor per row with `edit`, type through a
 * keypad with `keys`, and get the editor's result back with `handBack`, because Robolectric does
 * not deliver results between activities on its own.
 */
package com.selvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.selvonia.auth.activity.RecommendWizardActivity;
import com.selvonia.common.activity.ContacterInfoActivity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.db.DatabaseHelper;
import com.selvonia.points.activity.PointsDetailLstActivity;
import com.selvonia.recommend.activity.MyScssRecommendInfoMgmtActivity;
import com.selvonia.recommend.activity.RecommendActivity;
import com.selvonia.recommend.activity.RecommendMgmtActivity;
import com.selvonia.util.constant.Constant;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

/** J32-J35: recommending allies, managing them, the successful ones and the points they earn. */
public class RecommendTest extends AppTestSupport {

	@Test
	public void recommendAnAllyPickedFromContactsAndTyped() throws Exception {
		storeUser("13800000001", "pw");
		Activity recommend = start(RecommendActivity.class);
		recommend.findViewById(R.id.title_right_btn).performClick();
		Intent picker = shadowOf(recommend).getNextStartedActivity();
		assertEquals(ContacterInfoActivity.class.getName(), picker.getComponent().getClassName());
		// The picked contact comes back with spaces in its number; the list below shows it joined
		// as +8613900000001.
		shadowOf(recommend).receiveResult(picker, Constant.SUCCESS,
				new Intent().putExtra("returnUserName", "张三").putExtra("returnUserTel", "+86 139 0000 0001"));
		// Row 0 is the name; typing over it replaces the picked name, and the title button saves
		// the editor.
		Activity editor = edit(recommend, 0);
		type(editor, R.id.common_ed_txt, "李四");
		editor.findViewById(R.id.title_right_btn).performClick();
		handBack(recommend, editor);
		// Row 2 takes the plate through the keypad rather than a text field.
		handBack(recommend, keys(edit(recommend, 2), "云A12345"));
		recommend.findViewById(R.id.common_todo_btn).performClick();
		waitFor(() -> "推荐盟友成功".equals(toast()));
		// A successful send closes the form.
		assertTrue(recommend.isFinishing());

		Activity mgmt = start(RecommendMgmtActivity.class);
		ListView list = mgmt.findViewById(R.id.common_info_lst);
		// The list fills from a background request, so the row count has to be waited for.
		waitFor(() -> rows(list) == 1);
		assertTrue(texts(row(list, 0)).containsAll(Arrays.asList("李四", "+8613900000001", "云A12345", "推荐中")));
		row(list, 0).findViewById(R.id.edit).performClick();
		// Saving the modify screen unchanged still sends the phone in its joined form.
		next(mgmt).findViewById(R.id.common_todo_btn).performClick();
		waitFor(() -> "修改盟友成功".equals(toast()));
		assertEquals("+8613900000001", backend.lastRequest("/updateRecommendInfo.action").get("recommendTel"));
	}

	@Test
	public void recommendationWithoutPhoneOrOfARegisteredPhoneIsRefused() throws Exception {
		storeUser("13800000001", "pw");
		Activity recommend = start(RecommendActivity.class);
		Activity editor = edit(recommend, 0);
		type(editor, R.id.common_ed_txt, "李四");
		editor.findViewById(R.id.title_right_btn).performClick();
		handBack(recommend, editor);
		handBack(recommend, keys(edit(recommend, 2), "云A12345"));
		recommend.findViewById(R.id.common_todo_btn).performClick();
		// Without a phone the refusal shows at once, before any request, so no wait is needed.
		assertEquals(recommend.getString(R.string.tip_recommend_user_tel), toast());

		// Row 1 gets the user's own registered phone, which the backend refuses, and the form
		// stays open.
		handBack(recommend, keys(edit(recommend, 1), "13800000001"));
		recommend.findViewById(R.id.common_todo_btn).performClick();
		waitFor(() -> "该手机号码已注册".equals(toast()));
		assertFalse(recommend.isFinishing());
	}

	@Test
	public void manageRecommendationsPagedAndChangeOne() throws Exception {
		String me = storeUser("13800000001", "pw");
		// Phones run from 13900001010 to 13900001025; i = 14 gives 10 + 14 = 24, the phone
		// registered below, so 盟友14 becomes the successful one.
		for (int i = 0; i < 16; i++) {
			recommend(me, "盟友" + i, "139000010" + (10 + i));
		}
		register("13900001024");
		Activity wizard = start(RecommendWizardActivity.class);
		tap(wizard.findViewById(R.id.common_lst), 1);
		Activity mgmt = next(wizard);
		ListView list = mgmt.findViewById(R.id.common_info_lst);
		// The first page holds 15 rows; the footer loads the 16th, and a pull reloads the first
		// page only.
		waitFor(() -> rows(list) == 15);
		// The footer view is taken once and reused after the refresh.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		waitFor(() -> rows(list) == 16);
		pull(list);
		waitFor(() -> rows(list) == 15);
		footer.performClick();
		waitFor(() -> rows(list) == 16);

		// Newest first: row 0 is 盟友15 and row 1 is 盟友14, whose registration marks it successful
		// and hides its edit button.
		assertTrue(texts(row(list, 1)).contains("推荐成功"));
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.edit).getVisibility());
		row(list, 0).findViewById(R.id.edit).performClick();
		Activity modify = next(mgmt);
		handBack(modify, keys(edit(modify, 1), "13700000000"));
		modify.findViewById(R.id.common_todo_btn).performClick();
		waitFor(() -> "修改盟友成功".equals(toast()));
		// Once the modify screen's result is handed back, row 0 shows the new phone.
		handBack(mgmt, modify);
		assertTrue(texts(row(list, 0)).contains("13700000000"));

		ListView again = start(RecommendMgmtActivity.class).findViewById(R.id.common_info_lst);
		waitFor(() -> rows(again) == 15);
		// A fresh visit shows that the backend holds the change too.
		assertTrue(texts(row(again, 0)).containsAll(Arrays.asList("盟友15", "13700000000")));
	}

	@Test
	public void successfulRecommendationsAndTheNextLevel() throws Exception {
		String me = storeUser("13800000001", "pw");
		// 甲 and 乙 are recommended but only 甲 registers, so one row is successful; 甲 then
		// recommends 丙, who registers as well.
		recommend(me, "甲", "13900000001");
		recommend(me, "乙", "13900000002");
		String ally = register("13900000001");
		recommend(ally, "丙", "13900000003");
		register("13900000003");
		Activity wizard = start(RecommendWizardActivity.class);
		tap(wizard.findViewById(R.id.common_lst), 0);
		Activity scss = next(wizard);
		ListView list = scss.findViewById(R.id.common_info_lst);
		waitFor(() -> rows(list) == 1);
		// The row texts are the name twice, the phone, the status, and the count of that ally's
		// own successful recommendations, which is 1 for 丙.
		assertEquals(Arrays.asList("甲", "甲", "13900000001", "成功推荐", "1"), texts(row(list, 0)));
		tap(list, 0);
		Activity second;
		synchronized (backend) { // the stand-in answers the next level once its screen is up
			second = next(scss);
		}
		ListView level2 = second.findViewById(R.id.common_info_lst);
		ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
		// Polls the main looper up to 300 times for 50 ms while it is idle, and stops once the
		// answer is queued.
		for (int i = 0; i < 300 && main.isIdle(); i++) {
			main.poll(50);
		}
		assertEquals(0, rows(level2)); // the answer is queued: the list changes only when the main thread takes it
		waitFor(() -> rows(level2) == 1);
		// The second level's title names the ally it belongs to.
		assertTrue(texts(second.findViewById(R.id.title)).contains("甲的推荐用户"));
		// 丙 has recommended no one, so the count is 0.
		assertEquals(Arrays.asList("丙", "丙", "13900000003", "成功推荐", "0"), texts(row(level2, 0)));
	}

	@Test
	public void successfulRecommendationsAreCachedAndOnlyNewOnesFetched() throws Exception {
		String me = storeUser("13800000001", "pw");
		recommend(me, "甲", "13900000001");
		register("13900000001");
		ListView first = start(MyScssRecommendInfoMgmtActivity.class).findViewById(R.id.common_info_lst);
		waitFor(() -> rows(first) == 1);
		recommend(me, "乙", "13900000002");
		register("13900000002");
		ListView second = start(MyScssRecommendInfoMgmtActivity.class).findViewById(R.id.common_info_lst);
		waitFor(() -> rows(second) == 2);
		// 甲 from the first visit stays first and 乙 follows.
		assertEquals("甲", texts(row(second, 0)).get(1));
		assertEquals("乙", texts(row(second, 1)).get(1));
		// Opens the app database at version 2 to count the rows in t_records, which holds two
		// after the two visits.
		SQLiteDatabase db = new DatabaseHelper(second.getContext(), 2).getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from t_records", null);
		cursor.moveToFirst();
		assertEquals(2, cursor.getInt(0));
		cursor.close();
		db.close();

		backend.stop();
		ListView offline = start(MyScssRecommendInfoMgmtActivity.class).findViewById(R.id.common_info_lst);
		waitFor(() -> toast() != null && toast().startsWith("网络连接"));
		// With the backend stopped, the list still shows both stored rows next to the network
		// toast.
		assertEquals(2, rows(offline));
	}

	@Test
	public void pointsFromAlliesArePagedAndAddUpToTheBalance() throws Exception {
		String me = storeUser("13800000001", "pw");
		String ally = null;
		for (int i = 0; i < 30; i++) {
			// Each ally registers right after its recommendation; `ally` ends as the last one,
			// 盟29, who then recommends 丙.
			recommend(me, "盟" + i, "139000010" + (10 + i));
			ally = register("139000010" + (10 + i));
		}
		recommend(ally, "丙", "13900000003");
		register("13900000003");
		ListView list = start(PointsDetailLstActivity.class).findViewById(R.id.common_info_lst);
		// There are 31 point entries: the first page holds 30 with the newest, 丙's second-level
		// rebate of 10, on top, while 盟0's 20 comes last and loads with the footer.
		waitFor(() -> rows(list) == 30);
		assertEquals(Arrays.asList("盟友丙", "二级用户返利 10"), texts(row(list, 0)));
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(() -> rows(list) == 31);
		assertEquals(Arrays.asList("盟友盟0", "一级用户返利 20"), texts(row(list, 30)));
		pull(list);
		waitFor(() -> rows(list) == 30);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(() -> rows(list) == 31);
		int sum = 0;
		for (int i = 0; i < 31; i++) {
			// The second text is the rebate line and its second word is the number: 30 first-level
			// rebates of 20 plus one of 10 give 600 + 10 = 610.
			sum += Integer.parseInt(texts(row(list, i)).get(1).split(" ")[1]);
		}
		assertEquals(30 * 20 + 10, sum);
		// The user's useablePoints in the welcome info must equal the listed sum.
		assertEquals(sum, new HTTPostman("http://203.0.113.1/getAppWelcomeInfo.action?userId=" + me).doWorkRtnJsonObject()
				.getData().getJSONObject("obj").getInt("useablePoints"));
	}

	/** Recommends a phone for a user the way RecommendActivity sends it. */
	private static void recommend(String userId, String name, String tel) throws Exception {
		// Name and plate are URL-encoded as UTF-8 for the Chinese text; the phone and user id go
		// in as they are, and userName is empty.
		new HTTPostman("http://www.truckapp.example/addRecommendInfo.action?recommendName=" + URLEncoder.encode(name, "UTF-8")
				+ "&recommendTel=" + tel + "&recommendCarno=" + URLEncoder.encode("云A12345", "UTF-8") + "&userId=" + userId
				+ "&userName=").doWorkRtnJsonObject();
	}

	/** Registers a phone the way RegistActivity does, leaving the stored user as it is; returns the new id. */
	private static String register(String tel) throws Exception {
		// Reads the new user id from rtnObj in the registration reply.
		return new HTTPostman("http://203.0.113.10/doRegist4Mbl.action?userTel=" + tel + "&userPwd=pw&roleInfo=A10")
				.doWorkRtnJsonObject().getData().getJSONObject("rtnObj").getString("userId");
	}

	private static int rows(ListView list) {
		// Pull-to-refresh lists wrap their adapter in HeaderViewListAdapter, whose count includes
		// header and footer views; the wrapped adapter's count is the number of data rows.
		return list.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() : list.getAdapter().getCount();
	}

	/** A data row's view (past the header of a pull-to-refresh list). */
	private static View row(ListView list, int i) {
		// Data row i sits after the header views, so with one header, row 0 is adapter position 1.
		int at = i + list.getHeaderViewsCount();
		return list.getAdapter().getView(at, null, list);
	}

	private static void tap(ListView list, int i) {
		// Clicks at the header-shifted position but passes the data index as the id.
		list.performItemClick(row(list, i), i + list.getHeaderViewsCount(), i);
	}

	/** Taps a row of a form list and follows it to the editor it opens. */
	private Activity edit(Activity form, int i) {
		tap(form.findViewById(R.id.common_lst), i);
		return next(form);
	}

	/** Presses the editor's keypad keys one by one. */
	private static Activity keys(Activity editor, String text) {
		for (char c : text.toCharArray()) {
			// Each character is pressed separately; a character with no matching key is skipped,
			// since the result of `press` is ignored.
			press((ViewGroup) editor.findViewById(R.id.common_limited_editor_modular), String.valueOf(c));
		}
		return editor;
	}

	/**
	 * Searches the keypad depth first and returns `performClick`'s result for the first button
	 * whose label equals the key, or false when no button in that subtree matches.
	 */
	private static boolean press(ViewGroup keypad, String key) {
		for (int i = 0; i < keypad.getChildCount(); i++) {
			View child = keypad.getChildAt(i);
			if (child instanceof Button && key.contentEquals(((Button) child).getText())) {
				return child.performClick();
			}
			if (child instanceof ViewGroup && press((ViewGroup) child, key)) {
				return true;
			}
		}
		return false;
	}

	/** Gives the screen that started an editor the result the editor finished with. */
	private static void handBack(Activity caller, Activity editor) {
		// The editor must have called finish, or it has no result to hand back; the result goes
		// back under the editor's starting intent.
		assertTrue(editor.isFinishing());
		shadowOf(caller).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	private static void pull(ListView list) {
		// Drags 200 px downward, from y 10 to 210, in one down, move and up sequence with equal
		// timestamps, the gesture the list takes as a pull to refresh.
		long now = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 210, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 210, 0));
	}
}
