/*
 * Hosts three tab fragments declared in the layout and shows one at a time, and registers the
 * stored user id as the push alias until that succeeds once. onCreate reads the "userInfo"
 * preferences, calls JPushInterface.setAlias only while the "pushAliasSet" flag is false, then
 * inflates the layout and builds the tabs. setFragmentIndicator collects the fragments and wires
 * the indicator so each tap calls setFragmentVisible, which records the shown index in whichShow.
 * onActivityResult uses that index to forward results to the visible fragment, and onResume and
 * onPause report to JPushInterface.
 */
package com.selvonia.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.selvonia.R;
import com.selvonia.common.fragment.OnIndicateListener;
import com.selvonia.common.fragment.TrackOwnerFgIndicator;

import java.util.Set;

/*
 * 主页面，使用Fragment，包含有欢迎界面、找人、我的
 */
public class MainActivity extends FragmentActivity {
	
	private MainActivity myActivity;
	private String userId = "";
	private boolean isAliasSetSuccess = false;	//极光推送别名设置成功标记
	public Fragment[] mFragments;
	private int whichShow = 0;
	/**
	 * Status code that gotResult must receive before the alias flag is saved.
	 */
	private static final int ALIAS_SET_SUCCESS = 0;		//设置别名成功标记
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			// Must come before setContentView, because a window feature can only be requested
			// before content is set.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			myActivity = this;
			//获取存在本地的用户ID，查看是否已经登录
			SharedPreferences sharePrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
			// Null when no id has been stored; the value is passed to setAlias as is.
			userId = sharePrefs.getString("userId", null);
			isAliasSetSuccess = sharePrefs.getBoolean("pushAliasSet", false);
			// Skipped once the callback has saved pushAliasSet, so the alias call repeats on each
			// launch only until one attempt reports success.
			if(!isAliasSetSuccess){
				JPushInterface.setAlias(myActivity, userId, new TagAliasCallback(){
					@Override
					public void gotResult(int statusCode, String tag, Set<String> set){
						if(statusCode == ALIAS_SET_SUCCESS){
							//记录下极光推送设置别名成功的标记
							SharedPreferences sp = MainActivity.this.myActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor;
							editor = sp.edit();
							editor.putBoolean("pushAliasSet", true);
							editor.commit();
						}
					}
				});
			}
			
			// The layout must be set before setFragmentIndicator, which finds the fragments and
			// the indicator by id in it.
			this.setContentView(R.layout.activity_truck_owner_main);
			this.setFragmentIndicator(0);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the fragment currently shown receives the result.
		mFragments[whichShow].onActivityResult(requestCode, resultCode, data);
	}
	
	/*
	 * 主页面，使用Fragment，实现Tab效果，包括欢迎界面、找人、我的
	 * 参数：whichIsDefault			默认第一个显示的Fragment
	 */
	private void setFragmentIndicator(int whichIsDefault){
		mFragments = new Fragment[3];
		//得到三个Fragment
		mFragments[0] = getSupportFragmentManager().findFragmentById(R.id.welcome);
		mFragments[1] = getSupportFragmentManager().findFragmentById(R.id.finder);
		mFragments[2] = getSupportFragmentManager().findFragmentById(R.id.truck_owner_user_mgmt);
		
		//设置默认显示的Fragment
		this.setFragmentVisible(whichIsDefault);
		TrackOwnerFgIndicator mIndicator = (TrackOwnerFgIndicator)this.findViewById(R.id.track_owner_indicator);
		mIndicator.setIndicator(whichIsDefault);
		//设置监听事件，点击不同的Tab，显示不同的Fragment
		mIndicator.setOnIndicateListener(new OnIndicateListener(){
			@Override
			public void onIndicate(View v, int which) {
				setFragmentVisible(which);
			}
		});
	}
	
	private void setFragmentVisible(int whichShow){
		this.whichShow = whichShow;
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		//先把每个Fragment都隐藏，然后根据不同的输入参数，显示不同的Fragment
		for(Fragment fragment : mFragments){
			fragmentTransaction.hide(fragment);
		}
		fragmentTransaction.show(mFragments[whichShow]);
		//提交更改
		fragmentTransaction.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//统计时长
		JPushInterface.onResume(myActivity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(myActivity);
	}
}
