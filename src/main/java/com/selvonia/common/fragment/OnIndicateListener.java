/*
 * Callback that receives the tapped view and its index when a tab is chosen.
 */
package com.selvonia.common.fragment;

import android.view.View;

public interface OnIndicateListener {

	public void onIndicate(View view, int which);
}
