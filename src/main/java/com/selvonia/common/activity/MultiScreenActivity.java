/*
 * Shows the guide pages in a GuideWizardImageViewGroup. When that view calls back through
 * MultiScreenFinishListener.onFinish, the activity opens MainActivity and closes itself. onCreate
 * also stores the screen size in public static fields and saves the "seeGWPic" flag in "userInfo"
 * as soon as the guide is shown.
 */
package com.selvonia.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

import com.selvonia.R;
import com.selvonia.common.component.GuideWizardImageViewGroup;

/*
 * 欢迎界面，多页面左右滑动
 */
public class MultiScreenActivity extends Activity implements MultiScreenFinishListener {
	
	/**
	 * Set in pixels from the default display's metrics in onCreate.
	 */
	public static int screenWidth;
	public static int screenHeight;
	private MultiScreenActivity myActivity;
	private GuideWizardImageViewGroup multiViewGroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//获取屏幕宽、高
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;
		//去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_guide_wizard);
		myActivity = this;
		multiViewGroup = (GuideWizardImageViewGroup)this.findViewById(R.id.mymulti_view_group);
		multiViewGroup.setListener(this);
		
		//将看过欢迎页面这个标志，设置为真
		SharedPreferences sharePrefs = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePrefs.edit();
		editor.putBoolean("seeGWPic", true);
		editor.commit();
	}

	/*
	 * 实现MultiScreenFinishListener接口，多页面滑动结束时的响应
	 * 参数：无
	 * 返回值：无
	 */
	@Override
	public void onFinish() {
		Intent intent = new Intent();
		intent.setClass(myActivity, MainActivity.class);
		// Finishing right after starting means going back from MainActivity does not return to the
		// guide.
		myActivity.startActivity(intent);	
		myActivity.finish();//对当前Activity进行销毁
	}
}
