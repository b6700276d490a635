/*
 * Lets the user edit one text value and return it to the caller. The caller's intent supplies the
 * title, the starting text and the input type. The right button returns non-empty text under
 * "resultValue" with Constant.SUCCESS and finishes, and the left button finishes without a result.
 * Half a second after creation, a one-shot timer toggles the soft keyboard.
 */
package com.selvonia.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.selvonia.R;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

import java.util.Timer;
import java.util.TimerTask;

public class CommonEditorActivity extends Activity {

	private Activity myActivity;
	
	private EditText editView;
	// 页面标题
	private String title;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myActivity = this;

		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏

		setContentView(R.layout.common_edit_mgmt);

		// 取得传递信息
		Intent parentIntent = getIntent();

		// 加载页面的标题
		title = parentIntent.getStringExtra("title");
		TitleView mTitle = (TitleView) findViewById(R.id.title);
		mTitle.setTitle(title);
		mTitle.setRightButton("保存", new TitleView.OnRightButtonClickListener() {
			@Override
			public void onClick(View button) {
				String resultStr = editView.getText().toString();
				// Empty text is ignored and the page stays open; text made only of whitespace is
				// still returned.
				if(resultStr != null && !"".equals(resultStr)){
					// 向前页面回调选择到的值
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("resultValue", resultStr);
					intent.putExtras(bundle);
					// 向前界面回传信息
					setResult(Constant.SUCCESS, intent);
					// 关闭页面
					myActivity.finish();
				}
			}
		});
		mTitle.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});
		
		// The save listener reads editView only when clicked, which happens after this assignment
		// in onCreate.
		editView = (EditText) findViewById(R.id.common_ed_txt);
		editView.setText(parentIntent.getStringExtra("defaultValue"));
		editView.selectAll();
		// Without an inputType extra this falls back to TYPE_NULL.
		editView.setInputType(parentIntent.getIntExtra("inputType", InputType.TYPE_NULL));
		// 设置提示文字
		editView.setHint("请输入" + title);
		editView.setHintTextColor(0xffe6e6e6);

		// 弹出键盘
		Timer timer = new Timer();
		// The task runs on the timer's own thread after 500 ms, and cancel stops that thread once
		// the keyboard has been toggled.
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) CommonEditorActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				// 只弹一次，随后结束计时线程
				timer.cancel();
			}
		}, 500);
		
	}
	
	
}
