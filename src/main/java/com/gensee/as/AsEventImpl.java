/*
 * Receives screen-sharing events from the routine layer, records whether any sharing is active and
 * whether the local user is the sharer, and forwards the events to an optional IAsCallBack. For
 * local sharing it creates an AsSendImpl on first need, registers itself as that sender's
 * OnAsServiceListener, and relays begin and push-mode events to it. Dialog and rotation events
 * from the sender are passed on to a second listener set through setOnAsServiceListener. Outgoing
 * frames are either cached for onAsCapture to return or pushed through the routine while a nonzero
 * sink handle is held. Received frames reporting no size are passed on with the last valid size.
 */
package com.gensee.as;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;

import com.gensee.callback.IAsCallBack;
import com.gensee.room.AbsModule;
import com.gensee.room.RTRoom;
import com.gensee.routine.IRTEvent;
import com.gensee.taskret.OnTaskRet;
import com.gensee.utils.GenseeLog;
import com.gensee.utils.RTLog;

@SuppressWarnings("JniMissingFunction")
public class AsEventImpl extends AbsModule implements IRTEvent.IAsEvent, OnAsServiceListener {
    private static final String TAG = AsEventImpl.class.getSimpleName();

    private IAsCallBack asCallBack;
    private AsDataInfo sendDataInfo;//当前发送的数据的缓存对象
    private AsSendImpl mAsSendImpl;
    /**
     * Set by onAsBegin when that call is not skipped, and cleared only by onAsEnd.
     */
    private boolean isAsPlaying = false;

    /**
     * True only when the owner id of the last accepted onAsBegin equals the room's user id;
     * cleared by onAsEnd and by asEnd.
     */
    private boolean isSelfAsPlaying = false;

    /**
     * The logo bitmap and its margins are kept here so asBegin can apply them to a sender created
     * after setVideoDataPng was called.
     */
    private Bitmap mBitmapVideoPng;
    private int nVideoPngMarginTop;
    private int nVideoPngMarginRight;

    public void setAsCallBack(IAsCallBack asCallBack) {
        this.asCallBack = asCallBack;
    }

    @Override
    public void onAsJoinConfirm(boolean bRet) {
        RTLog.i(TAG, "onAsJoinConfirm bRet " + bRet);
        if (null != asCallBack) {
            asCallBack.onAsJoinConfirm(bRet);
        }
        // Restarts projection after a join confirm, but only when a sender exists and the local
        // user is the sharer.
        onAsRePublish();
    }

    @Override
    public void onAsBegin(long userId) {

        RTLog.i(TAG, "onAsBegin owner " + userId);
        // Returning early leaves both flags unchanged instead of recomputing them from an owner id
        // of -1.
        if (isSelfAsPlaying && userId == -1) {//本端上一次是共享的，本次进入没有收到userid
            return;
        }

        isSelfAsPlaying = userId == RTRoom.getIns().getUserId();

        isAsPlaying = true;

        if (null != asCallBack) {
            asCallBack.onAsBegin(userId);
        }

        // Only the local sharer's sender hears about the begin.
        if (null != mAsSendImpl && isSelfAsPlaying) {
            mAsSendImpl.onAsBegin();
        }
    }

    @Override
    public void onAsEnd() {
        RTLog.i(TAG, "onAsEnd ");
        isSelfAsPlaying = false;
        isAsPlaying = false;
        if (null != asCallBack) {
            asCallBack.onAsEnd();
        }
    }

    @Override
    public void onAsData(byte[] asDataBuffer, int width, int height) {
        // A frame of 1280x720 followed by one reporting 0x0 passes the second on as 1280x720;
        // before any valid size, 0x0 is passed.
        if (width > 0 && height > 0) {
            nWidth = width;
            nHeight = height;
        }

        if(asCallBack!=null){
            asCallBack.onAsData(asDataBuffer,nWidth,nHeight);
        }
    }

    /**
     * Returns the frame cached by sendAsData, or null if sendAsData has not been called yet.
     */
    public AsDataInfo onAsCapture() {
        GenseeLog.d(TAG, "onAsCapture ");
        return sendDataInfo;
    }

    public boolean sendAsData(byte[] rgb16, int width, int height) {
        GenseeLog.d(TAG, "sendAsData ");
        // The first call allocates the cache; later calls pass the new frame to update on the
        // existing object. The method always returns true.
        if (sendDataInfo == null) {
            sendDataInfo = new AsDataInfo(width, height, rgb16, 0);
        } else {
            sendDataInfo.update(width, height, rgb16, 0);
        }
        return true;
    }

    @Override
    protected String onGetLogTag() {
        return TAG;
    }

    @Override
    public boolean isAsPlaying() {
        return isAsPlaying;
    }

    @Override
    public boolean isSelfAsPlaying() {
        return isSelfAsPlaying;
    }

    /**
     * Nonzero only between onAsPushModeBegin and either onAsPushModeEnd or onRoomReconnecting;
     * pushAsData sends only while it is nonzero.
     */
    private long asSinkHandle;

    @Override
    public void onAsPushModeBegin(long handle) {
        GenseeLog.d(TAG, "onAsPushModeBegin asSinkHandle = " + handle);
        asSinkHandle = handle;
        if (null != mAsSendImpl) {
            mAsSendImpl.onAsPushModeBegin();
        }
    }

