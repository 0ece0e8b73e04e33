/*
 * Data holder for one vote group and its questions. VoteEventImpl passes it on, and
 * VotePlayerGroup copies it for a viewer to answer. haveAnswer walks the question list and stops
 * at the first answered question.
 */
package com.gensee.vote;

import java.util.ArrayList;
import java.util.List;

/**
 * 投票（组）：服务器给 id；发布时带强制作答标志；结果里带作答人数
 */
public class VoteGroup {
    /**
     * Strings start empty and flags false, so an unset group prints without null text.
     */
    private String m_strId = "";
    private String m_strText = "";
    private boolean m_bForce;
    private boolean m_bPublish;
    private boolean m_bPublishResult;
    private boolean m_bDeadline;
    private int m_nTotalUsers;
    /**
     * Starts as an empty, modifiable list. The getter returns this same list, so a caller that
     * adds to it changes the group.
     */
    private List<VoteQuestion> m_questions = new ArrayList<>();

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

    public boolean isM_bForce() {
        return m_bForce;
    }

    public void setM_bForce(boolean force) {
        this.m_bForce = force;
    }

    public boolean isM_bPublish() {
        return m_bPublish;
    }

    public void setM_bPublish(boolean publish) {
        this.m_bPublish = publish;
    }

    public boolean isM_bPublishResult() {
        return m_bPublishResult;
    }

    public void setM_bPublishResult(boolean publishResult) {
        this.m_bPublishResult = publishResult;
    }

    public boolean isM_bDeadline() {
        return m_bDeadline;
    }

    public void setM_bDeadline(boolean deadline) {
        this.m_bDeadline = deadline;
    }

    public int getM_nTotalUsers() {
        return m_nTotalUsers;
    }

    public void setM_nTotalUsers(int totalUsers) {
        this.m_nTotalUsers = totalUsers;
    }

    public List<VoteQuestion> getM_questions() {
        return m_questions;
    }

    /**
     * Stores the given list itself; a null list makes haveAnswer throw a NullPointerException.
     */
    public void setM_questions(List<VoteQuestion> questions) {
        this.m_questions = questions;
    }

    /** 至少一题已作答（选了答案或填了文本） */
    public boolean haveAnswer() {
        // An empty question list gives false.
        for (VoteQuestion q : m_questions) {
            if (q.haveAnswer()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Prints only id, text and questions; flags and counts are left out.
        return "VoteGroup{id=" + m_strId + ", text=" + m_strText + ", questions=" + m_questions + "}";
    }
}
