package com.selvonia.common.activity;

/**
 * 公共图片页面的参数名
 */
public class CommonSimpleImage {

	/**
	 * 页面标题
	 */
	public static final String TITLE = "title";
	
	/**
	 * 图片资源
	 */
	public static final String IMAGE = "image";
	
}
