/*
 * Chat view that listens for chat events; it is given a chat module handle, told about a chat
 * target user and released.
 */
package com.gensee.view;

import com.gensee.player.IPlayerChat;
import com.gensee.player.OnChatListener;
import com.gensee.routine.UserInfo;

public interface IChatView extends OnChatListener {
    void setModuleHandle(IPlayerChat handle);

    void updateChatTarget(UserInfo info, boolean isLeave);

    void release();
}
