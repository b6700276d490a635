/*
 * Shows single-text rows with a check image, one of them drawn as selected. SimpleAdapter binds
 * the selectorTxt key. getView sets the image from selectedIndex before handing the reused view to
 * SimpleAdapter.
 */
package com.selvonia.common.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.selvonia.R;

import java.util.List;
import java.util.Map;

public class TextSelectedAbleItemLstAdapter extends SimpleAdapter {

	/**
	 * Starts at 0, so the first row shows the selected image until setSelectedIndex is called.
	 */
	private int selectedIndex;
	private LayoutInflater mLayoutInflater;

	public TextSelectedAbleItemLstAdapter(Context context,
			List<? extends Map<String, ?>> data) {
		super(context, data, R.layout.lst_item_common_selector,
				new String[] { "selectorTxt" },
				new int[] { R.id.common_selector_txt });
		this.mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only stores the index; rows already drawn keep their image until the list redraws them, for
	 * example after notifyDataSetChanged.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView = new ListItemView();

			convertView = mLayoutInflater.inflate(
					R.layout.lst_item_common_selector, parent, false);
			listItemView.doneIV = (ImageView) convertView
					.findViewById(R.id.done_image);

			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// Every row gets an image assigned, since a recycled view may still carry the selected
		// image from another position.
		if (selectedIndex != position) {
			listItemView.doneIV
					.setImageResource(R.drawable.ok_2_on_32);
		} else {
			listItemView.doneIV
					.setImageResource(R.drawable.ok_2_32);
		}

		return super.getView(position, convertView, parent);
	}

	private final class ListItemView {
		public ImageView doneIV;
	}

}
