/*
 * Inflates the title bar layout into itself and offers setters for the title, for a left or right
 * button with a click callback, and for the loading spinner. Setting a button also makes it
 * visible; nothing here hides a button again.
 */
package com.selvonia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonia.R;

/**
 * 标题栏：左按钮、标题、加载中提示、右按钮，按钮默认隐藏
 */
public class TitleView extends RelativeLayout {

	private Button leftButton;
	private TextView titleText;
	private ProgressBar loading;
	private Button rightButton;

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attached directly to this layout, so the ids below resolve within the inflated bar.
		LayoutInflater.from(context).inflate(R.layout.titlebar, this, true);
		// Set after the constructor has applied the XML attributes, so this color replaces any
		// background given there.
		setBackgroundColor(Color.rgb(0x1f, 0x5f, 0xa8));
		leftButton = (Button) findViewById(R.id.title_left_btn);
		titleText = (TextView) findViewById(R.id.title_txt);
		loading = (ProgressBar) findViewById(R.id.title_loading);
		rightButton = (Button) findViewById(R.id.title_right_btn);
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void setTitle(int resId) {
		titleText.setText(resId);
	}

	public void setLeftButton(String text, final OnLeftButtonClickListener listener) {
		leftButton.setText(text);
		leftButton.setVisibility(View.VISIBLE);
		// Each call replaces the button's previous click listener. listener is called without a
		// null check, so it must be non-null before the button is clicked.
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
			}
		});
	}

	public void setLeftButton(int resId, OnLeftButtonClickListener listener) {
		// Resolves the string resource and delegates to the text overload.
		setLeftButton(getContext().getString(resId), listener);
	}

	public void setRightButton(String text, final OnRightButtonClickListener listener) {
		rightButton.setText(text);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
			}
		});
	}

	public void setRightButton(int resId, OnRightButtonClickListener listener) {
		// Same resolution as the left button, delegating to the right button's text overload.
		setRightButton(getContext().getString(resId), listener);
	}

	public void showLoading() {
		loading.setVisibility(View.VISIBLE);
	}

	public void hiddenLoading() {
		// GONE rather than INVISIBLE, so the spinner also gives up its space in the bar.
		loading.setVisibility(View.GONE);
	}

	public interface OnLeftButtonClickListener {
		void onClick(View button);
	}

	public interface OnRightButtonClickListener {
		void onClick(View button);
	}
}
