/*
 * Builds a centred popup that holds a LoadingView animation and a fixed description text, sized
 * from the screen metrics of the given activity. The constructor does all inflation, sizing and
 * position work once. showLoadingView starts the animation and shows the popup at the stored
 * position, while hideLoadingView and the close button both stop the animation and dismiss it.
 * With a null activity nothing is built, and both methods then do nothing.
 */
package com.selvonia.common.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonia.R;
import com.selvonia.common.view.LoadingView;

public class LoadingViewCreator {

	private PopupWindow popupWindow;
	private LoadingView loadingView;
	private View popView;
	private Activity activity;

	/**
	 * Screen coordinates computed once in the constructor and used as the popup's top-left offset
	 * in showLoadingView.
	 */
	private int xPos;
	private int yPos;

	public LoadingViewCreator(Activity context) {

		if (context != null) {// 不为空则把loadingView绑到layout来

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popView = mInflater.inflate(R.layout.pop_loading, null);
			activity = context;

			TextView popDescriptionView = (TextView) popView
					.findViewById(R.id.pop_win_description);
			popDescriptionView.setText("处理中，请稍后......");
			ImageView closeIv = (ImageView) popView.findViewById(R.id.close_btn);
			closeIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (popupWindow != null) {
						loadingView.stopAnimate();
						popupWindow.dismiss();
					}
				}
			});

			DisplayMetrics dm = new DisplayMetrics();

			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);

			// The popup is 80 px narrower than the screen and one fifth of its height, e.g. 1000 x
			// 384 on a 1080 x 1920 screen.
			popupWindow = new PopupWindow(popView, dm.widthPixels - 80, dm.heightPixels / 5);

			// Integer division splits the height into two thirds for the animation and one third
			// for the text: 384 gives 256 and 128, and 385 also gives 256 and 128, leaving 1 px
			// unassigned.
			final int loadViewHeight = popupWindow.getHeight() / 3 * 2;
			final int descriptionHeight = popupWindow.getHeight() / 3;

			loadingView = (LoadingView) popView.findViewById(R.id.load_view);

			// These casts require the parents in pop_loading to be a LinearLayout and a
			// RelativeLayout; any other parent type would throw ClassCastException here.
			LinearLayout.LayoutParams llpLV = (LinearLayout.LayoutParams) loadingView
					.getLayoutParams();
			llpLV.height = loadViewHeight;
			loadingView.setLayoutParams(llpLV);

			RelativeLayout.LayoutParams llpDV = (RelativeLayout.LayoutParams) popDescriptionView
					.getLayoutParams();
			llpDV.height = descriptionHeight;
			popDescriptionView.setLayoutParams(llpDV);

			loadingView.setWidth(popupWindow.getWidth());
			loadingView.setHeight(loadViewHeight);

			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);

			// Centers the window, so 1080/2 - 1000/2 = 40 and 1920/2 - 384/2 = 768, used as
			// the window's position on the activity's screen.
			xPos = dm.widthPixels / 2 - popupWindow.getWidth() / 2;
			yPos = dm.heightPixels / 2 - popupWindow.getHeight() / 2;
		}
	}

	public void showLoadingView() {

		if (popupWindow != null) {

			loadingView.startLoading();
			try {
				// Gravity LEFT|TOP makes xPos and yPos offsets from the top-left corner; any
				// exception while showing is printed and swallowed, leaving the animation started.
				popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, xPos, yPos);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public void hideLoadingView() {

		if (popupWindow != null) {
			loadingView.stopAnimate();
			popupWindow.dismiss();
		}
	}
}
