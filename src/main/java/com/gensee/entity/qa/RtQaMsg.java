/*
 * Mutable holder for one question. BaseWatchActivity reads its id, owner name and text to show a
 * line. The two timestamps use different units, seconds and milliseconds, so they must not be
 * compared directly.
 */
package com.gensee.entity.qa;

/**
 * 一条问答消息（提问部分）
 */
public class RtQaMsg {
    private String questId;
    private String question;
    private long questOwnerId;
    private String questOwnerName;
    private long questTimestamp; // 秒
    private long timestamp;      // 毫秒

    public String getQuestId() {
        return questId;
    }

    public void setQuestId(String questId) {
        this.questId = questId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    /**
     * The owner id and the two timestamps can be set, but no getter in this class reads them back.
     */
    public void setQuestOwnerId(long questOwnerId) {
        this.questOwnerId = questOwnerId;
    }

    public String getQuestOwnerName() {
        return questOwnerName;
    }

    public void setQuestOwnerName(String questOwnerName) {
        this.questOwnerName = questOwnerName;
    }

    public void setQuestTimgstamp(long questTimestamp) {
        this.questTimestamp = questTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
