/*
 * An eagerly created process-wide instance whose synchronized release does nothing, so it can be
 * called freely.
 */
package com.gensee.holder.chat.impl;

/**
 * 聊天消息缓存：消息由页面自己保存，这里没有要清的内容
 */
public class MsgQueue {
    private static final MsgQueue INS = new MsgQueue();

    public static MsgQueue getIns() {
        return INS;
    }

    public synchronized void release() {
    }
}
