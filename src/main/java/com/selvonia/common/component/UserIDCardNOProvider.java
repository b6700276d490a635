/*
 * Supplies one fixed keypad: the digits 0 to 9, then x, then an empty key. That makes twelve keys
 * in four columns, or three full rows. The same list is returned for every index, contentChanged
 * always reports false, and isFinish reports completion at index 18.
 */
package com.selvonia.common.component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserIDCardNOProvider implements CommonLimitedProvider,
		Serializable {

	private static final long serialVersionUID = 7831483873137992339L;

	private final List<CharSequence> keysLst = new ArrayList<CharSequence>();

	public UserIDCardNOProvider() {
		keysLst.add("0");
		keysLst.add("1");
		keysLst.add("2");
		keysLst.add("3");
		keysLst.add("4");

		keysLst.add("5");
		keysLst.add("6");
		keysLst.add("7");
		keysLst.add("8");
		keysLst.add("9");

		keysLst.add("x");
		keysLst.add("");
	}

	@Override
	public boolean isFinish(int index, String keyWords) {
		return index == 18;
	}

	@Override
	public List<CharSequence> getDataInfos(int index, String keyWords) {
		return keysLst;
	}

	@Override
	public boolean contentChanged(int index, String keyWords) {
		return false;
	}

	@Override
	public int getColumnNum() {
		return 4;
	}

}
