/*
 * Chat callbacks: private-chat permission, reconnection, incoming private and public messages,
 * personal and room mute, publish state and censor notices given by type and id.
 */
package com.gensee.player;

import com.gensee.entity.ChatMsg;

/**
 * 聊天回调
 */
public interface OnChatListener {
    void onStuPriChat(boolean isEnable);

    void onReconnection();

    void onChatWithPerson(ChatMsg msg);

    void onChatWithPublic(ChatMsg msg);

    void onMute(boolean isMute);

    void onRoomMute(boolean isMute);

    void onPublish(boolean isPublish);

    void onChatcensor(String type, String id);
}
