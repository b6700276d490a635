/*
 * Drives the credit and insurance document screens end to end against the backend that
 * AppTestSupport starts; each test first registers its own phone number with storeUser so its data
 * stays apart from the other tests. Lists are read through their adapters as maps of strings with
 * row and clicked with click. Child screens started for a result are followed with next, and their
 * results are handed back by hand with returnResult, since each screen here is built on its own.
 * Pictures come from a temporary PNG filled with PICTURE_COLOUR and offered through a fake gallery
 * cursor, or from a camera bitmap placed in the result intent.
 */
package com.selvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvonia.auth.activity.BaseCreditInfoAuthActivity;
import com.selvonia.auth.activity.ManagementCreditInfoAuthActivity;
import com.selvonia.auth.activity.PictureSimpleUploadActivity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.financial.activity.EasyCreditBaoServiceWizardActivity;
import com.selvonia.financial.activity.NewTruckCreditServiceWizardActivity;
import com.selvonia.valueaddservice.insurance.activity.InsuranceServiceWizardActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

/** J27: credit and insurance documents, picture upload and the credit profile forms. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthTest extends AppTestSupport {

	/**
	 * Opaque colour painted over the whole test picture; a reopened upload screen whose bitmap has
	 * this colour at pixel (0,0) shows that the uploaded file came back from the server.
	 */
	private static final int PICTURE_COLOUR = 0xff3366cc;

	@Test
	public void insuranceDocumentIsUploadedAndAuthRequested() throws Exception {
		storeUser("13900000701", "pw");
		Activity hub = start(InsuranceServiceWizardActivity.class);
		click(hub, R.id.common_lst, 1);
		Activity modules = next(hub);
		// Waits for the first module row's status text from the server; the loading popup must
		// already be gone by then.
		waitFor(() -> "未提交申请".equals(row(modules, R.id.common_info_lst, 0).get("itemTxt")));
		assertFalse(loadingPopupShown());
		click(modules, R.id.common_info_lst, 0);
		Activity docs = next(modules);
		// The documents list is expected to hold four rows, and the first row's att_path is the
		// literal string "null" before any upload, not a null reference.
		waitFor(() -> list(docs, R.id.common_lst).getCount() == 4);
		assertEquals("身份证", row(docs, R.id.common_lst, 0).get("imageName"));
		assertEquals("null", row(docs, R.id.common_lst, 0).get("att_path"));

		click(docs, R.id.common_lst, 0);
		Activity upload = next(docs);
		// The upload button stays disabled until a picture has been chosen.
		assertFalse(upload.findViewById(R.id.common_todo_btn).isEnabled());
		upload.findViewById(R.id.album_modular).performClick();
		// The album tile starts a pick intent for a result; the intent is kept so the reply can be
		// matched to the same request.
		Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picture = Uri.parse("content://com.selvonia.gallery/images/701");
		String path = pictureFile().getPath();
		// The fake cursor answers only the DATA column, at index 0, with the temp file's path, so
		// the screen resolves the picked URI to that file; any other column gives -1.
		shadowOf(upload.getContentResolver()).setCursor(picture, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1; }
			public String getString(int column) { return path; }
			public void close() { }
		});
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		upload.findViewById(R.id.common_todo_btn).performClick();
		// After a successful upload the screen finishes itself; waitFor pumps the looper until it
		// does.
		waitFor(upload::isFinishing);
		returnResult(docs, upload);
		// att_path turning into a .png path shows that the documents list reloaded once the result
		// came back.
		waitFor(() -> row(docs, R.id.common_lst, 0).get("att_path").endsWith(".png"));

		click(docs, R.id.common_lst, 0);
		Activity again = next(docs);
		ImageView shown = again.findViewById(R.id.head_pic);
		// The picture loads asynchronously, so the check waits until a BitmapDrawable is present
		// and its pixel (0,0) equals PICTURE_COLOUR.
		waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0) == PICTURE_COLOUR);

		// The button is clicked on the documents screen, not on the second upload screen, which
		// stays open; this requests the authentication.
		docs.findViewById(R.id.common_todo_btn).performClick();
		waitFor(docs::isFinishing);
		assertEquals("申请认证成功！", toast());
		returnResult(modules, docs);
		// The status is asserted with no wait right after the result arrives; reopening the hub
		// entry then reads it from the server, with row 0 updated and row 1 left as it was.
		assertEquals("待审核", row(modules, R.id.common_info_lst, 0).get("itemTxt"));
		click(hub, R.id.common_lst, 1);
		Activity reopened = next(hub);
		waitFor(() -> "待审核".equals(row(reopened, R.id.common_info_lst, 0).get("itemTxt")));
		assertEquals("未提交申请", row(reopened, R.id.common_info_lst, 1).get("itemTxt"));
	}

	@Test
	public void creditProfilesAreSavedFromTheLoanDocuments() throws Exception {
		storeUser("13900000702", "pw");
		Activity hub = start(NewTruckCreditServiceWizardActivity.class);
		// Row 3 of this hub opens a documents list of five rows, whose title-right button opens
		// the base credit profile form.
		click(hub, R.id.common_lst, 3);
		Activity docs = next(hub);
		waitFor(() -> list(docs, R.id.common_lst).getCount() == 5);
		docs.findViewById(R.id.title_right_btn).performClick();
		Activity base = next(docs);
		assertTrue(base instanceof BaseCreditInfoAuthActivity);
		// Row 2 gaining infoTxt means the profile has loaded, so the edits that follow are not
		// overwritten by a late load.
		waitFor(() -> row(base, R.id.common_lst, 2).get("infoTxt") != null);
		click(base, R.id.common_lst, 3);
		Activity selector = next(base);
		// The first option chosen here is the value that row 3 of the reopened form must show
		// later.
		click(selector, R.id.common_info_lst, 0);
		returnResult(base, selector);
		click(base, R.id.common_lst, 4);
		Activity editor = next(base);
		type(editor, R.id.common_ed_txt, "昆明市盘龙区");
		editor.findViewById(R.id.title_right_btn).performClick();
		returnResult(base, editor);
		base.findViewById(R.id.common_todo_btn).performClick();
		waitFor(() -> "提交基础信息成功".equals(toast()));
		// Reopening the form from the documents list reads from the server, so rows 4 and 3
		// confirm that both the typed address and the chosen option were saved.
		docs.findViewById(R.id.title_right_btn).performClick();
		Activity baseAgain = next(docs);
		waitFor(() -> "昆明市盘龙区".equals(row(baseAgain, R.id.common_lst, 4).get("infoTxt")));
		assertEquals("已婚", row(baseAgain, R.id.common_lst, 3).get("infoTxt"));

		// The second half uses another loan hub, whose documents screen opens
		// ManagementCreditInfoAuthActivity instead.
		Activity loanHub = start(EasyCreditBaoServiceWizardActivity.class);
		click(loanHub, R.id.common_lst, 3);
		Activity loanDocs = next(loanHub);
		loanDocs.findViewById(R.id.title_right_btn).performClick();
		Activity management = next(loanDocs);
		assertTrue(management instanceof ManagementCreditInfoAuthActivity);
		click(management, R.id.common_lst, 3);
		Activity selfDrive = next(management);
		click(selfDrive, R.id.common_info_lst, 1);
		returnResult(management, selfDrive);
		// The first save's toast is still the latest one; without the reset, the next waitFor
		// would pass at once on that earlier message.
		ShadowToast.reset();
		management.findViewById(R.id.common_todo_btn).performClick();
		waitFor(() -> "提交基础信息成功".equals(toast()));
		// Started directly rather than through navigation, so it reads the user from preferences
		// and must show the saved option from the server.
		Activity managementAgain = start(ManagementCreditInfoAuthActivity.class);
		waitFor(() -> "否".equals(row(managementAgain, R.id.common_lst, 3).get("infoTxt")));
	}

	@Test
	public void failedUploadShowsTheServersMessageAndStays() throws Exception {
		storeUser("13900000703", "pw");
		// After registration the stored userId is replaced with 9999, so the upload goes out under
		// an id other than the one registered; the test expects the server's refusal message.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putString("userId", "9999").commit();
		// Opened directly with the title and attCategory extras that a documents list would
		// otherwise pass.
		Activity upload = start(PictureSimpleUploadActivity.class, new Intent().putExtra("title", "身份证").putExtra("attCategory", "2"));
		upload.findViewById(R.id.camera_modular).performClick();
		Intent camera = shadowOf(upload).getNextStartedActivityForResult().intent;
		// The camera result carries the picture as a small bitmap in the "data" extra, whereas the
		// album result carries a URI.
		Intent taken = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, taken);
		upload.findViewById(R.id.common_todo_btn).performClick();
		waitFor(() -> toast() != null);
		assertEquals("上传图片失败，请重新选择图片", toast());
		// After a failure the screen stays open so the user can try again.
		assertFalse(upload.isFinishing());
		// With the server stopped, the same click becomes a connection failure and shows the
		// network error toast, and the screen still stays open.
		backend.stop();
		upload.findViewById(R.id.common_todo_btn).performClick();
		waitFor(() -> "网络连接异常，请检查网络状况".equals(toast()));
		assertFalse(upload.isFinishing());
	}

	@Test
	public void aPickedItemWithoutAFileLeavesTheUploadOff() throws Exception {
		storeUser("13900000705", "pw");
		Activity upload = start(PictureSimpleUploadActivity.class, new Intent().putExtra("title", "身份证").putExtra("attCategory", "2"));
		upload.findViewById(R.id.album_modular).performClick();
		Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
		// the gallery gives no row for the picked item, so there is no file to read
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.selvonia.gallery/images/705")));
		// The button stays off, because the screen needs a readable file and not only a URI before
		// it allows an upload.
		assertFalse(upload.findViewById(R.id.common_todo_btn).isEnabled());
	}

	@Test
	public void savingAnUnchangedProfile() throws Exception {
		String userId = storeUser("13900000704", "pw");
		// The new user has no saved profile yet, so the form starts empty.
		Activity empty = start(BaseCreditInfoAuthActivity.class);
		waitFor(() -> row(empty, R.id.common_lst, 2).get("infoTxt") != null);
		empty.findViewById(R.id.common_todo_btn).performClick();
		// settle is used instead of waitFor because the expected outcome is that nothing happens:
		// after about a second no toast has appeared.
		settle();
		assertNull(toast());

		// Sets only the address on the server, URL-encoded, so every other profile field stays
		// unset.
		new HTTPostman("http://203.0.113.10/updateCreditBaseInfo.action?userId=" + userId + "&address="
				+ URLEncoder.encode("昆明市", "UTF-8")).doWorkRtnJsonObject();
		Activity saved = start(BaseCreditInfoAuthActivity.class);
		waitFor(() -> "昆明市".equals(row(saved, R.id.common_lst, 4).get("infoTxt")));
		saved.findViewById(R.id.common_todo_btn).performClick();
		waitFor(() -> "提交基础信息成功".equals(toast()));
		Activity reread = start(BaseCreditInfoAuthActivity.class);
		waitFor(() -> "昆明市".equals(row(reread, R.id.common_lst, 4).get("infoTxt")));
		// After the unchanged form is saved, row 3 is still null, so saving did not fill in a
		// field the user never touched.
		assertNull(row(reread, R.id.common_lst, 3).get("infoTxt"));
	}

	private static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> row(Activity screen, int id, int position) {
		// The adapter's items are taken to be string maps; the unchecked cast fails only where a
		// value is used.
		return (Map<String, String>) list(screen, id).getAdapter().getItem(position);
	}

	private static void click(Activity screen, int id, int position) {
		ListView list = list(screen, id);
		// getView builds a fresh row view, and the position also serves as the row id that the
		// screens' item listeners receive.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private static void returnResult(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// The parent receives the child's own start intent, result code and result data, taking
		// the place of the system's onActivityResult delivery.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static boolean loadingPopupShown() {
		// Every window root is scanned, popups included, because a popup is not part of the
		// activity's decor view.
		for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (texts(view).contains("处理中，请稍后......")) {
				return true;
			}
		}
		return false;
	}

	/** Lets any request the screen started be answered. */
	private void settle() throws Exception {
		// Ten rounds of a 100 ms sleep followed by idle, about one second in all, let worker
		// threads post their replies and the main looper run them.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
	}

	private static File pictureFile() throws Exception {
		// The file is removed when the JVM exits; a fresh name per call keeps tests apart.
		File file = File.createTempFile("auth", ".png");
		file.deleteOnExit();
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(PICTURE_COLOUR);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
