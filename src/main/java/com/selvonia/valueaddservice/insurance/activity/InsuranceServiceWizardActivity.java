/*
 * Shows the insurance service menu: a list of labelled rows with icons, and a button that opens
 * the insurance purchase wizard. assembleLstData fills the shared row list and the
 * position-to-icon array, and onCreate then builds the adapter from them. The item click listener
 * maps each tapped row position to an Intent for the next screen.
 */
package com.selvonia.valueaddservice.insurance.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.selvonia.R;
import com.selvonia.auth.activity.AuthModularInfoLstActivity;
import com.selvonia.common.component.ImageTextNextItemListAdapter;
import com.selvonia.common.view.TitleView;
import com.selvonia.insurance.activity.InsurancePurchaseWizardActivity;
import com.selvonia.valueaddservice.oilcard.activity.OilCardPaymentLstActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InsuranceServiceWizardActivity extends Activity {
	private InsuranceServiceWizardActivity myActivity;
	/**
	 * One map per row, keyed by "itemLb". The adapter receives this same list object, so rows are
	 * added to it rather than replacing it.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	private SimpleAdapter insuranceLstAdapter;
	/**
	 * Icon resource per row position, passed to ImageTextNextItemListAdapter. Entries are keyed 0
	 * to 3.
	 */
	private SparseIntArray imageLst = new SparseIntArray();
	/**
	 * Row positions handed to the adapter alongside the icons. Nothing is added to it here, so it
	 * stays empty.
	 */
	private Set<Integer> notNext = new HashSet<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity = this;

		// Rows are assembled before the adapter is created below, so the list already holds its
		// data when it is first bound.
		assembleLstData();

		// 通过requestWindowFeature(int featureId)方法设置窗口特征,其中Window.FEATURE_NO_TITLE表示不显示标题栏;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This must come after requestWindowFeature, because Android rejects window feature
		// requests once content has been set.
		setContentView(R.layout.activity_common_lst_btn);

		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle(R.string.insurance);
		// Closes this screen and returns to the activity that started it.
		titleView.setLeftButton("首页", new TitleView.OnLeftButtonClickListener() {
			public void onClick(View button) {
				myActivity.finish();
			}
		});

		Button button = (Button) myActivity.findViewById(R.id.common_todo_btn);
		button.setText("申请保险");
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(myActivity,
						InsurancePurchaseWizardActivity.class);
				myActivity.startActivity(intent);
			}
		});

		insuranceLstAdapter = new ImageTextNextItemListAdapter(myActivity, datas,
				imageLst, notNext);
		ListView insuranceLstView = (ListView) findViewById(R.id.common_lst);
		insuranceLstView.setAdapter(insuranceLstAdapter);
		insuranceLstView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent();
						// The row position selects the target. Rows 0 and 2 both open
						// InsuranceLstWizardActivity and differ only by the wizardType and image
						// extras; tapping the third row, for example, sends WIZARD_2_DETAIL with
						// bulk_money2.
						switch (position) {
						case 0: // 申请进度
							intent.putExtra("wizardType", InsuranceConstants.WIZARD_2_PROGRESS);
							intent.putExtra("image", R.drawable.bulk_ok);
							intent.setClass(myActivity,
									InsuranceLstWizardActivity.class);
							break;
						case 1: // 保险认证
							// selectorDicLst and selectorLst are parallel arrays: the code at
							// index i pairs with the label at index i, so "10" goes with the
							// second label. Both must keep the same length and order.
							intent.putExtra("selectorDicLst", new String[] {
									"8", "10", "11", "12" });
							intent.putExtra("selectorLst", new String[] {
									"新车保险认证", "过户只出商业险", "转保", "继保" });
							intent.setClass(myActivity,
									AuthModularInfoLstActivity.class);
							break;
						case 2: // 我的保险
							intent.putExtra("wizardType", InsuranceConstants.WIZARD_2_DETAIL);
							intent.putExtra("image", R.drawable.bulk_money2);
							intent.setClass(myActivity,
									InsuranceLstWizardActivity.class);
							break;
						case 3:
							intent.setClass(myActivity,
									OilCardPaymentLstActivity.class);
							break;
						default:
							break;
						}
						myActivity.startActivity(intent);
					}
				});

	}

	private void assembleLstData() {
		// Clearing first keeps a repeated call from appending duplicate rows.
		datas.clear();
		Map<String, String> requestProgressData = new HashMap<String, String>();
		requestProgressData.put("itemLb", "申请进度");
		datas.add(requestProgressData);

		Map<String, String> authInfoData = new HashMap<String, String>();
		authInfoData.put("itemLb", "保险认证");
		datas.add(authInfoData);

		Map<String, String> myInsuranceData = new HashMap<String, String>();
		myInsuranceData.put("itemLb", "我的保险");
		datas.add(myInsuranceData);

		// Icons are keyed by row position. put replaces an existing entry for the same key, so
		// running this again does not grow the array.
		imageLst.put(0, R.drawable.bulk_order2);
		imageLst.put(1, R.drawable.bulk_ok);
		imageLst.put(2, R.drawable.bulk_auth_pass);
		imageLst.put(3, R.drawable.bulk_money2);
	}
}
