/*
 * Holds only the empty OnVodPlayListener interface, which declares no methods.
 */
package com.gensee.media;

/**
 * 点播播放器；目前只用到它的播放回调类型
 */
public class VODPlayer {

    public interface OnVodPlayListener {
    }
}
