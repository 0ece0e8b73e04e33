package com.gensee.holder.qa.impl;

import com.gensee.entity.qa.RtQaMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * 问答消息缓存
 */
public class QaMsgQueue {
    private static final QaMsgQueue INS = new QaMsgQueue();
    private final List<RtQaMsg> msgs = new ArrayList<>();

    public static QaMsgQueue getIns() {
        return INS;
    }

    public synchronized void add(RtQaMsg msg) {
        msgs.add(msg);
    }

    public synchronized List<RtQaMsg> getMsgs() {
        return new ArrayList<>(msgs);
    }

    public synchronized void release() {
        msgs.clear();
    }
}
