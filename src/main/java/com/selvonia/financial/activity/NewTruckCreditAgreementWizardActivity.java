/*
 * Shows the new-truck financing lease agreement, loaded from a raw resource, with an agree
 * checkbox. The next button continues to NewTruckCreditWizardActivity only when the box is
 * checked; otherwise it shows a toast and stays on this screen.
 */
package com.selvonia.financial.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.CommonUtil;

/**
 * 
 * 阅读协议，并且同意
 * 
 */
public class NewTruckCreditAgreementWizardActivity extends Activity {

	private static final String AGREEMENT_TITLE = "新车融资租赁协议";
	private Activity myActivity;
	private CheckBox readAgreeCB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_agreement_apply);

		myActivity = this;

		// 设置头部
		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("阅读并同意协议");
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});

		// 设置协议内容
		TextView agreementTV = (TextView) findViewById(R.id.agreement_content);
		agreementTV.setText(CommonUtil.getResourceInfo(myActivity, R.raw.new_truck_credit));
		TextView agreementTitleTV = (TextView) findViewById(R.id.agreement_title);
		agreementTitleTV.setText(AGREEMENT_TITLE);

		// 设置下一步按钮
		Button nextBtn = (Button) findViewById(R.id.common_todo_btn);
		nextBtn.setText(R.string.next);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time, so readAgreeCB being assigned after the listener is set is
				// enough.
				if (readAgreeCB.isChecked()) {
					Intent intent = new Intent();
					intent.setClass(myActivity, NewTruckCreditWizardActivity.class);
					myActivity.startActivity(intent);
					// Finishing removes the agreement from the back stack, so Back from the wizard
					// skips it.
					myActivity.finish();
				} else {
					Toast.makeText(myActivity, "如果您要申请新车融资租赁，需要同意文中的条款", Toast.LENGTH_LONG).show();
				}
			}
		});
		// Looked up here; the listener only uses it when clicked, after onCreate returns.
		readAgreeCB = (CheckBox) findViewById(R.id.agree_cb);
	}
}
