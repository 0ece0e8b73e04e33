/*
 * An eagerly created process-wide instance; its synchronized release has an empty body, so calling
 * it has no effect.
 */
package com.gensee.holder.qa.impl;

/**
 * 问答消息缓存：消息由页面自己保存，这里没有要清的内容
 */
public class QaMsgQueue {
    private static final QaMsgQueue INS = new QaMsgQueue();

    public static QaMsgQueue getIns() {
        return INS;
    }

    public synchronized void release() {
    }
}
