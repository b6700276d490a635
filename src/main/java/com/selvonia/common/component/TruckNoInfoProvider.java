/*
 * Supplies the key lists for a six-column limited-input keypad. Indexes 1 and 2 each use their own
 * list and every other index uses TRUCK_KEY. contentChanged reports true only at those two
 * indexes, when the key set differs. isFinish reports completion when index equals 7.
 */
package com.selvonia.common.component;

import com.selvonia.common.util.CommonStorage;

import java.io.Serializable;
import java.util.List;

public class TruckNoInfoProvider implements CommonLimitedProvider,
		Serializable {

	private static final long serialVersionUID = 6594203009986074133L;

	@Override
	public boolean isFinish(int index, String keyWords) {
		return index == 7;
	}

	@Override
	public List<CharSequence> getDataInfos(int index, String keyWords) {
		List<CharSequence> tmpDatas = null;

		if (index == 1) {
			tmpDatas = CommonStorage.TRUCK_FIRST_KEY;
		} else if (index == 2) {
			tmpDatas = CommonStorage.TRUCK_SECOND_KEY;
		} else {
			tmpDatas = CommonStorage.TRUCK_KEY;
		}

		// pad with empty keys until the size is a multiple of the column count
		int i = 0;
		for (i = 0; i < (tmpDatas.size() % 6); i++) {
			tmpDatas.add("");
		}

		return tmpDatas;
	}

	@Override
	public boolean contentChanged(int index, String keyWords) {
		return (index == 1 || index == 2) ? true : false;
	}

	@Override
	public int getColumnNum() {
		return 6;
	}

}
