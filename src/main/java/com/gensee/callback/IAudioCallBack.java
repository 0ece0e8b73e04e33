/*
 * AudioEventImpl forwards each engine audio event to the method of the same name here.
 */
package com.gensee.callback;

/**
 * 音频通知：本人麦克风、扬声器状态
 */
public interface IAudioCallBack {
    void onAudioJoinConfirm(boolean bRet);

    void onAudioMicOpened();

    void onAudioMicClosed();

    void onAudioSpeakerOpened();

    void onAudioSpeakerClosed();

    void onAudioMicMute(boolean mute);

    void onAudioVadFlag(boolean vad);
}
