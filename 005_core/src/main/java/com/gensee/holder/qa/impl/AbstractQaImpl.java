package com.gensee.holder.qa.impl;

import com.gensee.entity.qa.RtQaMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * 问答列表：保存消息，由子类负责显示
 */
public abstract class AbstractQaImpl {
    private final List<RtQaMsg> msgs = new ArrayList<>();

    public synchronized void addMsg(RtQaMsg msg) {
        msgs.add(msg);
        onMsgAdded(msg);
    }

    public synchronized List<RtQaMsg> getMsgs() {
        return new ArrayList<>(msgs);
    }

    protected abstract void onMsgAdded(RtQaMsg msg);
}
