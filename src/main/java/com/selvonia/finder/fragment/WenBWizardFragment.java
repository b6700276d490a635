/*
 * Shows a titled list of three entries, each with a label and an icon, and opens a different
 * screen when one is tapped. When the activity is created, assembleDataInfos fills the label maps,
 * the position-keyed icon array and an empty set. These are handed to ImageTextNextItemListAdapter
 * for the list view. The click listener maps the tapped position to GoodsInfoActivity,
 * SecondhandInfoActivity or JobInfoActivity and starts that screen with an explicit intent.
 */
package com.selvonia.finder.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvonia.R;
import com.selvonia.common.component.ImageTextNextItemListAdapter;
import com.selvonia.common.view.TitleView;
import com.selvonia.finder.activity.GoodsInfoActivity;
import com.selvonia.finder.activity.JobInfoActivity;
import com.selvonia.finder.activity.SecondhandInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WenBWizardFragment extends Fragment {

	private View mParent;
	
	private Activity myActivity;
	
	private ImageTextNextItemListAdapter adapter;
	
	private ListView listView;
	
	/**
	 * Icon resource ids keyed by list position, kept in step with the order of entries in datas.
	 */
	private SparseIntArray  imageLst = new SparseIntArray();
	
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	
	/**
	 * Stays null until assembleDataInfos runs, which sets it to an empty set before it reaches the
	 * adapter.
	 */
	private Set<Integer> notNextLst;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wenb, container, false);
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		myActivity = getActivity();
		mParent = getView();
		TitleView title = (TitleView) mParent.findViewById(R.id.title);
		title.setTitle(R.string.finder);

		// Must run before the adapter is built, because it fills datas and imageLst and creates
		// notNextLst.
		assembleDataInfos();
		adapter = new ImageTextNextItemListAdapter(myActivity, datas, imageLst, notNextLst);
		listView = (ListView) myActivity
				.findViewById(R.id.finder_list_id);
		listView.setAdapter(adapter);
		listView.setDividerHeight(10);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// Position 0 is the first map added in assembleDataInfos, so reordering entries
				// there needs the same change here and in imageLst.
				switch (position) {
				case 0:
					intent.setClass(myActivity, GoodsInfoActivity.class);
					break;
				case 1:
					intent.setClass(myActivity, SecondhandInfoActivity.class);
					break;
				case 2:
					intent.setClass(myActivity, JobInfoActivity.class);
					break;
				}
				myActivity.startActivity(intent);
			}
		});
	}

	/**
	 * Description: builds the list entries and their icons
	 * assembleDataInfos
	 */
	private void assembleDataInfos() {
		// Each entry uses the key itemLb for its label and itemTxt, which is left empty for every
		// entry here.
		Map<String, String> _item = new HashMap<String, String>();
		_item.put("itemLb", "货源信息");
		_item.put("itemTxt", "");
		datas.add(_item);
		_item = new HashMap<String, String>();
		_item.put("itemLb", "二手车");
		_item.put("itemTxt", "");
		datas.add(_item);
		_item = new HashMap<String, String>();
		_item.put("itemLb", "招聘求职");
		_item.put("itemTxt", "");
		datas.add(_item);
		imageLst.append(0, R.drawable.polygon_goods);
		imageLst.append(1, R.drawable.polygon_secondhand);
		imageLst.append(2, R.drawable.polygon_job);
		notNextLst = new HashSet<Integer>();
	}

	
}
