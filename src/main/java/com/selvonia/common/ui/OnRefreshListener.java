/*
 * Single callback, onRefresh, that takes no arguments and returns nothing.
 */
package com.selvonia.common.ui;

public interface OnRefreshListener {
	public void onRefresh();
}
