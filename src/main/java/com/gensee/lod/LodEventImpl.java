/*
 * Receives live-on-demand events from the routine layer and relays each one to an optional
 * ILodCallBack, except the join confirm, which is only logged. A failure is posted to the module's
 * Handler through post, while start, skip, pause, stop, playing, add and remove go to the room's
 * pool through postPool. Because the two paths are separate queues, a failure has no fixed order
 * relative to the other events. Each runnable reads mLodCallBack when it runs, not when it is
 * posted, so a callback cleared in between is not called. Without a Handler or room function,
 * events are dropped; post logs a warning, while postPool drops them silently.
 */
package com.gensee.lod;

import com.gensee.callback.ILodCallBack;
import com.gensee.room.AbsModule;
import com.gensee.routine.IRTEvent;
import com.gensee.routine.LiveodItem;
import com.gensee.utils.RTLog;

public class LodEventImpl extends AbsModule implements IRTEvent.ILodEvent {
    private static final String	TAG = "LodEventImpl";

    private ILodCallBack mLodCallBack;

    public void setLodCallBack(ILodCallBack lodCallBack) {
        this.mLodCallBack = lodCallBack;
    }

    @Override
    public void onLodJoinConfirm(boolean bRet) {
        RTLog.d(TAG, "onLodJoinConfirm ret = " + bRet);
    }

    @Override
    public void onLodFailed(final String id) {
        RTLog.d(TAG, "onLodFailed id = " + id);
        // Unlike every other event here, this one runs on the Handler's thread rather than the
        // pool.
        post(new Runnable() {
            @Override
            public void run() {
                // Checked at run time, so setting the callback to null after posting suppresses
                // delivery.
                if(mLodCallBack != null){
                    mLodCallBack.onLodFailed(id);
                }
            }
        });
    }

    @Override
    public void onLodStart(final LiveodItem liveodItem) {
        // Start is the only event that rejects a null item; the other handlers pass null through
        // to the callback.
        if(liveodItem == null){
            RTLog.e(TAG, "onLodStart liveodItem is null");
            return;
        }
        RTLog.d(TAG, "onLodStart " + liveodItem);
        postPool(new Runnable() {
            @Override
            public void run() {
                if(mLodCallBack != null){
                    mLodCallBack.onLodStart(liveodItem);
                }
            }
        });

    }

    @Override
    public void onLodSkip(final LiveodItem liveodItem) {
        RTLog.d(TAG, "onLodSkip " + liveodItem);
        postPool(new Runnable() {
            @Override
            public void run() {
                if(mLodCallBack != null){
                    mLodCallBack.onLodSkip(liveodItem);
                }
            }
        });
    }

    @Override
    public void onLodPause(final LiveodItem liveodItem) {
        RTLog.d(TAG, "onLodPause " + liveodItem);
        postPool(new Runnable() {
            @Override
            public void run() {
                if(mLodCallBack != null){
                    mLodCallBack.onLodPause(liveodItem);
                }
            }
        });
    }

    @Override
    public void onLodStop(final LiveodItem liveodItem) {
        RTLog.d(TAG, "onLodStop " + liveodItem);
        postPool(new Runnable() {
            @Override
            public void run() {
                if(mLodCallBack != null){
                    mLodCallBack.onLodStop(liveodItem);
                }
            }
        });
    }

    /**
     * Playing is the only relayed event posted without logging.
     */
    @Override
    public void onLodPlaying(final LiveodItem liveodItem) {
        postPool(new Runnable() {
            @Override
            public void run() {
                if(mLodCallBack != null){
                    mLodCallBack.onLodPlaying(liveodItem);
                }
            }
        });
    }

    @Override
    public void onLodResourceAdd(final LiveodItem item) {
        RTLog.d(TAG, "onLodResourceAdd " + item);
        postPool(new Runnable() {
            @Override
            public void run() {
                if(mLodCallBack != null){
                    // The resource-add event reaches the callback as onLodAdd.
                    mLodCallBack.onLodAdd(item);
                }
            }
        });

    }

    @Override
    public void onLodResourceRemove(final String id) {
        RTLog.d(TAG, "onLodResourceRemove " + id);
        postPool(new Runnable() {
            @Override
            public void run() {
                if(mLodCallBack != null){
                    // Removal carries only the id, not a LiveodItem.
                    mLodCallBack.onLodRemove(id);
                }
            }
        });
    }

    @Override
    protected String onGetLogTag() {
        return TAG;
    }

}
