/*
 * Binds each string map's orderId, amount, status and rechgDate values into four text views
 * through SimpleAdapter. When no recycled row is given, getView inflates its own row layout,
 * rounds the corners of the row's title image and tags the row with a holder. It then hands the
 * row to SimpleAdapter.getView, which fills the mapped views inside it.
 */
package com.selvonia.finder.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selvonia.R;
import com.selvonia.common.util.ImageUtil;

import java.util.List;
import java.util.Map;

public class FinderInfoLstAdapter extends SimpleAdapter {

	private static String[] from = { "orderId", "amount", "status", "rechgDate"};
	private static int[] to = { R.id.order_no, R.id.amount, R.id.status, R.id.rechg_date };
	private LayoutInflater mLayoutInflater;
	private List<Map<String, String>> datas;
	@SuppressWarnings("unused")
	private Activity activity;
	
	public FinderInfoLstAdapter(Activity activity, Handler mHandler, List<Map<String, String>> datas) {
		// The layout passed here is only inflated by SimpleAdapter when the row it receives is
		// null, and getView below always passes a row.
		super(activity, datas, R.layout.lst_item_order, from, to);
		this.datas = datas;
		this.activity = activity;
		mLayoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	 
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView mItemView;
		if (convertView == null) {
			mItemView = new ListItemView();
			convertView = mLayoutInflater.inflate(R.layout.lst_item_finder_wizard, parent, false);
			ImageView headImg = (ImageView) convertView.findViewById(R.id.title_img);
			// Corner rounding with radius 4 runs once per newly inflated row; a recycled row keeps
			// the bitmap already set on it.
			Bitmap outBitmap = ImageUtil.toRoundCorner(headImg.getDrawable(), 4);
			headImg.setImageBitmap(outBitmap);
			mItemView.imageLb = (ImageView) convertView.findViewById(R.id.image_lb);
			mItemView.orderType = (TextView) convertView.findViewById(R.id.order_type);
			convertView.setTag(mItemView);
		} else {
			mItemView = (ListItemView) convertView.getTag();
		}
		return super.getView(position, convertView, parent);
	}
	
	private final class ListItemView {
	    public ImageView imageLb;
	    public TextView orderType;
	}

}
