/*
 * Module that implements the engine's Q&A events: join confirm, questions, answers and settings.
 * Each event is logged, then passed unchanged to IQACallback inside a Runnable given to postPool.
 * setQaCallBack may be called at any time, because the callback field is read only when each task
 * runs.
 */
package com.gensee.qa;

import com.gensee.callback.IQACallback;
import com.gensee.room.AbsModule;
import com.gensee.routine.IRTEvent;
import com.gensee.utils.RTLog;

/**
 * 问答模块：把引擎的问题、回答、问答设置转给 IQACallback
 */
public class QaEventImpl extends AbsModule implements IRTEvent.IQaEvent {
    private static final String TAG = "QaEventImpl";
    /**
     * Null until setQaCallBack is called; tasks that run while it is null drop their event.
     */
    private IQACallback qaCallBack;

    public void setQaCallBack(IQACallback qaCallBack) {
        this.qaCallBack = qaCallBack;
    }

    @Override
    public void onQaJoinConfirm(final boolean bRet) {
        RTLog.d(TAG, "onQaJoinConfirm " + bRet);
        postPool(new Runnable() {
            @Override
            public void run() {
                if (qaCallBack != null) {
                    qaCallBack.onQaJoinConfirm(bRet);
                }
            }
        });
    }

    @Override
    public void onQaQuestion(final String questId, final String question, final long ownerId, final String ownerName,
                             final int time, final int action, final long value) {
        // action and value are passed on unchanged; their meaning depends on the QA_* codes in
        // IRTEvent.IQaEvent.
        RTLog.d(TAG, "onQaQuestion " + questId + " action = " + action + " value = " + value);
        // Hands delivery to postPool; the parameters are final so that the Runnable can capture
        // them.
        postPool(new Runnable() {
            @Override
            public void run() {
                if (qaCallBack != null) {
                    qaCallBack.onQaQuestion(questId, question, ownerId, ownerName, time, action, value);
                }
            }
        });
    }

    @Override
    public void onQaAnswer(final String questId, final String answerId, final String answer, final long ownerId,
                           final String ownerName, final int time) {
        RTLog.d(TAG, "onQaAnswer " + questId + " answerId = " + answerId);
        postPool(new Runnable() {
            @Override
            public void run() {
                if (qaCallBack != null) {
                    qaCallBack.onQaAnswer(questId, answerId, answer, ownerId, ownerName, time);
                }
            }
        });
    }

    @Override
    public void onQaSetting(final boolean isAutoPushQuestion, final boolean isAutoPublishQuestion, final boolean isQAEnable) {
        // Logs all three flags before delivery, so each settings change shows up in the log.
        RTLog.d(TAG, "onQaSetting push " + isAutoPushQuestion + " publish " + isAutoPublishQuestion + " enable " + isQAEnable);
        postPool(new Runnable() {
            @Override
            public void run() {
                if (qaCallBack != null) {
                    qaCallBack.onQaSetting(isAutoPushQuestion, isAutoPublishQuestion, isQAEnable);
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
