/*
 * Mutable reward request holding an amount, a comment and a receiver. BaseWatchActivity fills only
 * the amount, so comment stays null and receiverId stays 0 unless a caller sets them.
 */
package com.gensee.entity;

/** 打赏：金额（分）、留言、被打赏人 */
public class Reward {
    private int amount;
    private String comment;
    private long receiverId;

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }
}
