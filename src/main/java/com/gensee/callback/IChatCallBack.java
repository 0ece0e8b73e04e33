/*
 * Reports chat events: the module join result, each incoming message, chat being enabled or
 * disabled, and a censored message given by user id and message id.
 */
package com.gensee.callback;

import com.gensee.entity.ChatMsg;

/**
 * 聊天回调
 */
public interface IChatCallBack {
    void onChatJoinConfirm(boolean bRet);

    void onChatMessage(ChatMsg msg);

    void onChatEnable(boolean enable);

    void onChatCensor(long userId, String msgId);
}
