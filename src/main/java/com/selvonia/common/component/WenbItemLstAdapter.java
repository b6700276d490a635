/*
 * Renders listing rows from a list of string maps. Each row shows a title, date, telephone, price,
 * content lines and an optional note, plus a picture loaded by URL when showImg is set. setDatas
 * swaps in the list that getCount, getItem and getView read. getView inflates a row once and
 * caches its child views in a ListItemView tag. On every call it rebinds all fields and wires the
 * call and message areas to the WenbItemLstTelephoneCall callback with that row's telephone
 * number.
 */
package com.selvonia.common.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WenbItemLstAdapter extends CommonBaseAdapter {

	/**
	 * Starts empty, so getCount returns 0 until setDatas supplies a list.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();

	private LayoutInflater mLayoutInflater;
	/**
	 * Built once with memory and disk caching and shared by every image load from this adapter.
	 */
	private DisplayImageOptions options;
	private boolean showImg = false;
	/**
	 * The click listeners read this field at click time, so a later setWenbItemLstTelephoneCall
	 * also affects rows already bound. It must be non-null when a row with a telephone value is
	 * tapped.
	 */
	private WenbItemLstTelephoneCall wenbItemLstTelephoneCall;

	public WenbItemLstAdapter(Context context, boolean showImg,
			WenbItemLstTelephoneCall wenbItemLstTelephoneCall) {
		this.mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.showImg = showImg;
		this.wenbItemLstTelephoneCall = wenbItemLstTelephoneCall;

		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView = new ListItemView();

			convertView = mLayoutInflater.inflate(R.layout.lst_item_wenb,
					parent, false);

			listItemView.telephoneCall = (LinearLayout) convertView
					.findViewById(R.id.telephone_modular);
			listItemView.messageCall = (LinearLayout) convertView
					.findViewById(R.id.message_modular);

			listItemView.titleView = (TextView) convertView
					.findViewById(R.id.wenb_item_title);
			listItemView.finderSPIntr = (TextView) convertView
					.findViewById(R.id.wenb_sp_intr);
			listItemView.releaseDate = (TextView) convertView
					.findViewById(R.id.wenb_item_release_date);
			listItemView.telephone = (TextView) convertView
					.findViewById(R.id.wenb_item_telephone);
			listItemView.priceLb = (TextView) convertView
					.findViewById(R.id.wenb_item_price_lb);
			listItemView.price = (TextView) convertView
					.findViewById(R.id.wenb_item_price);
			listItemView.content1 = (TextView) convertView
					.findViewById(R.id.wenb_item_content_1);
			listItemView.content2 = (TextView) convertView
					.findViewById(R.id.wenb_item_content_2);

			listItemView.finder1IV = (ImageView) convertView
					.findViewById(R.id.wenb_img_1);

			listItemView.imgModular = (LinearLayout) convertView
					.findViewById(R.id.img_modular);

			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		listItemView.titleView.setText(datas.get(position).get(
				"finder_item_title"));
		listItemView.releaseDate.setText(datas.get(position).get(
				"finder_item_release_date"));
		listItemView.telephone.setText(datas.get(position).get(
				"finder_item_telephone"));
		listItemView.priceLb.setText(datas.get(position).get(
				"finder_item_price_lb"));
		listItemView.price.setText(datas.get(position).get("finder_item_price"));
		listItemView.content1.setText(datas.get(position).get(
				"finder_item_content_1"));
		// The second content line collapses to height 0 when its value is missing and returns to
		// WRAP_CONTENT when present. Both cases set the height because a recycled row keeps the
		// last value.
		if (datas.get(position).get("finder_item_content_2") != null) {
			listItemView.content2.setText(datas.get(position).get(
					"finder_item_content_2"));
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) listItemView.content2
					.getLayoutParams();
			llp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			listItemView.content2.setLayoutParams(llp);
		} else {
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) listItemView.content2
					.getLayoutParams();
			llp.height = 0;
			listItemView.content2.setLayoutParams(llp);
		}

		if (datas.get(position).get("finder_sp_intr") != null) {
			listItemView.finderSPIntr.setVisibility(View.VISIBLE);
			listItemView.finderSPIntr.setText(datas.get(position).get(
					"finder_sp_intr"));
		} else {
			// INVISIBLE keeps the note's space, whereas content2 is collapsed to zero height.
			listItemView.finderSPIntr.setVisibility(View.INVISIBLE);
		}

		// Any exception while setting up the image is printed and swallowed, so the row is still
		// returned with its text bound.
		try {
			if (showImg) {

				if (datas.get(position).get("finder_img_url1") != null) {

					// The stored value is a path appended to a fixed server prefix; ImageLoader
					// loads it in the background and caches it according to options.
					String imageURI = "http://203.0.113.1/"
							+ datas.get(position).get("finder_img_url1");

					ImageLoader.getInstance().displayImage(imageURI,
							listItemView.finder1IV, options);
				} else {
					// Rows without an image path get a placeholder drawable, which also replaces
					// any picture left on a recycled view.
					listItemView.finder1IV
							.setImageResource(R.drawable.no_truck_img);
				}
			} else {
				// With images turned off, the image is hidden and the container's height is set to
				// 0 through its RelativeLayout params.
				listItemView.finder1IV.setVisibility(View.INVISIBLE);

				RelativeLayout.LayoutParams imgModularLP = (RelativeLayout.LayoutParams) listItemView.imgModular
						.getLayoutParams();
				imgModularLP.height = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The number is kept in the view's tag, so the listener reads the current row's value even
		// after recycling; with no number, a click does nothing.
		listItemView.telephoneCall.setTag(datas.get(position).get(
				"finder_item_telephone"));
		// A new listener is attached on every bind, replacing the one from the row's previous use.
		listItemView.telephoneCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					String telephone = v.getTag().toString();
					wenbItemLstTelephoneCall.telephoneCall(telephone);
				}
			}
		});

		listItemView.messageCall.setTag(datas.get(position).get(
				"finder_item_telephone"));
		listItemView.messageCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					String telephone = v.getTag().toString();
					wenbItemLstTelephoneCall.messageCall(telephone);
				}
			}
		});

		return convertView;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id changes whenever rows are inserted or removed before
		// it.
		return position;
	}

	private final class ListItemView {

		public LinearLayout telephoneCall;
		public LinearLayout messageCall;

		private TextView titleView;
		private TextView releaseDate;
		private TextView telephone;
		private TextView priceLb;
		private TextView price;
		private TextView content1;
		private TextView content2;
		private TextView finderSPIntr;

		private ImageView finder1IV;

		private LinearLayout imgModular;
	}

	public void setWenbItemLstTelephoneCall(
			WenbItemLstTelephoneCall wenbItemLstTelephoneCall) {
		this.wenbItemLstTelephoneCall = wenbItemLstTelephoneCall;
	}

	/**
	 * Both methods receive the string form of the tag, which holds the row's finder_item_telephone
	 * value.
	 */
	public interface WenbItemLstTelephoneCall {
		void telephoneCall(String telephone);

		void messageCall(String telephone);
	}

	@Override
	public List<Map<String, String>> getDatas() {
		return datas;
	}

	/**
	 * Replaces the list reference without copying it or notifying the view; the caller has to
	 * trigger the redraw.
	 */
	@Override
	public void setDatas(List<Map<String, String>> datas) {
		this.datas = datas;
	}
}
