/*
 * Reports camera availability and opening or closing of the local camera, remote users' video
 * joining, leaving, being displayed, activated or undisplayed, and raw frames per userId with
 * size, frame format, display ratio and pixel bytes.
 */
package com.gensee.callback;

import com.gensee.routine.UserInfo;

/**
 * 视频回调
 */
public interface IVideoCallBack {
    void onVideoJoinConfirm(boolean isOk);

    void onVideoCameraAvailiable(boolean isAvailiable);

    void onVideoCameraOpened();

    void onVideoCameraClosed();

    void onVideoJoin(UserInfo user);

    void onVideoLeave(long userId);

    void onVideoDisplay(UserInfo user);

    void onVideoActived(UserInfo user, boolean bActived);

    void onVideoUndisplay(long userId);

    void onVideoDataRender(long userId, int width, int height, int dwFrameFormat, float fDisplayRatio, byte[] pBits);
}
