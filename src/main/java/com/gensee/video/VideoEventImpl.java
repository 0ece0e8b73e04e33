/*
 * Concrete video module that adds camera-opened, join and leave relays to the shared base. Each
 * relay is logged and forwarded to the video callback when one is set.
 */
package com.gensee.video;

import com.gensee.routine.UserInfo;
import com.gensee.utils.RTLog;

public class VideoEventImpl extends AbsVideoBase {
    private static final String TAG = "VideoEventImpl";

    public void onVideoCameraOpened() {
        RTLog.d(TAG, "onVideoCameraOpened");
        if (mVideoCallback != null) {
            mVideoCallback.onVideoCameraOpened();
        }
    }


    public void onVideoJoin(UserInfo user) {
        RTLog.d(TAG, "onVideoJoin user = " + user);
        if (mVideoCallback != null) {
            mVideoCallback.onVideoJoin(user);
        }
    }


    public void onVideoLeave(long userId) {
        RTLog.d(TAG, "onVideoLeave userId = " + userId);
        if (mVideoCallback != null) {
            mVideoCallback.onVideoLeave(userId);
        }
    }

    @Override
    protected String onGetLogTag() {
        return TAG;
    }

    /**
     * Adds nothing beyond the base release of the module and the local view.
     */
    @Override
    public void release() {
        super.release();
    }

}
