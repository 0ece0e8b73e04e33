/*
 * Immutable pair of message type and content. BaseWatchActivity.onRedBagTip shows only the content
 * in its tip line.
 */
package com.gensee.entity;

/** 红包/打赏提示：消息类型与内容 */
public class RewardResult {
    private final String msgType;
    private final String content;

    public RewardResult(String msgType, String content) {
        this.msgType = msgType;
        this.content = content;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getContent() {
        return content;
    }
}
