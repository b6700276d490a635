package com.selvonia.valueaddservice.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvonia.R;

/**
 * 首页信息：盟友数、盟友收益、可用积分
 */
public class WelcomeInfoView extends LinearLayout {

	private TextView alliesCntNumTV;
	private TextView alliesEarnTV;
	private TextView useablePointsTV;

	public WelcomeInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_welcome_info, this, true);
		alliesCntNumTV = (TextView) findViewById(R.id.allies_cnt_num);
		alliesEarnTV = (TextView) findViewById(R.id.allies_earn);
		useablePointsTV = (TextView) findViewById(R.id.useable_points);
	}

	/**
	 * 更新盟友数、盟友收益、可用积分
	 */
	public void updatePointsInfoView(int alliesCntNum, int alliesEarn, int useablePoints) {
		alliesCntNumTV.setText(String.valueOf(alliesCntNum));
		alliesEarnTV.setText(String.valueOf(alliesEarn));
		useablePointsTV.setText(String.valueOf(useablePoints));
	}
}
