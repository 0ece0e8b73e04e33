/*
 * Holds one vote question: its id, text, type (single, multi or text, with single as the default),
 * a free-text answer and a list of answer options, each with a getter and setter. haveAnswer
 * reports whether the question has been answered, either through non-empty text or through at
 * least one chosen option.
 */
package com.gensee.vote;

import java.util.ArrayList;
import java.util.List;

/**
 * 投票题目：单选 single、多选 multi 或文本 text
 */
public class VoteQuestion {
    public static final String TYPE_SINGLE = "single";
    public static final String TYPE_MULTI = "multi";
    public static final String TYPE_TEXT = "text";

    private String m_strId = "";
    private String m_strText = "";
    private String m_strType = TYPE_SINGLE;
    private String m_strAnswer = "";
    /**
     * The getter returns this same list rather than a copy, so callers add options by changing it,
     * as the vote tests do.
     */
    private List<VoteAnswer> m_answers = new ArrayList<>();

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

    public String getM_strType() {
        return m_strType;
    }

    public void setM_strType(String type) {
        this.m_strType = type;
    }

    /** 文本题的作答 */
    public String getM_strAnswer() {
        return m_strAnswer;
    }

    public void setM_strAnswer(String answer) {
        this.m_strAnswer = answer;
    }

    public List<VoteAnswer> getM_answers() {
        return m_answers;
    }

    /**
     * Non-null, non-empty text counts as an answer on its own. Otherwise any option marked chosen
     * counts, and empty text with no chosen option gives false.
     */
    public boolean haveAnswer() {
        if (m_strAnswer != null && !m_strAnswer.isEmpty()) {
            return true;
        }
        for (VoteAnswer a : m_answers) {
            if (a.isM_bChoose()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "VoteQuestion{id=" + m_strId + ", text=" + m_strText + ", answers=" + m_answers + "}";
    }
}
