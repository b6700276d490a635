/*
 * Shows text options from the intent and returns on the first tap. It sends back the dictionary
 * value at the tapped position under "resultValue" and the position under "resultFlag", with
 * Constant.SUCCESS. The preselected index goes to TextDoneItemLstAdapter. Missing arrays show a
 * toast and close the page before any layout is set.
 */
package com.selvonia.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.component.TextDoneItemLstAdapter;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用文本选择器页面，用于提供多个文本条目的选择取得返回结果的操作项
 */
public class CommonSimpleSelectorActivity extends Activity {

	private Activity myActivity;

	// 数据展示列表
	private String[] selectorLst;
	
	private String[] selectorDicLst;
	
	// 当前选择项
	private Integer selectedIndex = -1;
	
	// 设置选中值
	private String selectedValue = null;

	// 列表的显示数据
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		myActivity = this;

		// 取得传递信息
		Intent parentIntent = getIntent();

		// 初始化条件展示列表
		selectorLst = parentIntent.getStringArrayExtra("commonSelectorLst");
		selectorDicLst = parentIntent.getStringArrayExtra("commonSelectorDicLst");
		// -1 when the caller gives no preselection.
		selectedIndex = parentIntent.getIntExtra("selectedValue", -1);

		// Both arrays are required; returning here skips the rest of onCreate.
		if (selectorLst == null || selectorDicLst == null) {
			Toast.makeText(myActivity, "提供的参数不合法，请联系客户人员", Toast.LENGTH_SHORT).show();
			myActivity.finish();
			return;
		}

		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏

		setContentView(R.layout.common_lst_mgmt);

		// 组装表单数据
		assembleSelectorInfos(selectorLst);

		// 取得页面列表中的请求显示的标题
		String title = parentIntent.getStringExtra("title");

		// 加载页面的标题
		TitleView mTitle = (TitleView) findViewById(R.id.title);
		mTitle.setTitle(title);
		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {
					@Override
					public void onClick(View button) {
						myActivity.finish();
					}
				});

		// 组建SimpleAdaptor内部类
		final SimpleAdapter listAdapter = new TextDoneItemLstAdapter(this, datas, selectedIndex);

		// 为页面中的ListView设置数据
		ListView commonInfoLst = (ListView) findViewById(R.id.common_info_lst);
		commonInfoLst.setAdapter(listAdapter);

		// 点击条目后回传选择的值
		commonInfoLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the parallel dictionary value is returned, not the display text. The
				// position indexes selectorDicLst directly, so that array needs at least as many
				// entries as there are rows.
				selectedValue = selectorDicLst[position];
				// 向前页面回调选择到的值
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("resultValue", selectedValue);
				bundle.putInt("resultFlag", position);
				intent.putExtras(bundle);
				// 向前界面回传信息
				setResult(Constant.SUCCESS, intent);
				// 关闭页面
				myActivity.finish();
			}
		});

	}

	/**
	 * 组装选择条件设置项
	 * @param selectorLst
	 */
	private void assembleSelectorInfos(String[] selectorLst) {
		// One map per text under selectorTxt, in array order, so list positions line up with
		// selectorDicLst.
		for (String selectorInfo : selectorLst) {
			Map<String, String> selectorMap = new HashMap<String, String>();
			selectorMap.put("selectorTxt", selectorInfo);
			datas.add(selectorMap);
		}
	}

}
