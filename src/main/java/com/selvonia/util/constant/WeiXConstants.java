package com.selvonia.util.constant;

/**
 * 微信常量类
 * 
 */
public class WeiXConstants {

	/** 应用id. */
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	/** 商户id. */
	public static final String MCH_ID = "YOUR_WECHAT_MCH_ID";
	
	/** 商户API密钥. */
	public static final String API_KEY = "YOUR_WECHAT_API_KEY";

}
