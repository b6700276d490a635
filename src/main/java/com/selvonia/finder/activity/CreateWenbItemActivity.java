/*
 * A generic item-posting form whose screen title, field labels and hints all come from the
 * launching Intent, keyed by the public constants. It only validates and returns input: on
 * publish, returnValue checks the title, description and phone, packs them into a result Intent
 * and finishes with Constant.SUCCESS, leaving any network work to the caller.
 */
package com.selvonia.finder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

public class CreateWenbItemActivity extends Activity {

	//当前activity对象
	private CreateWenbItemActivity myActivity;
	
	// 启动此Activity传值关键字
	public static final String TITLE = "title"; // 标题
	/**
	 * TITLE, CONTENT, PRICE and TELEPHONE play two roles: on entry they are read as the screen
	 * title or as hints, and on exit they key the entered values, so TITLE carries the screen
	 * title in and the item title out.
	 */
	public static final String ITEM_TITLE_LABEL = "item_title_label"; // 物品标题标签
	public static final String ITEM_TITLE = "item_title"; // 物品标题
	public static final String CONTENT_LABEL = "content_label"; // 描述标签
	public static final String CONTENT = "content"; // 描述
	public static final String PRICE_LABEL = "price_label"; // 价格标签
	public static final String PRICE = "price"; // 价格
	public static final String TELEPHONE_LABEL = "telephone_label"; // 联系电话标签
	public static final String TELEPHONE = "telephone"; // 联系电话

	private TitleView titleView;  //头部标题控件
	private EditText itemTitleET; //标题编辑控件
	private EditText contentET;   //内容编辑控件
	private EditText priceET;     //价格编辑控件
	private EditText telephoneET; //联系电话编辑控件
	/**
	 * The labels are kept because returnValue builds its error toasts from them, so each message
	 * names the field as the caller labelled it.
	 */
	private String titleLb =""; //标题标签
	private String contentLb = ""; //内容标签

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myActivity = this;
		
		// 去掉系统标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 初始化界面，捕获intent中需要珠的值
		setContentView(R.layout.activity_create_wenb_item);

		Intent intent = getIntent();
		// 设置标题
		titleView = (TitleView) this.findViewById(R.id.title);

		// A missing extra yields null, which leaves that title, label or hint empty.
		titleView.setTitle(intent.getStringExtra(TITLE));

		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				//关闭画面
				myActivity.finish();
			}
		});
		
		//初始化商品标题编辑控件
		titleLb = intent.getStringExtra(ITEM_TITLE_LABEL);
		TextView itemTitleLBTV = (TextView) this.findViewById(R.id.wenb_item_title_lb);
		itemTitleLBTV.setText(titleLb);
		
		itemTitleET = (EditText) this.findViewById(R.id.wenb_item_title);
		itemTitleET.setHint(intent.getStringExtra(ITEM_TITLE));
		
		//初始化商品内容编辑控件
		contentLb = intent.getStringExtra(CONTENT_LABEL);
		TextView contentLBTV = (TextView) this.findViewById(R.id.wenb_item_content_1_lb);
		contentLBTV.setText(contentLb);
		
		contentET = (EditText) this.findViewById(R.id.wenb_item_content_1);
		contentET.setHint(intent.getStringExtra(CONTENT));
		
		//初始化商品价格编辑控件
		TextView priceLBTV = (TextView) this.findViewById(R.id.wenb_item_price_lb);
		priceLBTV.setText(intent.getStringExtra(PRICE_LABEL));
		
		priceET = (EditText) this.findViewById(R.id.wenb_item_price);
		priceET.setHint(intent.getStringExtra(PRICE));
		
		//初始化联系方式编辑控件
		TextView telephoneLBTV = (TextView) this.findViewById(R.id.wenb_item_telephone_lb);
		telephoneLBTV.setText(intent.getStringExtra(TELEPHONE_LABEL));
		
		telephoneET = (EditText) this.findViewById(R.id.wenb_item_telephone);
		telephoneET.setHint(intent.getStringExtra(TELEPHONE));

		//确定按钮点击事件
		Button commonTodoBtn = (Button)findViewById(R.id.common_todo_btn);
		commonTodoBtn.setText(R.string.btnPublishIm);
		commonTodoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//返回数据
				returnValue();
			}
		});
	}

	/**
	 * 返回数据给启动当前Activity对象
	 */
	private void returnValue(){
		//获取要说标题文本
		String titleStr = itemTitleET.getText().toString();
		// The limits match the sale screen: title 1 to 15 characters, description 1 to 50, phone
		// exactly 11 characters; the first failure shows a toast and returns without setting a
		// result.
		if(titleStr.equals("")){				
			Toast.makeText(myActivity, "请输入"+titleLb, Toast.LENGTH_LONG).show();
			return;
		}else if(titleStr.length() > 15 ){
			Toast.makeText(myActivity, titleLb+"不能超过15个字", Toast.LENGTH_LONG).show();
			return;
		}
		
		//获取要说内容文本
		String intrStr = contentET.getText().toString();
		if(intrStr.equals("")){				
			Toast.makeText(myActivity, "请输入"+contentLb, Toast.LENGTH_LONG).show();
			return;
		}else if(intrStr.length() > 50){
			Toast.makeText(myActivity, contentLb+"不能超过50个字", Toast.LENGTH_LONG).show();
			return;
		}
		
		//获取联系电话文本
		String telephoneStr = telephoneET.getText().toString();
		if(telephoneStr.equals("")){				
			Toast.makeText(myActivity, "请您的输入联系手机号", Toast.LENGTH_LONG).show();
			return;
		}else if(telephoneStr.length() != 11){
			Toast.makeText(myActivity, "请您的输入正确的手机号", Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString(TITLE, titleStr);
		bundle.putString(CONTENT, intrStr);
		
		String priceStr = priceET.getText().toString();
		// The price is put only when non-empty, so callers must treat a missing PRICE key as no
		// price given.
		if (!"".equals(priceStr)) {
			bundle.putString(PRICE, priceStr);
		}
		
		bundle.putString(TELEPHONE, telephoneStr);
		intent.putExtras(bundle);

		// The result code is Constant.SUCCESS rather than RESULT_OK, so callers must compare
		// against that constant; leaving through the back button sets no result at all.
		setResult(Constant.SUCCESS.intValue(), intent); //返回调用方信息

		// 关闭画面
		myActivity.finish();
	}

}
