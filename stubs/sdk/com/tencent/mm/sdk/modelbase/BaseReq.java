/*
 * Stand-in for the WeChat SDK's request base class (com.tencent.mm.sdk.modelbase), which no registry serves in this package.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
