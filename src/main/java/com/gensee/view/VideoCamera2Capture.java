/*
 * Captures camera frames through the camera2 API, turns each one into a planar byte array of Y,
 * then V, then U, and hands it to the base capture class, while also handling camera switching,
 * flash, touch focus and rotation. Public calls such as doCameraOpen, releaseCamera and
 * doCameraSwitch only post messages to a dedicated view thread, so open, release and switch run
 * one at a time in queue order. Device, session, capture and image callbacks arrive on a second
 * background thread, and cameraLock guards the device, session, request builder and image reader
 * across both threads. Two semaphores pair each openCamera call with its device callbacks, so a
 * release waits for an open that is still in progress.
 */
package com.gensee.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.gensee.utils.GenseeLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Camera2-based capture source; the image reader acts as the marker of a live capture, since
 * callbacks that find it null or replaced drop their work.
 */
@TargetApi(21)
public class VideoCamera2Capture extends VideoCapture {
    private static final String TAG = "VideoCamera2Capture";
    /**
     * Obtained from the capture callback's context on each open and reused by the switch path to
     * count camera ids.
     */
    private CameraManager cameraManager;
    private CameraCaptureSession mCaptureSession;
    private CameraDevice mCameraDevice;
    private SurfaceTexture mSurfaceTexture;
    private ImageReader mImageReader;
    /**
     * Preview request template built in onOpened; flash, focus and frame-rate settings are written
     * into it and reach the camera only when a new repeating request is built from it.
     */
    private CaptureRequest.Builder mPreviewBuilder;

    /**
     * Its looper receives the device, session, capture and image callbacks, so frame conversion
     * runs here rather than on the caller's or the view thread.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Runs open, release and switch one message at a time, so these never overlap each other.
     */
    private HandlerThread mViewThread;
    protected Handler mViewHandler;
    /**
     * Message ids handled by mViewHandler; they only need to be distinct within this handler.
     */
    private static final int CAMERA2_DO_SWITCH_CAMERA = 10000000;
    private static final int CAMERA2_RELEASE_CAMERA = 10000001;
    private static final int CAMERA2_OPEN_CAMERA = 10000002;
    /**
     * Held from the openCamera call until the device reports opened, disconnected or error, so
     * _releaseCamera, which acquires it too, blocks while an open is pending.
     */
    private Semaphore mCameraOpenLock = new Semaphore(1);
    /**
     * Acquired before each openCamera and released only in onClosed, so a new open waits until the
     * previous device has finished closing.
     */
    private Semaphore mCameraCloseLock = new Semaphore(1);
    /**
     * Characteristics of the camera last opened; rotation, fps, focus and flash queries read it,
     * and release does not clear it.
     */
    protected CameraCharacteristics characteristics;
    /**
     * Sensor active area used as the focus crop region when the request has none; a one-by-one
     * placeholder until the first open reads the real value.
     */
    private Rect mActiveArraySize = new Rect(0, 0, 1, 1);
    /**
     * True from the openCamera call until a device callback or a failure clears it; it blocks a
     * second open and tells the disconnect and error callbacks whether the open semaphore is still
     * held.
     */
    private boolean isCameraOpening = false;

    /**
     * Both looper threads are started at construction, so messages and callbacks have somewhere to
     * run before any open.
     */
    public VideoCamera2Capture() {
        startViewThread();
        startBackgroundThread();
    }

