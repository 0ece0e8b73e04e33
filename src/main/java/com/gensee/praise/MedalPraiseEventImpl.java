/*
 * Module that implements the engine's medal and praise events. Each event is logged, except the
 * info, total and list ones, and then handed to IMedalPraiseCallback through a Runnable given to
 * postPool. initMedalPraise stores the callback and the user id.
 */
package com.gensee.praise;

import com.gensee.callback.IMedalPraiseCallback;
import com.gensee.room.AbsModule;
import com.gensee.routine.IRTEvent;
import com.gensee.utils.RTLog;

/**
 * 勋章、点赞模块：把引擎事件转给 IMedalPraiseCallback
 */
public class MedalPraiseEventImpl extends AbsModule implements IRTEvent.IMedalPraiseEvent {
    private static final String TAG = "MedalPraiseEventImpl";
    /**
     * Read when each posted task runs, not when the event arrives, so any task that runs before
     * initMedalPraise finds null and drops the event.
     */
    private IMedalPraiseCallback callback;

    public void initMedalPraise(IMedalPraiseCallback callback, int cusMedal, int cusFaour, long userId) {
        RTLog.d(TAG, "initMedalPraise medal = " + cusMedal + " favour = " + cusFaour + " userId = " + userId);
        this.callback = callback;
        // Passes the user id to the AbsModule base class.
        setUserId(userId);
    }

    @Override
    public void onMedalPraiseJoinConfirm(final boolean bRet) {
        RTLog.d(TAG, "onMedalPraiseJoinConfirm " + bRet);
        // Delivery goes through postPool instead of the calling thread; the parameters are final
        // so that the anonymous Runnable can capture them.
        postPool(new Runnable() {
            @Override
            public void run() {
                // The null check runs inside the task, so the callback may be set or replaced
                // between posting and running.
                if (callback != null) {
                    callback.onMedalPraiseJoinConfirm(bRet);
                }
            }
        });
    }

    @Override
    public void onPraise(final String means, final long fromId, final String fromName, final long toId,
                         final String toName, final String comment) {
        RTLog.d(TAG, "onPraise " + means + " " + fromId + " -> " + toId);
        postPool(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onPraise(means, fromId, fromName, toId, toName, comment);
                }
            }
        });
    }

    @Override
    public void onPraiseInfo(final String means, final long userId, final int count) {
        postPool(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onPraiseInfo(means, userId, count);
                }
            }
        });
    }

    @Override
    public void onPraiseTotal(final String means, final int total) {
        postPool(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onPraiseTotal(means, total);
                }
            }
        });
    }

    @Override
    public void onPraiseRecvList(final String means, final String list) {
        postPool(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onPraiseRecvList(means, list);
                }
            }
        });
    }

    /**
     * Gives AbsModule this module's log tag.
     */
    @Override
    protected String onGetLogTag() {
        return TAG;
    }
}
