/*
 * Local camera preview on a TextureView that also drives capture. open creates or reuses one
 * VideoCamera2Capture, wires it to the core, listeners and parameters, and starts the preview.
 * close stops the preview but keeps the object, while release drops it so the next open starts
 * fresh. The capture asks for the surface texture and reports the preview size, and onPreviewSize
 * rescales the texture so the landscape camera image covers the view with the overflow cropped.
 * Public methods that touch capture are synchronized on the view.
 */
package com.gensee.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.gensee.utils.GenseeLog;
import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.videoparam.VideoParam;

/**
 * 本地摄像头预览：显示预览画面，并用 VideoCamera2Capture 采集、发送
 */
public class LocalTextureVideoView extends TextureView implements ILocalVideoView, VideoCapture.CaptureCallBack {
    private static final String TAG = "LocalTextureVideoView";
    VideoCamera2Capture capture;
    private IVideoCoreInterface videoCore;
    private int orientation;
    private VideoCapture.OnCameraInfoListener onCameraInfoListener;
    private VideoCapture.OnCameraPermissionListener onCameraPermissionListener;

    public LocalTextureVideoView(Context context) {
        this(context, null);
    }

    public LocalTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Orientation is set only here, from the configuration at construction: 2 in landscape,
        // otherwise 1.
        orientation = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
    }

    public void setOnCameraInfoListener(VideoCapture.OnCameraInfoListener l) {
        onCameraInfoListener = l;
    }

    public void setOnCameraPermissionListener(VideoCapture.OnCameraPermissionListener l) {
        onCameraPermissionListener = l;
    }

    public synchronized void switchCamera() {
        if (null != capture) {
            capture.doCameraSwitch();
        }
    }

    @Override
    public synchronized void open(VideoParam param, IVideoCoreInterface core) {
        GenseeLog.d(TAG, "open " + param);
        // The capture object is made once and reused across open and close; only release clears
        // it.
        if (null == capture) {
            capture = new VideoCamera2Capture();
            capture.captureCallBack = this;
        }
        videoCore = core;
        capture.iVideoCoreInterface = core;
        // Listeners are copied when open runs, so a listener set after open reaches the capture
        // only on the next open.
        capture.onCameraInfoListener = onCameraInfoListener;
        capture.onCameraPermissionListener = onCameraPermissionListener;
        capture.videoParam = param;
        // 优先使用上次切换后保存的摄像头
        int saved = null == core ? -1 : core.getCameraId();
        // A camera id of 0 or more saved in the core wins; otherwise the parameter's index is
        // used, with negatives raised to 0. Example: a saved -1 and cameraIndex -1 open camera 0.
        capture.cameraIndex = saved >= 0 ? saved : Math.max(param.cameraIndex, 0);
        capture.setOrientation(orientation);
        // Core, listeners, parameters, camera index and orientation are all assigned before
        // startPreview opens the camera.
        capture.startPreview();
    }

    @Override
    public synchronized void close() {
        GenseeLog.d(TAG, "close");
        if (null != capture) {
            capture.stopPreview();
        }
    }

    @Override
    public synchronized void setVideoCore(IVideoCoreInterface core) {
        // The send thread reads this field for each frame, so the next frame sent after this call
        // goes to the new core.
        videoCore = core;
        if (null != capture) {
            capture.iVideoCoreInterface = core;
        }
    }

    @Override
    public synchronized void release() {
        if (null != capture) {
            capture.release();
            capture = null;
        }
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public void forceKeyFrame() {
        // 发送的是原始帧，由内核编码，这里无需处理
        GenseeLog.d(TAG, "forceKeyFrame core = " + videoCore);
    }

    @Override
    public SurfaceTexture getSurfaceTexTure() {
        // Gives the capture the surface this view shows the preview in; TextureView returns null
        // until its surface is available.
        return getSurfaceTexture();
    }

    @Override
    public void onPreviewSize(final int width, final int height) {
        // Posted so the view size is read and setTransform runs on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                int vw = getWidth(), vh = getHeight();
                // Skipped before layout or for an empty preview size, either of which would divide
                // by zero below.
                if (vw == 0 || vh == 0 || width == 0 || height == 0) {
                    return;
                }
                // 按比例铺满（居中裁剪）
                boolean portrait = orientation != 2 && orientation != 12;
                float pw = portrait ? height : width, ph = portrait ? width : height;
                // Taking the larger ratio makes the image cover the whole view, and the excess is
                // cropped.
                float s = Math.max(vw / pw, vh / ph);
                Matrix m = new Matrix();
                // TextureView already stretches its content to the view, so these factors undo
                // that stretch and apply s about the center. Example: a 1080x1920 view with a
                // 640x480 portrait preview gives pw 480, ph 640, s = max(2.25, 3) = 3, and scales
                // 1.333 by 1, cropping the sides.
                m.setScale(pw * s / vw, ph * s / vh, vw / 2f, vh / 2f);
                setTransform(m);
            }
        });
    }
}
