/*
 * Reports praise, grouped by a means string: a single praise between two users with a comment,
 * per-user counts, totals, and received lists.
 */
package com.gensee.callback;

/**
 * 勋章、点赞通知
 */
public interface IMedalPraiseCallback {
    void onMedalPraiseJoinConfirm(boolean bRet);

    void onPraise(String means, long fromId, String fromName, long toId, String toName, String comment);

    void onPraiseInfo(String means, long userId, int count);

    void onPraiseTotal(String means, int total);

    /** JSON 数组 */
    void onPraiseRecvList(String means, String list);
}
