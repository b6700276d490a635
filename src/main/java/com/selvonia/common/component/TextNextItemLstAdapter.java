/*
 * Shows label/text rows with a trailing arrow image, hidden for positions in notNextLst.
 * SimpleAdapter binds LB_INFO and TXT_INFO. getView first inflates or reuses the row, toggles the
 * arrow from the set, then passes the same view to SimpleAdapter for text binding.
 */
package com.selvonia.common.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.selvonia.R;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TextNextItemLstAdapter extends SimpleAdapter{

	/**
	 * Row positions whose arrow is hidden; the three-argument constructor replaces this initial
	 * set with the caller's.
	 */
	private Set<Integer> notNextLst = new HashSet<Integer>();
	private LayoutInflater mLayoutInflater;
	
	public final static String TXT_INFO="infoTxt";
	public final static String LB_INFO="lbTxt";

	public TextNextItemLstAdapter(Context context, List<Map<String, String>> datas) {
		super(context, datas, R.layout.lst_item_common_simple, new String[] {
				LB_INFO, TXT_INFO }, new int[] { R.id.lst_item_common_lb,
				R.id.lst_item_common_txt });
		// Marks every position, so rows built with this constructor show no arrow; for example, 3
		// rows give {0, 1, 2}. A null list leaves the set empty.
		if(datas != null) {
			for(int i = 0 ; i < datas.size(); i++) {
				notNextLst.add(i);
			}
		}
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public TextNextItemLstAdapter(Context context, List<Map<String, String>> datas, Set<Integer> notNextLst) {
		super(context, datas, R.layout.lst_item_common_simple, new String[] {
				LB_INFO, TXT_INFO }, new int[] { R.id.lst_item_common_lb,
				R.id.lst_item_common_txt });
		
		// The caller's set is stored by reference, so later changes to it affect rows bound
		// afterwards; it must be non-null, since getView calls contains on it.
		this.notNextLst = notNextLst;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView = new ListItemView();

			convertView = mLayoutInflater.inflate(
					R.layout.lst_item_common_simple, parent, false);
			listItemView.nextIV = (ImageView) convertView
					.findViewById(R.id.next);

			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		
		// Both branches set visibility and width because a recycled row may come from either
		// state. Width 0 lets the text use the arrow's space, and visible rows get their width set
		// back to 26 pixels.
		if(notNextLst.contains(position) ) {
			listItemView.nextIV.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams nextLp = (RelativeLayout.LayoutParams) listItemView.nextIV.getLayoutParams();
			nextLp.width = 0;
			listItemView.nextIV.setLayoutParams(nextLp);
		} else {
			listItemView.nextIV.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams nextLp = (RelativeLayout.LayoutParams) listItemView.nextIV.getLayoutParams();
			nextLp.width = 26;
			listItemView.nextIV.setLayoutParams(nextLp);
		}
		
		return super.getView(position, convertView, parent);
	}

	private final class ListItemView {
		public ImageView nextIV;
	}

}
