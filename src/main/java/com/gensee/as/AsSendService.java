/*
 * Captures the device screen through MediaProjection and streams the frames to the room's AS
 * event. A VirtualDisplay at half the real resolution draws into an ImageReader, and a looper
 * thread copies each RGBA frame into pooled AsData buffers. A send thread, paced by fps, pushes
 * the newest frame, or repeats the last one when none has arrived. It pushes either raw RGBA or,
 * in hard-encoded mode, YV12 frames fed to a VideoHardEncoded whose output a third thread pushes
 * one packet at a time, retrying until the push succeeds. Callers start capture with
 * startMediaProjection and end it with stopProjection. Frames are only kept once both
 * onAsPushModeBegin and onAsBegin have been called.
 */
package com.gensee.as;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;

import com.gensee.convert.VideoCoreLibrary;
import com.gensee.room.RTRoom;
import com.gensee.routine.IRTEvent;
import com.gensee.taskret.OnTaskRet;
import com.gensee.utils.GenseeLog;
import com.gensee.videoparam.OnVideoHardEncodeDataCallback;
import com.gensee.videoparam.VideoParam;
import com.gensee.view.VideoHardEncoded;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * as 数据发送服务
 */
public class AsSendService extends Service implements OnVideoHardEncodeDataCallback {
    private final static String TAG = "AsSendService";
    private MediaProjectionManager mProjectionManager;
    private static final String SCREENCAP_NAME = "screencap";
    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    public static final String KEY_INTENT_MESSENGER = "KEY_INTENT_MESSENGER";

    /**
     * Projection built from the permission result in startMediaProjection; it stays null until
     * then, and a null result there rolls the start back.
     */
    private MediaProjection sMediaProjection;
    /**
     * Frame rate used both to pace the send loop (1000 / 5 - 5 = 195 ms sleep) and to configure
     * the hardware encoder.
     */
    private int fps = 5;
    private WindowManager.LayoutParams wLayoutParams;
    private View windowView;
    private ImageReader mImageReader;
    private int mDensity;
    // handle
    private Handler mHandler;
    // user interface
    private OnAsServiceListener mOnAsServiceListener;
    private OnAsImplListener mOnAsImplListener;
    private OrientationChangeCallback mOrientationChangeCallback;
    /**
     * Last display rotation seen; the orientation callback compares against it to detect a turn
     * and rebuild the capture surface.
     */
    private int mRotation;
    private Display mDisplay;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Frame size the hardware encoder is created with; onAsData updates it from each frame before
     * building the encoder.
     */
    private int mRealWidth;
    private int mRealHeight;

    /**
     * True between a successful start and a stop; it decides whether asAuthorization asks for
     * permission again and whether the float window is attached.
     */
    private boolean isAsStarted = false;
    /**
     * Holds at most the single newest unsent frame, because addData moves any older one into the
     * pool first.
     */
    private List<AsData> asDataList = null;
    /**
     * Pool of spent frame buffers that the image listener reuses, so a new byte array is only
     * allocated when the frame size changes.
     */
    private List<AsData> asRecoverDataList = null;
    /**
     * Looper of the handler thread started in onCreate; onDestroy quits it to end that thread.
     */
    private Looper mLooper;

    public void setOnAsServiceListener(OnAsServiceListener mOnAsServiceListener) {
        this.mOnAsServiceListener = mOnAsServiceListener;
    }

    public void setOnAsImplListener(OnAsImplListener mOnAsImplListener) {
        this.mOnAsImplListener = mOnAsImplListener;
    }

    public interface OnAsImplListener {
        public void onAsStart();
    }

    // 是否开启AS 硬编码传输
    private boolean isAsHardEncoded = false;
    /**
     * Outcome of the current hard-encoded push: BEGIN before the push, then SUCCESS or FAILURE
     * from its callback; the sender thread resets it to BEGIN after each delivered packet.
     */
    private AtomicInteger nAsSendFlag = new AtomicInteger(AS_SEND_BEGIN);
    private static final int AS_SEND_BEGIN = 0;
    private static final int AS_SEND_FAILURE = -1;
    private static final int AS_SEND_SUCCESS = 1;
    /**
     * Monitor the hard-encode sender thread waits on for a push callback; mAsHardEncodeNotify is
     * the one it waits on when the queue is empty.
     */
    private Object mAsHardEncodeObject = new Object();
    private Object mAsHardEncodeNotify = new Object();
    // as 硬编码数据队列
    private List<AsHardEncodeData> asHardEncodeList = new ArrayList<>();
    private Thread mAsHardEncodeThread;
    // 仅ashardencode 线程使用
    private AsHardEncodeData mPreHardEncodeData = null;
    /**
     * Optional logo drawn into every outgoing frame by the send thread; null sends frames
     * unchanged.
     */
    private Bitmap mBitmapVideoPng;
    private int nVideoPngMarginTop;//顶部的距离 ，格式化之后
    private int nVideoPngMarginRight;//右边的距离，右上角

