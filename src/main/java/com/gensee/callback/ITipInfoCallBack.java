/*
 * Reports tips with sender, receiver, amount and comment, the room total and a top list;
 * onRewardResult carries an ok flag and the result text.
 */
package com.gensee.callback;

/**
 * 打赏通知：房间里的打赏、打赏统计、打赏请求（web 接口）的应答
 */
public interface ITipInfoCallBack {
    void onTip(long fromId, String fromName, long toId, String toName, int amount, String comment);

    void onTipTotalAmount(int total);

    /** JSON 数组 */
    void onTipTopList(String list);

    void onRewardResult(boolean ok, String result);
}
