/*
 * Shows an agreement title and text, with the text read from a raw resource, and lets the user
 * continue only with the agreement checkbox ticked. The next button then starts
 * EasyCreditBaoWizardActivity and finishes this screen, so Back from the wizard does not return
 * here. If the box is unticked, the button shows a toast instead.
 */
package com.selvonia.financial.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.view.TitleView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class EasyCreditBaoAgreementWizardActivity extends Activity{
	private static final String AGREEMENT_TITLE = "易贷宝协议";

	private Activity myActivity;
	private CheckBox readAgreeCB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_agreement_apply);

		myActivity = this;

		TitleView tv = (TitleView) this.findViewById(R.id.title);
		tv.setTitle("阅读并同意协议");
		tv.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});

		TextView tvAgreement = (TextView) findViewById(R.id.agreement_content);
		tvAgreement.setText(this.getAgreementInfo());

		TextView tvAgreementTitle = (TextView) findViewById(R.id.agreement_title);
		tvAgreementTitle.setText(AGREEMENT_TITLE);

		Button nextBtn = (Button) findViewById(R.id.common_todo_btn);
		nextBtn.setText(R.string.next);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// readAgreeCB is assigned at the end of onCreate, which has returned before any
				// click can arrive, so it is set by the time this runs.
				if (readAgreeCB.isChecked()) {
					Intent intent = new Intent();
					intent.setClass(myActivity, EasyCreditBaoWizardActivity.class);
					myActivity.startActivity(intent);
					myActivity.finish();
				} else {
					Toast.makeText(myActivity, "如果您要申请易贷宝，需要同意文中的条款",
						Toast.LENGTH_LONG).show();
				}
			}
		});

		this.readAgreeCB = (CheckBox) findViewById(R.id.agree_cb);
	}

	// the agreement text is stored as a single line in the raw resource
	private String getAgreementInfo() {
		// Returns the first line of the resource, or an empty string when the resource is empty or
		// reading throws. The reader is closed in finally on both paths.
		BufferedReader bfReader = null;
		try {
			// No charset is given, so the platform default, UTF-8 on Android, decodes the text.
			InputStreamReader isReader = new InputStreamReader(myActivity
					.getResources().openRawResource(R.raw.easy_credit_bao_agreement));
			bfReader = new BufferedReader(isReader);
			String result = bfReader.readLine();
			if (result != null) {
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// bfReader stays null if opening the resource fails, so there is nothing to close
			// then; closing it also closes the wrapped stream.
			if (bfReader != null) {
				try {
					bfReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
}
