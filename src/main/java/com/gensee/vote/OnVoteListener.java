/*
 * Viewer-side vote events: a published vote, its results and the code returned for a submit.
 */
package com.gensee.vote;

/**
 * 投票回调
 */
public interface OnVoteListener {
    void onVoteSubmitRet(int ret);

    void onVotePublish(VotePlayerGroup voteGroup);

    void onVotePublishResult(VotePlayerGroup voteGroup);
}
