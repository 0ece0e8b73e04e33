/*
 * Takes audio events from the engine and posts each one to IAudioCallBack through postPool. When
 * the mic opens, the Bluetooth helper is started; when it closes, the helper is released. Both
 * happen on the calling thread before the callback is posted. The callback is read when each
 * posted task runs, not when it is posted.
 */
package com.gensee.audio;

import android.content.Context;

import com.gensee.callback.IAudioCallBack;
import com.gensee.media.BlueToother;
import com.gensee.room.AbsModule;
import com.gensee.routine.IRTEvent;
import com.gensee.utils.RTLog;

/**
 * 音频模块：把引擎的麦克风/扬声器事件转给 IAudioCallBack；开麦时启用蓝牙耳机
 */
public class AudioEventImpl extends AbsModule implements IRTEvent.IAudioEvent {
    private static final String TAG = "AudioEventImpl";
    /**
     * A null callback silently drops the event; replacing it also affects tasks that were posted
     * but have not yet run.
     */
    private IAudioCallBack audioCallBack;
    private Context context;

    public void setAudioCallBack(IAudioCallBack audioCallBack) {
        this.audioCallBack = audioCallBack;
    }

    public void setContext(Context context) {
        // Only the application Context is kept, never the one passed in; null stays null.
        this.context = context == null ? null : context.getApplicationContext();
    }

    @Override
    public void onAudioJoinConfirm(final boolean bRet) {
        RTLog.d(TAG, "onAudioJoinConfirm " + bRet);
        // bRet is captured as final so the posted runnable can use it later.
        postPool(new Runnable() {
            @Override
            public void run() {
                if (audioCallBack != null) {
                    audioCallBack.onAudioJoinConfirm(bRet);
                }
            }
        });
    }

    @Override
    public void onAudioMicOpened() {
        RTLog.d(TAG, "onAudioMicOpened");
        // Without a Context, Bluetooth is not started, but the callback is still posted.
        if (context != null) {
            BlueToother.getIns().start(context);
        }
        postPool(new Runnable() {
            @Override
            public void run() {
                if (audioCallBack != null) {
                    audioCallBack.onAudioMicOpened();
                }
            }
        });
    }

    @Override
    public void onAudioMicClosed() {
        RTLog.d(TAG, "onAudioMicClosed");
        // Released on every mic close, whether or not start ran at open.
        BlueToother.getIns().release(1);
        postPool(new Runnable() {
            @Override
            public void run() {
                if (audioCallBack != null) {
                    audioCallBack.onAudioMicClosed();
                }
            }
        });
    }

    @Override
    public void onAudioSpeakerOpened() {
        postPool(new Runnable() {
            @Override
            public void run() {
                if (audioCallBack != null) {
                    audioCallBack.onAudioSpeakerOpened();
                }
            }
        });
    }

    @Override
    public void onAudioSpeakerClosed() {
        postPool(new Runnable() {
            @Override
            public void run() {
                if (audioCallBack != null) {
                    audioCallBack.onAudioSpeakerClosed();
                }
            }
        });
    }

    @Override
    public void onAudioMicMute(final boolean mute) {
        postPool(new Runnable() {
            @Override
            public void run() {
                if (audioCallBack != null) {
                    audioCallBack.onAudioMicMute(mute);
                }
            }
        });
    }

    @Override
    public void onAudioVadFlag(final boolean vad) {
        postPool(new Runnable() {
            @Override
            public void run() {
                if (audioCallBack != null) {
                    audioCallBack.onAudioVadFlag(vad);
                }
            }
        });
    }

    @Override
    protected String onGetLogTag() {
        return TAG;
    }
}