    /**
     * Both flags must be true before captured frames are kept and hard-encoded frames are
     * produced.
     */
    private AtomicBoolean bAsPushBegin = new AtomicBoolean(false);
    private AtomicBoolean bAsBegin = new AtomicBoolean(false);

    /**
     * Clearing both flags makes the image listener drop new frames and makes sendAsData in hard
     * mode release the encoder.
     */
    public void onAsPushModeEnd() {
        bAsPushBegin.set(false);
        bAsBegin.set(false);
    }

    public void onAsPushModeBegin() {
        bAsPushBegin.set(true);
    }

    public void onAsBegin() {
        bAsBegin.set(true);
    }

    /**
     * One captured frame as tightly packed RGBA, so data holds width * height * 4 bytes with row
     * padding removed.
     */
    private class AsData {
        private int width;
        private int height;
        private byte data[];
    }

    /**
     * One encoded packet queued from the encoder callback, together with the format and size
     * needed to push it.
     */
    private class AsHardEncodeData {
        private byte data[];
        private VideoParam videoParam;
    }

    /**
     * Builds the ongoing notification whose tap reopens the given activity's class, and promotes
     * the service to the foreground with notification id 1; on Android O and later the
     * notification needs a channel, so one is created first.
     */
    public void setConnectActivity(Activity mActivity) {
        Intent notificationIntent = new Intent(AsSendService.this, mActivity.getClass());
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "com.gensee.rtsdk";
            String CHANNEL_ONE_NAME = "Channel One";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setDescription("123");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            builder.setChannelId(CHANNEL_ONE_ID);
        }

        Icon smallIcon = Icon.createWithBitmap(getAppIconBitmap());

