/*
 * Stand-in for the WeChat SDK's API (com.tencent.mm.sdk.openapi), which no registry serves in this package.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean sendReq(BaseReq req);
}
