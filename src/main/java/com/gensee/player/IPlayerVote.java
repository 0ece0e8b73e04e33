/*
 * Vote actions a player offers: its own user info and submitting a VotePlayerGroup.
 */
package com.gensee.player;

import com.gensee.routine.UserInfo;
import com.gensee.vote.VotePlayerGroup;

public interface IPlayerVote {
    UserInfo getSelfInfo();

    void voteSubmit(VotePlayerGroup voteGroup);
}
