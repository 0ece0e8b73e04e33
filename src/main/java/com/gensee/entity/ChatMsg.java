/*
 * A mutable chat message bean. The validity checks combine non-empty content with a receiver id
 * for room private chat or a chat id for player private chat.
 */
package com.gensee.entity;

/** 聊天消息 */
public class ChatMsg {
    private int chatMsgType;
    private String content;
    private String richText;
    private String id;
    private String sender;
    private long senderId;
    private int senderRole;
    private long timeStamp;
    private long receiverId;
    private int chatId;

    /**
     * False for null or ""; any non-empty content counts, even whitespace.
     */
    public boolean isPubValid() {
        return content != null && content.length() > 0;
    }

    /**
     * Needs a non-zero receiverId as well; content "hi" with receiverId 0 gives false.
     */
    public boolean isPriValid() {
        return isPubValid() && receiverId != 0;
    }

    /**
     * Same as isPriValid but checks chatId instead of receiverId.
     */
    public boolean isPlayerPriValid() {
        return isPubValid() && chatId != 0;
    }

    public int getChatMsgType() {
        return chatMsgType;
    }

    public void setChatMsgType(int chatMsgType) {
        this.chatMsgType = chatMsgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRichText() {
        return richText;
    }

    /**
     * Returns the same field as getRichText.
     */
    public String getSendRichText() {
        return richText;
    }

    public void setRichText(String richText) {
        this.richText = richText;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public int getSenderRole() {
        return senderRole;
    }

    public void setSenderRole(int senderRole) {
        this.senderRole = senderRole;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }

    public int getChatId() {
        return chatId;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    @Override
    public String toString() {
        // Shows only id, sender and content; unset fields print as "null".
        return "ChatMsg{" + id + ", " + sender + ": " + content + "}";
    }
}
