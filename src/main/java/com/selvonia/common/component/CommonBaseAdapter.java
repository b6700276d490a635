/*
 * Abstract BaseAdapter that gives list adapters a shared set of row-map keys and a
 * getDatas/setDatas pair for their list of string maps.
 */
package com.selvonia.common.component;

import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

/*
 * 该类定义适配器中用到的一些公共字段、方法。
 */
public abstract class CommonBaseAdapter extends BaseAdapter {
	
	/**
	 * Key of the record id; MyWenbItemLstAdapter puts its value on the delete icon as the tag
	 * passed to the delete callback.
	 */
	public static final String REC_ID = "recId";

	/**
	 * Row-map keys that MyWenbItemLstAdapter.getView reads to fill its text fields and image.
	 */
	public static final String FINDER_SP_INTR = "finder_sp_intr";
	public static final String FINDER_ITEM_TITLE = "finder_item_title";
	public static final String FINDER_ITEM_RELEASE_DATE = "finder_item_release_date";
	public static final String FINDER_ITEM_TELEPHONE = "finder_item_telephone";
	public static final String FINDER_ITEM_PRICE_LB = "finder_item_price_lb";
	public static final String FINDER_ITEM_PRICE = "finder_item_price";
	public static final String FINDER_ITEM_CONTENT_1 = "finder_item_content_1";
	public static final String FINDER_ITEM_CONTENT_2 = "finder_item_content_2";
	public static final String FINDER_IMG_URL1 = "finder_img_url1";
	public static final String FINDER_IMG_URL2 = "finder_img_url2";
	public static final String FINDER_IMG_URL3 = "finder_img_url3";

	/*
	 * 获取数据源的函数
	 * 参数：无
	 * 返回值：数据源
	 */
	abstract public List<Map<String, String>> getDatas();
	/*
	 * 设置数据源的函数
	 * 参数：插入的数据源
	 * 返回值：无
	 */
	public abstract void setDatas(List<Map<String, String>> list);

}
