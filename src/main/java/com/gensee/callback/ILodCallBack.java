/*
 * Tracks the LOD item lifecycle; most events pass the full LiveodItem, while failure and removal
 * pass only its id.
 */
package com.gensee.callback;

import com.gensee.routine.LiveodItem;

/**
 * 插播（LOD）回调
 */
public interface ILodCallBack {
    void onLodFailed(String id);

    void onLodStart(LiveodItem item);

    void onLodSkip(LiveodItem item);

    void onLodPause(LiveodItem item);

    void onLodStop(LiveodItem item);

    void onLodPlaying(LiveodItem item);

    void onLodAdd(LiveodItem item);

    void onLodRemove(String id);
}
