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

import com.selvonia.common.activity.MainActivity;
import com.selvonia.common.activity.WebInfoActivity;
import com.selvonia.message.activity.MessageInfoMgmtActivity;

import org.junit.Test;

/** J08–J10: the home dashboard, its banner and messages. */
public class HomeJobsTest extends AppTestSupport {

	private MainActivity home() throws Exception {
		storeUser("13700000001", "pw");
		return start(MainActivity.class);
	}

	@Test
	public void bannerShowsTheServedPicturesAndOpensTheWebPage() throws Exception {
		MainActivity main = home();
		ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
		ImageView[] served = new ImageView[1];
		waitFor(() -> (served[0] = servedPage(pager)) != null);
		served[0].performClick();
		WebInfoActivity web = (WebInfoActivity) next(main);
		assertEquals(backend.url(), shadowOf((WebView) web.findViewById(R.id.my_web_view)).getLastLoadedUrl());
	}

	/** A banner page showing a picture from the stand-in (320x140, unlike the 320x160 stub picture). */
	private static ImageView servedPage(ViewPager pager) {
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
		assertEquals(1, list.getCount());
		assertEquals("催款消息", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message_title)).getText().toString());
		messages.findViewById(R.id.title_left_btn).performClick();
		assertTrue(messages.isFinishing());
		assertNull(shadowOf(messages).getNextStartedActivity());
	}
}
