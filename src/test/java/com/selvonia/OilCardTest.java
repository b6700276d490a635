/*
 * Drives the oil-card screens through Robolectric against the `backend` object from
 * AppTestSupport. The tests cover applying for a card and following its progress, fixed and
 * any-amount recharges through the payment wizard and finish screen, and the recharge history with
 * its status filter and delete. Each test opens screens with `start`, follows them with `next`,
 * and waits on toasts, dialogs or list contents with `waitFor`, because the screens get their
 * answers from background requests that reach the main looper later. Users are seeded with
 * `storeUser` or `cardHolder`, and the backend's user records are then changed or read directly to
 * check what the screens sent.
 */
package com.selvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selvonia.common.util.HTTPostman;
import com.selvonia.payment.activity.OnlinePaymentFinishActivity;
import com.selvonia.payment.activity.OnlinePaymentWizardActivity;
import com.selvonia.util.constant.Constant;
import com.selvonia.valueaddservice.oilcard.activity.OilCardPaymentActivity;
import com.selvonia.valueaddservice.oilcard.activity.OilCardPaymentLstActivity;
import com.selvonia.valueaddservice.oilcard.activity.OilCardProgressActivity;
import com.selvonia.valueaddservice.oilcard.activity.OilCardRechargeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** J30 oil card and J31 checkout, from the oil-card screens against the stand-in. */
public class OilCardTest extends AppTestSupport {

