package com.gensee.vote;

import com.gensee.callback.IVoteCallBack;
import com.gensee.room.AbsModule;
import com.gensee.routine.IRTEvent;
import com.gensee.utils.RTLog;

import java.util.function.Consumer;

/**
 * 投票、答题卡、抢答模块：把引擎事件转给 IVoteCallBack
 */
public class VoteEventImpl extends AbsModule implements IRTEvent.IVoteEvent {
    private static final String TAG = "VoteEventImpl";
    private IVoteCallBack voteCallBack;

    public void setVoteCallBack(IVoteCallBack voteCallBack) {
        this.voteCallBack = voteCallBack;
    }

    private void fire(final String log, final Consumer<IVoteCallBack> event) {
        RTLog.d(TAG, log);
        postPool(new Runnable() {
            @Override
            public void run() {
                IVoteCallBack cb = voteCallBack;
                if (cb != null) {
                    event.accept(cb);
                }
            }
        });
    }

    @Override
    public void onVoteJoinConfirm(final boolean bRet) {
        fire("onVoteJoinConfirm " + bRet, cb -> cb.onVoteJoinConfirm(bRet));
    }

    @Override
    public void onVoteAdd(final VoteGroup voteGroup) {
        fire("onVoteAdd " + voteGroup, cb -> cb.onVoteAdd(voteGroup));
    }

    @Override
    public void onVoteDel(final String voteId) {
        fire("onVoteDel " + voteId, cb -> cb.onVoteDel(voteId));
    }

    @Override
    public void onVotePublish(final VoteGroup voteGroup) {
        fire("onVotePublish " + voteGroup, cb -> cb.onVotePublish(voteGroup));
    }

    @Override
    public void onVotePublishResult(final VoteGroup voteGroup) {
        fire("onVotePublishResult " + voteGroup, cb -> cb.onVotePublishResult(voteGroup));
    }

    @Override
    public void onVoteSubmit(final VoteGroup voteGroup, final long userId) {
        fire("onVoteSubmit " + userId, cb -> cb.onVoteSubmit(voteGroup, userId));
    }

    @Override
    public void onVoteDeadline(final String voteId) {
        fire("onVoteDeadline " + voteId, cb -> cb.onVoteDeadline(voteId));
    }

    @Override
    public void onVoteAddThirdUrl(final String url) {
        fire("onVoteAddThirdUrl " + url, cb -> cb.onVoteAddThirdUrl(url));
    }

    @Override
    public void onCardSubmit(final long userId, final int[] itemIds) {
        fire("onCardSubmit " + userId, cb -> cb.onCardSubmit(userId, itemIds));
    }

    @Override
    public void onVieToAnswerFirstStart(final long ownerId, final int durationSec, final int delaySec) {
        fire("onVieToAnswerFirstStart " + ownerId, cb -> cb.onVieToAnswerFirstStart(ownerId, durationSec, delaySec));
    }

    @Override
    public void onVieToAnswerFirstSubmit(final long userId) {
        fire("onVieToAnswerFirstSubmit " + userId, cb -> cb.onVieToAnswerFirstSubmit(userId));
    }

    @Override
    public void onVieToAnswerFirstEnd() {
        fire("onVieToAnswerFirstEnd", IVoteCallBack::onVieToAnswerFirstEnd);
    }

    @Override
    protected String onGetLogTag() {
        return TAG;
    }
}
