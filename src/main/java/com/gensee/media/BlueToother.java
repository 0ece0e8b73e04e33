/*
 * A process-wide switch for Bluetooth SCO audio. start turns SCO on only when an SCO output device
 * is present, and release turns it off again. Both methods synchronize on the single instance.
 */
package com.gensee.media;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.gensee.utils.RTLog;

/**
 * 蓝牙耳机：开麦时把通话音频切到蓝牙 SCO，release 时切回
 */
public class BlueToother {
    private static final String TAG = "BlueToother";
    private static final BlueToother ins = new BlueToother();
    /**
     * Non-null exactly while SCO is on; it also guards against starting twice.
     */
    private AudioManager scoManager;

    public static BlueToother getIns() {
        return ins;
    }

    public synchronized void start(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Nothing happens when SCO is unavailable off-call or has already been started.
        if (am == null || scoManager != null || !am.isBluetoothScoAvailableOffCall()) {
            return;
        }
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                scoManager = am;
                RTLog.d(TAG, "sco start");
                return;
            }
        }
    }

    /** type：1 闭麦，2 房间释放 */
    public synchronized void release(int type) {
        // Calling release a second time, or without start, does nothing; type is only logged.
        if (scoManager != null) {
            scoManager.setBluetoothScoOn(false);
            scoManager.stopBluetoothSco();
            scoManager = null;
            RTLog.d(TAG, "sco stop type = " + type);
        }
    }
}
