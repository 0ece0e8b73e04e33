/*
 * Chat actions a player offers: its own user info, private and public sending that reports back
 * through OnTaskRet, and a text filter.
 */
package com.gensee.player;

import com.gensee.entity.ChatMsg;
import com.gensee.routine.UserInfo;
import com.gensee.taskret.OnTaskRet;

public interface IPlayerChat {
    UserInfo getSelfInfo();

    boolean chatToPersion(ChatMsg msg, OnTaskRet taskRet);

    boolean chatToPublic(ChatMsg msg, OnTaskRet taskRet);

    String textFilter(String src);
}
