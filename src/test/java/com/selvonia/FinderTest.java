/*
 * Drives the finder tab's three boards end to end under Robolectric against the test's HTTP
 * backend: goods filtered by start and end city, second-hand truck ads with a picked photo, and
 * job ads. It also covers paging, failing requests and form validation. Tests start screens, click
 * their views, and pass a started screen's result back to its caller through deliver, because the
 * shadowed activity does not deliver results by itself. Lists are read through rows, which unwraps
 * the header-wrapped adapter to its data maps, while row builds an item view shifted past the
 * header views.
 */
package com.selvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvonia.common.activity.MainActivity;
import com.selvonia.common.component.CommonBaseAdapter;
import com.selvonia.common.ui.RefreshListView;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.finder.activity.GoodsInfoActivity;
import com.selvonia.finder.activity.JobInfoActivity;
import com.selvonia.finder.activity.SecondhandInfoActivity;
import com.selvonia.points.activity.PointsDetailLstActivity;
import com.selvonia.recommend.activity.RecommendMgmtActivity;
import com.selvonia.util.HttpProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J18-J20: the finder tab's boards (goods, second-hand trucks, jobs). */
public class FinderTest extends AppTestSupport {

	@Test
	public void goodsBetweenChosenAreasAndCallOrTextTheShipper() throws Exception {
		// Position 0 of the finder menu opens the goods board.
		Activity goods = openBoard(0);
		assertTrue(goods instanceof GoodsInfoActivity);
		RefreshListView list = goods.findViewById(R.id.common_info_lst);
		// Waits for the unfiltered first page of 15 rows before any area is picked.
		waitFor(() -> rows(list).size() == 15);
		// Picks the first city as the start and the second as the end; the board then lists only
		// the two goods between them.
		pickArea(goods, R.id.start_name_modular, 0);
		pickArea(goods, R.id.end_name_modular, 1);
		waitFor(() -> rows(list).size() == 2);
		assertEquals("昆明市", ((TextView) goods.findViewById(R.id.start_name)).getText().toString());
		assertEquals("曲靖市", ((TextView) goods.findViewById(R.id.end_name)).getText().toString());
		List<String> first = texts(row(list, 0));
		// first.toString() is the failure message, so a mismatch prints every text the row shows.
		assertTrue(first.toString(), first.containsAll(List.of("钢材\\30吨\\车型:高栏", "起始地：昆明市五华区", "目的地：曲靖市麒麟区", "220")));
		assertTrue(texts(row(list, 1)).containsAll(List.of("长期货源(30)", "面议")));

		// The phone and message buttons both use the row's shipper number: the call goes out as
		// ACTION_CALL with a tel: URI, the message as an smsto: URI.
		row(list, 0).findViewById(R.id.telephone_modular).performClick();
		Intent call = shadowOf(goods).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900010001", call.getDataString());
		row(list, 0).findViewById(R.id.message_modular).performClick();
		assertEquals("smsto:13900010001", shadowOf(goods).getNextStartedActivity().getDataString());
	}

	@Test
	public void pullToRefreshGoesBackToTheFirstPageAndLoadMoreAsksTheNextOne() {
		// Creates 16 job ads and 16 second-hand ads through the app's own HTTP class so those
		// boards have more than one 15-row page; the goods board relies on rows already held by
		// the backend.
		for (int i = 0; i < 16; i++) {
			new HTTPostman("http://203.0.113.1/salad/createJob.action?type=1&position=driver&positionDesc=" + i + "&telephone=13912345678").doWorkRtnBaseObject();
			new HTTPostman("http://203.0.113.10/salad/createInSecondHand.action?type=1&truckModel=J6&truckDescribe=" + i + "&linkmanTel=13912345678").doWorkRtnBaseObject();
		}
		for (Class<? extends Activity> board : List.of(GoodsInfoActivity.class, JobInfoActivity.class, SecondhandInfoActivity.class)) {
			RefreshListView list = list(start(board));
			waitFor(() -> rows(list).size() == 15);
			// Loading more appends the second page (one row here), and pulling down replaces the
			// list with the first page again, so the count goes 15, 16, 15, 16.
			loadMore(list);
			waitFor(() -> rows(list).size() == 16);
			pull(list);
			waitFor(() -> rows(list).size() == 15);
			loadMore(list);
			waitFor(() -> rows(list).size() == 16);
		}
	}

