/*
 * Connects the player chat module to the chat view. Incoming public and private messages and
 * system notices become prefixed lines, and sendPublic builds a ChatMsg for the module given
 * through setModuleHandle. Until that handle is set, every send returns false. The remaining
 * listener callbacks do nothing.
 */
package com.gensee.fastsdk.ui.holder.chat.impl;

import android.content.Context;

import com.gensee.entity.ChatMsg;
import com.gensee.fastsdk.ui.holder.chat.AbsChatImpl;
import com.gensee.player.IPlayerChat;
import com.gensee.player.OnChatListener;

import java.util.UUID;

/**
 * 观看端聊天：显示公聊、私聊和系统消息，发送公聊
 */
public class PlayerChatImpl extends AbsChatImpl implements OnChatListener {
    private IPlayerChat chat;

    public PlayerChatImpl(Context context) {
        super(context);
    }

    public void setModuleHandle(IPlayerChat chat) {
        this.chat = chat;
    }

    public void onSysMsg(String msg) {
        addLine("[系统] " + msg);
    }

    @Override
    public boolean sendPublic(String text) {
        // Null or empty text is rejected before the module is touched, so nothing empty is sent.
        if (chat == null || text == null || text.isEmpty()) {
            return false;
        }
        ChatMsg msg = new ChatMsg();
        msg.setContent(text);
        msg.setRichText(text);
        // A random UUID gives each outgoing message its own id.
        msg.setId(UUID.randomUUID().toString());
        // 自己发的消息不会回显，直接显示
        if (chat.chatToPublic(msg, null)) {
            addLine("我: " + text);
            return true;
        }
        return false;
    }

    @Override
    public void onChatWithPublic(ChatMsg msg) {
        addLine(msg.getSender() + ": " + msg.getContent());
    }

    @Override
    public void onChatWithPerson(ChatMsg msg) {
        addLine("[私聊] " + msg.getSender() + ": " + msg.getContent());
    }

    @Override
    public void onStuPriChat(boolean isEnable) {
    }

    @Override
    public void onReconnection() {
    }

    @Override
    public void onMute(boolean isMute) {
    }

    @Override
    public void onRoomMute(boolean isMute) {
    }

    @Override
    public void onPublish(boolean isPublish) {
    }

    @Override
    public void onChatcensor(String type, String id) {
    }
}