        Notification notification = builder
                .setContentTitle(getAppName())
                .setContentText(getLocaleContentText())
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallIcon)
                .build();
        startForeground(1, notification);
    }

    /**
     * Joins language and country, so a default locale of zh-CN or zh-TW gets the Chinese text and
     * any other locale, zh-HK included, gets the English one.
     */
    private String getLocaleContentText() {
        Locale locale = Locale.getDefault();
        String systemLanguage = locale.getLanguage() + "-" + locale.getCountry();
        String contentText = "Sharing desktop...";
        if (systemLanguage.contains("zh-CN") || systemLanguage.contains("zh-TW")) {
            contentText = "桌面共享中...";
        }

        return contentText;
    }

    /**
     * Returns the application's label as text, or null if the package lookup throws.
     */
    public String getAppName() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String appName = appInfo.loadLabel(getPackageManager()) + "";
            return appName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Renders the launcher icon drawable into a bitmap at its intrinsic size for the notification
     * icon; a drawable without an intrinsic size reports -1, createBitmap then throws, and the
     * catch returns null.
     */
    private Bitmap getAppIconBitmap() {
        try {
            PackageManager pm = this.getApplication().getPackageManager();
            ApplicationInfo info = null;
            info = pm.getApplicationInfo(getApplicationContext().getPackageName(), 0);
            Drawable d = info.loadIcon(pm);
            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();
            Config config;
            // Opaque icons need no alpha channel, so RGB_565 uses two bytes per pixel instead of
            // four.
            if (d.getOpacity() != PixelFormat.OPAQUE)
                config = Config.ARGB_8888;
            else
                config = Config.RGB_565;
            Bitmap bitmap = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, width, height);
            d.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Sets up the frame lists and starts the two long-lived threads: a looper thread that runs all
     * projection, image and rotation callbacks, and the pacing send thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        asDataList = new ArrayList<>();
        asRecoverDataList = new ArrayList<>();

        fps = 5;
        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // mLooper and mHandler are assigned on this new thread once it runs, not before start()
        // returns; the loop blocks until onDestroy quits the looper.
        new Thread() {
            public void run() {
                GenseeLog.i(TAG, "handler looper finish1");
                Looper.prepare();
                mLooper = Looper.myLooper();
                mHandler = new Handler(mLooper);
                Looper.loop();
                GenseeLog.i(TAG, "handler looper finish");
            }

        }.start();
        asSendThread = new Thread(asSendRunnable);

        // The running flag is set before start so the send loop's first check passes; with no
        // frame yet the loop only sleeps.
        bAsSendRunning.set(true);
        asSendThread.start();
    }

    /**
     * Switching mode drops the current encoder so the next hard-mode frame builds a new one;
     * setting the same value again changes nothing.
     */
    public void setAsHardEncoded(boolean isEncoded) {
        if (isAsHardEncoded != isEncoded) {
            isAsHardEncoded = isEncoded;
            releaseHardEncoder();
        }
        GenseeLog.d(TAG, "setAsHardEncoded isAsHardEncoded = " + isEncoded);
    }

    /**
     * If capture is already running, only re-announces push mode and begin to the routine.
     * Otherwise it opens AsTransparentActivity, which needs FLAG_ACTIVITY_NEW_TASK because it is
     * started from a Service context.
     */
    public void asAuthorization() {
        if (isAsStarted) {
            RTRoom.getIns().getRoutine().asPushModeEnable(true, null);
            RTRoom.getIns().getRoutine().asBegin(false, null);
        } else {
            Intent t = new Intent(AsSendService.this, AsTransparentActivity.class);
            t.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(t);
        }
    }

    public void asAuthorizationFailure() {

    }

    /**
     * Starts capture from a projection permission result. It first re-arms the send side: clears
     * queued frames, clears the stop flag, wakes the parked send thread and forgets the last frame
     * so no stale image is repeated. It then announces push mode to the routine, builds the
     * projection and surface, and begins rotation polling.
     */
    public void startMediaProjection(int resultCode, Intent intent, int density, Display mDisplay) {

        mRotation = mDisplay.getRotation();
        if (null != mOnAsImplListener) {
            mOnAsImplListener.onAsStart();
        }
        synchronized (this) {
            asDataList.clear();
        }
        isAsStarted = true;
        // The stop flag is cleared before notifyAll, so the woken send thread does not park again
        // on its next pass.
        bAsSendStop.set(false);

        mLastData = null;
        synchronized (asObject) {
            asObject.notifyAll();
        }
        if (null != windowView && null != wLayoutParams) {
            asAddFloatWindowView(windowView, wLayoutParams);
        }

        // Push mode and begin are announced before the projection exists; if it turns out null,
        // onlyStopProjection sends asEnd to undo them.
        RTRoom.getIns().getRoutine().asPushModeEnable(true, null);
        RTRoom.getIns().getRoutine().asBegin(false, null);

        sMediaProjection = mProjectionManager.getMediaProjection(resultCode, intent);

        if (sMediaProjection == null) {
            GenseeLog.e(TAG, "MediaProjection is null!");
            onlyStopProjection();
            return;
        } else {
            GenseeLog.d(TAG, "MediaProjection initialized successfully");
        }

        mDensity = density;
        this.mDisplay = mDisplay;
        // Callback and VirtualDisplay both run on mHandler, so teardown and rebuild never overlap
        // with the image listener.
        sMediaProjection.registerCallback(new MediaProjectionStopCallback(), mHandler);
        createVirtualDisplay();

        mOrientationChangeCallback = new OrientationChangeCallback(this);
        // The poll runs every 500 ms even when the sensor listener cannot be enabled, so rotation
        // is still detected by reading the display directly.
        mHandler.post(orientationRunnable);
        if (mOrientationChangeCallback.canDetectOrientation()) {
            mOrientationChangeCallback.enable();
        }

    }

    /**
     * Rebuilds the capture surface on the handler thread after a rotation, so the new surface
     * takes the turned real size. Example: 1080x2340 portrait gives 540x1184, and after a turn
     * 1184x544.
     */
    public void rotationChanged() {
        GenseeLog.i(TAG, "rotationChanged");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    GenseeLog.i(TAG, "mVirtualDisplay.release()");
                    if (mVirtualDisplay != null) {
                        mVirtualDisplay.release();
                    }
                    if (mImageReader != null) {
                        mImageReader.setOnImageAvailableListener(null, null);
                        mImageReader.close();
                    }
                    createVirtualDisplay();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Stops capture but keeps the float window and logo. The stop flag parks the send thread, and
     * asEnd tells the routine. The projection is stopped on the handler thread, which triggers
     * MediaProjectionStopCallback to free the display and reader. The buffer pool is kept for the
     * next start.
     */
    public void onlyStopProjection() {
        bAsSendStop.set(true);
        isAsStarted = false;
        releaseHardEncoder();

        RTRoom.getIns().getRoutine().asEnd(null);
        if (mOrientationChangeCallback != null)
            mOrientationChangeCallback.disable();
        removeOrientationRunnable();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sMediaProjection != null) {
                    sMediaProjection.stop();
                }
            }
        });
        synchronized (this) {
            asDataList.clear();
        }
    }

    /**
     * Full stop: detaches the float window if attached, stops capture and drops the logo;
     * onDestroy calls it too.
     */
    public void stopProjection() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (null != windowView) {
            if (windowView.getParent() != null) {
                windowManager.removeView(windowView);
            }
        }

        onlyStopProjection();
        mBitmapVideoPng = null;
    }

    private int nAsWidth = 540;
    private int nAsHegith = 960;

    /**
     * Sizes the surface at half the real display, each side rounded up to a multiple of 16.
     * Example: 1080x2340 gives 540x1170, and 1170 % 16 = 2 adds 14, giving 540x1184. The
     * ImageReader keeps at most two images, and its frames arrive on mHandler.
     */
    private void createVirtualDisplay() {

        Point point = new Point();
        mDisplay.getSize(point);

        DisplayMetrics metrice = new DisplayMetrics();
        mDisplay.getRealMetrics(metrice);
        int width = metrice.widthPixels / 2;
        int height = metrice.heightPixels / 2;

        // Adds the shortfall to the next multiple of 16; a side that is already a multiple is left
        // unchanged.
        int widtMod = width % 16;
        if (widtMod != 0) {
            width += (16 - widtMod);
        }
        int heigthMod = height % 16;
        if (heigthMod != 0) {
            height += (16 - heigthMod);
        }
        GenseeLog.d(TAG, "createVirtualDisplay width = " + width + " height = " + height);
        mImageReader = ImageReader.newInstance(
                width, height, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mHandler);
        mVirtualDisplay = sMediaProjection.createVirtualDisplay(SCREENCAP_NAME, width, height, mDensity, VIRTUAL_DISPLAY_FLAGS, mImageReader.getSurface(), null, mHandler);
    }

    /**
     * Runs when the projection ends, whether from sMediaProjection.stop() or the system. It posts
     * cleanup of the display, reader and rotation polling to the handler thread.
     */
    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.e("ScreenCapture", "stopping projection.");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mVirtualDisplay != null) {
                        mVirtualDisplay.release();
                    }
                    if (mImageReader != null) {
                        mImageReader.setOnImageAvailableListener(null, null);
                        mImageReader.close();
                    }
                    if (mOrientationChangeCallback != null) {
                        mOrientationChangeCallback.disable();
                    }
                    removeOrientationRunnable();

                    // Unregistering this instance keeps it from firing again; startMediaProjection
                    // registers a new one on the next start.
                    sMediaProjection.unregisterCallback(MediaProjectionStopCallback.this);
                }
            });
        }
    }

    /**
     * Copies each new screen image into a pooled AsData with row padding removed, then queues it
     * as the newest frame. The image is always closed in finally; with a two-image reader, images
     * left open would stop further deliveries.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            GenseeLog.i(TAG, "onImageAvailable ");
            Image image = null;
            FileOutputStream fos = null;
            Bitmap bitmap = null;
            try {
                // acquireLatestImage discards older pending images. The image is acquired before
                // the flag check so a dropped frame is still closed.
                image = mImageReader.acquireLatestImage();
                if (!bAsBegin.get() || !bAsPushBegin.get()) {
                    return;
                }
                long nTime = Calendar.getInstance().getTimeInMillis();
                if (image != null) {
                    nTime = Calendar.getInstance().getTimeInMillis();
                    // Logs how many frames arrived in each window of more than one second, using
                    // the service-level nTime and frameCount.
                    if (nTime - AsSendService.this.nTime > 1000) {
                        GenseeLog.i(TAG, "onImageAvailable read framecount count per = " + frameCount);
                        AsSendService.this.nTime = nTime;
                        frameCount = 0;
                    }
                    frameCount++;
                    int width = image.getWidth();
                    int height = image.getHeight();
                    final Image.Plane[] planes = image.getPlanes();

                    final ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    int mWidth = image.getWidth();
                    int mHeight = image.getHeight();
                    // Bytes per row beyond the visible pixels. Example: width 540, pixelStride 4,
                    // rowStride 2176 gives padding 16, so realWidth = 540 + 16 / 4 = 544 pixels.
                    int rowPadding = rowStride - pixelStride * mWidth;

                    AsData mAsData = removeRecoverData();
                    if (null == mAsData) {
                        mAsData = new AsData();
                    }

                    // The plane is read whole, padding included, into mImageData of realWidth *
                    // height * 4 bytes; that array is reallocated only when this size changes.
                    int realWidth = width + rowPadding / pixelStride;
                    int realHeight = height;
                    if (null == mImageData || mImageData.length != realWidth * realHeight * 4) {
                        mImageData = new byte[realWidth * realHeight * 4];
                    }
                    buffer.get(mImageData, 0, mImageData.length);
                    mAsData.width = mWidth;
                    mAsData.height = mHeight;
                    if (null == mAsData.data || mAsData.data.length != mAsData.width * mAsData.height * 4) {
                        mAsData.data = new byte[mAsData.width * mAsData.height * 4];
                    }
                    // With padding, each row copies width * 4 bytes from offset row * realWidth *
                    // 4; without padding, one bulk copy suffices.
                    if (rowPadding > 0) {
                        for (int i = 0; i < mAsData.height; i++) {
                            System.arraycopy(mImageData, i * realWidth * 4, mAsData.data, i * mAsData.width * 4, mAsData.width * 4);
                        }
                    } else {
                        System.arraycopy(mImageData, 0, mAsData.data, 0, mAsData.data.length);
                    }
                    // Replaces any frame the send thread has not taken yet; the replaced one goes
                    // back to the pool.
                    addData(mAsData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (image != null) {
                    image.close();
                }
            }

        }
    }

    /**
     * Sets the logo the send thread draws into each frame; passing null turns the overlay off.
     */
    public void setVideoDataPng(Bitmap desVideoBitmapPng, int desVideoLogoMarginTop, int desVideoLogoMarginRight) {

        mBitmapVideoPng = desVideoBitmapPng;
        nVideoPngMarginTop = desVideoLogoMarginTop;
        nVideoPngMarginRight = desVideoLogoMarginRight;

    }

    /**
     * Draws src into the top-right corner of des, scaled so its width is 0.2 of a base width nDes
     * capped at the frame width.
     */
    private Bitmap getVideoLogotBitmap(Bitmap des, Bitmap src, int nWidth, int nHeight, int topMargin, int rightMargin) {
        Canvas canvas = new Canvas(des);
        BitmapDrawable d = new BitmapDrawable(src);
        d.setTargetDensity(src.getDensity());
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        float scale = 0.2f;


        // Example: src density 320 gives nDes 720; a 540-wide frame caps it to 540, so the logo is
        // 108 px wide and its left edge sits at 540 - 108 - rightMargin.
        int nDes = 720 * src.getDensity() / 320;
        if (nWidth < nDes) {
            nDes = nWidth;
        }
        float sx = nDes * scale / src.getWidth();
        float sy = sx;
        matrix.postScale(sx, sy);
        matrix.postTranslate(nWidth - scale * nDes - rightMargin, topMargin);
        canvas.concat(matrix);
        d.draw(canvas);
        return des;
    }

    /**
     * Tears down in order: encoder, rotation listener, foreground notification, capture, the
     * looper thread, then the send and hard-encode threads. Their flags are cleared before
     * interrupt, so a thread woken from wait or sleep exits its loop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseHardEncoder();
        if (mOrientationChangeCallback != null) {
            mOrientationChangeCallback.disable();
        }
        stopForeground(true);
        stopProjection();
        if (null != mLooper) {
            mLooper.quitSafely();
            mLooper = null;
        }
        bAsSendRunning.set(false);
        isAsHardEncoded = false;
        if (null != mAsHardEncodeThread) {
            mAsHardEncodeThread.interrupt();
            mAsHardEncodeThread = null;
        }

        if (null != asSendThread) {
            asSendThread.interrupt();
            asSendThread = null;
        }
    }

    /**
     * Each bind returns a binder that hands the caller this service instance directly, so callers
     * must run in the same process.
     */
    public IBinder onBind(Intent intent) {
        return new AsServiceBinder();
    }


    public class AsServiceBinder extends Binder {
        public AsSendService getService() {
            return AsSendService.this;
        }
    }

    /*****************************************
     ** AS
     ******************************************/
    private Thread asSendThread = null;
    /**
     * Keeps the send loop alive; only onDestroy clears it.
     */
    private AtomicBoolean bAsSendRunning = new AtomicBoolean(false);
    /**
     * When true, the send loop parks on asObject until startMediaProjection clears it and
     * notifies.
     */
    private AtomicBoolean bAsSendStop = new AtomicBoolean(false);
    // 上一次录制的数据
    private AsData mLastData = null;
    private Object asObject = new Object();
    private long nSendTime = Calendar.getInstance().getTimeInMillis();
    private int nSendFrameCount = 0;

    /**
     * Calls the orientation check directly and reposts itself every 500 ms;
     * removeOrientationRunnable is what ends the chain, since the callback is not set to null on
     * stop.
     */
    private Runnable orientationRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != mOrientationChangeCallback) {
                mOrientationChangeCallback.onOrientationChanged(0);
                mHandler.postDelayed(this, 500);
            }
        }
    };

    private void removeOrientationRunnable() {
        mHandler.removeCallbacks(orientationRunnable);
    }

    /**
     * Send loop: takes the newest frame, copies it into mLastData, returns the buffer to the pool,
     * then sends mLastData. When no new frame arrived it resends the previous one, keeping output
     * near fps while the screen is still.
     */
    private Runnable asSendRunnable = new Runnable() {
        @Override
        public void run() {
            long nTimeStart, nTimeEnd;
            while (bAsSendRunning.get()) {
                nTimeStart = Calendar.getInstance().getTimeInMillis();
                // Parks here while capture is stopped; an interrupt or startMediaProjection's
                // notify resumes the loop.
                if (bAsSendStop.get()) {
                    synchronized (asObject) {
                        try {
                            asObject.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // removeData returns null when no frame arrived since the last pass, which leads
                // to a resend of mLastData.
                AsData mAsData = removeData();
                if (null != mAsData && null != mAsData.data) {
                    if (mLastData == null) {
                        mLastData = new AsData();
                    }
                    mLastData.width = mAsData.width;
                    mLastData.height = mAsData.height;
                    if (null == mLastData.data || mLastData.data.length != mAsData.data.length) {
                        mLastData.data = new byte[mAsData.data.length];
                    }
                    // The overlay path wraps the RGBA bytes in an ARGB_8888 bitmap, draws the
                    // logo, then copies the pixels into mLastData, leaving the pooled source
                    // untouched.
                    if (null != mBitmapVideoPng) {
                        Bitmap bitmap = Bitmap.createBitmap(mAsData.width, mAsData.height, Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mAsData.data));
                        getVideoLogotBitmap(bitmap, mBitmapVideoPng, mAsData.width, mAsData.height, nVideoPngMarginTop, nVideoPngMarginRight);
                        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(mLastData.data));
                        if (null != bitmap && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    } else {
                        System.arraycopy(mAsData.data, 0, mLastData.data, 0, mAsData.data.length);
                    }
                    // Returns the consumed buffer so the image listener can refill it without
                    // allocating.
                    addRecoverData(mAsData);
                }
                // 当前是否有数据，如果没有用上一次的数据
                if (null != mLastData) {
                    // Logs the number of sends in each window of more than one second.
                    long nSendTime2 = Calendar.getInstance().getTimeInMillis();
                    if (nSendTime2 - nSendTime > 1000) {
                        GenseeLog.d(TAG, "asSendRunnable send as data per coutn = " + nSendFrameCount);
                        nSendFrameCount = 0;
                        nSendTime = nSendTime2;
                    }
                    nSendFrameCount++;
                    sendAsData(mLastData);

                }
                nTimeEnd = Calendar.getInstance().getTimeInMillis();
                try {
                    int nSpendTime = (int) (nTimeEnd - nTimeStart);
                    // The sleep is always the full 1000 / fps - 5 when the pass took less than
                    // that. Example at fps 5: a 50 ms pass sleeps 195 ms, about 245 ms per loop; a
                    // pass of 195 ms or more skips the sleep and only logs.
                    if (nSpendTime < 1000 / fps - 5) {
                        Thread.sleep(1000 / fps - 5);
                    } else {
                        GenseeLog.w(TAG, "asSendRunnable spend time = " + nSpendTime);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            GenseeLog.i(TAG, "asSendThread send thread exit");
        }
    };

    private List<byte[]> asSoftList = new ArrayList<>();

    private synchronized void addAsSoftList(byte data[]) {
        asSoftList.add(data);
    }

    private synchronized byte[] removeAsSoft() {
        if (asSoftList.size() > 0) {
            return asSoftList.remove(0);
        }
        return null;
    }

    /**
     * In raw mode only one push may be outstanding; the push callback clears the flag, or a
     * refused push clears it at once.
     */
    private AtomicBoolean bSendAsFlag = new AtomicBoolean(false);

    /**
     * Raw mode pushes RGBA frames directly, skipping a frame while the previous push is pending.
     * Hard mode encodes the frame instead, but only while both begin flags are set, and drops it
     * when two or more encoded packets are already waiting. With a flag cleared it releases the
     * encoder.
     */
    private void sendAsData(final AsData mAsData) {
        if (!isAsHardEncoded) {
            if (bSendAsFlag.get()) {
                GenseeLog.w(TAG, "sendAsData filter data");
                return;
            }
            bSendAsFlag.set(true);
            if (asDataList.size() >= 1) {
                GenseeLog.w(TAG, "AsSoftData asDataList size = " + asDataList.size());
            }
            IRTEvent.IAsEvent asEvent = RTRoom.getIns().getAsEvent();
            GenseeLog.i(TAG, "pushAsData start");
            boolean bPushed = ((AsEventImpl) asEvent).pushAsData(mAsData.data, fps, VideoParam.FMT_RGBA, mAsData.width, mAsData.height, new OnTaskRet() {
                @Override
                public void onTaskRet(boolean ret, int id, String desc) {
                    bSendAsFlag.set(false);
                    GenseeLog.i(TAG, "pushAsData end");
                }
            });
            // A push that was not accepted never calls back, so the flag is cleared here to keep
            // later frames flowing.
            if (!bPushed) {
                bSendAsFlag.set(false);
            }

        } else {
            if (bAsPushBegin.get() && bAsBegin.get()) {
                if (getHardEncodeDataSize() >= 2) {
                    GenseeLog.w(TAG, "AsHardEncodeData send exception");
                    return;
                }
                onAsData(mAsData.width, mAsData.height, mAsData.data);
            } else {
                // Leaving push mode frees the encoder; the next hard-mode frame after both flags
                // return builds a fresh one.
                releaseHardEncoder();
            }
        }
    }

    /**
     * Moves any unsent frame to the pool before adding, so asDataList holds exactly one entry
     * after each call.
     */
    private synchronized void addData(AsData asData) {
        if (asDataList.size() > 0) {
            asRecoverDataList.addAll(asDataList);
            asDataList.clear();
        }
        asDataList.add(asData);
    }

    private synchronized void addRecoverData(AsData as) {
        asRecoverDataList.add(as);
    }

    /**
     * Takes the oldest pooled buffer, or null when the pool is empty so the caller allocates.
     */
    private synchronized AsData removeRecoverData() {
        if (asRecoverDataList.size() > 0) {
            return asRecoverDataList.remove(0);
        }
        return null;
    }

    /**
     * Takes the last entry, which is the newest frame.
     */
    private synchronized AsData removeData() {
        if (asDataList.size() > 0) {
            return asDataList.remove(asDataList.size() - 1);
        }
        return null;
    }


    /**
     * nTime and frameCount are touched only by the image listener, for its per-second log.
     */
    long nTime = Calendar.getInstance().getTimeInMillis();

    int frameCount = 0;
    boolean bFirstFrame = false;
    long nPreTime = Calendar.getInstance().getTimeInMillis();
    /**
     * Scratch copy of the padded plane, used only on the handler thread.
     */
    private byte[] mImageData = null;

    /*****************************************
     ** AS的更新
     ******************************************/

    private class OrientationChangeCallback extends OrientationEventListener {

        public OrientationChangeCallback(Context context) {
            super(context);
        }

        /**
         * Ignores the sensor angle and reads the display rotation itself, so the handler poll can
         * call it with 0. On a change it notifies the listener and rebuilds the surface;
         * synchronized(this) serializes sensor-thread and handler-thread calls.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            synchronized (this) {

                final int rotation = mDisplay.getRotation();
                if (rotation != mRotation) {
                    mRotation = rotation;
                    if (null != mOnAsServiceListener) {
                        mOnAsServiceListener.onAsRotationChanged(mRotation);
                    }
                    rotationChanged();

                }
            }
        }
    }

    /**
     * Current hardware encoder, or null when released; it is built lazily in onAsData.
     */
    protected VideoHardEncoded mVideoHardEncoded;


    /**
     * Builds and starts the encoder at the current frame size, at fps and a bit rate of 600000,
     * reporting output through onVideoHardEncodeData. Nothing happens if an encoder already
     * exists.
     */
    private void initHardEncoder() {

        if (null == mVideoHardEncoded) {
            mVideoHardEncoded = new VideoHardEncoded(mRealWidth, mRealHeight, null);
            mVideoHardEncoded.setFps(fps);
            mVideoHardEncoded.setBitRate(600000);
            mVideoHardEncoded.setOnVideoHardEncodeDataCallback(AsSendService.this);
            mVideoHardEncoded.start();
        }
    }

    /**
     * Synchronized with onAsData on the service monitor, so an encoder is never released while a
     * frame is being fed to it.
     */
    private synchronized void releaseHardEncoder() {
        if (mVideoHardEncoded != null) {
            mVideoHardEncoded.release();
            mVideoHardEncoded = null;
        }
    }

    /**
     * Converts an RGBA frame to YV12 and feeds it to the encoder, building the encoder first if
     * hard mode is on and none exists.
     */
    private synchronized void onAsData(int width, int height, byte[] data) {

        if (mRealWidth != width || mRealHeight != height) {
            mRealWidth = width;
            mRealHeight = height;
        }
        if (isAsHardEncoded && null == mVideoHardEncoded) {
            initHardEncoder();
        }

        // YV12 takes 1.5 bytes per pixel; a 544x1184 frame needs 966144 bytes, allocated anew for
        // every frame.
        final byte[] yv12 = new byte[width * height * 3 / 2];
        VideoCoreLibrary.RGBABYTEtoYV12(data, width, height, yv12);
        // 硬编码
        if (isAsHardEncoded && null != mVideoHardEncoded) {
            mVideoHardEncoded.sendEncodeFrame(yv12, width, height, 0);
        }
    }

    /**
     * Stores the view and params so startMediaProjection can re-add them. The view is removed
     * first if attached, so it is never added twice, and it is added only while capture runs.
     */
    public void asAddFloatWindowView(View windowView, WindowManager.LayoutParams wLayoutParams) {
        this.windowView = windowView;
        this.wLayoutParams = wLayoutParams;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowView.getParent() != null) {
            windowManager.removeView(windowView);
        }
        if (isAsStarted)
            windowManager.addView(windowView, wLayoutParams);

    }

    /**
     * Hands the stop decision to the listener, which receives this service to call stopProjection
     * on.
     */
    public void stopAsConfirm() {
        if (null != mOnAsServiceListener) {
            mOnAsServiceListener.showAsStopConfirmDialog(AsSendService.this);
        }
    }

    /**
     * Encoder output callback: starts the sender thread if it is missing or has exited, queues the
     * packet and wakes the thread if it waits on an empty queue.
     */
    @Override
    public void onVideoHardEncodeData(final byte[] data, VideoParam p) {
        if (null == mAsHardEncodeThread || !mAsHardEncodeThread.isAlive()) {
            mAsHardEncodeThread = new Thread(mAsHardEncodeRunnable);
            mAsHardEncodeThread.start();
        }
        AsHardEncodeData mData = new AsHardEncodeData();
        mData.data = data;
        mData.videoParam = p;
        addHardEncodeData(mData);
        synchronized (mAsHardEncodeNotify) {
            mAsHardEncodeNotify.notifyAll();
        }
    }

    private synchronized void addHardEncodeData(AsHardEncodeData data) {
        asHardEncodeList.add(data);
    }

    /**
     * Queue is FIFO, so packets are pushed in encoder order.
     */
    private synchronized AsHardEncodeData removeHardEncodeData() {
        if (asHardEncodeList.size() > 0) {
            return asHardEncodeList.remove(0);
        }
        return null;
    }

    /**
     * Queue depth used by sendAsData to drop frames once two packets are waiting.
     */
    private synchronized int getHardEncodeDataSize() {
        return null == asHardEncodeList ? 0 : asHardEncodeList.size();
    }

    /**
     * Sends queued packets one at a time while hard mode is on. Each push waits for its callback
     * before the next packet; a failed push is retried every 10 ms until it succeeds or hard mode
     * ends.
     */
    private Runnable mAsHardEncodeRunnable = new Runnable() {
        @Override
        public void run() {
            while (isAsHardEncoded) {
                mPreHardEncodeData = removeHardEncodeData();
                if (null == mPreHardEncodeData) {
                    synchronized (mAsHardEncodeNotify) {
                        try {
                            mAsHardEncodeNotify.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    continue;
                }

                // Keeps retrying the same packet; a packet is only discarded once the flag reads
                // SUCCESS.
                while (nAsSendFlag.get() != AS_SEND_SUCCESS && isAsHardEncoded) {
                    if (null != mPreHardEncodeData) {
                        IRTEvent.IAsEvent asEvent = RTRoom.getIns().getAsEvent();
                        VideoParam p = mPreHardEncodeData.videoParam;

                        // Set by the callback, so a callback that runs before the wait below is
                        // not missed and the thread does not wait forever.
                        final AtomicBoolean bHaveSend = new AtomicBoolean(false);
                        boolean bPushed = ((AsEventImpl) asEvent).pushAsData(mPreHardEncodeData.data, fps, p.fmt, p.width, p.height, new OnTaskRet() {
                            @Override
                            public void onTaskRet(boolean ret, int id, String desc) {
                                synchronized (mAsHardEncodeObject) {
                                    bHaveSend.set(true);
                                    nAsSendFlag.set(ret ? AS_SEND_SUCCESS : AS_SEND_FAILURE);

                                    mAsHardEncodeObject.notifyAll();
                                    GenseeLog.i(TAG, "pushAsData p.fmt1 = " + p.fmt + " nAsSendFlag = " + nAsSendFlag);
                                }
                            }
                        });
                        // A push that was not accepted produces no callback, so it counts as
                        // success and the packet is dropped rather than retried.
                        if (!bPushed) {
                            nAsSendFlag.set(AS_SEND_SUCCESS);
                        }
                        synchronized (mAsHardEncodeObject) {
                            if (bHaveSend.get())
                                GenseeLog.i(TAG, "pushAsData p.fmt2 = " + p.fmt + " nAsSendFlag = " + nAsSendFlag + " bHaveSend = " + bHaveSend.get());
                            // Waits only while no callback has arrived; the callback sets the flag
                            // and notifies under the same monitor.
                            if (nAsSendFlag.get() != AS_SEND_SUCCESS && !bHaveSend.get()) {
                                try {
                                    mAsHardEncodeObject.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                GenseeLog.i(TAG, "pushAsData p.fmt2 = " + p.fmt + " nAsSendFlag = " + nAsSendFlag);
                            }
                        }
                        // Resets the flag to BEGIN so the next packet's retry loop starts as not
                        // yet sent.
                        if (nAsSendFlag.get() == AS_SEND_SUCCESS) {
                            mPreHardEncodeData = null;
                            nAsSendFlag.set(AS_SEND_BEGIN);
                            break;
                        } else {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
            GenseeLog.i(TAG, "ashardencode send thread exit");
        }
    };

}
