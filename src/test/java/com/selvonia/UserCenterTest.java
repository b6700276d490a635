/*
 * Robolectric tests drive the user-centre tab of MainActivity and each screen its rows open, then
 * check the results on screen, in the "userInfo" shared preferences and on the backend. Before
 * each test an account is stored, and its id is used to query the backend directly through get.
 * Screens are walked by hand. A tap starts the next activity, which next picks up. When that
 * activity finishes, back hands its result code and intent to the screen that started it, because
 * Robolectric does not deliver results by itself. Asynchronous outcomes (server replies, toasts,
 * picture loads) are polled with waitFor rather than asserted once.
 */
package com.selvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.selvonia.common.activity.AboutUsInfoActivity;
import com.selvonia.common.activity.CommonLimitedEditorActivity;
import com.selvonia.common.activity.LocationCommonActivity;
import com.selvonia.common.activity.MainActivity;
import com.selvonia.common.component.TruckNoInfoProvider;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.truckmgmt.activity.TruckOwnerAddUsedRoadActivity;
import com.selvonia.truckmgmt.activity.TruckOwnerSettingActivity;
import com.selvonia.usermgmt.activity.TruckDetailInfoActivity;
import com.selvonia.util.constant.Constant;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J11–J16: the user-centre tab and the screens it opens. */
public class UserCenterTest extends AppTestSupport {

	/**
	 * Id returned by storeUser for this test's account; the backend URLs below need it to read
	 * back what the app saved.
	 */
	private String userId;

	@Before
	public void logIn() throws Exception {
		// Runs before every test, so each one starts from a fresh stored account with this phone
		// number and password.
		userId = storeUser("13800000004", "pw4");
	}

	@Test
	public void summaryComesFromTheServer() {
		// Stale name, plate and credit status are cached first, so the assertions below can only
		// pass if the header was refreshed from the server reply.
		prefsEdit().putString("userName", "旧名字").putString("truckNo", "旧车牌").putString("creditAuthStatus", "1").commit();
		Activity main = userCentre();
		waitFor(() -> header(main).contains("未认证"));
		assertFalse(header(main).contains("旧名字") || header(main).contains("旧车牌"));
		assertTrue(header(main).contains("申请中"));
		waitFor(() -> shows(main, "transport/qtz.jpg"));
		ListView list = (ListView) main.findViewById(R.id.user_info_lst);
		// Rows are built straight from the adapter with getView(position, null, list), so rows 7
		// and 5 are checked even when they are off screen: row 7 has no "next" arrow, row 5 has
		// one.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(7, null, list).findViewById(R.id.next).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(5, null, list).findViewById(R.id.next).getVisibility());
	}

	@Test
	public void personalInfoIsSavedAndShownInTheSummary() {
		Activity userInfo = open(userCentre(), 0);
		// Row 1 of the personal-info list opens a free-text editor; its right title button saves
		// and finishes it.
		clickRow(userInfo, R.id.common_info_lst, 1);
		Activity editor = next(userInfo);
		type(editor, R.id.common_ed_txt, "张三");
		editor.findViewById(R.id.title_right_btn).performClick();
		back(editor, userInfo);
		clickRow(userInfo, R.id.common_info_lst, 2);
		Activity idPad = next(userInfo);
		// The ID keypad stays open after 17 characters and finishes only on the 18th, the trailing
		// "x".
		press(idPad, "53010219900101123");
		assertFalse("17 characters are not an ID number", idPad.isFinishing());
		press(idPad, "x");
		back(idPad, userInfo);
		assertTrue(rows(userInfo, R.id.common_info_lst).containsAll(List.of("张三", "53010219900101123x")));
		// The saved ID number reaches the preferences later, so it is polled rather than asserted
		// once.
		waitFor(() -> "53010219900101123x".equals(prefs("userCardId")));

		// With the cached name removed, the header can only show the name it gets from the server.
		prefsEdit().remove("userName").commit();
		Activity main = userCentre();
		waitFor(() -> header(main).contains("张三"));
	}

