/*
 * Exercises the home dashboard after a stored login: the ally count and points it shows, the
 * screen each entry opens, the banner pictures and the web page they open, the banner's turning
 * thread ending with the activity, and the message list. The expected figures come from requests
 * the tests send with HTTPostman before MainActivity starts.
 */
package com.selvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvonia.auth.activity.RecommendWizardActivity;
import com.selvonia.common.activity.MainActivity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.financial.activity.EasyCreditBaoAgreementWizardActivity;
import com.selvonia.financial.activity.EasyCreditBaoInfoActivity;
import com.selvonia.financial.activity.EasyCreditBaoIntrdctActivity;
import com.selvonia.financial.activity.NewTruckCreditInfoActivity;
import com.selvonia.financial.activity.NewTruckCreditServiceWizardActivity;
import com.selvonia.points.activity.PointsDetailLstActivity;
import com.selvonia.recommend.activity.MyScssRecommendInfoMgmtActivity;
import com.selvonia.recommend.activity.RecommendActivity;
import com.selvonia.valueaddservice.insurance.activity.InsuranceServiceWizardActivity;
import com.selvonia.valueaddservice.oilcard.activity.OilCardPaymentActivity;
import com.selvonia.valueaddservice.oilcard.activity.OilCardPaymentLstActivity;
import com.selvonia.valueaddservice.oilcard.activity.OilCardRechargeActivity;
import com.selvonia.common.activity.WebInfoActivity;
import com.selvonia.message.activity.MessageInfoMgmtActivity;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J08–J10: the home dashboard, its banner and messages. */
public class HomeJobsTest extends AppTestSupport {

	private MainActivity home() throws Exception {
		// Logs in as the same user as the dashboard test, then starts the main screen.
		storeUser("13700000001", "pw");
		return start(MainActivity.class);
	}

	@Test
	public void dashboardShowsWhatTheStandInComputedAndEachEntryOpensItsScreen() throws Exception {
		String me = storeUser("13700000001", "pw");
		// Records an ally recommended by this user, then registers that ally's phone; the
		// dashboard counts one ally and shows 20 earned and usable points.
		new HTTPostman("http://www.truckapp.example/addRecommendInfo.action?recommendName=ally&recommendTel=13700000002"
				+ "&recommendCarno=A1&userId=" + me + "&userName=me").doWorkRtnJsonObject();
		new HTTPostman("http://203.0.113.10/doRegist4Mbl.action?userTel=13700000002&userPwd=pw&roleInfo=A10").doWorkRtnJsonObject();
		MainActivity main = start(MainActivity.class);
		// Waits on the usable points because the dashboard fills in its figures only after loading
		// them.
		waitFor(() -> "20".equals(text(main, R.id.useable_points)));
		assertEquals("1", text(main, R.id.allies_cnt_num));
		assertEquals("20", text(main, R.id.allies_earn));
		// The points are also saved under useablePoint in the userInfo preferences.
		assertEquals(20, RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getInt("useablePoint", 0));

		// entries and screens are parallel arrays of 14 each: entries[i] must start screens[i], so
		// the two must change together.
		int[] entries = { R.id.allies_cnt_num_block, R.id.allies_earn_block, R.id.entry_new_truck_credit_service,
				R.id.entry_new_truck_credit, R.id.entry_easy_credit_bao, R.id.entry_insurance, R.id.entry_oil_card,
				R.id.entry_recommend_user, R.id.entry_recommend_mgmt, R.id.entry_message, R.id.entry_oil_card_payment,
				R.id.entry_oil_card_payment_lst, R.id.entry_easy_credit_bao_intrdct, R.id.entry_easy_credit_bao_apply };
		Class<?>[] screens = { MyScssRecommendInfoMgmtActivity.class, PointsDetailLstActivity.class,
				NewTruckCreditServiceWizardActivity.class, NewTruckCreditInfoActivity.class, EasyCreditBaoInfoActivity.class,
				InsuranceServiceWizardActivity.class, OilCardRechargeActivity.class, RecommendActivity.class,
				RecommendWizardActivity.class, MessageInfoMgmtActivity.class, OilCardPaymentActivity.class,
				OilCardPaymentLstActivity.class, EasyCreditBaoIntrdctActivity.class, EasyCreditBaoAgreementWizardActivity.class };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			// getNextStartedActivity consumes each started intent, so every click is checked
			// against its own launch.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void bannerShowsTheServedPicturesAndOpensTheWebPage() throws Exception {
		MainActivity main = home();
		ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
		// A one-element array lets the lambda hand the found page out, since a lambda may capture
		// only effectively final locals.
		ImageView[] served = new ImageView[1];
		waitFor(() -> (served[0] = servedPage(pager)) != null);
		served[0].performClick();
		WebInfoActivity web = (WebInfoActivity) next(main);
		// The page opened from a served picture loads the backend's URL.
		assertEquals(backend.url(), shadowOf((WebView) web.findViewById(R.id.my_web_view)).getLastLoadedUrl());
	}

	@Test
	public void bannerStopsTurningWhenHomeIsClosed() throws Exception {
		storeUser("13700000001", "pw");
		// Threads alive before the activity existed are left out, so only threads it created are
		// checked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Runs the activity through its whole lifecycle, up to destruction.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		// Waits until no new thread is running code of HorizontalScrollImageView$Turner.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t))
				.noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("HorizontalScrollImageView$Turner")));
	}

	/** A banner page showing a picture from the stand-in (320x140, unlike the 320x160 stub picture). */
	private static ImageView servedPage(ViewPager pager) {
		// Returns null while no page shows a 140-pixel-high bitmap, which keeps the caller's
		// waitFor polling.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView page = (ImageView) pager.getChildAt(i);
			if (page.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) page.getDrawable()).getBitmap().getHeight() == 140) {
				return page;
			}
		}
		return null;
	}

	@Test
	public void messagesOpenFromHomeAndBackReturns() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.entry_message).performClick();
		Activity messages = next(main);
		assertTrue(messages instanceof MessageInfoMgmtActivity);
		ListView list = (ListView) messages.findViewById(R.id.common_info_lst);
		// The list holds a single message.
		assertEquals(1, list.getCount());
		assertEquals("催款消息", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message_title)).getText().toString());
		// The left title button finishes the screen without starting any other.
		messages.findViewById(R.id.title_left_btn).performClick();
		assertTrue(messages.isFinishing());
		assertNull(shadowOf(messages).getNextStartedActivity());
	}
}