	@Test
	public void pagedListsGoBackToIdleWhenARequestFails() {
		// With the backend stopped every request fails, so each screen shows one network-error
		// toast for its first load, one for the pull and one for load more.
		backend.stop();
		List<Class<? extends Activity>> screens = List.of(GoodsInfoActivity.class, JobInfoActivity.class, SecondhandInfoActivity.class,
				RecommendMgmtActivity.class, PointsDetailLstActivity.class);
		for (int i = 0; i < screens.size(); i++) {
			Activity screen = start(screens.get(i));
			RefreshListView list = list(screen);
			// Toasts are counted across the whole test, so screen i starts after 3 × i earlier
			// ones; the third screen (i = 2), for example, waits for the 7th, 8th and 9th.
			int shown = 3 * i;
			waitFor(() -> ShadowToast.shownToastCount() == shown + 1);
			assertEquals("网络连接异常，请检查网络状况", toast());
			// After the failed first load the title's loading indicator is hidden again.
			assertEquals(View.GONE, screen.findViewById(R.id.title_loading).getVisibility());
			pull(list);
			waitFor(() -> ShadowToast.shownToastCount() == shown + 2);
			// Adapter position 0 is the pull header, which must be gone again after the failed
			// refresh.
			assertEquals(View.GONE, list.getAdapter().getView(0, null, list).getVisibility());
			loadMore(list);
			waitFor(() -> ShadowToast.shownToastCount() == shown + 3);
			// The last adapter position is the footer, whose text must be back to its load-more
			// label after the failed page request.
			assertEquals("加载更多", ((TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getText().toString());
		}
	}

	@Test
	public void secondhandTruckSoldWithPhotoWantedAdSearchedAndOwnAdDeleted() throws Exception {
		Activity board = openBoard(1);
		assertTrue(board instanceof SecondhandInfoActivity);
		// The second-hand board keeps its list in common_lst, unlike the goods board's
		// common_info_lst.
		RefreshListView list = board.findViewById(R.id.common_lst);
		// The right title button opens the sell form; the left one opens the wanted form.
		board.findViewById(R.id.common_todo_btn).performClick();
		Activity sell = next(board);
		fillForm(sell, "东风天龙", "行驶20万公里", "8万", "13912345678");
		sell.findViewById(R.id.truck_img).performClick();
		// The photo tap starts a picker for a result, and the intent it used is replayed in the
		// two results below.
		Intent pick = shadowOf(sell).getNextStartedActivityForResult().intent;
		// The first result carries a URI with no registered cursor; the second carries a gallery
		// URI whose query PathCursor answers with a real PNG file.
		shadowOf(sell).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/7")));
		Uri photo = Uri.parse("content://gallery/images/7");
		shadowOf(sell.getContentResolver()).setCursor(photo, new PathCursor(photoFile()));
		shadowOf(sell).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		sell.findViewById(R.id.common_todo_btn).performClick();
		// The form finishes only once the server has accepted the ad.
		waitFor(sell::isFinishing);
		// The create request has no query string, so truckModel reaches the server elsewhere in
		// the request and is read through get.
		assertNull(backend.lastRequest("/salad/createOutSecondHand4MB.action").query);
		assertEquals("东风天龙", backend.lastRequest("/salad/createOutSecondHand4MB.action").get("truckModel"));
		deliver(board, sell);
		waitFor(() -> rows(list).size() == 1);
		assertTrue(texts(row(list, 0)).containsAll(List.of("出售二手车：东风天龙", "8万", "描述：行驶20万公里")));
		// Fetches the picture the new row points to. A PNG stream starts with byte 0x89 followed
		// by 'P', so these two reads show the uploaded image is what gets served.
		InputStream served = HttpProcessor.assembleGetConnect("http://203.0.113.1/" + rows(list).get(0).get("finder_img_url1")).getInputStream();
		assertEquals(0x89, served.read());
		assertEquals('P', served.read());
		served.close();

		board.findViewById(R.id.common_todo_left).performClick();
		Activity want = next(board);
		// Left with an empty price, the ad is listed with the negotiable-price text.
		fillForm(want, "解放J6", "求购六成新牵引车", "", "13912345678");
		want.findViewById(R.id.common_todo_btn).performClick();
		deliver(board, want);
		// The newest ad is listed first, so the wanted ad takes row 0.
		waitFor(() -> rows(list).size() == 2);
		assertTrue(texts(row(list, 0)).containsAll(List.of("求购二手车：解放J6", "面议")));
		// The search keeps only the sell ad whose model contains the keyword.
		search(board, "天龙");
		waitFor(() -> rows(list).size() == 1);
		assertEquals("出售二手车：东风天龙", rows(list).get(0).get("finder_item_title"));

		// The my-posts screen lists both of this user's ads, and each delete asks for confirmation
		// first.
		Activity mine = next(clickText(board, "我的发布"));
		RefreshListView own = mine.findViewById(R.id.common_lst);
		waitFor(() -> rows(own).size() == 2);
		row(own, 1).findViewById(R.id.delete_item).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(own).size() == 1);
		assertEquals("求购二手车：解放J6", rows(own).get(0).get("finder_item_title"));
		// Deletes the remaining ad on the server directly, so the next delete from the list gets
		// the record-not-found toast.
		new HTTPostman("http://203.0.113.10/salad/deleteMySecondhand.action?recId=" + rows(own).get(0).get("recId")).doWorkRtnBaseObject();
		row(own, 0).findViewById(R.id.delete_item).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "该信息不存在".equals(toast()));
	}

