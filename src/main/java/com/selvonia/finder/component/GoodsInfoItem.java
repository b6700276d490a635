/*
 * Holds two text views showing a start and an end location.
 */
package com.selvonia.finder.component;

import android.widget.TextView;

public class GoodsInfoItem {

	public TextView startLocationTV;
	
	public TextView endLocationTV;
	
}
