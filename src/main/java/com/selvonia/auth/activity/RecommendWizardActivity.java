/*
 * Shows a fixed two-row menu whose rows open either the screen for successful recommendations or
 * the screen for all recommendations. assembleData fills the row labels into datas and the icon
 * ids into imageLst, both keyed by list position, before the adapter is built. The adapter binds
 * each label through SimpleAdapter and sets each icon itself, and the shared layout's tool bar is
 * hidden.
 */
package com.selvonia.auth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.selvonia.R;
import com.selvonia.common.view.TitleView;
import com.selvonia.recommend.activity.MyScssRecommendInfoMgmtActivity;
import com.selvonia.recommend.activity.RecommendMgmtActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendWizardActivity extends Activity{
	/**
	 * One map per row, whose "itemLb" value is bound to the row's text view. The list order gives
	 * the positions used by the click handler and by imageLst.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String,String>>();
	/**
	 * Maps a row position to its drawable id; get returns 0 for a position that was never put.
	 */
	private SparseIntArray imageLst = new SparseIntArray();
	/** Activity自己 */
	private RecommendWizardActivity myActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity = this;
		// Runs before the adapter is created, so the list already has its rows at first layout.
		assembleData();
		//设置显示标题显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_lst_two_btn);
		//标题
		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle(R.string.recommend_user);
		titleView.setLeftButton(R.string.welcome, new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.common_lst);
		CommonImageTextWizardListAdapter adapter = new CommonImageTextWizardListAdapter(
				myActivity, datas, R.layout.lst_item_common,
				new String[] { "itemLb" }, new int[] { R.id.common_list_item_lb });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Positions follow the order in which assembleData adds the rows.
				switch (position) {
					case 0://成功推荐盟友
						intent.setClass(myActivity, MyScssRecommendInfoMgmtActivity.class);
						break;
					case 1://所有推荐盟友
						intent.setClass(myActivity, RecommendMgmtActivity.class);
						break;
				}
				myActivity.startActivity(intent);
			}
		});
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.common_tool_bar);
		// INVISIBLE hides the tool bar but, unlike GONE, keeps its space in the layout.
		layout.setVisibility(View.INVISIBLE);
	}
	
	private void assembleData(){
		Map<String, String> item = new HashMap<String, String>();
		item.put("itemLb", "成功推荐盟友");
		datas.add(item);
		item = new HashMap<String, String>();
		item.put("itemLb", "所有推荐盟友");
		datas.add(item);
		
		imageLst.put(0, R.drawable.one_people);
		imageLst.put(1, R.drawable.all_user);
	}
	
	private class CommonImageTextWizardListAdapter extends SimpleAdapter{
		private LayoutInflater mLayoutInflater;
		public CommonImageTextWizardListAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// The icon is set only when a new row view is inflated. super.getView then reuses that
			// view and binds the label through the from/to mapping.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.lst_item_common, parent, false);
				ImageView itemImageIV = (ImageView)convertView.findViewById(R.id.common_list_item_image);
				if (itemImageIV != null) {
					// Looks up the icon by position in imageLst, which was filled in assembleData.
					itemImageIV.setImageResource(imageLst.get(position));
				}
			} 
			return super.getView(position, convertView, parent);
		}
	}
}