	@Test
	public void aUserWithoutCardAppliesSeesTheProgressAndLaterTheCard() throws Exception {
		String id = storeUser("13900000001", "pw");
		// leaving before the answer comes: nothing is asked on the closed screen
		Activity left = Robolectric.buildActivity(OilCardRechargeActivity.class).create().get();
		left.finish();
		// Waits up to 1500 rounds of 10 ms, about 15 s, but only while the main looper has nothing
		// queued, so the loop ends as soon as the closed screen's answer is posted.
		for (int i = 0; i < 1500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		// Runs the posted answer; the null check below then proves it opened no dialog for the
		// finished screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Activity apply = start(OilCardRechargeActivity.class);
		AlertDialog ask = dialog();
		assertEquals("您还没有在我公司办理中石化加油卡，是否需要办理?", shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> toast() != null);
		assertEquals("办卡申请提交成功, 我们工作人员会尽快联系您", toast());

		// the application's progress shows, now and on the next visit to the oil-card service
		Activity progress = next(apply);
		assertTrue(progress instanceof OilCardProgressActivity);
		// Each row prints as txtInfo followed by ":statusInfo" or "/lbInfo", as `rows(Activity)`
		// builds it; for the fresh application step 2 is standby and the status reads 待受理.
		assertEquals("[1.提交办卡申请:ok, 2.受理申请:standby, 3.完成:standby, 油卡卡号, 申请状态/待受理, 车牌号]", rows(progress));
		// While the application is pending, a new visit to the recharge screen forwards straight
		// to the progress screen.
		assertTrue(next(start(OilCardRechargeActivity.class)) instanceof OilCardProgressActivity);

		// our staff issue the card: the recharge screen shows it and asks nothing
		backend.user(id).getJSONObject("oilCard").put("oil_card", "1000113200012345").put("card_status", "3");
		// Status 3 with a card number, set on the backend record just above, is the same issued
		// state that `cardHolder` sets up.
		Activity recharge = start(OilCardRechargeActivity.class);
		waitFor(() -> "1000113200012345".equals(text(recharge, R.id.oil_card_no)));
		// The wait for the card number makes this check run after the answer; the latest recorded
		// dialog must not be showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * Status 1 drops step 3 and marks step 2 cancel; status 2 marks steps 1 and 2 ok with step 3
	 * standby; status 3 marks all three ok.
	 */
	@Test
	public void progressShowsEachCardStatus() {
		assertEquals("[1.提交办卡申请:ok, 2.受理申请:cancel, 油卡卡号, 申请状态/申请未通过, 车牌号]", progress("1"));
		assertEquals("[1.提交办卡申请:ok, 2.受理申请:ok, 3.完成:standby, 油卡卡号, 申请状态/办卡中, 车牌号]", progress("2"));
		assertEquals("[1.提交办卡申请:ok, 2.受理申请:ok, 3.完成:ok, 油卡卡号, 申请状态/完成, 车牌号]", progress("3"));
	}

	@Test
	public void fixedRechargeGoesThroughWeChatAndStaysUnpaid() throws Exception {
		String id = cardHolder("13900000002", 200);
		Activity recharge = start(OilCardRechargeActivity.class);
		// The tiles are tapped only once the card number has loaded.
		waitFor(() -> text(recharge, R.id.oil_card_no).length() > 0);
		recharge.findViewById(R.id.recharge_100).performClick();
		recharge.findViewById(R.id.recharge_200).performClick(); // a second tile tapped before the answer orders nothing
		Activity wizard = next(recharge);
		// The wizard shows all 200 points that `cardHolder` stored, although only 100 can go
		// toward this order on the finish screen.
		assertEquals("有200 点积分可用", text(wizard, R.id.useable_points));
		assertEquals("增值服务充值 x1 100.00(元) 总计:100.00 元", text(wizard, R.id.payment_item) + " " + text(wizard, R.id.payment_num)
				+ " " + text(wizard, R.id.unit_price) + " " + text(wizard, R.id.payment_sum));
		wizard.findViewById(R.id.online_payment_make_sure).performClick();
		// The confirm button is disabled as soon as it is tapped.
		assertFalse(wizard.findViewById(R.id.online_payment_make_sure).isEnabled());
		Activity finish = next(wizard);
		// Order 100.00; the points offered are 100 although 200 are held; the third-party share
		// stays 100.00 until points are switched on.
		assertEquals("¥ 100.00 元 100 点积分 ¥ 100.00 元", amounts(finish));

		// WeChat pay without points: the order is placed, the billing stand-in pays nothing
		finish.findViewById(R.id.online_payment_make_sure).performClick();
		waitFor(() -> toast() != null);
		// The order request records usedPoints as the string "0" because points were not switched
		// on.
		assertEquals("0", backend.lastRequest("/weixUniformPlaceOrder.action").get("usedPoints")); // points left off
		assertEquals("对不起，您没有完成这笔付款交易", toast());
		// After the refused payment the finish screen stays open and its button is enabled again,
		// so the user can retry.
		assertFalse(finish.isFinishing());
		assertTrue(finish.findViewById(R.id.online_payment_make_sure).isEnabled());

		// all of it in points leaves nothing for WeChat to take: its refusal is shown
		ShadowToast.reset();
		finish.findViewById(R.id.use_points_module).performClick();
		// With points on, 100 points cover the whole 100.00, leaving 0.00 for WeChat.
		assertEquals("¥ 100.00 元 100 点积分 ¥ 0.00 元", amounts(finish));
		finish.findViewById(R.id.online_payment_make_sure).performClick();
		waitFor(() -> toast() != null);
		assertEquals("微信支付金额必须大于0", toast());
		// The backend balance is still 200 after the refusal, so no points were taken.
		assertEquals(200, backend.user(id).getInt("useablePoints"));
		// Both attempts together leave a single 100.00 recharge in the history.
		assertHistory("[充值: 100.00元]", start(OilCardPaymentLstActivity.class));
	}

	@Test
	public void wizardWithoutUnitPriceShowsZero() {
		// Only paymentNum is passed, with no unit price, so both the price and the total show
		// 0.00.
		Activity wizard = start(OnlinePaymentWizardActivity.class, new Intent().putExtra("paymentNum", 1));
		assertEquals("0.00(元) 总计:0.00 元", text(wizard, R.id.unit_price) + " " + text(wizard, R.id.payment_sum));
	}

	@Test
	public void anyAmountRechargeIsRemittedWithPoints() throws Exception {
		String id = cardHolder("13900000003", 80);
		OilCardPaymentActivity pay = start(OilCardPaymentActivity.class);
		// Tapping the button before any amount is chosen only shows a toast, at once, so no wait
		// is needed.
		pay.findViewById(R.id.common_todo_btn).performClick();
		assertEquals("请输入需要充值的金额", toast());

		ListView rows = (ListView) pay.findViewById(R.id.common_lst);
		// Row 1 opens the amount editor; its intent is then answered by hand with
		// `Constant.SUCCESS` and "50.55" as resultValue, as the editor would return it.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		Intent editor = shadowOf(pay).getNextStartedActivity();
		shadowOf(pay).receiveResult(editor, Constant.SUCCESS, new Intent().putExtra("resultValue", "50.55"));
		pay.findViewById(R.id.common_todo_btn).performClick();
		AlertDialog sure = dialog();
		assertEquals("是否确认需要为您的油卡充值50.55元?", shadowOf(sure).getMessage());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity wizard = next(pay);
		// The pay screen disables its button once the recharge is confirmed.
		assertFalse(pay.findViewById(R.id.common_todo_btn).isEnabled());
		assertEquals("有80 点积分可用", text(wizard, R.id.useable_points));
		wizard.findViewById(R.id.online_payment_make_sure).performClick();
		Activity finish = next(wizard);
		// With 80 points held, 50.55 yuan allows 50 points, the whole-yuan part; the third-party
		// share starts at the full 50.55.
		assertEquals("¥ 50.55 元 50 点积分 ¥ 50.55 元", amounts(finish));
		finish.findViewById(R.id.use_points_module).performClick();
		// 50.55 minus 50 points leaves 0.55 to pay.
		assertEquals("¥ 50.55 元 50 点积分 ¥ 0.55 元", amounts(finish));

		// `flat_pay_modular` picks remittance in place of WeChat, and its dialog names the 0.55
		// left after points.
		finish.findViewById(R.id.flat_pay_modular).performClick();
		finish.findViewById(R.id.online_payment_make_sure).performClick();
		AlertDialog remitted = dialog();
		assertTrue(shadowOf(remitted).getMessage().toString().contains("将0.55 元 汇给了指定账户"));
		// Clears the toast so the wait below sees only the one from this confirmation.
		ShadowToast.reset();
		remitted.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> toast() != null);
		assertEquals("操作成功, 我们工作人员会尽快和您联系, 请保持手机通畅", toast());
		assertFalse(finish.findViewById(R.id.online_payment_make_sure).isEnabled());
		// A successful remittance finishes the screen and leaves its button disabled.
		assertTrue(finish.isFinishing());
		// 80 points minus the 50 used leaves 30 on the backend.
		assertEquals(30, backend.user(id).getInt("useablePoints"));

		OilCardPaymentLstActivity lst = start(OilCardPaymentLstActivity.class);
		assertHistory("[充值: 50.55元]", lst);
		ListView list = (ListView) lst.findViewById(R.id.common_info_lst);
		// Deleting the remitted record is refused because only unpaid records can be removed, and
		// the history still lists it when reopened.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "只能删除待付款的充值记录".equals(toast()));
		assertHistory("[充值: 50.55元]", start(OilCardPaymentLstActivity.class));
	}

	@Test
	public void historyListsRechargesByStatus() throws Exception {
		cardHolder("13900000004", 0);
		// Two fixed recharges, 200 then 500, each start from a fresh recharge screen once its card
		// number has loaded; `next` only follows to the wizard, so both stay unpaid.
		for (int tile : new int[] { R.id.recharge_200, R.id.recharge_500 }) {
			Activity recharge = start(OilCardRechargeActivity.class);
			waitFor(() -> text(recharge, R.id.oil_card_no).length() > 0);
			recharge.findViewById(tile).performClick();
			next(recharge);
		}
		OilCardPaymentLstActivity lst = start(OilCardPaymentLstActivity.class);
		// Newest first: the 500.00 recharge is listed above the 200.00 one.
		assertHistory("[充值: 500.00元, 充值: 200.00元]", lst);
		// Filter status_5 matches neither unpaid record, and status_2 brings both back.
		filter(lst, R.id.status_5);
		assertHistory("[]", lst);
		filter(lst, R.id.status_2);
		assertHistory("[充值: 500.00元, 充值: 200.00元]", lst);
		ListView list = (ListView) lst.findViewById(R.id.common_info_lst);
		// Deleting row 0, the 500.00 record, is allowed because it is unpaid, and the removal
		// survives reopening the list.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertHistory("[充值: 200.00元]", lst);
		assertHistory("[充值: 200.00元]", start(OilCardPaymentLstActivity.class));
	}

	/** Picks a status in the filter the title's 过滤 button opens. */
	private void filter(OilCardPaymentLstActivity lst, int status) {
		// The filter button starts the drop-down with an intent that is captured and started by
		// hand, and the drop-down's result code and intent are then handed back to the list as if
		// it had returned.
		lst.findViewById(R.id.title_right_btn).performClick();
		Intent intent = shadowOf(lst).getNextStartedActivity();
		Activity dropDown = start(com.selvonia.common.activity.DropDownActivity.class, intent);
		dropDown.findViewById(status).performClick();
		shadowOf(lst).receiveResult(intent, shadowOf(dropDown).getResultCode(), shadowOf(dropDown).getResultIntent());
	}

	/** Waits for the history to show these rows. */
	private void assertHistory(String expected, Activity lst) {
		ListView list = (ListView) lst.findViewById(R.id.common_info_lst);
		try {
			// On timeout the wait throws AssertionError, and `assertEquals` repeats the comparison
			// so the failure reports both the expected and the actual rows.
			waitFor(() -> expected.equals(rows(list)));
		} catch (AssertionError timedOut) {
			assertEquals(expected, rows(list));
		}
	}

	/**
	 * Takes the last of `texts()` for each row view, such as the 充值 line of a history row; a row
	 * view with no texts would throw on index -1.
	 */
	private static String rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> texts = texts(list.getAdapter().getView(i, null, list));
			rows.add(texts.get(texts.size() - 1));
		}
		return rows.toString();
	}

	private String progress(String status) {
		return rows(start(OilCardProgressActivity.class, new Intent().putExtra(OilCardProgressActivity.OIL_CARD_STATUS, status)));
	}

	/**
	 * Reads the adapter's row maps rather than views: a row whose statusInfo is standby becomes
	 * "2.受理申请:standby", one with lbInfo 待受理 becomes "申请状态/待受理", and a row with neither stays as
	 * its txtInfo alone. statusInfo wins when both keys are present.
	 */
	private static String rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.common_info_lst);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(i);
			rows.add(row.get("txtInfo") + (row.containsKey("statusInfo") ? ":" + row.get("statusInfo")
					: row.get("lbInfo") != null ? "/" + row.get("lbInfo") : ""));
		}
		return rows.toString();
	}

	private static String amounts(Activity finish) {
		// Joins the order amount, the points offered and the third-party share with spaces, which
		// is the string the finish-screen assertions compare.
		return text(finish, R.id.order_amt) + " " + text(finish, R.id.use_points) + " " + text(finish, R.id.third_payment_amt);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private AlertDialog dialog() {
		// Waits until a dialog is both recorded and showing, so an earlier dismissed dialog is not
		// returned.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A user whose card our staff have issued, with points as the dashboard stores them. */
	private String cardHolder(String tel, int points) throws Exception {
		String id = storeUser(tel, "pw");
		// Status 3 with a card number is the issued state that the progress test shows as
		// complete.
		backend.user(id).put("oilCard", new JSONObject().put("oil_card", "1000113200054321").put("card_status", "3"));
		backend.addPoints(id, "", "1", points);
		// The same count is written to the backend and to the userInfo preferences, so the
		// screen's figure and the server balance agree.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putInt("useablePoint", points).commit();
		return id;
	}
}
