package com.gensee.audio;

import android.content.Context;

import com.gensee.callback.IAudioCallBack;
import com.gensee.media.BlueToother;
import com.gensee.room.AbsModule;
import com.gensee.routine.IRTEvent;
import com.gensee.utils.RTLog;

import java.util.function.Consumer;

/**
 * 音频模块：把引擎的麦克风/扬声器事件转给 IAudioCallBack；开麦时启用蓝牙耳机
 */
public class AudioEventImpl extends AbsModule implements IRTEvent.IAudioEvent {
    private static final String TAG = "AudioEventImpl";
    private IAudioCallBack audioCallBack;
    private Context context;

    public void setAudioCallBack(IAudioCallBack audioCallBack) {
        this.audioCallBack = audioCallBack;
    }

    public void setContext(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    private void fire(final Consumer<IAudioCallBack> event) {
        postPool(new Runnable() {
            @Override
            public void run() {
                IAudioCallBack cb = audioCallBack;
                if (cb != null) {
                    event.accept(cb);
                }
            }
        });
    }

    @Override
    public void onAudioJoinConfirm(final boolean bRet) {
        RTLog.d(TAG, "onAudioJoinConfirm " + bRet);
        fire(cb -> cb.onAudioJoinConfirm(bRet));
    }

    @Override
    public void onAudioMicOpened() {
        RTLog.d(TAG, "onAudioMicOpened");
        if (context != null) {
            BlueToother.getIns().start(context);
        }
        fire(IAudioCallBack::onAudioMicOpened);
    }

    @Override
    public void onAudioMicClosed() {
        RTLog.d(TAG, "onAudioMicClosed");
        BlueToother.getIns().release(1);
        fire(IAudioCallBack::onAudioMicClosed);
    }

    @Override
    public void onAudioSpeakerOpened() {
        fire(IAudioCallBack::onAudioSpeakerOpened);
    }

    @Override
    public void onAudioSpeakerClosed() {
        fire(IAudioCallBack::onAudioSpeakerClosed);
    }

    @Override
    public void onAudioMicMute(final boolean mute) {
        fire(cb -> cb.onAudioMicMute(mute));
    }

    @Override
    public void onAudioVadFlag(final boolean vad) {
        fire(cb -> cb.onAudioVadFlag(vad));
    }

    @Override
    protected String onGetLogTag() {
        return TAG;
    }
}
