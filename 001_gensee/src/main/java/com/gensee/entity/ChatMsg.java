package com.gensee.entity;

/** 聊天消息 */
public class ChatMsg {
    private String content;
    private String richText;
    private String id;
    private String sender;
    private long receiverId;
    private int chatId;

    public boolean isPubValid() {
        return content != null && content.length() > 0;
    }

    public boolean isPriValid() {
        return isPubValid() && receiverId != 0;
    }

    public boolean isPlayerPriValid() {
        return isPubValid() && chatId != 0;
    }

    public void setChatMsgType(int chatMsgType) {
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

    public void setSenderId(long senderId) {
    }

    public void setSenderRole(int senderRole) {
    }

    public void setTimeStamp(long timeStamp) {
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
        return "ChatMsg{" + id + ", " + sender + ": " + content + "}";
    }
}
