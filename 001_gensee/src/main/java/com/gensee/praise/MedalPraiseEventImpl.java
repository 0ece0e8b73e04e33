package com.gensee.praise;

import com.gensee.callback.IMedalPraiseCallback;
import com.gensee.room.AbsModule;
import com.gensee.routine.IRTEvent;
import com.gensee.utils.RTLog;

import java.util.function.Consumer;

/**
 * 勋章、点赞模块：把引擎事件转给 IMedalPraiseCallback
 */
public class MedalPraiseEventImpl extends AbsModule implements IRTEvent.IMedalPraiseEvent {
    private static final String TAG = "MedalPraiseEventImpl";
    private IMedalPraiseCallback callback;

    public void initMedalPraise(IMedalPraiseCallback callback, int cusMedal, int cusFaour, long userId) {
        RTLog.d(TAG, "initMedalPraise medal = " + cusMedal + " favour = " + cusFaour + " userId = " + userId);
        this.callback = callback;
        setUserId(userId);
    }

    private void fire(final Consumer<IMedalPraiseCallback> event) {
        postPool(new Runnable() {
            @Override
            public void run() {
                IMedalPraiseCallback cb = callback;
                if (cb != null) {
                    event.accept(cb);
                }
            }
        });
    }

    @Override
    public void onMedalPraiseJoinConfirm(final boolean bRet) {
        RTLog.d(TAG, "onMedalPraiseJoinConfirm " + bRet);
        fire(cb -> cb.onMedalPraiseJoinConfirm(bRet));
    }

    @Override
    public void onPraise(final String means, final long fromId, final String fromName, final long toId,
                         final String toName, final String comment) {
        RTLog.d(TAG, "onPraise " + means + " " + fromId + " -> " + toId);
        fire(cb -> cb.onPraise(means, fromId, fromName, toId, toName, comment));
    }

    @Override
    public void onPraiseInfo(final String means, final long userId, final int count) {
        fire(cb -> cb.onPraiseInfo(means, userId, count));
    }

    @Override
    public void onPraiseTotal(final String means, final int total) {
        fire(cb -> cb.onPraiseTotal(means, total));
    }

    @Override
    public void onPraiseRecvList(final String means, final String list) {
        fire(cb -> cb.onPraiseRecvList(means, list));
    }

    @Override
    protected String onGetLogTag() {
        return TAG;
    }
}
