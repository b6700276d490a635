/*
 * Single-method callback that MultiScreenActivity hands to its guide view group.
 */
package com.selvonia.common.activity;

public interface MultiScreenFinishListener {

	public void onFinish();
}
