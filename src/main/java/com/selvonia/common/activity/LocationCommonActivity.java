/*
 * A picker that walks down at most three location levels. Two parallel stacks hold the chosen
 * names and codes, and the list shows CommonUtil's entries for the current level under the code on
 * top of the stack. Tapping an entry below level 3 pushes it and drills down; at level 3 it pushes
 * it and returns at once. Delete pops one level, and the select button returns the current top
 * choice. The result carries name, code and level with Constant.SUCCESS.
 */
package com.selvonia.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvonia.R;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.CommonUtil;
import com.selvonia.util.constant.Constant;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public class LocationCommonActivity extends Activity {
	
	public final static String LOCATION_CODE="location_code";
	
	public final static String LOCATION_NAME="location_name";
	
	public final static String TITLE_NAME="title_name";
	
	public final static String LOCATION_LEVEL="location_level";
	
	private LocationCommonActivity myActivity;
	
	private LocationItemAdapter adapter;
	
	private TextView locationNameTV;
	
	private TitleView titleView;
	
	/**
	 * Pushed and popped together with locationCodeLst, so both stacks keep the same size.
	 */
	private Stack<String> locationNameLst=new Stack<String>();
	
	private Stack<String> locationCodeLst=new Stack<String>();
	
	private List<Map<String, String>> datas;
	
	/**
	 * Current level, 1 to 3 while browsing; it reaches 4 only on a final pick.
	 */
	private int level=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_location_common);
		myActivity=this;
		final Intent intent=getIntent();
		/*页面初始化*/
		titleView=(TitleView) findViewById(R.id.title);
		titleView.setTitle(intent.getStringExtra(TITLE_NAME));
		titleView.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener(){

			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
			
		});
		// A starting location from the caller seeds both stacks, and the caller's LOCATION_LEVEL
		// then picks which list opens.
		if(intent.getStringExtra(LOCATION_CODE)!=null){
			locationNameLst.push(intent.getStringExtra(LOCATION_NAME));
			locationCodeLst.push(intent.getStringExtra(LOCATION_CODE));
		}
		level=intent.getIntExtra(LOCATION_LEVEL, 1);
		locationNameTV=(TextView) this.findViewById(R.id.location_name);
		// Shows only the caller's starting name; later changes show the joined path.
		locationNameTV.setText(intent.getStringExtra(LOCATION_NAME));
		Button okBtn=(Button) findViewById(R.id.select_btn);
		okBtn.setText("使用选中地址");
		okBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				returnValue();
			}
			
		});
		ImageView deleteBtn=(ImageView) findViewById(R.id.delete_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// At level 1 delete does nothing. Example: at level 3, one pop goes back to level
				// 2, listing the children of the code now on top.
				if(level>1){
					level--;
					locationNameLst.pop();
					locationCodeLst.pop();
					locationNameTV.setText(assembleLocationName());
					assembleLocationDataInfo(level);
					adapter.notifyDataSetChanged();
				}
			}
			
		});
		// Must run before the adapter is created, because getCount reads datas.
		assembleLocationDataInfo(level);
		adapter=new LocationItemAdapter(this);
		ListView listView=(ListView) this.findViewById(R.id.common_lst);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Example: tapping an entry at level 2 pushes its name and code, moves to level 3
				// and lists that code's children.
				if(level<3){
					level++;
					locationNameLst.add(datas.get(position).get("div_name"));
					locationCodeLst.add(datas.get(position).get("div_code"));
					locationNameTV.setText(assembleLocationName());
					assembleLocationDataInfo(level);
					adapter.notifyDataSetChanged();
				}else{
					// Incremented before returnValue, so a level-3 pick reports LOCATION_LEVEL 4.
					level++;
					locationNameLst.add(datas.get(position).get("div_name"));
					locationCodeLst.add(datas.get(position).get("div_code"));
					returnValue();
				}
			}
			
		});
	}
	
	/**
	 * Pops only the top pair, so the result is the last chosen entry, not the joined path. With
	 * nothing chosen (empty stacks, after going back to level 1) nothing happens.
	 */
	private void returnValue(){
		if(locationNameLst.isEmpty()){
			return;
		}
		Intent intent=new Intent();
		Bundle bundle=new Bundle();
		bundle.putString(LOCATION_NAME, locationNameLst.pop());
		bundle.putString(LOCATION_CODE, locationCodeLst.pop());
		bundle.putInt(LOCATION_LEVEL, level);
		intent.putExtras(bundle);
		setResult(Constant.SUCCESS, intent);
		myActivity.finish();
	}
	
	/**
	 * Joins the names from bottom to top with no separator; names A then B give "AB".
	 */
	private String assembleLocationName(){
		StringBuffer buffer=new StringBuffer();
		for(String locationName:locationNameLst){
			buffer.append(locationName);
		}
		return buffer.toString();
	}
	
	/**
	 * The code on top of the stack is the parent for levels 2 and 3, and level 1 ignores it. Any
	 * other level leaves datas as it was.
	 */
	private void assembleLocationDataInfo(int level){
		String locationCode=null;
		if(locationCodeLst!=null&&!locationCodeLst.isEmpty()){
			locationCode=locationCodeLst.lastElement();
		}
		switch (level) {
			case 1:
				datas=CommonUtil.getLevelOneLocation(myActivity);
				break;
			case 2:
				datas=CommonUtil.getLevelTwoLocation(myActivity,locationCode);
				break;
			case 3:
				datas=CommonUtil.getLevelThreeLocation(myActivity,locationCode);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Row view holder, so getView finds the label once per inflated row.
	 */
	private final class ListItemView {
		private TextView itemLbTV;
	}

	private class LocationItemAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		public LocationItemAdapter(Activity activity) {
			mLayoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return datas.size();
		}

		public Object getItem(int position) {
			return datas.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows; the icon is set only when a row is inflated, since it is the same
		 * for every row.
		 */
		public View getView(int position, View convertView, ViewGroup parentView) {
			ListItemView listItemView = null;
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = this.mLayoutInflater.inflate(R.layout.lst_item_common, parentView, false);
				listItemView.itemLbTV = (TextView) convertView.findViewById(R.id.common_list_item_lb);
				ImageView imageView=(ImageView) convertView.findViewById(R.id.common_list_item_image);
				imageView.setImageResource(R.drawable.bulk_location);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			// Each entry supplies its display text under "div_name", the same key the click
			// handler pushes.
			listItemView.itemLbTV.setText(datas.get(position).get("div_name"));
			return convertView;
		}
	}
}
