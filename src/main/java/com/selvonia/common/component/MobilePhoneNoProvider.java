/*
 * Supplies the ten digits in three columns, never changes the set, and reports completion once
 * index reaches 11.
 */
package com.selvonia.common.component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MobilePhoneNoProvider implements CommonLimitedProvider, Serializable {

	private static final long serialVersionUID = -8767961544902075722L;
	private List<CharSequence> mobilePhoneNo = new ArrayList<CharSequence>();
	public MobilePhoneNoProvider() {
		mobilePhoneNo.add("1");
		mobilePhoneNo.add("2");
		mobilePhoneNo.add("3");
		mobilePhoneNo.add("4");
		mobilePhoneNo.add("5");
		mobilePhoneNo.add("6");
		mobilePhoneNo.add("7");
		mobilePhoneNo.add("8");
		mobilePhoneNo.add("9");
		mobilePhoneNo.add("0");
	}

	@Override
	public boolean isFinish(int index,String keyWords) {
		return index == 11;
	}

	@Override
	public boolean contentChanged(int index,String keyWords){
		return false;
	}

	@Override
	public List<CharSequence> getDataInfos(int index,String obj) {
		// The same list object is returned on every call, with no padding to the column count.
		return this.mobilePhoneNo;
	}

	@Override
	public int getColumnNum() {
		return 3;
	}
	
}