    @Override
    public void onAsPushModeEnd(long handle) {
        GenseeLog.d(TAG, "onAsPushModeEnd asSinkHandle = " + handle);
        asSinkHandle = 0;
        if (null != mAsSendImpl) {
            mAsSendImpl.onAsPushModeEnd();
        }
    }

    @Override
    public void onAsPushModeForceKey(long handle) {
        GenseeLog.d(TAG, "onAsPushModeForceKey asSinkHandle = " + handle);
    }

    /**
     * Returns false without sending when no sink handle is held; otherwise it forwards the frame
     * and returns true at once, and the task result goes to asTaskRet. Note that nLen is passed to
     * the routine after height.
     */
    public boolean pushAsData(byte[] data, int nLen, int fmt, int width,
                              int height, OnTaskRet asTaskRet) {
        if (asSinkHandle != 0) {
            RTRoom.getIns().getRoutine().asPushModeData(data, fmt, width, height, nLen, asSinkHandle, asTaskRet);
            return true;
        }
        return false;
    }

    /**
     * The sender is registered with this object as its listener, so its service events come back
     * through showAsStopConfirmDialog and onAsRotationChanged. A stored logo is applied only if it
     * is set and not recycled.
     */
    public void asBegin(Activity activity) {
        if (null == mAsSendImpl) {
            mAsSendImpl = new AsSendImpl();
            mAsSendImpl.setOnAsServiceListener(this);
        }
        if (null != mBitmapVideoPng && !mBitmapVideoPng.isRecycled()) {
            mAsSendImpl.setVideoDataPng(mBitmapVideoPng, nVideoPngMarginTop, nVideoPngMarginRight);
        }
        mAsSendImpl.startAsProjection(activity);
    }

    /**
     * When the local user is the sharer, local projection is stopped and the flag is cleared at
     * once. Otherwise the routine is asked to end the current sharing, with no task callback.
     */
    public void asEnd() {
        if (isSelfAsPlaying) {
            if (null != mAsSendImpl) {
                mAsSendImpl.stopAsProjection();
            }
            isSelfAsPlaying = false;
        } else {
            RTRoom.getIns().getRoutine().asEnd(null);
        }
    }

    public void asEndConfirm() {
        if (null != mAsSendImpl) {
            mAsSendImpl.stopAsConfirm();
        }
    }

    public void asAddFloatWindowView(View floatWindowLayout, android.view.WindowManager.LayoutParams wLayoutParams) {
        if (null == mAsSendImpl) {
            mAsSendImpl = new AsSendImpl();
            mAsSendImpl.setOnAsServiceListener(this);
        }
        mAsSendImpl.asAddFloatWindowView(floatWindowLayout, wLayoutParams);
    }

    /**
     * After this, the next asBegin, asAddFloatWindowView or setAsHardEncode creates a fresh
     * sender, and that sender has no logo unless setVideoDataPng is called again.
     */
    public void asDestroy() {
        if (null != mAsSendImpl) {
            mAsSendImpl.destroyAsProjection();
        }
        mBitmapVideoPng = null;
        mAsSendImpl = null;
    }

    /**
     * Stored even when there is no sender yet, so that asBegin can apply it later.
     */
    public void setVideoDataPng(Bitmap mBitmap, int desVideoLogoMarginTop, int desVideoLogoMarginRight) {

        mBitmapVideoPng = mBitmap;
        nVideoPngMarginTop = desVideoLogoMarginTop;
        nVideoPngMarginRight = desVideoLogoMarginRight;
        if (null != mAsSendImpl) {
            mAsSendImpl.setVideoDataPng(mBitmap, desVideoLogoMarginTop, desVideoLogoMarginRight);
        }
    }

    public void setAsHardEncode(boolean bAsHardEncode) {

        if (null == mAsSendImpl) {
            mAsSendImpl = new AsSendImpl();
            mAsSendImpl.setOnAsServiceListener(this);
        }
        mAsSendImpl.setAsHardEncode(bAsHardEncode);
    }

    /**
     * Clearing the handle makes pushAsData return false while the room reconnects, and the sender
     * is told that push mode ended.
     */
    public void onRoomReconnecting() {

        asSinkHandle = 0;
        GenseeLog.d(TAG, "onRoomReconnecting asSinkHandle = " + asSinkHandle);
        if (null != mAsSendImpl) {
            mAsSendImpl.onAsPushModeEnd();
        }
    }

    public void onAsRePublish() {
        if (null != mAsSendImpl && isSelfAsPlaying) {
            // Passes no activity, unlike asBegin.
            mAsSendImpl.startAsProjection(null);
        }
    }

    /**
     * Outer listener for the events this object receives as the sender's listener.
     */
    private OnAsServiceListener mOnAsServiceListener;

    public void setOnAsServiceListener(OnAsServiceListener onAsServiceListener) {
        mOnAsServiceListener = onAsServiceListener;
    }

    @Override
    public void showAsStopConfirmDialog(Context serviceContext) {
        if (null != mOnAsServiceListener) {
            mOnAsServiceListener.showAsStopConfirmDialog(serviceContext);
        }
    }

    @Override
    public void onAsRotationChanged(int orientation) {
        if (null != mOnAsServiceListener) {
            mOnAsServiceListener.onAsRotationChanged(orientation);
        }
    }

    private int nWidth;
    private int nHeight;

    /**
     * Sharing is ended on leave only when the local user is the sharer.
     */
    public void leave() {
        if (isSelfAsPlaying) {
            asEnd();
        }
    }
}
