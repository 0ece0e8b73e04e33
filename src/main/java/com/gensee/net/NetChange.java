/*
 * A single BroadcastReceiver that, once setUp registers it on the application context, tells every
 * listener about each connectivity change. Listeners are kept in a copy-on-write list, so they can
 * be added or removed while a notification loops over them.
 */
package com.gensee.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 网络变化监听，变化时通知所有监听者
 */
public class NetChange extends BroadcastReceiver {
    private static final NetChange INS = new NetChange();
    private final List<OnNetChangeListener> listeners = new CopyOnWriteArrayList<OnNetChangeListener>();
    /**
     * The application context this receiver was last registered on; a repeat setUp with the same
     * context is skipped.
     */
    private Context appContext;

    public static NetChange getIns() {
        return INS;
    }

    /** 在应用上下文上注册网络变化广播（每个应用只注册一次） */
    public synchronized void setUp(Context c) {
        Context app = c.getApplicationContext() == null ? c : c.getApplicationContext();
        if (app == appContext) {
            return;
        }
        appContext = app;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // On API 33 and later the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(this, filter);
        }
    }

    public void addOnNetChangeListener(OnNetChangeListener l) {
        // Null and duplicate listeners are ignored.
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeNetChangeListener(OnNetChangeListener l) {
        listeners.remove(l);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 注册时收到的粘性广播不是变化
        if (isInitialStickyBroadcast()) {
            return;
        }
        for (OnNetChangeListener l : listeners) {
            l.onNetChange(context);
        }
    }
}
