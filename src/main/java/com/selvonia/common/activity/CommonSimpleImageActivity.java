/*
 * Shows one drawable under a title, both chosen by the caller through the CommonSimpleImage keys,
 * with a back button that closes the page.
 */
package com.selvonia.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.selvonia.R;
import com.selvonia.common.view.TitleView;

/**
 * 公共图片页面，用于显示图片信息的显示页面
 */
public class CommonSimpleImageActivity extends Activity {

	// 当前页面的运行实例
	private CommonSimpleImageActivity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because window features cannot be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		
		activity = this;
		
		// 设置页面的布局文件
		setContentView(R.layout.activity_common_simple_image);
		
		// 定义图片指向的id
        ImageView imageView = (ImageView) findViewById(R.id.propagate_img);
        
        // 获取传递参数
		Intent intent = getIntent();
		
		String title = intent.getStringExtra(CommonSimpleImage.TITLE);
		
        // The IMAGE extra must be a drawable resource id; when it is absent, the symbol drawable
        // is shown.
        int image = intent.getIntExtra(CommonSimpleImage.IMAGE, R.drawable.symbol);
        
        // 设置图片的展示
        imageView.setImageResource(image);

		// 显示页面标题
        TitleView titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle(title);
        titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				activity.finish();
			}
		});
        
	}
	
	
}
