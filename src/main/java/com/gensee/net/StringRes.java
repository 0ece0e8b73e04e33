/*
 * HttpReq.async calls either onRes with the body or onConnectError, once per request.
 */
package com.gensee.net;

/** 一次 HTTP 请求的结果：应答正文或连接错误 */
public interface StringRes {
    void onRes(String res);

    void onConnectError(int errCode, String errInfo);
}
