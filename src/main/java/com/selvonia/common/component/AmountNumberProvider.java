/*
 * Supplies amount keys in four columns: the digits, plus a decimal point until one has been typed.
 */
package com.selvonia.common.component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AmountNumberProvider implements CommonLimitedProvider, Serializable {
	
	private static final long serialVersionUID = 6258329220225294822L;
	private final List<CharSequence> normalAmt = new ArrayList<CharSequence>();
	private final List<CharSequence> dotAmt = new ArrayList<CharSequence>();
	
	public AmountNumberProvider() {
		normalAmt.add("1");
		normalAmt.add("2");
		normalAmt.add("3");
		normalAmt.add("4");
		normalAmt.add("5");
		normalAmt.add("6");
		normalAmt.add("7");
		normalAmt.add("8");
		normalAmt.add("9");
		normalAmt.add("0");
		dotAmt.addAll(this.normalAmt);
		dotAmt.add(".");
		
	}

	@Override
	public boolean isFinish(int index,String keyWords) {
		// True when a dot follows at least one character and exactly two characters come after it:
		// "12.50" has the dot at 2 and length 5, so 2 == 5 - 3; "12.5" and ".50" give false.
		return keyWords != null &&  keyWords.indexOf(".") > 0 &&  keyWords.indexOf(".") == keyWords.length() - 3;
	}

	@Override
	public boolean contentChanged(int index,String keyWords){
		return index == 1 || keyWords.endsWith(".");
	}
	@Override
	public List<CharSequence> getDataInfos(int index,String priceObj) {
		List<CharSequence> tmpDatas = null;
		if(index == 1 
				|| (priceObj != null &&  priceObj.indexOf(".") > 0) ){
			tmpDatas = this.normalAmt;
		}else{
			tmpDatas = this.dotAmt;
		}
		//补齐空白项，使列表项数为列数的整数倍
		for(int i = 0;i < tmpDatas.size() % 4;i++){
			tmpDatas.add("");
		}
		return tmpDatas;
	}

	@Override
	public int getColumnNum() {
		return 4;
	}
}
