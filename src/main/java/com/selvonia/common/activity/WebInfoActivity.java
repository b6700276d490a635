/*
 * Full-screen page that loads a server page in a WebView with cache-first loading and JavaScript
 * on, plus a title-bar back button that finishes the activity.
 */
package com.selvonia.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.selvonia.R;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.HttpProcessor;

public class WebInfoActivity extends Activity {

	private WebInfoActivity myActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_web_info);
		myActivity = this;
		
		WebView webview = (WebView)myActivity.findViewById(R.id.my_web_view);
		// The address is passed through HttpProcessor.toServerUrl before loading; the cache and
		// JavaScript settings below are applied after this call.
		webview.loadUrl(HttpProcessor.toServerUrl("http://203.0.113.1"));
		//优先使用缓存，没有缓存时再从网络上获取
		webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		WebSettings webSettings = webview.getSettings();   
		webSettings.setJavaScriptEnabled(true);
		
		//点击返回，返回上一个页面
		TitleView titleView = (TitleView)myActivity.findViewById(R.id.title);
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener(){
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});
	}
}
