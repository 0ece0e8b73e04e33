/*
 * Q&A callbacks: onQa delivers a question together with its answer, owners, times and owner id,
 * plus a cancel flag; the other two report Q&A mute and room mute.
 */
package com.gensee.player;

/**
 * 问答回调
 */
public interface OnQaListener {
    void onQa(String questionId, String question, String questionOwner, String answerId, String answer,
              String answerOwner, int time, int answerTime, long qaOwnerId, boolean isCancel);

    void onQaMute(boolean isMute);

    void onRoomMute(boolean isMute);
}