	@Test
	public void truckInfoIsSavedAndReadBack() {
		Activity truck = open(userCentre(), 2);
		// The truck screen fills its rows from the server; "未认证" appearing means that load is
		// done.
		waitFor(() -> rows(truck, R.id.common_info_lst).contains("未认证"));
		clickRow(truck, R.id.common_info_lst, 0);
		Activity platePad = next(truck);
		press(platePad, "云A12345");
		back(platePad, truck);
		// After the plate is returned, the newest popup window is the loading indicator. Its
		// layout params are read before the main looper is idled and lets it go.
		PopupWindow loading = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		WindowManager.LayoutParams at = (WindowManager.LayoutParams) loading.getContentView().getRootView().getLayoutParams();
		shadowOf(Looper.getMainLooper()).idle();
		View screen = truck.getWindow().getDecorView();
		// Compares centres: a 100-wide popup at x 190 on a 480-wide screen centres at 190 + 50 =
		// 240 = 480 / 2, and the same holds for y.
		assertEquals("loading shown in the middle", screen.getWidth() / 2 + "," + screen.getHeight() / 2,
				(at.x + loading.getWidth() / 2) + "," + (at.y + loading.getHeight() / 2));
		// Row 1 opens a selector; entry 2 is picked and saved through the selector's right title
		// button.
		select(truck, 1, 2);
		clickRow(truck, R.id.common_info_lst, 2);
		Activity load = next(truck);
		type(load, R.id.common_ed_txt, "10");
		load.findViewById(R.id.title_right_btn).performClick();
		back(load, truck);
		select(truck, 8, 1);
		// Polls the backend record until it holds the plate, carProperty "1", carTon "10" and the
		// chosen body type.
		waitFor(() -> {
			String record = get("http://203.0.113.10/carInfoWizard4MB.action?userId=" + userId);
			return record.contains("云A12345") && record.contains("\"carProperty\":\"1\"") && record.contains("\"carTon\":\"10\"") && record.contains("厢式");
		});

		// A freshly started truck screen must read every saved value back from the server.
		Activity again = start(TruckDetailInfoActivity.class);
		waitFor(() -> rows(again, R.id.common_info_lst).containsAll(List.of("云A12345", "厢式", "10", "车队", "未认证")));
		assertEquals("云A12345", prefs("truckNo"));
		// Removing the cached plate forces the header to take it from the server.
		prefsEdit().remove("truckNo").commit();
		Activity main = userCentre();
		waitFor(() -> header(main).contains("云A12345"));
	}

	@Test
	public void plateKeypadOffersProvinceThenLetterThenAnyKey() {
		// Started directly with a TruckNoInfoProvider extra, so the keypad stages can be checked
		// without the truck screen.
		Activity pad = start(CommonLimitedEditorActivity.class,
				new Intent().putExtra("provider", new TruckNoInfoProvider()).putExtra("title", "设置车牌号"));
		// The first stage offers only province characters and no letters.
		assertTrue(keys(pad).containsAll(List.of("云", "京", "浙")) && !keys(pad).contains("A"));
		press(pad, "云");
		// After a province, only letters are offered: no provinces and no digits.
		assertTrue(keys(pad).contains("A") && !keys(pad).contains("云") && !keys(pad).contains("1"));
		press(pad, "A");
		assertTrue(keys(pad).containsAll(List.of("1", "B")));
		// Delete removes the last character "A", so the pad falls back to the letter stage.
		pad.findViewById(R.id.delete_btn).performClick();
		assertTrue(keys(pad).contains("A") && !keys(pad).contains("1"));
		// "云B1234" is six characters and keeps the pad open; the seventh finishes it with SUCCESS
		// and the whole plate as "resultValue".
		press(pad, "B1234");
		assertFalse(pad.isFinishing());
		press(pad, "5");
		assertEquals(Constant.SUCCESS.intValue(), shadowOf(pad).getResultCode());
		assertEquals("云B12345", shadowOf(pad).getResultIntent().getStringExtra("resultValue"));
	}

	@Test
	public void frequentRoutesAreAddedListedAndDeleted() {
		Activity routes = open(userCentre(), 3);
		routes.findViewById(R.id.title_right_btn).performClick();
		Activity add = next(routes);
		add.findViewById(R.id.start_name_modular).performClick();
		Activity picker = next(add);
		// City, then district: picking a district returns on its own, and back delivers that
		// result.
		pickRow(picker, "昆明市");
		pickRow(picker, "五华区");
		back(picker, add);
		add.findViewById(R.id.end_name_modular).performClick();
		picker = next(add);
		pickRow(picker, "大理白族自治州");
		// Only a prefecture is picked for the end point, so select_btn returns it as it stands.
		picker.findViewById(R.id.select_btn).performClick();
		back(picker, add);
		add.findViewById(R.id.common_todo_btn).performClick();
		waitFor(add::isFinishing);
		back(add, routes);
		// The new route is listed as its start name followed by " - " and the end name.
		waitFor(() -> texts(routes.getWindow().getDecorView()).containsAll(List.of("五华区", " - 大理白族自治州")));

		ListView list = (ListView) routes.findViewById(R.id.common_info_lst);
		list.getChildAt(0).findViewById(R.id.delete_item_btn).performClick();
		// Deleting asks for confirmation first; the positive button sends the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		// The backend must hold no routes for this user afterwards, matched as the exact reply
		// text.
		assertEquals("{\"obj\":[]}", get("http://203.0.113.10/queryLineList.action?userId=" + userId + "&page=1&rows=50"));
	}

