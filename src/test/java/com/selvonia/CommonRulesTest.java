/*
 * Checks the shared helpers that the screens rely on, under Robolectric for an application context
 * but without the backend: money formatting and the equal-instalment formula in CommonUtil, the
 * three levels of administrative division lookups, reply parsing in XMLConvertor, host rewriting
 * in HttpProcessor.toServerUrl, and the pull-to-refresh and load-more callbacks of
 * RefreshListView. Only the host test sets a system property, and it clears it in finally.
 */
package com.selvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.selvonia.common.ui.RefreshListView;
import com.selvonia.entity.SMSendEntity;
import com.selvonia.util.CommonUtil;
import com.selvonia.util.HttpProcessor;
import com.selvonia.util.XMLConvertor;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;

/** The rules of the shared classes that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void moneyIsShownWithTwoDecimalsRoundedHalfUp() {
		// 1234.565 becomes 1234.57 with half-up rounding, where half-even would give 1234.56; zero
		// and null both give 0.00, a numeric string is padded to two decimals, and a non-numeric
		// string comes back unchanged.
		assertEquals("1234.57", CommonUtil.getAmtValue(new BigDecimal("1234.565")));
		assertEquals("0.00", CommonUtil.getAmtValue(new BigDecimal(0)));
		assertEquals("0.00", CommonUtil.getAmtValue((BigDecimal) null));
		assertEquals("12.30", CommonUtil.getAmtValue("12.3"));
		assertEquals("面议", CommonUtil.getAmtValue("面议"));
	}

	@Test
	public void monthlyRepaymentIsTheEqualInstalment() {
		// 0.07995 / 12 = 0.0066625 per month; 60000 × 0.0066625 / (1 − 1.0066625^−24) ≈ 399.75 /
		// 0.14732 ≈ 2713.50.
		BigDecimal monthlyRate = new BigDecimal("0.07995").divide(new BigDecimal(12), 7, BigDecimal.ROUND_HALF_UP);
		assertEquals(new BigDecimal("2713.50"),
				CommonUtil.getMonthRepayment(new BigDecimal(60000), monthlyRate, 24).setScale(2, BigDecimal.ROUND_HALF_UP));
		// A zero rate must give plain division, 60000 / 24 = 2500, and zero months must give zero
		// rather than a division error.
		assertEquals(new BigDecimal("2500.00"),
				CommonUtil.getMonthRepayment(new BigDecimal(60000), BigDecimal.ZERO, 24).setScale(2, BigDecimal.ROUND_HALF_UP));
		assertEquals(0, CommonUtil.getMonthRepayment(new BigDecimal(60000), monthlyRate, 0).signum());
	}

	@Test
	public void divisionsAreReadLevelByLevel() {
		List<Map<String, String>> provinces = CommonUtil.getLevelOneLocation(context);
		// The lookups read division data that the app ships, which must list at least 31 provinces
		// including code 53; each lower level's codes must extend the parent code by two digits.
		assertTrue(provinces.size() >= 31);
		assertTrue(contains(provinces, "53"));
		List<Map<String, String>> cities = CommonUtil.getLevelTwoLocation(context, "53");
		assertTrue(contains(cities, "5301"));
		for (Map<String, String> city : cities) {
			assertTrue(city.get("div_code").matches("53\\d\\d"));
		}
		List<Map<String, String>> counties = CommonUtil.getLevelThreeLocation(context, "5301");
		assertTrue(counties.size() > 0);
		for (Map<String, String> county : counties) {
			assertTrue(county.get("div_code").matches("5301\\d\\d"));
		}
		// A null parent, or a parent code from the wrong level, gives an empty list rather than an
		// error.
		assertTrue(CommonUtil.getLevelTwoLocation(context, null).isEmpty());
		assertTrue(CommonUtil.getLevelThreeLocation(context, "53").isEmpty());
	}

	private static boolean contains(List<Map<String, String>> divisions, String code) {
		for (Map<String, String> division : divisions) {
			// A match also needs a non-empty div_name, so a row that has only a code does not
			// count.
			if (code.equals(division.get("div_code")) && division.get("div_name").length() > 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void gatewayReplyIsConverted() {
		// The result " 1 " must come back trimmed to "1"; a truncated document gives a null
		// result, and null input gives no entity at all.
		SMSendEntity sent = XMLConvertor.assembleSMSendEntity("<?xml version=\"1.0\" encoding=\"gb2312\"?><Response>"
				+ "<SendNum>1</SendNum><Result> 1 </Result><MobileNum>13800000000</MobileNum></Response>");
		assertEquals("1", sent.getResult());
		assertEquals("13800000000", sent.getMobileNum());
		assertNull(XMLConvertor.assembleSMSendEntity("<Response><Result>").getResult());
		assertNull(XMLConvertor.assembleSMSendEntity(null));
	}

	@Test
	public void namedHostsGoToTheConfiguredServer() {
		System.setProperty(HttpProcessor.SERVER_PROPERTY, "http://127.0.0.1:9000/");
		try {
			// Both a numeric host with a port and a named host are replaced by the configured
			// server, which keeps the path and query; the scheme becomes https and the property's
			// trailing slash is not doubled.
			assertEquals("https://127.0.0.1:9000/createUserAuth.action?authModular=7",
					HttpProcessor.toServerUrl("http://203.0.113.10:8080/createUserAuth.action?authModular=7"));
			assertEquals("https://127.0.0.1:9000/queryRecommendInfosList.action",
					HttpProcessor.toServerUrl("http://service.example/queryRecommendInfosList.action"));
		} finally {
			System.clearProperty(HttpProcessor.SERVER_PROPERTY);
		}
		// With the property cleared the host is kept, but the scheme still becomes https.
		assertEquals("https://203.0.113.1/a.action", HttpProcessor.toServerUrl("http://203.0.113.1/a.action"));
	}

	@Test
	public void listCallsBackOnPullAndOnLoadMoreOnce() {
		RefreshListView list = new RefreshListView(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		final int[] calls = new int[2];
		list.setonRefreshListener(() -> calls[0]++);
		list.setOnMoreLoadListener(() -> calls[1]++);
		// A 20-pixel pull must not refresh while a 200-pixel pull refreshes exactly once, so the
		// threshold lies between the two.
		pull(list, 20);
		assertEquals(0, calls[0]);
		pull(list, 200);
		assertEquals(1, calls[0]);
		// The last adapter item is taken as the load-more footer: a second click while loading is
		// ignored, and onRefreshMoreLoadingComplete re-arms it.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		footer.performClick();
		footer.performClick();
		assertEquals(1, calls[1]);
		list.onRefreshMoreLoadingComplete();
		footer.performClick();
		assertEquals(2, calls[1]);
	}

	private static void pull(RefreshListView list, float distance) {
		long now = SystemClock.uptimeMillis();
		// Down, move and up share one timestamp and x position, and only y changes by distance,
		// which makes a straight downward drag.
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
	}
}
