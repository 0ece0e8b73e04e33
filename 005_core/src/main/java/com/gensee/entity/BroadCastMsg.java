package com.gensee.entity;

/** 房间广播消息 */
public class BroadCastMsg {
    private final String content;
    private final long senderId;

    public BroadCastMsg(String content, long senderId) {
        this.content = content;
        this.senderId = senderId;
    }

    public String getContent() {
        return content;
    }

    public long getSenderId() {
        return senderId;
    }
}
