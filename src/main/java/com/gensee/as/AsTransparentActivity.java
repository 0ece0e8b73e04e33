/*
 * Requests screen-capture consent from MediaProjectionManager as soon as it is created. On the
 * result it binds AsSendService and hands it either the grant, with the screen density and default
 * display, or a failure. It then unbinds and finishes. Only RESULT_OK with non-null data counts as
 * a grant.
 */
package com.gensee.as;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;

import com.gensee.utils.GenseeLog;

/**
 * 透明界面：请求录屏授权，把结果交给 AsSendService 后结束
 */
public class AsTransparentActivity extends Activity {
    private static final String TAG = "AsTransparentActivity";
    /**
     * Matched in onActivityResult so that results for other requests are ignored.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager m = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(m.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MEDIA_PROJECTION) {
            return;
        }
        GenseeLog.d(TAG, "onActivityResult resultCode = " + resultCode);
        // The result is delivered only after the bind connects; the anonymous connection unbinds
        // itself and finishes the activity even when the binder is not the expected type.
        bindService(new Intent(this, AsSendService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder instanceof AsSendService.AsServiceBinder) {
                    AsSendService s = ((AsSendService.AsServiceBinder) binder).getService();
                    if (resultCode == RESULT_OK && null != data) {
                        s.startMediaProjection(resultCode, data, getResources().getDisplayMetrics().densityDpi,
                                getWindowManager().getDefaultDisplay());
                    } else {
                        s.asAuthorizationFailure();
                    }
                }
                unbindService(this);
                finish();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
    }
}
