/*
 * Receives the bytes of each decoded frame together with its width and height.
 */
package com.gensee.media;

/**
 * 视频显示视图：引擎把解码后的帧交给它
 */
public interface IVideoIndication {
    void onReceiveFrame(byte[] data, int width, int height);
}
