/*
 * Receives vote, answer-card and first-answer events from the engine. Each one is logged through
 * RTLog, and the call to IVoteCallBack is wrapped in a task handed to postPool from AbsModule.
 * voteCallBack is read when the task runs, not when the event arrives, so a callback cleared in
 * between drops the event and a replaced one receives it. Arguments are captured as final values
 * and forwarded unchanged.
 */
package com.gensee.vote;

import com.gensee.callback.IVoteCallBack;
import com.gensee.room.AbsModule;
import com.gensee.routine.IRTEvent;
import com.gensee.utils.RTLog;

/**
 * 投票、答题卡、抢答模块：把引擎事件转给 IVoteCallBack
 */
public class VoteEventImpl extends AbsModule implements IRTEvent.IVoteEvent {
    private static final String TAG = "VoteEventImpl";
    /**
     * May stay null; every handler checks it inside its task and then simply discards the event.
     */
    private IVoteCallBack voteCallBack;

    /**
     * Can be changed at any time; tasks already posted use whatever value is set when they run.
     */
    public void setVoteCallBack(IVoteCallBack voteCallBack) {
        this.voteCallBack = voteCallBack;
    }

    @Override
    public void onVoteJoinConfirm(final boolean bRet) {
        RTLog.d(TAG, "onVoteJoinConfirm " + bRet);
        // Only the delivery goes through postPool; the log line is written on the calling thread.
        postPool(new Runnable() {
            @Override
            public void run() {
                if (voteCallBack != null) {
                    voteCallBack.onVoteJoinConfirm(bRet);
                }
            }
        });
    }

    @Override
    public void onVoteAdd(final VoteGroup voteGroup) {
        // Logs the whole group through its toString, which includes the question list.
        RTLog.d(TAG, "onVoteAdd " + voteGroup);
        postPool(new Runnable() {
            @Override
            public void run() {
                if (voteCallBack != null) {
                    voteCallBack.onVoteAdd(voteGroup);
                }
            }
        });
    }

    @Override
    public void onVoteDel(final String voteId) {
        // Deletion, like the deadline event, carries only the vote id.
        RTLog.d(TAG, "onVoteDel " + voteId);
        postPool(new Runnable() {
            @Override
            public void run() {
                if (voteCallBack != null) {
                    voteCallBack.onVoteDel(voteId);
                }
            }
        });
    }

    @Override
    public void onVotePublish(final VoteGroup voteGroup) {
        RTLog.d(TAG, "onVotePublish " + voteGroup);
        postPool(new Runnable() {
            @Override
            public void run() {
                if (voteCallBack != null) {
                    voteCallBack.onVotePublish(voteGroup);
                }
            }
        });
    }

    @Override
    public void onVotePublishResult(final VoteGroup voteGroup) {
        RTLog.d(TAG, "onVotePublishResult " + voteGroup);
        postPool(new Runnable() {
            @Override
            public void run() {
                if (voteCallBack != null) {
                    voteCallBack.onVotePublishResult(voteGroup);
                }
            }
        });
    }

    @Override
    public void onVoteSubmit(final VoteGroup voteGroup, final long userId) {
        // Only the user id is logged; the group is passed on without being printed.
        RTLog.d(TAG, "onVoteSubmit " + userId);
        postPool(new Runnable() {
            @Override
            public void run() {
                if (voteCallBack != null) {
                    voteCallBack.onVoteSubmit(voteGroup, userId);
                }
            }
        });
    }

    @Override
    public void onVoteDeadline(final String voteId) {
        RTLog.d(TAG, "onVoteDeadline " + voteId);
        postPool(new Runnable() {
            @Override
            public void run() {
                if (voteCallBack != null) {
                    voteCallBack.onVoteDeadline(voteId);
                }
            }
        });
    }

    @Override
    public void onVoteAddThirdUrl(final String url) {
        RTLog.d(TAG, "onVoteAddThirdUrl " + url);
        // The URL is logged in full and passed through as received.
        postPool(new Runnable() {
            @Override
            public void run() {
                if (voteCallBack != null) {
                    voteCallBack.onVoteAddThirdUrl(url);
                }
            }
        });
    }

    @Override
    public void onCardSubmit(final long userId, final int[] itemIds) {
        // itemIds is handed on as the same array, not as a copy.
        RTLog.d(TAG, "onCardSubmit " + userId);
        postPool(new Runnable() {
            @Override
            public void run() {
                if (voteCallBack != null) {
                    voteCallBack.onCardSubmit(userId, itemIds);
                }
            }
        });
    }

    @Override
    public void onVieToAnswerFirstStart(final long ownerId, final int durationSec, final int delaySec) {
        // ownerId, durationSec and delaySec are forwarded as received; only ownerId is logged.
        RTLog.d(TAG, "onVieToAnswerFirstStart " + ownerId);
        postPool(new Runnable() {
            @Override
            public void run() {
                if (voteCallBack != null) {
                    voteCallBack.onVieToAnswerFirstStart(ownerId, durationSec, delaySec);
                }
            }
        });
    }

    @Override
    public void onVieToAnswerFirstSubmit(final long userId) {
        RTLog.d(TAG, "onVieToAnswerFirstSubmit " + userId);
        postPool(new Runnable() {
            @Override
            public void run() {
                if (voteCallBack != null) {
                    voteCallBack.onVieToAnswerFirstSubmit(userId);
                }
            }
        });
    }

    @Override
    public void onVieToAnswerFirstEnd() {
        // Has no arguments; only the notification itself is forwarded.
        RTLog.d(TAG, "onVieToAnswerFirstEnd");
        postPool(new Runnable() {
            @Override
            public void run() {
                if (voteCallBack != null) {
                    voteCallBack.onVieToAnswerFirstEnd();
                }
            }
        });
    }

    @Override
    protected String onGetLogTag() {
        return TAG;
    }
}
