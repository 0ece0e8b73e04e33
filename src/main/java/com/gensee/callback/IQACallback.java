/*
 * Reports Q&A: the join result, questions with owner, time, action and value, answers tied to a
 * questId, and the auto-push, auto-publish and enable settings.
 */
package com.gensee.callback;

/**
 * 问答通知；action 见 IRTEvent.IQaEvent.QA_*
 */
public interface IQACallback {
    void onQaJoinConfirm(boolean bRet);

    void onQaQuestion(String questId, String question, long ownerId, String ownerName, int time, int action, long value);

    void onQaAnswer(String questId, String answerId, String answer, long ownerId, String ownerName, int time);

    void onQaSetting(boolean isAutoPushQuestion, boolean isAutoPublishQuestion, boolean isQAEnable);
}
