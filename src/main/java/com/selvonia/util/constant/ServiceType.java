package com.selvonia.util.constant;

/**
 * 服务类型字典
 * 
 */
public class ServiceType {  

	/**
	 * 服务类型_意向推荐_成功车主
	 */
	public static final Integer RECOMMEND_SUCCESS = 1;

	/**
	 * 服务类型_意向推荐_推荐
	 */
	public static final Integer RECOMMEND = 2;
	
}
