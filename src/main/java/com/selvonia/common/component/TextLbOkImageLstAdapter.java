/*
 * Shows a list of two-text rows, each with a status icon picked from the row's STATUS_INFO value.
 * The constructor gives the same list to SimpleAdapter, which binds the two text keys. It also
 * keeps its own reference, so getView can read the status for the same position. getView inflates
 * a row only when no recycled view is given and caches the icon in a holder stored as the view's
 * tag. It then sets the icon and lets SimpleAdapter bind the text into that same view.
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

public class TextLbOkImageLstAdapter extends SimpleAdapter {

	private LayoutInflater mLayoutInflater;

	/**
	 * Keys of each row map; STANDBY, OK and CANCEL are the only values recognised under
	 * STATUS_INFO.
	 */
	public final static String STATUS_INFO = "statusInfo";
	public final static String TXT_INFO = "txtInfo";
	public final static String LB_INFO = "lbInfo";
	public final static String STANDBY = "standby";
	public final static String OK = "ok";
	public final static String CANCEL = "cancel";

	private List<Map<String, String>> datas;

	public TextLbOkImageLstAdapter(Context context,
			List<Map<String, String>> datas) {
		super(context, datas, R.layout.lst_item_common_text_lb_ok,
				new String[] { TXT_INFO, LB_INFO }, new int[] {
						R.id.lst_item_lb, R.id.lst_item_txt });
		this.datas = datas;
		this.mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView = new ListItemView();

			convertView = mLayoutInflater.inflate(
					R.layout.lst_item_common_text_lb_ok, parent, false);
			listItemView.okIV = (ImageView) convertView
					.findViewById(R.id.is_ok);

			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		String statusInfo = datas.get(position).get(STATUS_INFO);

		if (statusInfo != null) {
			listItemView.okIV.setVisibility(View.VISIBLE);
			// A non-null status that matches none of the three constants leaves the icon visible
			// with whatever image the recycled view last held.
			if (CANCEL.equals(statusInfo)) {
				listItemView.okIV
						.setImageResource(R.drawable.cancel_2);
			} else if(STANDBY.equals(statusInfo)) {
				listItemView.okIV
						.setImageResource(R.drawable.ok_2_on_32);
			} else if(OK.equals(statusInfo)){
				listItemView.okIV
						.setImageResource(R.drawable.ok_2_32);
			}
		} else {
			// INVISIBLE rather than GONE, so rows without a status keep the icon's space.
			listItemView.okIV.setVisibility(View.INVISIBLE);
		}

		// Because the prepared convertView is passed on, SimpleAdapter reuses it instead of
		// inflating again, so the icon set above stays in place while the text is bound.
		return super.getView(position, convertView, parent);
	}

	private final class ListItemView {
		public ImageView okIV;
	}

}
