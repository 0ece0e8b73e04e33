/*
 * Reports hongbao events: creation with total, count, fixed flag, receiver id and comment; the
 * amount of one grab; grab lists per hongbao, room-wide and for oneself; and the balance.
 */
package com.gensee.callback;

/**
 * 红包通知；列表为 JSON 数组
 */
public interface IHongbaoCallBack {
    void onHongbaoJoinConfirm(boolean bRet);

    void onHongbaoCreate(String id, long creatorId, String creatorName, int total, int count, boolean fixed, long recvUserId, String comment);

    void onHongbaoGrab(String id, int amount);

    void onHongbaoGrabList(String id, String list);

    void onHongbaoList(String list);

    void onHongbaoSelfGrabList(String list);

    void onHongbaoBalance(int balance);
}
