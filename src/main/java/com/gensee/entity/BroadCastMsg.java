/*
 * Holds one broadcast text, fixed at construction.
 */
package com.gensee.entity;

/** 房间广播消息 */
public class BroadCastMsg {
    private final String content;

    public BroadCastMsg(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
