/*
 * Stand-in for the WeChat pay request (com.tencent.mm.sdk.modelpay), which no registry serves in this package:
 * only the fields the app writes.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
