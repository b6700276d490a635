/*
 * Builds a horizontal bar of tabs, one for each entry in a static list of three text-and-icon
 * entries, and highlights the selected tab. Each tab is a vertical tile that holds an icon and a
 * label, and the code finds them later by string tags built from the tab's index. A tap reaches
 * onClick, which tells the registered listener and then calls setIndicator. setIndicator switches
 * the new tile to its on icon and white text and turns the old tile back off. The current index is
 * static, so every instance shares it.
 */
package com.selvonia.common.fragment;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvonia.R;
import com.selvonia.common.activity.Indicator;

import java.util.ArrayList;
import java.util.List;

public class TrackOwnerFgIndicator extends LinearLayout implements
		View.OnClickListener {
	private static final int COLOR_SELECT = Color.WHITE;
	private static final int COLOR_UNSELECT = Color.DKGRAY;
	private OnIndicateListener mOnIndicateListener;
	/**
	 * Shared by every instance and filled once by the static block; list order gives each tab its
	 * index, from 0 to 2.
	 */
	private static List<Indicator> IndicatorLst = new ArrayList<Indicator>();
	private SparseArray<View> mIndicators = new SparseArray<View>();
	private static final int DEFAULT_INDICATOR = 0;
	/**
	 * Static, so all bars share it, and each constructor call with attributes resets it to 0.
	 */
	private static int mCurIndicator;

	static {
		Indicator welcome = new Indicator();
		welcome.setText(R.string.welcome);
		welcome.setImageOnName(R.drawable.home_32_on);
		welcome.setImageOffName(R.drawable.home_32_off);
		IndicatorLst.add(welcome);

		Indicator finder = new Indicator();
		finder.setText(R.string.finder);
		finder.setImageOnName(R.drawable.finder_on);
		finder.setImageOffName(R.drawable.finder_off);
		IndicatorLst.add(finder);

		Indicator userCenter = new Indicator();
		userCenter.setText(R.string.user_mgmt);
		userCenter.setImageOnName(R.drawable.user_center_on);
		userCenter.setImageOffName(R.drawable.user_center_off);
		IndicatorLst.add(userCenter);

	}

	private TrackOwnerFgIndicator(Context context) {
		super(context);
	}

	public TrackOwnerFgIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the index is reset here. init builds every tile in its off state, so no tile is
		// highlighted until setIndicator runs. Until then a tap on tile 0 is ignored, because tile
		// 0 already counts as current.
		mCurIndicator = DEFAULT_INDICATOR;
		setOrientation(HORIZONTAL);
		init();
	}

	private void init() {
		for (int i = 0; i < IndicatorLst.size(); i++) {
			View view = createOffIndicator(IndicatorLst.get(i), i);
			// mIndicators maps each index to its tile, so the process methods can find a tile
			// without walking the children.
			mIndicators.append(i, view);
			this.addView(view);
		}
	}

	/**
	 * which must lie between 0 and size-1, or IndicatorLst.get throws. The new tile is turned on
	 * first and the old one off only when it differs, so passing the current index keeps that tile
	 * on. Example: current 0, which 2, so tile 2 turns on, tile 0 turns off, and current becomes
	 * 2.
	 */
	public void setIndicator(int which) {
		processOnIndicator(which);
		if (mCurIndicator != which) {
			processOffIndicator(mCurIndicator);
		}
		mCurIndicator = which;
	}

	private void processOffIndicator(int index) {
		Indicator indicator = IndicatorLst.get(index);
		View view = mIndicators.get(index);
		// The tags are the strings set in createOffIndicator and are searched only inside this
		// tile, so index 1 finds Image_1 and Text_1.
		ImageView prevIcon = (ImageView) view.findViewWithTag("Image_" + index);
		prevIcon.setImageResource(indicator.getImageOffName());
		TextView prevText = (TextView) view.findViewWithTag("Text_" + index);
		prevText.setTextColor(COLOR_UNSELECT);

	}

	private void processOnIndicator(int index) {
		Indicator indicator = IndicatorLst.get(index);
		View view = mIndicators.get(index);
		ImageView icon = (ImageView) view.findViewWithTag("Image_" + index);
		icon.setImageResource(indicator.getImageOnName());
		TextView text = (TextView) view.findViewWithTag("Text_" + index);
		text.setTextColor(COLOR_SELECT);
	}

	private View createOffIndicator(Indicator indicator, int index) {
		LinearLayout ly = new LinearLayout(getContext());
		ly.setOrientation(LinearLayout.VERTICAL);
		// Weight 1 on every tile spreads the bar's leftover width evenly among the tiles.
		ly.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		ly.setGravity(Gravity.CENTER_HORIZONTAL);

		ImageView img = new ImageView(getContext());
		img.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		img.setImageResource(indicator.getImageOffName());
		img.setTag("Image_" + index);

		TextView text = new TextView(getContext());
		text.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		text.setTextColor(COLOR_UNSELECT);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		text.setText(indicator.getText());
		text.setTag("Text_" + index);

		ly.addView(img);
		ly.addView(text);

		ly.setBackgroundColor(Color.TRANSPARENT);
		ly.setOnClickListener(this);
		// onClick casts this Integer tag back to find the tapped index.
		ly.setTag(index);
		return ly;
	}

	public void setOnIndicateListener(OnIndicateListener listener) {
		mOnIndicateListener = listener;
	}

	@Override
	public void onClick(View v) {
		// With no listener set, taps change nothing, not even the highlight.
		if (null != mOnIndicateListener) {
			int tag = (Integer) v.getTag();
			doProcessOnclick(tag, v);
		}
	}

	private void doProcessOnclick(int tag, View v) {
		if (mCurIndicator != tag) {
			// The listener runs before setIndicator, so during onIndicate mCurIndicator still
			// holds the previous index; a tap on the current tile is dropped.
			mOnIndicateListener.onIndicate(v, tag);
			setIndicator(tag);
		}
	}

}
