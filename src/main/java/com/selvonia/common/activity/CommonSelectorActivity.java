/*
 * Shows text options from the intent and returns the chosen one when save is pressed. The caller
 * passes display texts, parallel dictionary values and an optional preselected index. Tapping a
 * row only records selectedIndex and redraws the list, and the adapter shows the check image on
 * the row at that position. Save returns the display text under VALUE and the dictionary value
 * under DIC_VALUE with Constant.SUCCESS. If either array is missing, no layout is set.
 */
package com.selvonia.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.selvonia.R;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonSelectorActivity extends Activity {

	/**
	 * Result key for the chosen display text.
	 */
	public static final String VALUE = "value";
	/**
	 * Result key for the dictionary value at the same index.
	 */
	public static final String DIC_VALUE = "dic_value";
	
	
	private Activity myActivity;
	
	// 查询条件展示列表
	private String[] selectorLst;
	/**
	 * Parallel to selectorLst: index i in each array describes the same option.
	 */
	private String[] selectorDicLst;

	/**
	 * -1 means nothing is selected; the save handler ignores any index outside either array.
	 */
	private Integer selectedIndex = -1;

	private List<Map<String, String>> selectorData = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		myActivity = this;

		// 取得传递信息
		Intent parentIntent = getIntent();

		// 初始化条件展示列表
		selectorLst = parentIntent.getStringArrayExtra("commonSelectorLst");
		selectorDicLst = parentIntent.getStringArrayExtra("commonSelectorDicLst");
		
		// Without this extra, no row starts checked.
		selectedIndex = parentIntent.getIntExtra("selectedValue", -1);

		// 如果参数完好则进行相关的赋值操作行
		if (selectorLst != null && selectorDicLst != null) {
			// 组装表单数据
			assembleSelectorInfos(selectorLst);

			// 去除标题栏
			requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏

			setContentView(R.layout.common_lst_mgmt);

			// 加载页面的标题
			TitleView mTitle = (TitleView) findViewById(R.id.title);
			mTitle.setTitle(getIntent().getStringExtra("title"));
			mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
				@Override
				public void onClick(View button) {
					myActivity.finish();
				}
			});
			mTitle.setRightButton(R.string.save, new TitleView.OnRightButtonClickListener() {
				@Override
				public void onClick(View button) {
					// 未选择有效条目时不处理
					if (selectedIndex < 0 || selectedIndex >= selectorDicLst.length || selectedIndex >= selectorLst.length) {
						return;
					}
					// Here selectedIndex is valid for both arrays. For example, 3 texts and 2
					// dictionary values allow only indexes 0 and 1.
					String dicValue = selectorDicLst[selectedIndex];
					String value = selectorLst[selectedIndex];
					// A null entry in either array also leaves the page open.
					if (dicValue != null && value!= null) {
						// 向前页面回调选择到的值
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString(VALUE, value);
						bundle.putString(DIC_VALUE, dicValue);
						intent.putExtras(bundle);
						// 向前界面回传信息
						setResult(Constant.SUCCESS, intent);
						// 关闭页面
						myActivity.finish();
					}
				}
			});

			// 组建ListAaptor内部类
			final CommonSelectorAdaptor listAdapter = new CommonSelectorAdaptor(this, selectorData, R.layout.lst_item_common_selector,
					new String[] { "selectorTxt" }, new int[] { R.id.common_selector_txt });

			// 为页面中的ListView设置数据
			android.widget.ListView commonInfoLst = (android.widget.ListView) findViewById(R.id.common_info_lst);
			commonInfoLst.setAdapter(listAdapter);

			// 记录选中条目并刷新列表
			commonInfoLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Selection changes only here; notifyDataSetChanged makes getView move the
					// check image to the new row.
					selectedIndex = position;
					listAdapter.notifyDataSetChanged();
				}
			});
		}

	}

	/**
	 * Wraps each text in its own map under selectorTxt, the key the adapter binds to
	 * common_selector_txt. List positions follow array order, so a position indexes both arrays.
	 */
	private void assembleSelectorInfos(String[] selectorLst) {
		for (String selectorInfo : selectorLst) {
			Map<String, String> selectorMap = new HashMap<String, String>();
			selectorMap.put("selectorTxt", selectorInfo);
			selectorData.add(selectorMap);
		}
	}

	/**
	 * 内部类CommonSelectorAdaptor继承SimpleAdapter
	 */
	private class CommonSelectorAdaptor extends SimpleAdapter {

		private LayoutInflater mLayoutInflater;

		public CommonSelectorAdaptor(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListItemView listItemView;
			// Only new rows get a holder; recycled rows reuse the one in their tag.
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = mLayoutInflater.inflate(R.layout.lst_item_common_selector, parent, false);
				listItemView.selectIV = (ImageView) convertView.findViewById(R.id.done_image);
				// 设置传递数据
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			if(listItemView != null){
				// Visibility is set in both branches because recycled rows keep their old state;
				// INVISIBLE keeps the image's space so the text stays aligned.
				if(position == selectedIndex){
					listItemView.selectIV.setVisibility(View.VISIBLE);
				} else {
					listItemView.selectIV.setVisibility(View.INVISIBLE);
				}
			}

			// The base class then binds selectorTxt into this same row view.
			return super.getView(position, convertView, parent);
		}

		/**
		 * Holds the check image of one row.
		 */
		final class ListItemView {
			private ImageView selectIV;
		}

	}

}
