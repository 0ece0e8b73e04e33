/*
 * Keeps each setting (service listener, hard-encode flag, overlay bitmap, floating view) and
 * forwards it at once if AsSendService is bound; otherwise it is held and replayed in
 * onServiceConnected. startAsProjection binds on first use and marks a pending start, which
 * onServiceConnected turns into asAuthorization. The class also registers as the service's impl
 * listener so that onAsStart can hand over the saved Activity. destroyAsProjection unbinds and
 * drops the service.
 */
package com.gensee.as;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import com.gensee.utils.GenseeLog;

/**
 * 屏幕共享发送端：绑定 AsSendService，在 AsEventImpl 与服务之间传递状态和设置
 */
public class AsSendImpl implements ServiceConnection, AsSendService.OnAsImplListener {
    private static final String TAG = "AsSendImpl";
    /**
     * Set only when a bind has been issued, so a second start before the connection arrives does
     * not bind again.
     */
    private Context context;
    /**
     * Null until connected and again after a disconnect or destroy; every forwarding method checks
     * it and does nothing while it is null.
     */
    private AsSendService service;
    private OnAsServiceListener listener;
    private Activity activity;
    /**
     * Set when a start is requested before the service is connected; onServiceConnected clears it
     * and asks for authorization.
     */
    private boolean startPending;
    private boolean asHardEncode;
    private Bitmap videoPng;
    private int pngMarginTop;
    private int pngMarginRight;
    private View floatView;
    private WindowManager.LayoutParams floatParams;

    public void setOnAsServiceListener(OnAsServiceListener l) {
        listener = l;
        if (null != service) {
            service.setOnAsServiceListener(l);
        }
    }

    public void setVideoDataPng(Bitmap bitmap, int marginTop, int marginRight) {
        videoPng = bitmap;
        pngMarginTop = marginTop;
        pngMarginRight = marginRight;
        if (null != service) {
            service.setVideoDataPng(bitmap, marginTop, marginRight);
        }
    }

    public void setAsHardEncode(boolean b) {
        asHardEncode = b;
        if (null != service) {
            service.setAsHardEncoded(b);
        }
    }

    public void asAddFloatWindowView(View v, WindowManager.LayoutParams p) {
        floatView = v;
        floatParams = p;
        if (null != service) {
            service.asAddFloatWindowView(v, p);
        }
    }

    /** 开始共享：服务未绑定时先绑定，再由服务请求录屏授权 */
    public void startAsProjection(Activity activity) {
        // A null activity keeps the one saved earlier instead of clearing it.
        if (null != activity) {
            this.activity = activity;
        }
        if (null != service) {
            service.asAuthorization();
            return;
        }
        if (null == activity) {
            GenseeLog.w(TAG, "startAsProjection no activity to bind service");
            return;
        }
        // If a bind is already in flight, only the pending flag is set and onServiceConnected
        // serves it.
        startPending = true;
        if (null == context) {
            context = activity.getApplicationContext();
            context.bindService(new Intent(context, AsSendService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    public void stopAsProjection() {
        if (null != service) {
            service.stopProjection();
        }
    }

    public void stopAsConfirm() {
        if (null != service) {
            service.stopAsConfirm();
        }
    }

    /**
     * The saved settings stay in their fields, so a later start replays them to the newly bound
     * service.
     */
    public void destroyAsProjection() {
        startPending = false;
        activity = null;
        if (null != context) {
            context.unbindService(this);
            context = null;
        }
        service = null;
    }

    public void onAsBegin() {
        if (null != service) {
            service.onAsBegin();
        }
    }

    public void onAsPushModeBegin() {
        if (null != service) {
            service.onAsPushModeBegin();
        }
    }

    public void onAsPushModeEnd() {
        if (null != service) {
            service.onAsPushModeEnd();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Any other binder is ignored and service stays null.
        if (!(binder instanceof AsSendService.AsServiceBinder)) {
            GenseeLog.e(TAG, "onServiceConnected unexpected binder " + binder);
            return;
        }
        service = ((AsSendService.AsServiceBinder) binder).getService();
        // Settings are replayed first and the pending authorization comes last, so the capture
        // starts with them in place.
        service.setOnAsServiceListener(listener);
        service.setOnAsImplListener(this);
        service.setAsHardEncoded(asHardEncode);
        if (null != videoPng) {
            service.setVideoDataPng(videoPng, pngMarginTop, pngMarginRight);
        }
        if (null != floatView) {
            service.asAddFloatWindowView(floatView, floatParams);
        }
        if (startPending) {
            startPending = false;
            service.asAuthorization();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        GenseeLog.w(TAG, "onServiceDisconnected");
        // context is kept and the binding stays registered, so a later onServiceConnected will
        // replay everything again.
        service = null;
    }

    // 授权后服务开始录屏：以前台服务运行
    @Override
    public void onAsStart() {
        // The activity is given to the service once, then the reference is dropped.
        if (null != service && null != activity) {
            service.setConnectActivity(activity);
        }
        activity = null;
    }
}
