/*
 * Builds an on-screen keyboard from a CommonLimitedProvider passed in the intent and collects
 * pressed keys into an EditText. keyLength counts the keys entered. The provider gets keyLength +
 * 1 and returns the keys for the next position. isFinish decides when the text is complete and
 * returned under "resultValue", and contentChanged decides when the keyboard is rebuilt. The
 * delete button removes the last character and asks contentChanged in the same way.
 */
package com.selvonia.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonia.R;
import com.selvonia.common.component.CommonLimitedProvider;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 公共编辑页面，编辑内容受限制的页面
 */
public class CommonLimitedEditorActivity extends Activity {

	public static final String TITLE = "title";

	public static final String DATA_PROVIDER = "provider";

	public static final String INIT_DATA_LIST_INFO = "initDataLstInfo";
	
	private CommonLimitedEditorActivity myActivity;

	private LinearLayout commonLimitedEdModular;

	private EditText commonEditor;

	private CommonLimitedProvider provider;

	// 存储键盘键值
	private List<CharSequence> keysLst = new ArrayList<CharSequence>();

	/**
	 * Number of keys entered so far; the key and delete handlers keep it equal to the editor's
	 * length.
	 */
	private int keyLength = 0;

	/**
	 * Keys per keyboard row; onCreate replaces this with the provider's value.
	 */
	private int columnNum = 6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		myActivity = this;

		// Must be read before columnNum and before assembleKeyboardView, because both depend on
		// it.
		provider = (CommonLimitedProvider) getIntent().getSerializableExtra(
				DATA_PROVIDER);

		columnNum = provider.getColumnNum();

		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏

		setContentView(R.layout.activity_common_limited_editor);

		commonLimitedEdModular = (LinearLayout) findViewById(R.id.common_limited_editor_modular);

		commonEditor = (EditText) findViewById(R.id.common_editor);

		TitleView mTitle = (TitleView) findViewById(R.id.title);
		mTitle.setTitle(getIntent().getStringExtra(TITLE));
		mTitle.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});

		TextView deleteBtn = (TextView) findViewById(R.id.delete_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonEditor.length() > 0) {
					// Removes exactly one character, the last one, to undo one key press.
					commonEditor.getEditableText().delete(commonEditor.length() - 1, commonEditor.length());
					// 调整键值长度
					keyLength--;
					// After the decrement, keyLength + 1 is the position now being typed, which is
					// the number assembleKeyboardView asks keys for. For example, deleting the
					// third character leaves keyLength 2 and asks about position 3.
					if (provider.contentChanged(keyLength + 1, commonEditor.getText().toString())) {
						// The old rows are cleared first, since assembleKeyboardView only appends.
						commonLimitedEdModular.removeAllViews();
						assembleKeyboardView();
					}
				}
			}
		});

		// 加载键盘按钮
		assembleKeyboardView();

	}

	private void assembleKeyboardView() {
		// Replaces keysLst, which click handlers index by tag, so button tags always point into
		// the current key list.
		keysLst = provider.getDataInfos(keyLength + 1, null);
		// 当前行容器
		LinearLayout lineLL = null;
		// 初始化列表数据
		for (int index = 0; index < keysLst.size(); index++) {
			Button button = new Button(myActivity);
			// 非空特殊字符空格处理
			if ("".equals(keysLst.get(index))) {
				button.setVisibility(View.INVISIBLE); // 隐藏空白区域
			} else {
				// 设置按钮的值
				button.setText(keysLst.get(index));
				// 指定样式
				button.setBackgroundResource(R.drawable.button_light_gray_blue);
				// 设置按钮的下表
				button.setTag(index);
				// 增加点击事件
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag holds the key's index in keysLst, not its text.
						int keyIndex = Integer.parseInt(v.getTag().toString());
						// 编辑内容
						commonEditor.getEditableText().append(keysLst.get(keyIndex));
						// 调整键值长度
						keyLength++;
						// When finished, the result is set and finish is requested, but this
						// handler still goes on to the contentChanged check below.
						if (provider.isFinish(keyLength, commonEditor.getText().toString())) {
							
							// 向前页面回调选择到的值
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("resultValue", commonEditor.getText().toString());
							intent.putExtras(bundle);
							// 向前界面回传信息
							setResult(Constant.SUCCESS, intent);
							// 关闭页面
							myActivity.finish();
						}
						if (provider.contentChanged(keyLength, commonEditor.getText().toString())) {
							commonLimitedEdModular.removeAllViews();
							assembleKeyboardView();
						}
					}
				});
			}

			// A new row starts at every multiple of columnNum. With columnNum 6, indexes 0 and 6
			// open rows, so 8 keys give rows of 6 and 2. Only the first row gets a top margin.
			if (index % columnNum == 0) {
				lineLL = new LinearLayout(myActivity);
				lineLL.setOrientation(LinearLayout.HORIZONTAL);
				lineLL.setPadding(2, 0, 2, 0);
				commonLimitedEdModular.addView(lineLL);
				// addView has already attached the row, so the parent has given it LinearLayout
				// params that are changed in place here.
				LinearLayout.LayoutParams lineLLLP = (LinearLayout.LayoutParams) lineLL.getLayoutParams();
				lineLLLP.width = LinearLayout.LayoutParams.MATCH_PARENT;
				lineLLLP.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				if(index == 0){
					lineLLLP.topMargin = 5;
				}
				lineLLLP.bottomMargin = 5;
			}
			lineLL.addView(button);
			LinearLayout.LayoutParams buttonLP = (LinearLayout.LayoutParams) button.getLayoutParams();
			// Width 0 with weight 1 splits the row width evenly among its buttons.
			buttonLP.weight = 1.0f;
			buttonLP.width = 0;// 设置宽带为0,
			// Every button except index 0 gets a 2px left gap, including the first button of later
			// rows.
			if (index != 0) {
				buttonLP.leftMargin = 2;
			}
		}
		// Setting the same params again requests a layout pass for the rebuilt rows.
		RelativeLayout.LayoutParams commonLimitedModularLP = (RelativeLayout.LayoutParams) commonLimitedEdModular
				.getLayoutParams();
		commonLimitedEdModular.setLayoutParams(commonLimitedModularLP);
	}
	
	/**
	 * Replaces the provider used by later keyboard builds and key handlers; onCreate assigns it
	 * from the intent.
	 */
	public void setProvider(CommonLimitedProvider provider) {
		this.provider = provider;
	}
	
}
