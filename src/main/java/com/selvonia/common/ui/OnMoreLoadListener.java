/*
 * Single callback that takes no arguments and returns nothing.
 */
package com.selvonia.common.ui;

public interface OnMoreLoadListener {

	public void onMore();
}
