// Stand-in for the WeChat SDK (WeChat and its pay service can't be had here): a request's base.
package com.tencent.mm.sdk.modelbase;

/**
 * Holds only transaction; WeChat's BaseReq also declares getType and the bundle methods.
 */
public abstract class BaseReq {

	public String transaction;
}
