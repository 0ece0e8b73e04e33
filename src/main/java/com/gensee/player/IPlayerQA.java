/*
 * Q&A actions a player offers: its own user info, asking a question under a uuid, and a
 * same-question request for a uuid.
 */
package com.gensee.player;

import com.gensee.routine.UserInfo;
import com.gensee.taskret.OnTaskRet;

public interface IPlayerQA {
    UserInfo getSelfInfo();

    boolean question(String uuid, String question);

    boolean sameQuestion(String uuid, OnTaskRet taskRet);
}