    /**
     * Creates the view thread and its handler once; a call while the thread exists does nothing.
     */
    private void startViewThread() {
        if (null == mViewThread) {
            mViewThread = new HandlerThread("Camera2ViewThread");
            mViewThread.start();
            mViewHandler = new Handler(mViewThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case CAMERA2_DO_SWITCH_CAMERA:
                            _doSwitchCamera();
                            break;

                        case CAMERA2_RELEASE_CAMERA:
                            _releaseCamera();
                            break;

                        case CAMERA2_OPEN_CAMERA:
                            // The camera index travels in msg.obj; a message without an Integer
                            // there is ignored.
                            if (null != msg.obj && msg.obj instanceof Integer) {
                                _doCameraOpen(((Integer) msg.obj).intValue());
                            }
                            break;
                    }
                }
            };
        }
    }

    /**
     * Quits after already due messages are handled and waits for the thread to end; the fields are
     * cleared only if the join is not interrupted, and public calls that then find a null handler
     * post nothing.
     */
    private void stopViewThread() {
        if (null != mViewThread) {
            mViewThread.quitSafely();
            try {
                mViewThread.join();
                mViewThread = null;
                mViewHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the callback thread once; openCamera, createCaptureSession, setRepeatingRequest and
     * the image reader listener all pass its handler.
     */
    private void startBackgroundThread() {
        if (null == mBackgroundThread) {
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }

    /**
     * Same shutdown order as the view thread: quitSafely, join, then drop the handler.
     */
    private void stopBackgroundThread() {
        if (null != mBackgroundThread) {
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the view thread: closes the current camera and opens the next id in order, wrapping
     * around. With three ids and cameraIndex 2, (2 + 1) % 3 gives 0. The new index goes to
     * saveCameraId once the open has been started, not once it succeeds.
     */
    private void _doSwitchCamera() {
        if (!mBeginPreviewRunning) {
            GenseeLog.w(TAG, "this divice didn't open camera");
            return;
        }

        if (!checkCameraPermission()) {
            GenseeLog.w(TAG, "_doSwitchCamera checkCameraPermission fail");
            return;
        }
        // num stays 0 if the id list cannot be read, which then falls into the fewer-than-two case
        // and nothing is switched.
        int num = 0;
        try {
            String[] ids = cameraManager.getCameraIdList();
            num = ids.length;
        } catch (CameraAccessException e) {
            GenseeLog.e(TAG, "do camera switch ids length failure");
        }
        if (num < 2) {
            GenseeLog.w(TAG, "this divice can't switch camera");
            return;
        }
        GenseeLog.d(TAG, "cameraIdList size = " + num);
        // Release comes first because _doCameraOpen returns at once while a device is still held.
        _releaseCamera();
        cameraIndex = (cameraIndex + 1) % num;
        _doCameraOpen(cameraIndex);
        if(null != iVideoCoreInterface) {
            iVideoCoreInterface.saveCameraId(cameraIndex);
        }
    }

    /**
     * Stops the send thread and closes session, device and reader under cameraLock, then clears
     * them; nulling mImageReader is what makes late onOpened and onImageAvailable calls drop out.
     * Acquiring the open semaphore makes this wait until a pending open has reached a device
     * callback.
     */
    private void _releaseCamera() {
        try {
            synchronized (cameraLock) {
                mCameraOpenLock.acquire();
                releaseSendThread();
                if (null != mCaptureSession) {
                    mCaptureSession.close();
                }
                if (mCameraDevice != null) {
                    GenseeLog.d(TAG, "videocapture releaseCamera camera not null");
                    mCameraDevice.close();
                } else {
                    GenseeLog.d(TAG, "videocapture releaseCamera camera null");
                }

                if (null != mImageReader) {
                    mImageReader.close();
                }
                mCaptureSession = null;
                mCameraDevice = null;
                mImageReader = null;
            }
        } catch (InterruptedException e1) {
            return;
        } finally {
            mCameraOpenLock.release();
        }
    }

    /**
     * Runs on the view thread and starts an asynchronous open: picks a preview size, builds the
     * YUV image reader, then calls openCamera; the session is built later in
     * deviceStateCallback.onOpened. Both semaphores are taken here and handed on to the device
     * callbacks, or returned at once if any step throws.
     */
    @SuppressLint("MissingPermission")
    private void _doCameraOpen(int cameraIndex) {
        // Returns when an open is pending or a device is held, so repeated open messages start
        // only one camera.
        if (isCameraOpening || null != mCameraDevice) {
            GenseeLog.d(TAG, "_doCameraOpen cameradevice have opened");
            return;
        }
        // Rotation and the preview texture both come from the capture callback; without it the
        // open is skipped.
        if(null != captureCallBack) {
            caculateRotate();
            mSurfaceTexture = captureCallBack.getSurfaceTexTure();
        }else{
            return;
        }

        // Missing permission ends the open before any semaphore is taken; checkCameraPermission
        // also notifies the permission listener.
        if (!checkCameraPermission()) {
            return;
        }

        try {
            GenseeLog.d(TAG, "_doCameraOpen begin open");
            mCameraOpenLock.acquire();
            GenseeLog.d(TAG, "_doCameraOpen get Semaphore cameraopenlock success");
            mCameraCloseLock.acquire();
            GenseeLog.d(TAG, "_doCameraOpen get Semaphore cameracloselock success");
            cameraManager = (CameraManager) captureCallBack.getContext().getSystemService(Context.CAMERA_SERVICE);
            // Camera ids are looked up as the decimal string of the index, so index 1 opens id
            // "1".
            characteristics = cameraManager.getCameraCharacteristics(cameraIndex + "");
            // Levels other than FULL and LEVEL_3 are only logged; the open goes on.
            int hardwarelevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (hardwarelevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                    && hardwarelevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                GenseeLog.w(TAG, "camera2 feature not support hardwarelevel = " + hardwarelevel);
            }
            mActiveArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
            // resetPreviewWH sets the requested mWidth and mHeight, which are then replaced by the
            // closest supported output size.
            resetPreviewWH();
            Size suiteSize = getOptimalPreviewSize(Arrays.asList(sizes), mWidth, mHeight);
            GenseeLog.d(TAG, "getOptimalPreviewSize suiteSize widht = " + suiteSize.getWidth()
                    + " height = " + suiteSize.getHeight());
            mWidth = suiteSize.getWidth();
            mHeight = suiteSize.getHeight();
            // The reader matches the chosen size and holds at most two images, so each frame must
            // be closed before a third can be acquired.
            mImageReader = ImageReader.newInstance(mWidth, mHeight, ImageFormat.YUV_420_888, 2);
            mImageReader.setOnImageAvailableListener(onImageAvailableListener, mBackgroundHandler);
            if(null != mSurfaceTexture) {
                // The texture buffer gets the same size, so the preview surface and the reader
                // receive frames of equal dimensions.
                mSurfaceTexture.setDefaultBufferSize(suiteSize.getWidth(), suiteSize.getHeight());
            }
            notifyPreviewSize();
            GenseeLog.d(TAG, "Get Suite Preview fbv width = " + suiteSize.getWidth() + " height = " + suiteSize.getHeight());
            GenseeLog.d(TAG, "openCamera cameraIndex = " + cameraIndex);
            // Set just before openCamera so a throw on any earlier step leaves it false.
            isCameraOpening = true;
            cameraManager.openCamera(cameraIndex + "", deviceStateCallback, mBackgroundHandler);
        } catch (Exception e) {
            isCameraOpening = false;
            mCameraOpenLock.release();
            mCameraCloseLock.release();
            e.printStackTrace();
            GenseeLog.e(TAG, "doCameraOpen exception message = " + e.getMessage());
        }
    }

    /**
     * Callbacks arrive on the background thread and each one clears isCameraOpening; onOpened
     * always returns the open semaphore, disconnect and error only while the open is still
     * pending.
     */
    private CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            GenseeLog.d(TAG, "onOpened camera = " + camera);
            // Released before taking cameraLock: _releaseCamera waits for this semaphore while
            // holding cameraLock, so taking the lock first would leave both threads waiting on
            // each other.
            mCameraOpenLock.release();
            synchronized (cameraLock) {
                mCameraDevice = camera;
                // A null reader means _releaseCamera ran while the open was pending, so the new
                // device is closed at once instead of being used.
                if (null == mImageReader) {
                    GenseeLog.d(TAG, "onOpened mImageReader have release");
                    mCameraDevice.close();
                    mCameraDevice = null;
                    return;
                }
                try {
                    // The preview texture surface, when present, and the reader surface are
                    // targets of one request, so each frame feeds the screen and the YUV path
                    // together.
                    mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    List<Surface> surfaces = new ArrayList<>();
                    if (null != mSurfaceTexture) {
                        Surface mSurface = new Surface(mSurfaceTexture);
                        mPreviewBuilder.addTarget(mSurface);
                        surfaces.add(mSurface);
                    } else {
                        GenseeLog.w(TAG, "mSurfaceTexture is null");
                    }
                    if (null != mImageReader) {
                        mPreviewBuilder.addTarget(mImageReader.getSurface());
                        surfaces.add(mImageReader.getSurface());
                    } else {
                        GenseeLog.e(TAG, "mImageReader is null");
                    }
                    // The session is only requested here; the repeating request starts in
                    // sessionStateCallback.onConfigured.
                    mCameraDevice.createCaptureSession(surfaces, sessionStateCallback, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    GenseeLog.e(TAG, "createCaptureRequest previewBuilder CameraAccessException");
                }
            }
            // The listener is told true once this callback gets past the null-reader check, before
            // the session is configured; onConfigureFailed reports false later.
            if (null != onCameraInfoListener) {
                onCameraInfoListener.onCameraOpen(true);
            }
            isCameraOpening = false;
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // 打开中断开时归还打开锁；关闭锁由 onClosed 归还
            if (isCameraOpening) {
                mCameraOpenLock.release();
            }
            GenseeLog.d(TAG, "onDisconnected camera = " + camera);
            // Closing the device leads to onClosed, which returns the close semaphore.
            camera.close();
            mCameraDevice = null;
            isCameraOpening = false;
        }

        @Override
        public void onClosed(CameraDevice camera) {
            super.onClosed(camera);
            // The only place the close semaphore taken in _doCameraOpen is returned, so the next
            // open cannot start until the previous device reports closed.
            mCameraCloseLock.release();
            GenseeLog.d(TAG, "onClosed camera = " + camera);
            isCameraOpening = false;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // The open semaphore is still held only while the open is pending; after onOpened it
            // was already released, so it is given back just in that case.
            if (isCameraOpening) {
                mCameraOpenLock.release();
            }
            GenseeLog.w(TAG, "onError camera = " + camera + " error = " + error);
            camera.close();
            mCameraDevice = null;
            isCameraOpening = false;
            // Errors report a failed open to the listener, unlike onDisconnected, which reports
            // nothing.
            if (null != onCameraInfoListener) {
                onCameraInfoListener.onCameraOpen(false);
            }
        }
    };

    /**
     * A configured session starts streaming; a failed one tears the camera down and reports false.
     */
    private CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            synchronized (cameraLock) {
                // A null device means the camera was released or closed during configuration, so
                // the session is not used.
                if (null == mCameraDevice) {
                    return;
                }
                GenseeLog.d(TAG, "onConfigured session = " + session.toString());
                mCaptureSession = session;
                toStartPreview();
                try {
                    // The frame-rate range and, when the camera lists it, continuous-video
                    // autofocus are written into the builder before the first repeating request,
                    // so they apply from the first frame.
                    Range<Integer>[] fpss = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    Range<Integer> suiteFps = getSuitableFps(fpss);
                    if (null != suiteFps) {
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, suiteFps);
                    } else {
                        GenseeLog.e(TAG, " Get SuiteFps Error!");
                    }
                    int[] afs = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    for (int af : afs) {
                        if (af == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        }
                    }
                    // From here frames flow into both surfaces; rotation is recalculated and the
                    // send thread started only after the repeating request was accepted.
                    mCaptureSession.setRepeatingRequest(mPreviewBuilder.build(), sessionCaptureCallback, mBackgroundHandler);
                    mPreviewRunning = true;
                    caculateRotate();
                    startSendThread();
                } catch (CameraAccessException e) {
                    GenseeLog.e(TAG, "setRepeatingRequest cameraAccessException");
                    mPreviewRunning = false;
                    _releaseCamera();
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // Failure releases device and reader, so a later open message finds no device held and
            // can start afresh.
            GenseeLog.w(TAG, "onConfigureFailed session = " + session.toString());
            _releaseCamera();
            if (null != onCameraInfoListener) {
                onCameraInfoListener.onCameraOpen(false);
            }
        }
    };

    /**
     * Hook called from onConfigured under cameraLock, after the session is stored and before the
     * repeating request is set; empty here.
     */
    protected void toStartPreview() {

    }


    /**
     * Passed with the first repeating request; both overrides only call the base class, so it adds
     * no handling of its own.
     */
    private CameraCaptureSession.CaptureCallback sessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
        }
    };

    /**
     * Passed only with the touch-focus request; once focus locks it reissues the request with a
     * null callback, so it stops running after that result.
     */
    private CameraCaptureSession.CaptureCallback mAfCaptureCallback
            = new CameraCaptureSession.CaptureCallback() {

        // Runs for partial and total results alike; either locked state, focused or not, ends the
        // touch focus, while other states leave the trigger request repeating.
        private void process(CaptureResult result) {
            if(null == mCameraDevice || null == mCaptureSession || null == mPreviewBuilder) {
                return;
            }
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (null == afState) {
                return;
            }
            GenseeLog.d(TAG, "mAfCaptureCallback afState = " + afState);
            if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                    || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                // 对焦已锁定：切回自动对焦模式并取消对焦触发
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                try {
                    if (null != onCameraInfoListener) {
                        onCameraInfoListener.onManualFocus(afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
                    }
                    // Without rebuilding the repeating request the builder change would not reach
                    // the camera and the START trigger would keep repeating.
                    mCaptureSession.setRepeatingRequest(mPreviewBuilder.build(),
                            null, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    GenseeLog.e(TAG, "setRepeatingRequest failed, errMsg: " + e.getMessage());
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            process(result);
        }
    };

    private long nStartTime = Calendar.getInstance().getTimeInMillis();
    private int frameCount = 0;
    /**
     * Runs on the background thread for every frame: takes the image and its planes under
     * cameraLock, converts them without the lock, then hands the result on under the lock again.
     */
    private ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            int format = -1;
            Image.Plane[] planes = null;
            try {
                synchronized (cameraLock) {
                    // Frames from a reader that was released or replaced by a newer open are
                    // ignored.
                    if (null == mImageReader || reader != mImageReader) {
                        return;
                    }
                    image = reader.acquireNextImage();
                    format = image.getFormat();
                    planes = image.getPlanes();
                }
            } catch (Exception e) {
                GenseeLog.w(TAG, "onImageAvailable acquireNextImage exception = " + e.getMessage());
            }

            // A failed acquire leaves image null, and there is then nothing to close.
            if (null == image) {
                return;
            }

            try {
                if (format != ImageFormat.YUV_420_888) {
                    return;
                }
                // YUV_420_888 has three planes; any other count is treated as bad data.
                if (null == planes || planes.length != 3) {
                    GenseeLog.e(TAG, "imagereader format = " + format + " data process exception");
                    return;
                }

                ByteBuffer yByteBuffer = planes[0].getBuffer();
                ByteBuffer uByteBuffer = planes[1].getBuffer();
                ByteBuffer vByteBuffer = planes[2].getBuffer();
                int width = image.getWidth();
                int height = image.getHeight();
                byte[] yTempDatas = new byte[yByteBuffer.remaining()];
                yByteBuffer.get(yTempDatas);
                // 行跨度可能大于宽度（行尾填充），按行取出有效数据
                int yRowStride = planes[0].getRowStride();
                byte[] ydatas = new byte[width * height];
                for (int row = 0; row < height; row++) {
                    // Example: width 640 with row stride 704 copies bytes 0 to 639, then 704 to
                    // 1343, and so on, dropping 64 padding bytes per row.
                    System.arraycopy(yTempDatas, row * yRowStride, ydatas, row * width, width);
                }
                // Each chroma plane is a quarter of the luma size: 640 by 480 gives 307200 Y bytes
                // and 76800 each for U and V.
                int uvLength = ydatas.length / 4;
                //初始化uv数组长度
                byte[] udatas = new byte[uvLength];
                byte[] uTempDatas = new byte[uByteBuffer.remaining()];
                uByteBuffer.get(uTempDatas);
                int uPixelStride = planes[1].getPixelStride();
                int uRowStride = planes[1].getRowStride();
                // Index i splits into chroma row i / (width / 2) and column i % (width / 2), and
                // each sample is read at row * rowStride + column * pixelStride. For width 640, i
                // = 325 is row 1, column 5; with row stride 640 and pixel stride 2 that reads byte
                // 650, skipping the interleaved neighbour.
                for (int i = 0; i < udatas.length; i++) {
                    udatas[i] = uTempDatas[i / (width / 2) * uRowStride + i % (width / 2) * uPixelStride];
                }

                byte[] vdatas = new byte[uvLength];
                byte[] vTempDatas = new byte[vByteBuffer.remaining()];
                vByteBuffer.get(vTempDatas);
                int vPixelStride = planes[2].getPixelStride();
                int vRowStride = planes[2].getRowStride();
                // V uses the same mapping with the V plane's own strides.
                for (int j = 0; j < vdatas.length; j++) {
                    vdatas[j] = vTempDatas[j / (width / 2) * vRowStride + j % (width / 2) * vPixelStride];
                }

                int yLength = ydatas.length;
                int uLength = udatas.length;
                int vLength = vdatas.length;
                // Output layout is all Y, then all V, then all U.
                byte[] yuvData = new byte[ydatas.length + udatas.length + vdatas.length];
                System.arraycopy(ydatas, 0, yuvData, 0, yLength);
                System.arraycopy(vdatas, 0, yuvData, yLength, vLength);
                System.arraycopy(udatas, 0, yuvData, yLength + vLength, uLength);
                // Checked again because the reader may have been released while the frame was
                // converted without the lock.
                synchronized (cameraLock) {
                    if (null == mImageReader || reader != mImageReader) {
                        return;
                    }
                    // Frames whose size no longer matches the current mWidth and mHeight, such as
                    // one produced before a size change, are dropped; 640 by 480 must give 460800
                    // bytes.
                    if(yuvData.length == mWidth * mHeight * 3 / 2) {
                        processVideoData(yuvData, mWidth, mHeight);
                    }else{
                        GenseeLog.w(TAG, "imagereader data length exception");
                    }
                }
            } catch (Exception e) {
                GenseeLog.e(TAG, "onImageAvailable imiageFormaat = " + format + " data process exception");
            } finally {
                // Closing each acquired image returns its buffer to the reader, which holds only
                // two.
                image.close();
            }
        }
    };

    /**
     * Forwards the converted frame to the base class's addData; being protected, it can be
     * overridden.
     */
    protected void processVideoData(byte[] data, int width, int height) {
        addData(data, width, height);
    }


    /**
     * Recomputes rotation and re-announces the preview size only when the value changed while a
     * device is streaming; otherwise _doCameraOpen picks the new value up through caculateRotate
     * on the next open.
     */
    @Override
    public void setOrientation(int ortation) {
        GenseeLog.d(TAG, "setOrientation ortation = " + ortation);
        int old = this.orientation;
        super.setOrientation(ortation);
        if (old != orientation && mPreviewRunning && mCameraDevice != null) {
            caculateRotate();
            notifyPreviewSize();
        }
    }

    @Override
    public void doCameraSwitch() {
        if (null != mViewHandler) {
            // Drops any switch still queued before posting one, so several quick calls leave at
            // most one pending switch.
            mViewHandler.removeMessages(CAMERA2_DO_SWITCH_CAMERA);
            mViewHandler.sendEmptyMessage(CAMERA2_DO_SWITCH_CAMERA);
        }
    }

    /**
     * Queues an open of the current cameraIndex on the view thread and returns false at once; the
     * outcome is reported later through onCameraOpen.
     */
    @Override
    protected boolean doCameraOpen() {
        if (null != mViewHandler) {
            Message message = mViewHandler.obtainMessage();
            message.what = CAMERA2_OPEN_CAMERA;
            message.obj = Integer.valueOf(cameraIndex);
            mViewHandler.sendMessage(message);
        }
        return false;
    }

    /**
     * Queues the release on the view thread and returns true without waiting for it.
     */
    @Override
    public boolean releaseCamera() {
        if (null != mViewHandler) {
            mViewHandler.sendEmptyMessage(CAMERA2_RELEASE_CAMERA);
        }
        return true;
    }

    /**
     * Frame rate the chosen auto-exposure range must include.
     */
    private int nBaseFrate = 15;

    /**
     * Among ranges containing nBaseFrate it keeps the one with the lowest upper bound, breaking
     * ties by the lower bound nearest nBaseFrate. With [15,30], [7,15] and [15,15], [15,30] is
     * taken first, [7,15] replaces it for its lower upper bound, and [15,15] wins the tie since 0
     * is nearer than 8. When none contains it, the first listed range is returned; null only for a
     * null or empty list.
     */
    private Range<Integer> getSuitableFps(Range<Integer>[] fpss) {
        int fpsMin = 0;
        int fpsMax = 0;
        if (null != fpss && fpss.length > 0) {
            for (int i = 0; i < fpss.length; i++) {
                Range<Integer> fps = fpss[i];
                if (nBaseFrate >= fps.getLower() && nBaseFrate <= fps.getUpper()) {
                    if (fpsMin <= 0 || fpsMax <= 0) {
                        fpsMin = fps.getLower();
                        fpsMax = fps.getUpper();
                    } else {
                        if (fps.getUpper() > fpsMax) {
                            continue;
                        } else if (fps.getUpper() == fpsMax) {
                            if (Math.abs(fps.getLower() - nBaseFrate) < Math.abs(fpsMin - nBaseFrate)) {
                                fpsMin = fps.getLower();
                                fpsMax = fps.getUpper();
                            }
                        } else {
                            fpsMin = fps.getLower();
                            fpsMax = fps.getUpper();
                        }
                    }
                }
            }
        }

        if (fpsMin <= 0 || fpsMax <= 0) {
            GenseeLog.w(TAG, "camera suitable fps not found");
            if (null != fpss && fpss.length > 0) {
                return fpss[0];
            }
            return null;
        } else {
            GenseeLog.i(TAG, "camera fps fpsMin = " + fpsMin + " fpsMax = " + fpsMax);
            return new Range(fpsMin, fpsMax);
        }
    }

    /**
     * Prefers sizes at least w by h whose aspect ratio is within 0.05 of w / h, choosing the
     * height nearest h; if none qualifies, the height nearest h among all sizes. Ties keep the
     * earlier size because the comparison is strict. For 640 by 480, 1280 by 960 qualifies (ratio
     * 1.333) but 1280 by 720 (1.778) does not; an empty list gives null.
     */
    public static Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.05;
        if (sizes == null)
            return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (Size size : sizes) {
            if (size.getWidth() >= w && size.getHeight() >= h) {
                double ratio = (double) size.getWidth() / size.getHeight();
                if (Math.abs(ratio - (double) w / h) > ASPECT_TOLERANCE)
                    continue;
                if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.getHeight() - targetHeight);
                }
            }
        }
        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.getHeight() - targetHeight);
                }
            }
        }
        return optimalSize;
    }


    /**
     * Does nothing before an open has set characteristics. Takes the display rotation when the
     * context is an Activity, otherwise 0 when orientation is 2 and 90 for any other value. Back
     * cameras get an extra 180 in cases 1, 10, 11 and 13, some cases add 1 or 2 on top, and
     * unlisted values leave rotate unchanged. Example: orientation 1, back camera, rotation 90
     * gives (90 + 180) % 360 = 270.
     */
    @Override
    protected void caculateRotate() {
        if(null == characteristics) {
            return;
        }
        int rotation = 0;
        Context context = captureCallBack.getContext();
        if (context instanceof Activity) {
            rotation = getCameraDisplayOrientation((Activity) context, characteristics);
        } else {
            rotation = 2 == orientation ? 0 : 90;
        }

        int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        switch (orientation) {
            case 1:
                videoParam.rotate = facing == CameraCharacteristics.LENS_FACING_FRONT ? rotation : (rotation + 180) % 360;
                break;

            case 2:
                videoParam.rotate = rotation;
                break;

            case 10:
                videoParam.rotate = facing == CameraCharacteristics.LENS_FACING_FRONT ? rotation : (rotation + 180) % 360;
                videoParam.rotate += 1;
                break;

            case 11:
            case 13:
                videoParam.rotate = facing == CameraCharacteristics.LENS_FACING_FRONT ? rotation : (rotation + 180) % 360;
                videoParam.rotate += 2;
                break;

            case 12:
                videoParam.rotate = rotation + 1;
                break;
        }
        GenseeLog.d(TAG, "caculateRotate rotation = " + rotation + videoParam.toString() + "face = " + facing);
    }

    /**
     * Converts the display rotation to degrees and combines it with the sensor orientation. Front:
     * sensor 270 at display 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. Back: sensor
     * 90 at display 0 gives (90 - 0 + 360) % 360 = 90; adding 360 before the modulo keeps the
     * result non-negative.
     */
    public static int getCameraDisplayOrientation(
            Activity activity, CameraCharacteristics info) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (info.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
            result = (info.get(CameraCharacteristics.SENSOR_ORIENTATION) + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.get(CameraCharacteristics.SENSOR_ORIENTATION) - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Base release runs first, then both threads are quit and joined, so messages already due on
     * the view thread still run before it ends.
     */
    @Override
    public void release() {
        super.release();
        stopBackgroundThread();
        stopViewThread();
    }

    /**
     * Limits x to the inclusive range min to max.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * Writes torch or off into the preview builder and reissues the repeating request; does
     * nothing until a session is configured.
     */
    @Override
    public void switchFlashOnOrOff(boolean bOpen) {
        synchronized (cameraLock) {
            if (null == mPreviewBuilder || null == mCaptureSession) {
                GenseeLog.w(TAG, "switchFlashOnOrOff return");
                return;
            }
        if (bOpen) {
                mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else {
                mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }

        try {
                mCaptureSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    }

    /**
     * Reads the flash flag of the last opened camera; false before any open.
     */
    @Override
    public boolean isSupportFlashOnOrOff() {
        if (null != characteristics) {
            return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        } else {
            return false;
        }
    }

    /**
     * Maps a touch on the view to sensor coordinates in three steps: undo the centred crop of the
     * view, undo the display rotation, then scale into the crop region. A rectangle ten percent of
     * the crop size is centred there and sent with an AUTO focus trigger, and mAfCaptureCallback
     * reports the result.
     */
    @Override
    public void focusOnTouch(double x, double y, int focusWidth, int focusHeight, int viewWidth, int viewHeight) {

        if (null == mPreviewBuilder) {
            if (null != onCameraInfoListener) {
                onCameraInfoListener.onManualFocus(false);
            }
            return;
        }
        int realPreviewWidth = mWidth;
        int realPreviewHeight = mHeight;
        // Display rotation is found as in caculateRotate; at 90 or 270 degrees the preview's width
        // and height swap on screen.
        int mDisplayRotate = 2 == orientation ? 0 : 90;
        if (null == captureCallBack || null == captureCallBack.getContext()) {
            mDisplayRotate = 2 == orientation ? 0 : 90;
        } else {
            Context context = captureCallBack.getContext();
            if (context instanceof Activity) {
                mDisplayRotate = getCameraDisplayOrientation((Activity) context, characteristics);
            } else {
                mDisplayRotate = 2 == orientation ? 0 : 90;
            }
        }
        //旋转代表的是预览界面需要旋转的角度
        if (90 == mDisplayRotate || 270 == mDisplayRotate) {
            realPreviewWidth = mHeight;
            realPreviewHeight = mWidth;
        }

        double imgScale = 1.0;
        double verticalOffset = 0;
        double horizontalOffset = 0;

        /* 判断预览界面的宽高比例和原始预览的宽高比例，以找到预览界面真实的区域范围 */
        if (realPreviewHeight * viewWidth > realPreviewWidth * viewHeight) {
            /*
            | 原始预览的高宽比例 > 预览界面的高宽比例
            | 需要上下居中裁剪；以宽度对齐，scale = viewWidth / realPreviewWidth
            | 上下各被裁剪 verticalOffset = (realPreviewHeight - viewHeight / scale) / 2
             */
            imgScale = viewWidth * 1.0 / realPreviewWidth;
            verticalOffset = ((double) realPreviewHeight - viewHeight / imgScale) / 2;
        } else {
            /*
            | 原始预览的高宽比例 <= 预览界面的高宽比例
            | 需要左右居中裁剪；以高度对齐，scale = viewHeight / realPreviewHeight
            | 左右各被裁剪 horizontalOffset = (realPreviewWidth - viewWidth / scale) / 2
             */
            imgScale = viewHeight * 1.0 / realPreviewHeight;
            // Example: a 1280 by 720 preview at 90 degrees is 720 by 1280 on screen; in a 1080 by
            // 1920 view both products are 1382400, so this branch gives scale 1.5 and offset (720
            // - 720) / 2 = 0.
            horizontalOffset = ((double) realPreviewWidth - viewWidth / imgScale) / 2;
        }

        /* 预览界面上的坐标先按缩放系数还原，再加上被裁剪的偏移，即得到原始预览上的坐标 */
        x = x / imgScale + horizontalOffset;
        y = y / imgScale + verticalOffset;

        // Turns screen coordinates back into sensor-upright preview coordinates. Continuing the
        // example, touch (540, 960) scaled to (360, 640) becomes x = 640 and y = 720 - 360 = 360,
        // the preview centre.
        if (90 == mDisplayRotate) {
            double tmp = x;
            x = y;
            y = (double) mHeight - tmp;
        } else if (270 == mDisplayRotate) {
            double tmp = x;
            x = (double) mWidth - y;
            y = tmp;
        }

        // The region is read from the builder; if none was set, the full active array stands in.
        Rect cropRegion = mPreviewBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        if (null == cropRegion) {
            GenseeLog.e(TAG, "can't get crop region");
            cropRegion = mActiveArraySize;
        }

        int cropWidth = cropRegion.width();
        int cropHeight = cropRegion.height();

        // Fits the preview into the crop region by matching one side and centring the other. With
        // a 4000 by 3000 region and a 1280 by 720 preview, 720 * 4000 is not greater than 1280 *
        // 3000, so scale is 3.125 and the vertical offset is (3000 - 2250) / 2 = 375.
        if (mHeight * cropWidth > mWidth * cropHeight) {
            /*
            | 预览横向会有残缺
             */
            imgScale = cropHeight * 1.0 / mHeight;
            verticalOffset = 0;
            horizontalOffset = ((double) cropWidth - imgScale * mWidth) / 2;
        } else {
            /*
            | 预览纵向会有残缺，或者等比
             */
            imgScale = cropWidth * 1.0 / mWidth;
            horizontalOffset = 0;
            verticalOffset = ((double) cropHeight - imgScale * mHeight) / 2;
        }

        // The example point (640, 360) lands at (2000, 1500), the centre of a 4000 by 3000 region
        // at origin 0.
        x = x * imgScale + horizontalOffset + cropRegion.left;
        y = y * imgScale + verticalOffset + cropRegion.top;
        final double ASPECT_RATIO = 0.1;
        Rect rect = new Rect();

        // Half of ten percent on each side: for 4000 by 3000 that is 200 and 150, giving left
        // 1800, right 2200, top 1350 and bottom 1650, each clamped to 0 through the crop width or
        // height.
        rect.left = clamp((int) (x - ASPECT_RATIO / 2 * cropRegion.width()), 0, cropRegion.width());
        rect.right = clamp((int) (x + ASPECT_RATIO / 2 * cropRegion.width()), 0, cropRegion.width());
        rect.top = clamp((int) (y - ASPECT_RATIO / 2 * cropRegion.height()), 0, cropRegion.height());
        rect.bottom = clamp((int) (y + ASPECT_RATIO / 2 * cropRegion.height()), 0, cropRegion.height());
        GenseeLog.d(TAG, " rect left = " + rect.left + " right = " + rect.right + " top = " + rect.top + " bottom = " + rect.bottom);
        // Rechecked under the lock because the camera may have been released while the coordinates
        // were computed; the listener then hears false.
        synchronized (cameraLock) {
            if(null == mCameraDevice || null == mCaptureSession || null == mPreviewBuilder) {
                if (null != onCameraInfoListener) {
                    onCameraInfoListener.onManualFocus(false);
                }
                return;
            }
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS,
                    new MeteringRectangle[]{new MeteringRectangle(rect, MeteringRectangle.METERING_WEIGHT_MAX)});
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS,
                    new MeteringRectangle[]{new MeteringRectangle(rect, MeteringRectangle.METERING_WEIGHT_MAX)});
        // AUTO mode with a START trigger runs one focus scan on the touched region;
        // mAfCaptureCallback cancels the trigger once focus locks.
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
                mCaptureSession.setRepeatingRequest(mPreviewBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
            } catch (CameraAccessException e) {
                GenseeLog.e(TAG, "setRepeatingRequest failed, " + e.getMessage());
        }
    }
    }

    /**
     * True only when the last opened camera lists CONTROL_AF_MODE_AUTO; false before any open or
     * when no modes are listed.
     */
    @Override
    public boolean isSupportFocusAuto() {
        synchronized (cameraLock) {
            if (null == characteristics) {
                return false;
            }
        int[] afs = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (null != afs && afs.length > 0) {
            for (int af : afs) {
                GenseeLog.d(TAG, "isSupportFocusAuto af = " + af);
                if (af == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }
    }

    /**
     * Asks the context whether this process holds CAMERA permission; on denial the permission
     * listener is told, and a missing callback or context also counts as no permission.
     */
    private boolean checkCameraPermission() {
        Context context = null;
        if (null != captureCallBack && (context = captureCallBack.getContext()) != null) {
            int cameraPermission = context.checkPermission(Manifest.permission.CAMERA, android.os.Process.myPid(), android.os.Process.myUid());
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                if (null != onCameraPermissionListener) {
                    onCameraPermissionListener.onCameraPermission();
                }
                GenseeLog.w(TAG, "checkCameraPermission camera permission not granted, onCameraPermissionListener is " + onCameraPermissionListener);
                return false;
            } else {
                return true;
            }
        } else {
            GenseeLog.w(TAG, "checkCameraPermission context  " + context);
            return false;
        }
    }

}
