/*
 * Covers the loan screens: the new-truck and easy-credit hubs, the pilot calculation, both
 * application forms with their selectors and contact picker, the progress lists and the repayment
 * plans. Selector and editor screens are skipped: answer and contact push the result such a screen
 * would return straight into the caller. apply creates requests on the backend directly through
 * HTTPostman. login stores the user together with a name and card number in userInfo, and the row
 * helpers read whichever of common_lst or common_info_lst a screen has.
 */
package com.selvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.selvonia.common.util.HTTPostman;
import com.selvonia.credit.activity.CreditProgressLstInfoActivity;
import com.selvonia.credit.activity.CreditRepaymentLstInfoActivity;
import com.selvonia.credit.activity.CreditRepaymentWizardActivity;
import com.selvonia.financial.activity.CreditInfoActivity;
import com.selvonia.financial.activity.EasyCreditBaoAgreementWizardActivity;
import com.selvonia.financial.activity.EasyCreditBaoInfoActivity;
import com.selvonia.financial.activity.EasyCreditBaoIntrdctActivity;
import com.selvonia.financial.activity.EasyCreditBaoServiceWizardActivity;
import com.selvonia.financial.activity.NewTruckCreditInfoActivity;
import com.selvonia.financial.activity.NewTruckCreditServiceWizardActivity;
import com.selvonia.financial.activity.NewTruckCreditWizardActivity;

import java.net.URLEncoder;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J21–J26: the loan hubs, the pilot calculation, the two applications, progress and repayment plans. */
public class LoanTest extends AppTestSupport {

	/**
	 * Loan type names, as sent in the type parameter and the type extra.
	 */
	private static final String NEW_TRUCK = "新车融资租赁";
	private static final String EASY = "易贷宝";

	/** The phone's contacts, as the contacts provider answers a phone-number query. */
	public static class PhoneContacts extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Answers every query with one contact; display_name and data1 are the contacts name and
		 * number columns, and RowBuilder.add by name skips any column not in the projection.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.newRow().add("display_name", "李四").add("data1", "13911112222");
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void newTruckHubOpensIntroAndCalculatorWithTheRatesAndAppliesInOneTap() throws Exception {
		login();
		Activity hub = start(NewTruckCreditServiceWizardActivity.class);
		// Before any certification, row 3 says none has been submitted.
		assertTrue(row(hub, 3).contains("未提交认证申请"));
		tap(hub, 0);
		assertTrue(texts(next(hub).getWindow().getDecorView()).contains("卡车按揭推荐介绍"));
		// tap always returns true, so this repeats the tap on row 4 until one starts a screen.
		waitFor(() -> tap(hub, 4) && shadowOf(hub).peekNextStartedActivity() != null);
		Activity calc = next(hub);
		// The calculator shows the rates 0.07995 and 0.17 in rows 3 and 4.
		assertTrue(row(calc, 3).contains("0.07995"));
		assertTrue(row(calc, 4).contains("0.17"));
		// The title button applies in one tap once the confirmation dialog is accepted.
		hub.findViewById(R.id.common_todo_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "申请新车贷成功，请保持手机畅通，我们的业务员会尽快联系".equals(toast()));
		tap(hub, 1);
		Activity progress = next(hub);
		// Hub row 1 opens the progress list, which shows the new request as pending.
		waitFor(() -> count(progress) == 1);
		assertTrue(row(progress, 0).contains("待审批"));
	}

