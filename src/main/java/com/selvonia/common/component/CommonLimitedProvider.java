/*
 * Supplies a grid of entries (a list and a column count) for an index and the current text, and
 * reports completion or a changed entry set.
 */
package com.selvonia.common.component;

import java.util.List;

public interface CommonLimitedProvider {

	/*
	 * 传入數據列名称，返回是否加载完毕
	 */
	public boolean isFinish(int index,String keyWords);
	
	public boolean contentChanged(int index,String keyWords);
	
	/*
	 * 传入數據列名称，处理当前key，返回下一步处理的数据
	 */
	public List<CharSequence> getDataInfos(int index,String keyWords);
	
	public int getColumnNum();
}