	@Test
	public void jobAdsPublishedSearchedAndOwnAdDeleted() throws Exception {
		// Position 2 of the finder menu opens the job board.
		Activity board = openBoard(2);
		assertTrue(board instanceof JobInfoActivity);
		RefreshListView list = board.findViewById(R.id.common_lst);
		// The left button opens the job-seeker form and the right one the hiring form; the hiring
		// ad, posted later, is listed first.
		board.findViewById(R.id.common_todo_left).performClick();
		Activity seek = next(board);
		fillForm(seek, "司机", "A照十年驾龄", "", "13912345678");
		seek.findViewById(R.id.common_todo_btn).performClick();
		deliver(board, seek);
		waitFor(() -> rows(list).size() == 1);
		board.findViewById(R.id.common_todo_btn).performClick();
		Activity hire = next(board);
		fillForm(hire, "货车司机", "跑昆明到曲靖", "6000", "13987654321");
		hire.findViewById(R.id.common_todo_btn).performClick();
		deliver(board, hire);
		waitFor(() -> rows(list).size() == 2);
		assertTrue(texts(row(list, 0)).containsAll(List.of("招聘：货车司机", "6000", "描述：跑昆明到曲靖")));
		assertTrue(texts(row(list, 1)).containsAll(List.of("求职：司机", "面议")));
		// A keyword that matches neither ad empties the list.
		search(board, "厨师");
		waitFor(() -> rows(list).isEmpty());

		Activity mine = next(clickText(board, "我的发布"));
		RefreshListView own = mine.findViewById(R.id.common_lst);
		waitFor(() -> rows(own).size() == 2);
		row(own, 0).findViewById(R.id.delete_item).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(own).size() == 1);
		assertEquals("求职：司机", rows(own).get(0).get("finder_item_title"));
		// With the backend stopped, the last delete fails with the network-error toast instead of
		// removing the row.
		backend.stop();
		row(own, 0).findViewById(R.id.delete_item).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "网络连接异常，请检查网络状况".equals(toast()));
	}

	@Test
	public void publishingWithAnEmptyRequiredFieldIsRefused() throws Exception {
		// Each empty required field is refused with its own toast and the form stays open; the
		// title is checked before the description.
		storeUser("13900000005", "pw5");
		Activity jobs = start(JobInfoActivity.class);
		jobs.findViewById(R.id.common_todo_left).performClick();
		Activity form = next(jobs);
		fillForm(form, "", "A照十年驾龄", "", "13912345678");
		form.findViewById(R.id.common_todo_btn).performClick();
		assertEquals("请输入应聘岗位", toast());
		fillForm(form, "司机", "", "", "13912345678");
		form.findViewById(R.id.common_todo_btn).performClick();
		assertEquals("请输入个人描述", toast());
		assertFalse(form.isFinishing());

		Activity secondhand = start(SecondhandInfoActivity.class);
		secondhand.findViewById(R.id.common_todo_btn).performClick();
		Activity sell = next(secondhand);
		// The sell form with no phone number is refused with a toast naming the phone field.
		fillForm(sell, "东风天龙", "行驶20万公里", "", "");
		sell.findViewById(R.id.common_todo_btn).performClick();
		assertEquals("请您的输入联系手机号", toast());
		assertFalse(sell.isFinishing());
	}

	/** Logs in, opens the finder tab and taps one of its rows. */
	private Activity openBoard(int position) throws Exception {
		// Child 1 of the indicator is the finder tab; the menu click passes position as both the
		// position and the id.
		storeUser("13900000005", "pw5");
		Activity main = start(MainActivity.class);
		((ViewGroup) main.findViewById(R.id.track_owner_indicator)).getChildAt(1).performClick();
		ListView menu = main.findViewById(R.id.finder_list_id);
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		return next(main);
	}

	private void pickArea(Activity goods, int modular, int city) {
		// Opens the area picker for the start or end field, taps the city row and confirms, then
		// delivers the chosen city back to the goods board.
		goods.findViewById(modular).performClick();
		Activity location = next(goods);
		ListView cities = location.findViewById(R.id.common_lst);
		cities.performItemClick(cities.getAdapter().getView(city, null, cities), city, city);
		location.findViewById(R.id.select_btn).performClick();
		deliver(goods, location);
	}

	/** Hands the result of a screen started for a result back to its caller. */
	private static void deliver(Activity caller, Activity started) {
		// Replays the result code and data the started screen set, matched by the intent it was
		// launched with.
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	private void fillForm(Activity form, String title, String content, String price, String telephone) {
		// Fills the four fields in order; an empty string is how the tests leave price or phone
		// blank.
		type(form, R.id.wenb_item_title, title);
		type(form, R.id.wenb_item_content_1, content);
		type(form, R.id.wenb_item_price, price);
		type(form, R.id.wenb_item_telephone, telephone);
	}

	private static void search(Activity board, String keyWords) {
		EditText search = board.findViewById(R.id.search_txt);
		// Gives the search box focus and text, then sends an Enter key-up as a user finishing the
		// search would.
		shadowOf(board).setCurrentFocus(search);
		search.setText(keyWords);
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	private static Activity clickText(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains text, ignoring case; with no
		// match, found.get(0) throws.
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		return screen;
	}

	private static List<Map<String, String>> rows(ListView list) {
		// getAdapter returns a HeaderViewListAdapter because the list has header and footer views;
		// the wrapped CommonBaseAdapter holds the row maps.
		return ((CommonBaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getDatas();
	}

	private static View row(ListView list, int i) {
		// Adds the header count so that i = 0 is the first data row, not the pull header.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	private static RefreshListView list(Activity screen) {
		// Screens keep their list in either common_lst or common_info_lst; common_lst wins when
		// both exist.
		return screen.findViewById(screen.findViewById(R.id.common_lst) != null ? R.id.common_lst : R.id.common_info_lst);
	}

	private static void pull(ListView list) {
		// Drags 290 pixels down (y 10 to 300) as a down, move and up within 100 ms, the gesture
		// the list takes as pull to refresh.
		long now = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 300, 0));
	}

	private static void loadMore(ListView list) {
		// Clicks the footer at the last adapter position, which asks for the next page.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}

	private static String photoFile() throws Exception {
		// Writes an 8 × 8 red PNG to a temporary file deleted when the JVM exits; PathCursor hands
		// its path to the picker.
		File file = File.createTempFile("truck", ".png");
		file.deleteOnExit();
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	/** The gallery's answer to the picker's query: the picture's file path. */
	private static class PathCursor extends BaseCursor {
		private final String path;

		PathCursor(String path) {
			this.path = path;
		}

		/**
		 * Answers as a single row: moveToFirst is always true, every column name maps to index 0,
		 * and getString returns the path for any column.
		 */
		@Override
		public boolean moveToFirst() {
			return true;
		}

		@Override
		public int getColumnIndex(String column) {
			return 0;
		}

		@Override
		public String getString(int column) {
			return path;
		}

		/**
		 * Nothing to release.
		 */
		@Override
		public void close() {
		}
	}
}
