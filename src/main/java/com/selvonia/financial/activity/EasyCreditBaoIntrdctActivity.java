package com.selvonia.financial.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvonia.R;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.CommonUtil;

/**
 * 易贷宝说明界面
 */
public class EasyCreditBaoIntrdctActivity extends Activity {
	private EasyCreditBaoIntrdctActivity myActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_us);

		myActivity = this;

		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("易贷宝说明及细则");
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});
		LinearLayout bottomLL = (LinearLayout) findViewById(R.id.copy_right_modular);
		// INVISIBLE hides the block but keeps its space in the layout.
		bottomLL.setVisibility(View.INVISIBLE);

		// 加载易贷宝协议说明
		TextView introductionTV = (TextView) findViewById(R.id.introduction);
		introductionTV.setText(CommonUtil.getResourceInfo(myActivity, R.raw.easy_credit_bao_agreement));
	}
}
