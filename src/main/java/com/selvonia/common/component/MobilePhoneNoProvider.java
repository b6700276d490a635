package com.selvonia.common.component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MobilePhoneNoProvider implements CommonLimitedProvider, Serializable {

	private static final long serialVersionUID = -8767961544902075722L;
	private List<CharSequence> mobilPhoneNo = new ArrayList<CharSequence>();
	public MobilePhoneNoProvider() {
		mobilPhoneNo.add("1");
		mobilPhoneNo.add("2");
		mobilPhoneNo.add("3");
		mobilPhoneNo.add("4");
		mobilPhoneNo.add("5");
		mobilPhoneNo.add("6");
		mobilPhoneNo.add("7");
		mobilPhoneNo.add("8");
		mobilPhoneNo.add("9");
		mobilPhoneNo.add("0");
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
		return this.mobilPhoneNo;
	}

	@Override
	public int getColumnNum() {
		return 3;
	}
	
}