	@Test
	public void frequentRoutesOfflineShowTheNetworkMessage() {
		get("http://203.0.113.10/addLine.action?userId=" + userId + "&startAreaCode=5301&endAreaCode=5329");
		Activity routes = open(userCentre(), 3);
		ListView list = (ListView) routes.findViewById(R.id.common_info_lst);
		// The route added on the server beforehand must be listed before the backend is stopped.
		waitFor(() -> list.getChildCount() == 1);
		backend.stop();
		list.getChildAt(0).findViewById(R.id.delete_item_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "网络连接异常，请检查网络状况".equals(toast()));
		// The failed delete leaves the route in the list.
		assertEquals(1, list.getAdapter().getCount());
		routes.findViewById(R.id.title_right_btn).performClick();
		Activity add = next(routes);
		// Rather than driving the picker, the same level-3 location is fed back as the result for
		// both start and end.
		Intent picked = new Intent().putExtra("location_name", "昆明市").putExtra("location_code", "5301").putExtra("location_level", 3);
		for (int id : new int[] { R.id.start_name_modular, R.id.end_name_modular }) {
			add.findViewById(id).performClick();
			// receiveResult is given the intent that the click started, so the result goes to that
			// request.
			shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Constant.SUCCESS, picked);
		}
		// Clears the earlier network toast, so the wait below only passes on a new one from the
		// failed save.
		ShadowToast.reset();
		add.findViewById(R.id.common_todo_btn).performClick();
		waitFor(() -> "网络连接异常，请检查网络状况".equals(toast()));
		// A failed save leaves the add screen open.
		assertFalse(add.isFinishing());
	}

	@Test
	public void locationPickerCountsLevelsFromTheCountry() {
		Activity add = start(TruckOwnerAddUsedRoadActivity.class);
		// Saving with no start point chosen is refused with a toast, shown at once.
		add.findViewById(R.id.common_todo_btn).performClick();
		assertEquals("至少要选择一个二级出发地", toast());

		Intent intent = new Intent().putExtra("title_name", "选择起始地点").putExtra("location_name", "云南省")
				.putExtra("location_code", "53").putExtra("location_level", 2);
		// The picker starts at level 2, the province with code "53".
		Activity picker = start(LocationCommonActivity.class, intent);
		pickRow(picker, "昆明市");
		// Picking a row appends its name to the path shown.
		assertEquals("云南省昆明市", ((TextView) picker.findViewById(R.id.location_name)).getText().toString());
		picker.findViewById(R.id.delete_btn).performClick();
		// Two deletes climb from the city back to the country; selecting there does nothing.
		picker.findViewById(R.id.delete_btn).performClick();
		picker.findViewById(R.id.select_btn).performClick();
		assertFalse("nothing chosen at the country level", picker.isFinishing());
		pickRow(picker, "北京市");
		picker.findViewById(R.id.select_btn).performClick();
		// Beijing picked from the country list comes back with code "11" and level 2, because
		// levels count from the country.
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("11", result.getStringExtra("location_code"));
		assertEquals(2, result.getIntExtra("location_level", 0));
	}

	@Test
	public void payPasswordIsSetAndChanged() {
		Activity settings = open(userCentre(), 5);
		// With no pay password on the server, the settings screen warns as it opens.
		waitFor(() -> "您没有设置支付密码，请尽快设置".equals(toast()));
		clickRow(settings, R.id.common_info_lst, 0);
		// Creating a password takes the same six digits twice.
		pin("123456");
		pin("123456");
		waitFor(() -> "创建支付密码成功".equals(toast()));

		Activity again = start(TruckOwnerSettingActivity.class);
		waitFor(() -> texts(again.getWindow().getDecorView()).contains("修改支付密码"));
		clickRow(again, R.id.common_info_lst, 0);
		// Changing it takes the old password, then the new one twice.
		pin("123456");
		pin("654321");
		pin("654321");
		waitFor(() -> "修改支付密码成功".equals(toast()));
		// The backend settings record must now hold the new password.
		assertTrue(get("http://203.0.113.10/queryUserSettingInfo.action?userId=" + userId).contains("654321"));
	}

	@Test
	public void payPasswordEntriesMustMatch() {
		Activity settings = start(TruckOwnerSettingActivity.class);
		waitFor(() -> texts(settings.getWindow().getDecorView()).contains("设置支付密码"));
		clickRow(settings, R.id.common_info_lst, 0);
		pin("111111");
		pin("222222");
		// The mismatch toast is shown at once, and the server record stays empty.
		assertEquals("密码不符合，创建密码失败，请重新尝试", toast());
		assertEquals("{\"obj\":{}}", get("http://203.0.113.10/queryUserSettingInfo.action?userId=" + userId));

		get("http://203.0.113.10/modifyPayPwd.action?userId=" + userId + "&payPwd=111111");
		// The password is set on the server directly, so a fresh settings screen must offer to
		// change it.
		Activity change = start(TruckOwnerSettingActivity.class);
		waitFor(() -> texts(change.getWindow().getDecorView()).contains("修改支付密码"));
		clickRow(change, R.id.common_info_lst, 0);
		// A wrong old password is rejected after a single entry.
		pin("222222");
		assertEquals("密码不符合，修改密码失败，请联系客户人员", toast());
		clickRow(change, R.id.common_info_lst, 0);
		// The right old password followed by two different new ones is rejected too, and the
		// screen stays open.
		pin("111111");
		pin("333333");
		pin("444444");
		assertEquals("密码不符合，修改密码失败，请联系客户人员", toast());
		assertFalse(change.isFinishing());

		// With the backend stopped, a correct change attempt only shows the network message.
		backend.stop();
		clickRow(change, R.id.common_info_lst, 0);
		pin("111111");
		pin("333333");
		pin("333333");
		waitFor(() -> "网络连接异常，请检查网络状况".equals(toast()));
		assertFalse(change.isFinishing());
		// the settings query fails: the row must not offer to create a password over the one set
		Activity offline = start(TruckOwnerSettingActivity.class);
		waitFor(() -> "网络连接异常，请检查网络状况".equals(toast()));
		// The dialog shown last is kept, so the check below can prove the row opened no new one.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		clickRow(offline, R.id.common_info_lst, 0);
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aboutRowOpensTheAboutScreen() {
		Activity settings = open(userCentre(), 5);
		clickRow(settings, R.id.common_info_lst, 1);
		Activity about = next(settings);
		assertTrue(about instanceof AboutUsInfoActivity);
		// The left title button closes the about screen.
		about.findViewById(R.id.title_left_btn).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void headPictureIsUploadedAndShown() throws Exception {
		Activity main = userCentre();
		waitFor(() -> shows(main, "transport/qtz.jpg"));
		((ListView) main.findViewById(R.id.user_info_lst)).getChildAt(0).findViewById(R.id.head_pic).performClick();
		Activity upload = next(main);
		// Stores a 16x16 PNG through the content resolver, so there is a real picture for the
		// upload screen to read.
		ContentValues picture = new ContentValues();
		picture.put(MediaStore.Images.Media.DISPLAY_NAME, "head.png");
		picture.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri uri = upload.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
		try (OutputStream out = upload.getContentResolver().openOutputStream(uri)) {
			ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", out);
		}
		upload.findViewById(R.id.album_modular).performClick();
		// The album button must ask the system to pick a picture; the reply hands back the stored
		// picture's Uri.
		Intent pick = shadowOf(upload).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		upload.findViewById(R.id.common_todo_btn).performClick();
		waitFor(upload::isFinishing);
		back(upload, main);
		// The saved head-picture address must point under "upload/", and the header must then show
		// that picture.
		waitFor(() -> prefs("userHeadPicURL").startsWith("upload/"));
		String headUrl = prefs("userHeadPicURL");
		waitFor(() -> shows(main, headUrl));
	}

	// ---- helpers ----

	private android.content.SharedPreferences.Editor prefsEdit() {
		// Mode 0 is Context.MODE_PRIVATE; the app keeps its cached user fields in this "userInfo"
		// file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit();
	}

	/** The main screen switched to the user-centre tab. */
	private Activity userCentre() {
		Activity main = start(MainActivity.class);
		((ViewGroup) main.findViewById(R.id.track_owner_indicator)).getChildAt(2).performClick();
		// The tab is ready once its list has laid out at least one row.
		waitFor(() -> ((ListView) main.findViewById(R.id.user_info_lst)).getChildCount() > 0);
		return main;
	}

	/** Taps a row of the user centre and returns the screen it opens. */
	private Activity open(Activity main, int row) {
		clickRow(main, R.id.user_info_lst, row);
		return next(main);
	}

	/** The texts of every row of a list, shown or not. */
	private static List<String> rows(Activity screen, int listId) {
		// Every adapter position is built with a null convertView, so hidden rows are read as
		// well.
		ListView list = (ListView) screen.findViewById(listId);
		List<String> texts = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return texts;
	}

	private static void clickRow(Activity screen, int listId, int row) {
		ListView list = (ListView) screen.findViewById(listId);
		// The row view is built freshly and passed with its position as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Taps the list row of a location picker with that name. */
	private static void pickRow(Activity picker, String name) {
		ListView list = (ListView) picker.findViewById(R.id.common_lst);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(name)) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		// Fails with the missing name rather than clicking nothing.
		throw new AssertionError(name + " not listed");
	}

	/** Picks an entry of the selector that a row of the truck screen opens, and saves it. */
	private void select(Activity truck, int row, int entry) {
		clickRow(truck, R.id.common_info_lst, row);
		Activity selector = next(truck);
		clickRow(selector, R.id.common_info_lst, entry);
		selector.findViewById(R.id.title_right_btn).performClick();
		back(selector, truck);
	}

	/** Hands the result a finished screen set to the screen that started it for a result. */
	private static void back(Activity from, Activity to) {
		// The screen must be finishing; its own start intent is the request intent, from which
		// Robolectric finds the request code to answer.
		ShadowActivity finished = shadowOf(from);
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), finished.getResultCode(), finished.getResultIntent());
	}

	/** The keys a keypad screen offers. */
	private static List<String> keys(Activity pad) {
		return texts(pad.findViewById(R.id.common_limited_editor_modular));
	}

	/** Presses the keypad keys of each character in turn. */
	private static void press(Activity pad, String characters) {
		// The key grid is searched again for each character, because the keys offered change after
		// every press.
		for (char c : characters.toCharArray()) {
			ViewGroup rows = (ViewGroup) pad.findViewById(R.id.common_limited_editor_modular);
			View key = null;
			for (int i = 0; i < rows.getChildCount() && key == null; i++) {
				ViewGroup row = (ViewGroup) rows.getChildAt(i);
				for (int j = 0; j < row.getChildCount() && key == null; j++) {
					TextView button = (TextView) row.getChildAt(j);
					// Each row child is treated as a TextView, and the search stops at the first
					// key whose text equals the character.
					key = button.getText().toString().equals(String.valueOf(c)) ? button : null;
				}
			}
			if (key == null) {
				throw new AssertionError("no key " + c);
			}
			key.performClick();
		}
	}

	/** Types six digits into the password dialog shown last. */
	private static void pin(String digits) {
		// digits must have at least six characters: one goes into each pin field of the dialog
		// shown last, and substring throws on fewer.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int[] ids = { R.id.pin_txt_1, R.id.pin_txt_2, R.id.pin_txt_3, R.id.pin_txt_4, R.id.pin_txt_5, R.id.pin_txt_6 };
		for (int i = 0; i < ids.length; i++) {
			((EditText) dialog.findViewById(ids[i])).setText(digits.substring(i, i + 1));
		}
	}

	/** The texts of the user centre's summary row. */
	private static List<String> header(Activity main) {
		// Child 0 is the summary row.
		return texts(((ListView) main.findViewById(R.id.user_info_lst)).getChildAt(0));
	}

	/** Whether the summary's head picture shows the picture loaded from that address. */
	private static boolean shows(Activity main, String path) {
		View header = ((ListView) main.findViewById(R.id.user_info_lst)).getChildAt(0);
		List<Bitmap> loaded = MemoryCacheUtils.findCachedBitmapsForImageUri("http://203.0.113.1/" + path,
				ImageLoader.getInstance().getMemoryCache());
		Object shown = ((ImageView) header.findViewById(R.id.head_pic)).getDrawable();
		// True only when something is cached for that address and the head picture shows one of
		// those bitmaps.
		return !loaded.isEmpty() && shown instanceof BitmapDrawable && loaded.contains(((BitmapDrawable) shown).getBitmap());
	}

	private static String get(String url) {
		// Queries the backend directly rather than through any screen, so tests can check what the
		// server stored.
		return new HTTPostman(url).doWorkRtnBaseObject().getData();
	}
}
