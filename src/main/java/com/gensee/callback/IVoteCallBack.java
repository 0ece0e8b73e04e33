/*
 * Reports votes added, published, given results or submitted as a VoteGroup; deletes and deadlines
 * arrive by voteId. It also carries third-party URLs, answer-card item ids, and quick-answer
 * rounds (start with owner, duration and delay in seconds, per-user submit, end).
 */
package com.gensee.callback;

import com.gensee.vote.VoteGroup;

/**
 * 投票、答题卡、抢答通知
 */
public interface IVoteCallBack {
    void onVoteJoinConfirm(boolean bRet);

    void onVoteAdd(VoteGroup voteGroup);

    void onVoteDel(String voteId);

    void onVotePublish(VoteGroup voteGroup);

    void onVotePublishResult(VoteGroup voteGroup);

    void onVoteSubmit(VoteGroup voteGroup, long userId);

    void onVoteDeadline(String voteId);

    void onVoteAddThirdUrl(String url);

    void onCardSubmit(long userId, int[] itemIds);

    void onVieToAnswerFirstStart(long ownerId, int durationSec, int delaySec);

    void onVieToAnswerFirstSubmit(long userId);

    void onVieToAnswerFirstEnd();
}
