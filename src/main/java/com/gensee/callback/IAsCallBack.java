/*
 * Reports screen-sharing events: the join result, the start of a share by a user id, its end, and
 * frame bytes with width and height.
 */
package com.gensee.callback;

/**
 * 屏幕共享回调
 */
public interface IAsCallBack {
    void onAsJoinConfirm(boolean bRet);

    void onAsBegin(long userId);

    void onAsEnd();

    void onAsData(byte[] data, int width, int height);
}
