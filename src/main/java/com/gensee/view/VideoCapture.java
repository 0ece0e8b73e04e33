/*
 * Base for camera capture that keeps camera callbacks apart from sending. A subclass opens the
 * camera and pushes each frame through addData into a one-frame slot, and one send thread takes
 * the newest frame and passes it with videoParam to the video core. startPreview and stopPreview
 * set the running flags and call the subclass's open and release hooks. startSendThread and
 * releaseSendThread start and stop the sender, and a stopped sender leaves the next time it wakes.
 * Fields are shared with subclasses and same-package callers, and the send state is guarded by
 * sendLock.
 */
package com.gensee.view;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.gensee.utils.GenseeLog;
import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.videoparam.VideoParam;

/**
 * 摄像头采集基类：子类打开相机并把帧交给 addData，发送线程取最新一帧交给视频内核
 */
public abstract class VideoCapture {
    private static final String TAG = "VideoCapture";

    public interface CaptureCallBack {
        SurfaceTexture getSurfaceTexTure();

        Context getContext();

        void onPreviewSize(int width, int height);
    }

    public interface OnCameraInfoListener {
        void onCameraOpen(boolean isOpen);

        void onManualFocus(boolean isFocused);
    }

    public interface OnCameraPermissionListener {
        void onCameraPermission();
    }

    /**
     * LocalTextureVideoView sets this before calling startPreview.
     */
    protected int cameraIndex = 0;
    protected final Object cameraLock = new Object();
    protected IVideoCoreInterface iVideoCoreInterface;
    protected CaptureCallBack captureCallBack;
    protected int mWidth;
    protected int mHeight;
    protected int orientation = 1;
    /**
     * The 320x240 default at 15 fps applies until an owner assigns its own object. sendLoop writes
     * each frame's size into whichever object is set, so an owner's object is changed too.
     */
    protected VideoParam videoParam = new VideoParam(320, 240, 15, 0);
    protected boolean mPreviewRunning = false;
    /**
     * The request flag is set by startPreview; stopPreview clears both flags before releasing the
     * camera.
     */
    protected boolean mBeginPreviewRunning = false;
    protected OnCameraInfoListener onCameraInfoListener;
    protected OnCameraPermissionListener onCameraPermissionListener;

    /**
     * sendLock guards sendThread, frame, frameWidth and frameHeight. frame holds at most one
     * pending frame.
     */
    private final Object sendLock = new Object();
    private Thread sendThread;
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;

    public void startPreview() {
        mBeginPreviewRunning = true;
        doCameraOpen();
    }

    public void stopPreview() {
        mBeginPreviewRunning = false;
        mPreviewRunning = false;
        releaseCamera();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void release() {
        stopPreview();
    }

    // 相机输出横向尺寸
    protected void resetPreviewWH() {
        // The long side becomes the width, so 240x320 and 320x240 both give 320x240.
        mWidth = Math.max(videoParam.width, videoParam.height);
        mHeight = Math.min(videoParam.width, videoParam.height);
    }

    protected void notifyPreviewSize() {
        if (null != captureCallBack) {
            captureCallBack.onPreviewSize(mWidth, mHeight);
        }
    }

    // 只保留最新一帧
    protected void addData(byte[] data, int width, int height) {
        // A frame not yet taken is overwritten, so a slow core gets the latest picture and older
        // frames are dropped instead of queued.
        synchronized (sendLock) {
            // The array is kept by reference and not copied, so its contents must not change while
            // it may still be sent.
            frame = data;
            frameWidth = width;
            frameHeight = height;
            sendLock.notifyAll();
        }
    }

    protected void startSendThread() {
        synchronized (sendLock) {
            // Does nothing while a sender is registered.
            if (null != sendThread) {
                return;
            }
            // A frame left from before the start is discarded.
            frame = null;
            sendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendLoop();
                }
            }, "VideoSendThread");
            sendThread.start();
        }
    }

    protected void releaseSendThread() {
        Thread t;
        synchronized (sendLock) {
            t = sendThread;
            // Clearing sendThread is the stop signal, and notifyAll wakes a sender that is waiting
            // for frames so it sees the signal and returns.
            sendThread = null;
            frame = null;
            sendLock.notifyAll();
        }
        // A join from the send thread itself would never finish, so that case returns without
        // waiting.
        if (null != t && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                GenseeLog.w(TAG, "releaseSendThread interrupted");
            }
        }
    }

    private void sendLoop() {
        // The thread compares itself with sendThread, so a replaced or cleared sender stops even
        // if a newer one has started.
        Thread self = Thread.currentThread();
        while (true) {
            byte[] data;
            int width, height;
            synchronized (sendLock) {
                try {
                    while (sendThread == self && null == frame) {
                        sendLock.wait();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                if (sendThread != self) {
                    return;
                }
                data = frame;
                width = frameWidth;
                height = frameHeight;
                // Emptying the slot means each frame is sent at most once.
                frame = null;
            }
            // Core and parameters are read without the lock for each frame, and a null core skips
            // the frame. Sending runs outside sendLock, so addData is not held up by a slow send.
            IVideoCoreInterface core = iVideoCoreInterface;
            VideoParam p = videoParam;
            if (null != core && null != p) {
                // Size, format and bit depth are rewritten for each frame, so they follow the
                // latest camera frame.
                p.width = width;
                p.height = height;
                p.fmt = VideoParam.FMT_YV12;
                p.bitCount = 12;
                core.sendVideoData(data, p);
            }
        }
    }

    public abstract void doCameraSwitch();

    protected abstract boolean doCameraOpen();

    public abstract boolean releaseCamera();

    protected abstract void caculateRotate();

    public abstract void switchFlashOnOrOff(boolean bOpen);

    public abstract boolean isSupportFlashOnOrOff();

    public abstract void focusOnTouch(double x, double y, int focusWidth, int focusHeight, int viewWidth, int viewHeight);

    public abstract boolean isSupportFocusAuto();
}
