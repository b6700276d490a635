/*
 * Inflates the home-screen info layout into itself and keeps the three number fields for
 * updatePointsInfoView. It also wires each entry view to open one screen. The wiring is
 * table-driven: ENTRY_IDS and ENTRY_SCREENS are parallel arrays, and the view at index i starts
 * the activity at index i, so both must keep the same length and order.
 */
package com.selvonia.valueaddservice.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvonia.R;
import com.selvonia.auth.activity.RecommendWizardActivity;
import com.selvonia.financial.activity.EasyCreditBaoAgreementWizardActivity;
import com.selvonia.financial.activity.EasyCreditBaoInfoActivity;
import com.selvonia.financial.activity.EasyCreditBaoIntrdctActivity;
import com.selvonia.financial.activity.NewTruckCreditInfoActivity;
import com.selvonia.financial.activity.NewTruckCreditServiceWizardActivity;
import com.selvonia.message.activity.MessageInfoMgmtActivity;
import com.selvonia.points.activity.PointsDetailLstActivity;
import com.selvonia.recommend.activity.MyScssRecommendInfoMgmtActivity;
import com.selvonia.recommend.activity.RecommendActivity;
import com.selvonia.valueaddservice.insurance.activity.InsuranceServiceWizardActivity;
import com.selvonia.valueaddservice.oilcard.activity.OilCardPaymentActivity;
import com.selvonia.valueaddservice.oilcard.activity.OilCardPaymentLstActivity;
import com.selvonia.valueaddservice.oilcard.activity.OilCardRechargeActivity;

/**
 * 首页信息：盟友数、盟友收益、可用积分，及各项服务入口
 */
public class WelcomeInfoView extends LinearLayout {

	/** 入口控件 */
	private static final int[] ENTRY_IDS = { R.id.allies_cnt_num_block, R.id.allies_earn_block,
			R.id.entry_new_truck_credit_service, R.id.entry_new_truck_credit, R.id.entry_easy_credit_bao,
			R.id.entry_insurance, R.id.entry_oil_card, R.id.entry_recommend_user, R.id.entry_recommend_mgmt,
			R.id.entry_message, R.id.entry_oil_card_payment, R.id.entry_oil_card_payment_lst,
			R.id.entry_easy_credit_bao_intrdct, R.id.entry_easy_credit_bao_apply };
	/** 入口对应的页面 */
	private static final Class<?>[] ENTRY_SCREENS = { MyScssRecommendInfoMgmtActivity.class,
			PointsDetailLstActivity.class, NewTruckCreditServiceWizardActivity.class, NewTruckCreditInfoActivity.class,
			EasyCreditBaoInfoActivity.class, InsuranceServiceWizardActivity.class, OilCardRechargeActivity.class,
			RecommendActivity.class, RecommendWizardActivity.class, MessageInfoMgmtActivity.class,
			OilCardPaymentActivity.class, OilCardPaymentLstActivity.class, EasyCreditBaoIntrdctActivity.class,
			EasyCreditBaoAgreementWizardActivity.class };

	/**
	 * Looked up once in the constructor and filled by updatePointsInfoView.
	 */
	private TextView alliesCntNumTV;
	private TextView alliesEarnTV;
	private TextView useablePointsTV;

	public WelcomeInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set before inflating, so the inflated children stack top to bottom.
		setOrientation(VERTICAL);
		// Attached to this view, so the findViewById calls below search the inflated content.
		LayoutInflater.from(context).inflate(R.layout.view_welcome_info, this, true);
		alliesCntNumTV = (TextView) findViewById(R.id.allies_cnt_num);
		alliesEarnTV = (TextView) findViewById(R.id.allies_earn);
		useablePointsTV = (TextView) findViewById(R.id.useable_points);
		// Loops over ENTRY_IDS, so ENTRY_SCREENS needs at least as many entries. For example,
		// index 6, entry_oil_card, opens OilCardRechargeActivity.
		for (int i = 0; i < ENTRY_IDS.length; i++) {
			// Copied into a final local so each listener captures its own screen class rather than
			// the loop index.
			final Class<?> screen = ENTRY_SCREENS[i];
			// Every id must exist in the inflated layout; a missing one makes findViewById return
			// null and the constructor throw.
			findViewById(ENTRY_IDS[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Started from the view's context without FLAG_ACTIVITY_NEW_TASK, which
					// Android rejects from a context that is not an activity, so the view must be
					// hosted in an activity.
					getContext().startActivity(new Intent(getContext(), screen));
				}
			});
		}
	}

	/**
	 * 更新盟友数、盟友收益、可用积分
	 */
	public void updatePointsInfoView(int alliesCntNum, int alliesEarn, int useablePoints) {
		// String.valueOf keeps setText from treating the int as a resource id; the numbers are
		// shown plain, without grouping or units.
		alliesCntNumTV.setText(String.valueOf(alliesCntNum));
		alliesEarnTV.setText(String.valueOf(alliesEarn));
		useablePointsTV.setText(String.valueOf(useablePoints));
	}
}
