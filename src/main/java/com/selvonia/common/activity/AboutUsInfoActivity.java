/*
 * Shows a fixed "about us" page whose title bar has a back button that closes the activity.
 */
package com.selvonia.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.selvonia.R;
import com.selvonia.common.view.TitleView;

/**
 * 关于我们的相关设置
 */
public class AboutUsInfoActivity extends Activity {

	private AboutUsInfoActivity myActivity; 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏

		setContentView(R.layout.activity_about_us);
		
		// Kept so the anonymous listener below can call finish on this activity.
		myActivity = this;
		
		// 加载页面的标题
		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("关于我们");
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});
	}
}