	@Test
	public void pilotCalculationFollowsTheFeesRoundsTheLoanAndComputesInstalments() {
		Activity calc = start(com.selvonia.financial.activity.NewTruckCreditPilotCalculationActivity.class);
		// Row 0 opens a text editor, and 100000 comes back through the editor's own result.
		tap(calc, 0);
		Activity editor = next(calc);
		((EditText) editor.findViewById(R.id.common_ed_txt)).setText("100000");
		editor.findViewById(R.id.title_right_btn).performClick();
		shadowOf(calc).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// answer feeds the values for rows 1 and 25 straight in, without starting their selector
		// screens.
		answer(calc, 1, "10", 0);
		answer(calc, 25, "50000", 0);
		// The figures below follow from the amount and the two answers; changing row 2 to 3 lowers
		// row 22 from 2713.50 to 1880.04 and row 30 from 3075.30 to 2130.72.
		assertTrue(row(calc, 5).contains("40000.00"));
		assertTrue(row(calc, 20).contains("56800.00"));
		assertTrue(row(calc, 21).contains("116800.00"));
		assertTrue(row(calc, 22).contains("2713.50"));
		assertTrue(row(calc, 28).contains("68636.00"));
		assertTrue(row(calc, 29).contains("68000.00"));
		assertTrue(row(calc, 30).contains("3075.30"));
		answer(calc, 2, "3", 0);
		assertTrue(row(calc, 22).contains("1880.04"));
		assertTrue(row(calc, 30).contains("2130.72"));
		tap(calc, 4);
		editor = next(calc);
		EditText rate = editor.findViewById(R.id.common_ed_txt);
		// The rate editor accepts decimals, so 0.15 can be typed; that rate lowers row 20 from
		// 56800.00 to 55600.00.
		assertTrue((rate.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0);
		rate.setText("0.15");
		editor.findViewById(R.id.title_right_btn).performClick();
		shadowOf(calc).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertTrue(row(calc, 20).contains("55600.00"));
	}

	@Test
	public void newTruckLoanIsAppliedForWithAPhoneContactAndListed() throws Exception {
		login();
		// Registers PhoneContacts under the contacts authority so the app's contact picker lists
		// its one contact.
		Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
		Activity info = start(NewTruckCreditInfoActivity.class);
		info.findViewById(R.id.common_todo_btn).performClick();
		Activity agreement = next(info);
		((CheckBox) agreement.findViewById(R.id.agree_cb)).setChecked(true);
		// The agreement must be ticked before the title button moves on to the form.
		agreement.findViewById(R.id.common_todo_btn).performClick();
		Activity form = next(agreement);
		tap(form, 4);
		Activity picker = next(form);
		waitFor(() -> count(picker) == 1);
		tap(picker, 0);
		// The picked contact fills rows 4 and 5 with the name and the number.
		shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(row(form, 4).contains("李四"));
		assertTrue(row(form, 5).contains("13911112222"));
		fillNewTruckForm(form, 1);
		form.findViewById(R.id.common_todo_btn).performClick();
		// A successful application returns to the new-truck hub.
		assertTrue(next(form) instanceof NewTruckCreditServiceWizardActivity);
		assertEquals("申请完成，我们的客户人员将会尽快审批，并且在第一时间通知您", toast());
		Activity list = start(NewTruckCreditInfoActivity.class);
		waitFor(() -> count(list) == 1);
		// The listed request carries the login name, pending status and the figures 0.0855, 36 and
		// 6318.14.
		assertTrue(row(list, 0).containsAll(java.util.Arrays.asList("张三", "待审批", "0.0855", "36", "6318.14")));
	}

	@Test
	public void newTruckFormAsksForEachEmptyFieldAndShowsARefusal() throws Exception {
		login();
		Activity form = start(NewTruckCreditWizardActivity.class);
		// On an empty form the first complaint is marital status; once the rest is filled, the
		// emergency contact is the one missing.
		form.findViewById(R.id.common_todo_btn).performClick();
		assertEquals("婚姻状况不能为空", toast());
		fillNewTruckForm(form, 1);
		form.findViewById(R.id.common_todo_btn).performClick();
		assertEquals("紧急联系人不能为空", toast());
		contact(form);
		// Removing product 1 from the backend makes the method fillNewTruckForm chose unknown to
		// the server.
		backend.data.getJSONObject("loan").getJSONArray("products").remove(1);
		form.findViewById(R.id.common_todo_btn).performClick();
		// The button is disabled while the request runs and enabled again after the refusal.
		assertFalse(form.findViewById(R.id.common_todo_btn).isEnabled());
		waitFor(() -> "没有该贷款方式，请重新选择".equals(toast()));
		assertTrue(form.findViewById(R.id.common_todo_btn).isEnabled());
		assertFalse(form.isFinishing());
	}

	@Test
	public void loanMethodWaitsForItsListAndTellsOfAFailure() throws Exception {
		login();
		// Without repaymentDay, product 1 breaks the parsing of the loan-method list, so a tap on
		// the method row (15) starts nothing.
		backend.data.getJSONObject("loan").getJSONArray("products").getJSONObject(1).remove("repaymentDay");
		Activity form = start(NewTruckCreditWizardActivity.class);
		waitFor(() -> "解析数据错误，请稍后再试".equals(toast()));
		tap(form, 15);
		assertNull(shadowOf(form).peekNextStartedActivity());
		backend.stop();
		// With the backend stopped, the easy-credit form's method row (9) also starts nothing and
		// a network-error toast follows.
		Activity easy = start(com.selvonia.financial.activity.EasyCreditBaoWizardActivity.class);
		tap(easy, 9);
		assertNull(shadowOf(easy).peekNextStartedActivity());
		waitFor(() -> "网络连接异常，请检查网络状况".equals(toast()));
	}

	@Test
	public void easyCreditBaoIsAppliedForAndListedUnderItsOwnType() throws Exception {
		login();
		// The introduction text starts with the product name.
		assertTrue(((android.widget.TextView) start(EasyCreditBaoIntrdctActivity.class).findViewById(R.id.introduction)).getText().toString().startsWith("易贷宝"));
		Activity agreement = start(EasyCreditBaoAgreementWizardActivity.class);
		// Submitting without ticking the agreement is refused.
		agreement.findViewById(R.id.common_todo_btn).performClick();
		assertEquals("如果您要申请易贷宝，需要同意文中的条款", toast());
		((CheckBox) agreement.findViewById(R.id.agree_cb)).setChecked(true);
		agreement.findViewById(R.id.common_todo_btn).performClick();
		Activity form = next(agreement);
		answer(form, 3, "未婚", 1);
		contact(form);
		answer(form, 6, "15000 元以上", 5);
		answer(form, 7, "50000", 0);
		answer(form, 8, "云南昆明", 0);
		waitFor(() -> tap(form, 9) && shadowOf(form).peekNextStartedActivity() != null);
		// Row -1 answers the method selector that the waitFor tap already opened, choosing code
		// 0002.
		answer(form, -1, "0002", 0);
		form.findViewById(R.id.common_todo_btn).performClick();
		Activity hub = next(form);
		assertTrue(hub instanceof EasyCreditBaoServiceWizardActivity);
		waitFor(() -> tap(hub, 4) && shadowOf(hub).peekNextStartedActivity() != null);
		Activity calc = next(hub);
		assertTrue(row(calc, 3).contains("0.07995"));
		assertTrue(row(calc, 4).contains("0.17"));
		// A new-truck request is added so the easy-credit list is shown to hold only its own
		// type's one request.
		apply(NEW_TRUCK, "0001", "100000");
		Activity list = start(EasyCreditBaoInfoActivity.class);
		waitFor(() -> count(list) == 1);
		assertTrue(row(list, 0).containsAll(java.util.Arrays.asList("待审批", "0.096", "12", "4386.50")));
		// a request the server lists without the applicant's name
		new HTTPostman("http://203.0.113.10/createFinCreditRequest.action?userId=" + prefs("userId") + "&type="
				+ URLEncoder.encode(EASY, "UTF-8") + "&prodCode=0002").doWorkRtnJsonObject();
		// That request cannot be parsed, so the list shows the parse-error toast.
		start(EasyCreditBaoInfoActivity.class);
		waitFor(() -> "解析数据错误，请稍后再试".equals(toast()));
	}

	@Test
	public void progressListsTheRequestsOfATypeAndOpensTheirSteps() throws Exception {
		login();
		apply(NEW_TRUCK, "0001", "200000");
		// The type extra selects which loan type's requests the progress list shows.
		Activity list = start(CreditProgressLstInfoActivity.class, new Intent().putExtra("type", NEW_TRUCK));
		waitFor(() -> count(list) == 1);
		assertTrue(row(list, 0).containsAll(java.util.Arrays.asList("借款额：200000.00", "待审批")));
		tap(list, 0);
		List<String> steps = texts(next(list).getWindow().getDecorView());
		// The steps screen lists the submission step and shows the request as pending.
		assertTrue(steps.containsAll(java.util.Arrays.asList("1.提交贷款申请", "待审批", "2")));
		Activity all = start(CreditInfoActivity.class, new Intent().putExtra("type", NEW_TRUCK).putExtra("userId", prefs("userId")).putExtra("title", "我的贷款"));
		waitFor(() -> count(all) == 1);
		Activity left;
		synchronized (backend) { // the stand-in answers once the screen has been left
			left = start(CreditRepaymentWizardActivity.class, new Intent().putExtra("type", EASY));
			left.findViewById(R.id.title_left_btn).performClick();
		}
		// A screen left before its answer arrived must still hide its loading indicator and open
		// no dialog.
		waitFor(() -> left.findViewById(R.id.title_loading).getVisibility() != android.view.View.VISIBLE);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// No easy-credit request exists here, so the progress list shows a dialog.
		start(CreditProgressLstInfoActivity.class, new Intent().putExtra("type", EASY));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void repaymentPlanHasEqualInstalmentsAndTheLastClearsTheLoan() throws Exception {
		login();
		apply(EASY, "0002", "50000");
		Activity wizard = start(CreditRepaymentWizardActivity.class, new Intent().putExtra("type", EASY));
		waitFor(() -> count(wizard) == 1);
		tap(wizard, 0);
		Activity plan = next(wizard);
		// The 50000 easy-credit request is repaid in 12 instalments.
		waitFor(() -> count(plan) == 12);
		// The figures fit a monthly rate of 0.096 / 12 = 0.008: first interest 50000 × 0.008 =
		// 400.00, and 3986.50 + 400.00 = 4386.50; last interest 4351.66 × 0.008 ≈ 34.81, so the
		// last payment of 4386.47, 0.03 below the others, clears the principal.
		assertTrue(row(plan, 0).containsAll(java.util.Arrays.asList("第1期", "3986.50", "400.00", "4386.50", "未还款")));
		assertTrue(row(plan, 11).containsAll(java.util.Arrays.asList("第12期", "4351.66", "34.81", "4386.47")));
		Activity info = start(EasyCreditBaoInfoActivity.class);
		waitFor(() -> count(info) == 1);
		ListView lv = info.findViewById(R.id.common_lst);
		// The plan block in an info row opens the same plan.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.repayment_plan_block).performClick();
		Activity samePlan = next(info);
		waitFor(() -> count(samePlan) == 12);
		// The plan screen's finRequestId extra selects the request the repayment list shows.
		Activity lst = start(CreditRepaymentLstInfoActivity.class, new Intent().putExtra("finRequestId", samePlan.getIntent().getStringExtra("finRequestId")));
		waitFor(() -> count(lst) == 1);
		assertTrue(row(lst, 0).contains("借款额：50000.00"));
	}

	// ---- helpers ----

	private void login() throws Exception {
		storeUser("13800000006", "pw6");
		// commit writes synchronously, so screens started next already see the name and card
		// number.
		getApp().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putString("userName", "张三").putString("userCardId", "530102199001011234").commit();
	}

	private static Context getApp() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	/** Requests a loan through the app's HTTP class, as the hubs' one-tap apply does, with an amount. */
	private void apply(String type, String prodCode, String amount) throws Exception {
		// The amount goes as requstAmtStr; the name and type are URL-encoded as UTF-8 because they
		// are Chinese text.
		new HTTPostman("http://203.0.113.10/createFinCreditRequest.action?userId=" + prefs("userId") + "&userName="
				+ URLEncoder.encode("张三", "UTF-8") + "&type=" + URLEncoder.encode(type, "UTF-8") + "&prodCode=" + prodCode
				+ "&requstAmtStr=" + amount).doWorkRtnJsonObject();
	}

	/** Fills every field but the emergency contact; the loan method is the given one of the list. */
	private void fillNewTruckForm(Activity form, int product) {
		// Each call gives a row, the value to return and the flag sent back as resultFlag.
		answer(form, 3, "已婚", 0);
		answer(form, 6, "8000 元 -12000 元", 3);
		answer(form, 7, "200000", 0);
		answer(form, 8, "云A12345", 0);
		answer(form, 9, "解放J6", 0);
		answer(form, 10, "2024年", 1);
		answer(form, 11, "新车", 0);
		answer(form, 12, "否", 1);
		answer(form, 14, "云南昆明", 0);
		// Repeats the method-row tap until it starts the selector, then answers it with code 0003
		// and the given product flag.
		waitFor(() -> tap(form, 15) && shadowOf(form).peekNextStartedActivity() != null);
		answer(form, -1, "0003", product);
	}

	private static ListView list(Activity screen) {
		ListView list = screen.findViewById(R.id.common_lst);
		// Falls back to common_info_lst on screens without common_lst.
		return list != null ? list : (ListView) screen.findViewById(R.id.common_info_lst);
	}

	private static boolean tap(Activity screen, int i) {
		ListView lv = list(screen);
		// Passes i as both position and id, and returns true so the tap can sit inside waitFor
		// conditions.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		return true;
	}

	/** Taps a row (none for -1) and answers the selector or editor it opened as that screen does. */
	private static void answer(Activity screen, int row, String value, int flag) {
		// -1 skips the tap when the caller has already started the selector.
		if (row >= 0) {
			tap(screen, row);
		}
		// getNextStartedActivity takes the pending intent, so each answer must follow its own tap;
		// the result goes back with code 1 and the extras resultValue and resultFlag.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), 1,
				new Intent().putExtra("resultValue", value).putExtra("resultFlag", flag));
	}

	/** Picks the emergency contact as the contact picker answers. */
	private static void contact(Activity form) {
		tap(form, 4);
		// Returns returnUserName and returnUserTel, the extras the contact picker sets.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), 1,
				new Intent().putExtra("returnUserName", "李四").putExtra("returnUserTel", "13911112222"));
	}

	private static int count(Activity screen) {
		// Counts every adapter position, headers included if the list has any.
		return list(screen).getAdapter().getCount();
	}

	private static List<String> row(Activity screen, int i) {
		ListView lv = list(screen);
		// Builds row i's view from the adapter and returns all its texts.
		return texts(lv.getAdapter().getView(i, null, lv));
	}
}
