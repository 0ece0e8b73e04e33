package com.gensee.holder.chat.impl;

import com.gensee.entity.ChatMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息缓存
 */
public class MsgQueue {
    private static final MsgQueue INS = new MsgQueue();
    private final List<ChatMsg> msgs = new ArrayList<>();

    public static MsgQueue getIns() {
        return INS;
    }

    public synchronized void add(ChatMsg msg) {
        msgs.add(msg);
    }

    public synchronized List<ChatMsg> getMsgs() {
        return new ArrayList<>(msgs);
    }

    public synchronized void release() {
        msgs.clear();
    }
}
