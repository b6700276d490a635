/*
 * Stand-in for the WeChat SDK's factory (com.tencent.mm.sdk.openapi), which no registry serves in this package.
 * It is a billing stand-in: there is no WeChat app here, so every request is refused and nothing is ever paid.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}
		};
	}
}
