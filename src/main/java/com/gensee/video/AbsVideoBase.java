/*
 * Shared video module that relays video events from the routine to an IVideoCallBack and drives
 * local camera capture through an ILocalVideoView. Cameras are listed through getDeviceName, which
 * caches each name it builds. startCaptureVideo picks a camera index from that cache, stores the
 * send handle and opens the local view. Frames given to sendVideoData go to the native side under
 * that handle until stopCaptureVideo clears it. Capture size and camera index are kept in
 * RTSharedPref, and getVideoParm derives width and height from the view's orientation mode.
 */
package com.gensee.video;

import android.content.Context;
import android.hardware.Camera;

import com.gensee.callback.IVideoCallBack;
import com.gensee.common.GenseeConfig;
import com.gensee.common.RTSharedPref;
import com.gensee.room.AbsModule;
import com.gensee.routine.IRTEvent;
import com.gensee.routine.UserInfo;
import com.gensee.utils.GenseeLog;
import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.videoparam.VideoParam;
import com.gensee.view.ILocalVideoView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class AbsVideoBase extends AbsModule implements IRTEvent.IVideoEvent, IVideoCoreInterface {

    private static final String TAG = "AbsVideoBase";
    private static final String CAMERA_KEY_BACK = "_Facing back, Orientation ";
    private static final String CAMERA_KEY_FRONT = "_Facing front, Orientation ";
    private static final String CAMERA_KEY_UNKNOW = "_Facing unknow, Orientation ";

    /**
     * Native send handle set by startCaptureVideo. A value of 0 means not capturing, and
     * sendVideoData then returns -1.
     */
    private long videoHandle = 0;
    /**
     * Filled only by getDeviceName; startCaptureVideo returns false while it is null or empty.
     */
    private List<String> cameras = null;  // 内部缓存用户存放相机ID与相机描述
    protected IVideoCallBack mVideoCallback;
    private ILocalVideoView mLocalVideoView;
    protected boolean isLodPlaying = false;
    protected long localUserId;
    /**
     * Time of the last render log in ms. It starts at 0, so the first frame is always logged.
     */
    private long nStartTime;
    private ISinkCropRotationData mSinkCropRotationData;

    public void onVideoJoinConfirm(boolean bRet) {
        GenseeLog.d(TAG, "onVideoJoinConfirm isOk = " + bRet);

        if (mVideoCallback != null) {
            mVideoCallback.onVideoJoinConfirm(bRet);
        }
    }

    public void onVideoCameraAvailiable(boolean isAvailiable) {
        GenseeLog.d(TAG, "onVideoCameraAvailiable isAvailiable = " + isAvailiable);

        if (mVideoCallback != null) {
            mVideoCallback.onVideoCameraAvailiable(isAvailiable);
        }
    }

    public void onVideoCameraClosed() {
        GenseeLog.d(TAG, "onVideoCameraClosed");

        if (mVideoCallback != null) {
            mVideoCallback.onVideoCameraClosed();
        }
    }

    public void onVideoDisplay(UserInfo user) {
        GenseeLog.d("onVideoDisplay user = " + user);
        if (mVideoCallback != null) {
            mVideoCallback.onVideoDisplay(user);
        }
    }

    public void onVideoActived(UserInfo user, boolean bActived) {
        GenseeLog.d(TAG, "onVideoActived user = " + user + " bActived = " + bActived);

        if (mVideoCallback != null) {
            mVideoCallback.onVideoActived(user, bActived);
        }
    }

    public void onVideoUndisplay(long userId) {
        GenseeLog.d(TAG, "onVideoUndisplay userId = " + userId);

        if (mVideoCallback != null) {
            mVideoCallback.onVideoUndisplay(userId);
        }
    }

    public void onVideoSyncDisplay(boolean bAutoSync, long userIds[]) {
        GenseeLog.d(TAG, "onVideoSyncDisplay bAutoSync = " + bAutoSync);

    }

    public void onVideoData4Render(long userId, int width, int height, int dwFrameFormat, float fDisplayRatio, byte[] pBits, int nBitCount) {
        long nEndTme = Calendar.getInstance().getTimeInMillis();
        long nTimeLong = nEndTme - nStartTime;

        // Render logging is throttled to at most once per minute (60,000 ms), but the callback
        // still receives every frame.
        if (nTimeLong > 1 * 60 * 1000) {
            GenseeLog.d(TAG, "onVideoData4Render userId = " + userId + " width = "
                    + width + " height = " + height + " len = " + nBitCount);
            nStartTime = nEndTme;
        }

        if (mVideoCallback != null) {
            mVideoCallback.onVideoDataRender(userId, width, height, dwFrameFormat, fDisplayRatio, pBits);
        }
    }

    @Override
    public String getDeviceName(int index) {
        GenseeLog.d(TAG, "getDeviceName index = " + index);
        String devName = null;

        // The name format is Camera_<index><facing key><orientation>. For example, index 1 facing
        // front with orientation 270 gives "Camera_1_Facing front, Orientation 270".
        // startCaptureVideo searches for the facing key inside these names.
        Camera.CameraInfo info = new Camera.CameraInfo();

        try {
            Camera.getCameraInfo(index, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                devName = "Camera_" + index + CAMERA_KEY_BACK + info.orientation;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                devName = "Camera_" + index + CAMERA_KEY_FRONT + info.orientation;
            } else {
                devName = "Camera_" + index + CAMERA_KEY_UNKNOW + info.orientation;
            }
        } catch (Throwable e) {
            devName = "Camera_" + index + "fail";
            GenseeLog.w(TAG, "getDeviceName fail get " + index);
        }

        if (cameras == null) {
            cameras = new ArrayList<String>();
        }

        // Calling again for the same index adds no duplicate, so positions in the cache follow the
        // order of first calls.
        if (!cameras.contains(devName)) {
            cameras.add(devName);
        }

        return devName;
    }

    @Override
    public boolean startCaptureVideo(long sendHandle, String uniq, int width, int height, int fps) {
        GenseeLog.d(TAG, "StartCaptureVideo sendHandle " + sendHandle + " uniq = " + uniq +
                " width = " + width + " height = " + height + " fps = " + fps);

        // getDeviceName must have filled the cache and uniq must be non-empty; otherwise nothing
        // is opened.
        if (cameras == null || cameras.size() == 0 || uniq == null
                || "".equals(uniq)) {
            return false;
        }
        // The requested fps is always replaced by 15.
        fps = 15;
        videoHandle = sendHandle;

        int indexDefault = -1;
        int indexUniq = -1;

        String defCamera = GenseeConfig.isVideoDefaultBackCamera() ? CAMERA_KEY_BACK
                : CAMERA_KEY_FRONT;

        // The first cached name containing the default facing key wins and ends the loop. A name
        // equal to uniq is only remembered if it comes before that. For example, with a
        // back-camera default and a cache of [front, back], index 1 is chosen even when uniq names
        // the front camera.
        for (int i = 0; i < cameras.size(); i++) {
            String name = cameras.get(i);

            if (name == null || "".equals(name)) {
                continue;
            }

            if (name.contains(defCamera)) {
                indexDefault = i;
                break;
            } else if (name.equals(uniq)) {
                indexUniq = i;
            }

        }

        // The cache position is used as the camera index. With no match at all, the index is -1.
        VideoParam param = new VideoParam(width, height, fps, indexDefault == -1 ? indexUniq : indexDefault);

        if (mLocalVideoView != null) {
            mLocalVideoView.open(param, this);
        } else {
            GenseeLog.w(TAG, "LocalVideoView is null");
        }

        // Returns true once the inputs pass the check, even when no local view is set and nothing
        // is opened.
        return true;
    }

    @Override
    public boolean stopCaptureVideo() {
        GenseeLog.d(TAG, "stopCaptureVideo");
        // Clearing the handle first makes any later sendVideoData call return -1 while the view
        // closes.
        videoHandle = 0;

        if (mLocalVideoView != null) {
            mLocalVideoView.close();
        }
        return true;
    }

    @Override
    public int getNumberOfCameras() {
        GenseeLog.d(TAG, "NumberOfCaptureDevices");
        return Camera.getNumberOfCameras();
    }


    public int sendVideoData(byte[] data, VideoParam vp) {
        if (videoHandle == 0) {
            return -1;
        }
        return sendData(data, vp);
    }

    /**
     * Returns 0 when the handle is 0, otherwise the native result. Width, height, format, bit
     * count and rotation come from vp.
     */
    private int sendData(byte[] data, VideoParam vp) {
        int ret = 0;
        if (videoHandle != 0) {
            ret = onVideoData(videoHandle, data, vp.width, vp.height,
                    vp.fmt, vp.bitCount, vp.rotate);
        }
        return ret;
    }

    public void sendCropRotationData(byte[] data, int width, int height, int fmt, int orientation) {
        onRotationCropData(data, width, height, fmt, orientation);
    }

    /**
     * Forwards to the sink set by setSinkCropRotationData; the data is dropped when no sink is
     * set.
     */
    public void onSinkCropRotationData(byte[] data, int width, int height, int fmt, int orientation) {
        if (null != mSinkCropRotationData) {
            mSinkCropRotationData.onSinkCropRotationData(data, width, height, fmt, orientation);
        }
    }

    private native void onRotationCropData(byte[] data, int width, int height, int fmt, int orientation);

    private native int onVideoData(long handle, byte[] data, int width,
                                   int height, int fmt, int bitcount, int rotate);

    public void setVideoCallBack(IVideoCallBack back) {
        mVideoCallback = back;
    }

    /**
     * The view gets this object as its video core, and startCaptureVideo also passes this object
     * to open.
     */
    public void setLocalVideoView(ILocalVideoView localVideoView) {
        this.mLocalVideoView = localVideoView;
        if (this.mLocalVideoView != null) {
            mLocalVideoView.setVideoCore(this);
        }
    }

    @Override
    public void release() {
        // Releases the module first, then the local view if there is one.
        super.release();
        if (null != mLocalVideoView) {
            mLocalVideoView.release();
        }
    }

    /**
     * These orientation checks compare the view's getOrientation with 10, 11, 13 and 12, and each
     * one returns false when no view is set.
     */
    private boolean isUnCrop() {
        if (mLocalVideoView != null) {
            return 10 == mLocalVideoView.getOrientation();
        }
        return false;
    }

    private boolean isPortrait9_16() {
        if (mLocalVideoView != null) {
            return 11 == mLocalVideoView.getOrientation();
        }
        return false;
    }

    private boolean isPortrait16_9() {
        if (mLocalVideoView != null) {
            return 13 == mLocalVideoView.getOrientation();
        }
        return false;
    }

    private boolean isLandscape16_9() {
        if (mLocalVideoView != null) {
            return 12 == mLocalVideoView.getOrientation();
        }
        return false;
    }


    /**
     * Maps a stored video setting to the value for the current orientation mode. save.video.fps
     * always reads with a default of 15 and ignores defValue. In uncrop mode, height and width
     * each read the other's stored key, with defaults of 320 and 240. In the three fixed modes,
     * one side is a stored value and the other is 9/16 of it, rounded up to a multiple of 16. Any
     * other key reads itself with defValue.
     */
    public int getVideoParm(String key, int defValue) {
        if ("save.video.fps".equals(key)) {
            return RTSharedPref.getIns().getInt(key, 15);
        }
        boolean isOrietationUnCrop = isUnCrop();
        String prefKey = key;
        if ("save.video.height".equals(key)) {
            if (isOrietationUnCrop) {
                prefKey = "save.video.width";
                defValue = 320;
            } else {
                if (isPortrait9_16()) {
                    return RTSharedPref.getIns().getInt("save.video.width", 320);
                } else if (isPortrait16_9()) {
                    // Example: a stored height of 240 gives 9*240/16 = 135, and 135 % 16 = 7, so
                    // the result is 135 + 9 = 144.
                    int width = RTSharedPref.getIns().getInt("save.video.height", 240);
                    width = 9 * width / 16;
                    final int mod16 = width % 16;
                    if (mod16 != 0) {
                        width = width + (16 - mod16);
                    }
                    return width;
                } else if (isLandscape16_9()) {
                    // Example: a stored width of 320 gives 180, and 180 % 16 = 4, so the height is
                    // 192.
                    int width = RTSharedPref.getIns().getInt("save.video.width", 320);
                    int height = 9 * width / 16;
                    final int mod16 = height % 16;
                    if (mod16 != 0) {
                        height = height + (16 - mod16);
                    }
                    return height;
                }
                // No orientation mode matched, so the height key is read itself with a default of
                // 240.
                defValue = 240;
            }
        } else if ("save.video.width".equals(key)) {
            if (isOrietationUnCrop) {
                prefKey = "save.video.height";
                defValue = 240;
            } else {
                if (isPortrait9_16()) {
                    // Same rounding from the stored width: 320 becomes 192.
                    int width = RTSharedPref.getIns().getInt("save.video.width", 320);

                    width = 9 * width / 16;
                    final int mod16 = width % 16;
                    if (mod16 != 0) {
                        width = width + (16 - mod16);
                    }
                    return width;
                } else if (isPortrait16_9()) {
                    return RTSharedPref.getIns().getInt("save.video.height", 240);
                } else if (isLandscape16_9()) {
                    return RTSharedPref.getIns().getInt("save.video.width", 320);
                }
                // No orientation mode matched, so the width key is read itself with a default of
                // 320.
                defValue = 320;
            }
        }
        return RTSharedPref.getIns().getInt(prefKey, defValue);
    }

    public interface ISinkCropRotationData {
        void onSinkCropRotationData(byte[] data, int width, int height, int fmt, int orientation);
    }

    public void setSinkCropRotationData(ISinkCropRotationData mSinkCropRotationData) {
        this.mSinkCropRotationData = mSinkCropRotationData;
    }

    public void setVideoSize(Context c, int width, int height) {
        RTSharedPref pref = RTSharedPref.initPref(c);
        // Saves only when prefs are available and both sizes are positive; otherwise the call does
        // nothing.
        if (pref != null && width > 0 && height > 0) {
            pref.putInt("save.video.height", height);
            pref.putInt("save.video.width", width);
        }
    }

    public int getCameraId() {
        // Returns -1 when prefs aren't initialized or no camera index was saved.
        if (null == RTSharedPref.getIns()) {
            return -1;
        }
        return RTSharedPref.getIns().getInt("KEY_CAMERA_INDEX", -1);
    }

    public void saveCameraId(int cameraId) {
        if (null != RTSharedPref.getIns()) {
            RTSharedPref.getIns().putInt("KEY_CAMERA_INDEX", cameraId);
        } else {
            GenseeLog.w(TAG, " saveCameraId RTSharedPref.getIns() is null");
        }
    }

    public void forceKeyFrame() {
        // Only acts when a local view is set.
        if (mLocalVideoView != null) {
            mLocalVideoView.forceKeyFrame();
        }
    }
}
