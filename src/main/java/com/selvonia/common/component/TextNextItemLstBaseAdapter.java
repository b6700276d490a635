/*
 * Inflates the same label/text row layout as the SimpleAdapter variant and toggles the trailing
 * arrow per position from notNextLst. It binds no text and returns the row with only that change.
 * Rows are recycled through a holder stored in the view's tag.
 */
package com.selvonia.common.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvonia.R;

import java.util.HashSet;
import java.util.Set;

public class TextNextItemLstBaseAdapter extends BaseAdapter {

	/**
	 * Positions without an arrow; the context-only constructor keeps this empty set, so every row
	 * shows its arrow.
	 */
	private Set<Integer> notNextLst = new HashSet<Integer>();
	private LayoutInflater mLayoutInflater;

	public final static String TXT_INFO = "infoTxt";
	public final static String LB_INFO = "lbTxt";

	/**
	 * The given set is stored as is and must be non-null, because getView calls contains on it.
	 */
	public TextNextItemLstBaseAdapter(Context context, Set<Integer> notNextLst) {

		this.notNextLst = notNextLst;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public TextNextItemLstBaseAdapter(Context context) {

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

		// A recycled row keeps its previous visibility and width, so both branches reset them:
		// width 0 removes the arrow's space, and width 26 pixels restores it.
		if (notNextLst.contains(position)) {
			listItemView.nextIV.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams nextLp = (RelativeLayout.LayoutParams) listItemView.nextIV
					.getLayoutParams();
			nextLp.width = 0;
			listItemView.nextIV.setLayoutParams(nextLp);
		} else {
			listItemView.nextIV.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams nextLp = (RelativeLayout.LayoutParams) listItemView.nextIV
					.getLayoutParams();
			nextLp.width = 26;
			listItemView.nextIV.setLayoutParams(nextLp);
		}

		// No text or data is bound here; the row comes back with only the arrow state applied.
		return convertView;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private final class ListItemView {
		public ImageView nextIV;
	}

}
