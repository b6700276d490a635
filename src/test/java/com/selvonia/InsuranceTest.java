/*
 * Checks buying insurance from the insurance hub and what the hub's lists show afterwards. buy
 * opens the purchase screen from the hub and submits it, and hubList opens one of the hub's rows
 * and waits until that list has rows or a dialog. rows flattens every row's texts, and today gives
 * the application date in the form the screens show it.
 */
package com.selvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.selvonia.insurance.activity.InsurancePurchaseWizardActivity;
import com.selvonia.valueaddservice.insurance.activity.InsuranceDetailInfoActivity;
import com.selvonia.valueaddservice.insurance.activity.InsuranceLstWizardActivity;
import com.selvonia.valueaddservice.insurance.activity.InsuranceProgressInfoActivity;
import com.selvonia.valueaddservice.insurance.activity.InsuranceServiceWizardActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J28–J29: buying insurance from the insurance hub, its progress and policies. */
public class InsuranceTest extends AppTestSupport {

	/**
	 * Toast shown when a purchase succeeds; the purchase screen then finishes.
	 */
	private static final String BOUGHT = "恭喜！申请保险成功, 我们的客户人员会尽快联系您, 请保持手机通畅";

	/** Hub → 申请保险 → the chosen row (or the default one when row < 0) → 下一步. */
	private Activity buy(int row) {
		Activity hub = start(InsuranceServiceWizardActivity.class);
		hub.findViewById(R.id.common_todo_btn).performClick();
		Activity purchase = next(hub);
		assertTrue(purchase instanceof InsurancePurchaseWizardActivity);
		// A negative row skips the tap, so the type preselected on the purchase screen is bought.
		if (row >= 0) {
			click(purchase.findViewById(R.id.common_lst), row);
		}
		purchase.findViewById(R.id.common_todo_btn).performClick();
		return purchase;
	}

	/** Hub row → the list it opens, once loaded. */
	private Activity hubList(int row) {
		Activity hub = start(InsuranceServiceWizardActivity.class);
		click(hub.findViewById(R.id.common_lst), row);
		Activity lst = next(hub);
		assertTrue(lst instanceof InsuranceLstWizardActivity);
		// Either outcome ends the wait: rows for a user with requests, a dialog for a user without
		// any.
		waitFor(() -> ((ListView) lst.findViewById(R.id.common_info_lst)).getCount() > 0
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		return lst;
	}

	private static void click(ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** The texts of every row of a list, drawn or not. */
	private static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		// Builds each view from the adapter rather than reading the list's children, so every
		// position counts.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return texts;
	}

	private static String today() {
		// Uses the current date in the default locale, so an application made during the test
		// reads as today.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	@Test
	public void boughtInsuranceIsListedAsAPolicyWithItsType() throws Exception {
		storeUser("13800000081", "pw");
		Activity purchase = buy(2);
		waitFor(() -> BOUGHT.equals(toast()));
		assertTrue(purchase.isFinishing());

		// Hub row 2 lists policies; the single policy shows 0.00 insured and pending approval.
		Activity lst = hubList(2);
		ListView rows = lst.findViewById(R.id.common_info_lst);
		assertEquals(1, rows.getCount());
		assertEquals(List.of("投保金额：0.00", "待审批"), rows(rows));
		click(rows, 0);
		Activity detail = next(lst);
		assertTrue(detail instanceof InsuranceDetailInfoActivity);
		// Opening a policy finishes the policy list, while opening a progress row leaves its list
		// open.
		assertTrue(lst.isFinishing());
		ListView info = detail.findViewById(R.id.common_lst);
		// Waits for the last text, the transfer row, before comparing the whole detail list.
		waitFor(() -> rows(info).contains("转保"));
		assertEquals(List.of("申请时间", today(), "申请状态", "待审批", "保险金额", "0.00", "投保车牌", "投保车型",
				"付款状态", "未付款", "保单详情", "转保"), rows(info));
	}

	@Test
	public void progressShowsTheStepsOfTheDefaultTypeRequest() throws Exception {
		storeUser("13800000082", "pw");
		// Buys with no row tapped; hub row 0 then lists this request's progress.
		buy(-1);
		waitFor(() -> BOUGHT.equals(toast()));

		Activity lst = hubList(0);
		ListView rows = lst.findViewById(R.id.common_info_lst);
		click(rows, 0);
		Activity progress = next(lst);
		assertTrue(progress instanceof InsuranceProgressInfoActivity);
		assertFalse(lst.isFinishing());
		List<String> steps = rows(progress.findViewById(R.id.common_info_lst));
		assertEquals(List.of("1.提交保险申请", "2.受理申请", "3.开始询价", "4.完成保险报价", "5.确认保险报价", "6.等待您付款",
				"7.完成", "申请时间", today(), "申请状态", "待审批", "保险金额", "0.00"), steps);

		// the default type is the first one, 新车出单
		Activity policies = hubList(2);
		click(policies.findViewById(R.id.common_info_lst), 0);
		Activity detail = next(policies);
		waitFor(() -> rows(detail.findViewById(R.id.common_lst)).contains("新车出单"));
	}

	@Test
	public void withoutOwnRequestsTheListOffersToApply() throws Exception {
		storeUser("13800000083", "pw");
		// Another user's purchase exists, but the list is opened as a second user with none, so
		// the hub offers to apply.
		buy(1);
		waitFor(() -> BOUGHT.equals(toast()));
		storeUser("13800000084", "pw");

		Activity lst = hubList(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("哎呀！ 您还没有申请过保险吧？赶快来申请看看吧，最给力的折扣啊！！", shadowOf(dialog).getMessage());
		assertEquals(0, ((ListView) lst.findViewById(R.id.common_info_lst)).getCount());
		// The negative button closes the list.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(lst::isFinishing);
	}

	@Test
	public void failedRequestShowsTheReasonAndStays() throws Exception {
		// This test stores no user, so the server refuses the purchase with its user-not-found
		// reason.
		Activity purchase = buy(0);
		waitFor(() -> "用户不存在，请重新登录".equals(toast()));
		assertFalse(purchase.isFinishing());

		// Stopping the backend turns the retry into the network-error toast; the screen stays open
		// in both cases.
		backend.stop();
		purchase.findViewById(R.id.common_todo_btn).performClick();
		waitFor(() -> "网络连接异常，请检查网络状况".equals(toast()));
		assertFalse(purchase.isFinishing());
	}
}
