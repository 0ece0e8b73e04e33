/*
 * One answer option of a vote question. GSVoteView copies a check box state into the chosen flag
 * before submit and shows the total in result mode.
 */
package com.gensee.vote;

/**
 * 投票选项：是否被选中，结果里带选择人数
 */
public class VoteAnswer {
    /**
     * Id and text default to empty strings, the flag to false and the total to 0.
     */
    private String m_strId = "";
    private String m_strText = "";
    private boolean m_bChoose;
    private int m_nTotal;

    public String getM_strId() {
        return m_strId;
    }

    public void setM_strId(String id) {
        this.m_strId = id;
    }

    public String getM_strText() {
        return m_strText;
    }

    public void setM_strText(String text) {
        this.m_strText = text;
    }

    public boolean isM_bChoose() {
        return m_bChoose;
    }

    public void setM_bChoose(boolean choose) {
        this.m_bChoose = choose;
    }

    public int getM_nTotal() {
        return m_nTotal;
    }

    public void setM_nTotal(int total) {
        this.m_nTotal = total;
    }

    @Override
    public String toString() {
        return "VoteAnswer{id=" + m_strId + ", text=" + m_strText + ", choose=" + m_bChoose + ", total=" + m_nTotal + "}";
    }
}
