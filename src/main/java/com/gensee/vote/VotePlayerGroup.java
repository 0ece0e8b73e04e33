/*
 * Built from a VoteGroup by copying every field and rebuilding each question and answer as new
 * objects, so the choices a viewer makes, as GSVoteView writes them at submit, change only this
 * copy. haveAllAnswer is the all-questions counterpart of haveAnswer.
 */
package com.gensee.vote;

import java.util.ArrayList;
import java.util.List;

/**
 * 观看端的投票：房间投票的一份拷贝，观众在其上作答后提交
 */
public class VotePlayerGroup extends VoteGroup {
    /**
     * siteId and confId are not taken from the source group; they stay null until their setters
     * are called.
     */
    private String siteId;
    private String confId;

    public VotePlayerGroup(VoteGroup g) {
        setM_strId(g.getM_strId());
        setM_strText(g.getM_strText());
        setM_bForce(g.isM_bForce());
        setM_bPublish(g.isM_bPublish());
        setM_bPublishResult(g.isM_bPublishResult());
        setM_bDeadline(g.isM_bDeadline());
        setM_nTotalUsers(g.getM_nTotalUsers());
        List<VoteQuestion> qs = new ArrayList<>();
        for (VoteQuestion q : g.getM_questions()) {
            VoteQuestion nq = new VoteQuestion();
            nq.setM_strId(q.getM_strId());
            nq.setM_strText(q.getM_strText());
            nq.setM_strType(q.getM_strType());
            nq.setM_strAnswer(q.getM_strAnswer());
            for (VoteAnswer a : q.getM_answers()) {
                VoteAnswer na = new VoteAnswer();
                na.setM_strId(a.getM_strId());
                na.setM_strText(a.getM_strText());
                na.setM_bChoose(a.isM_bChoose());
                na.setM_nTotal(a.getM_nTotal());
                // Each copied answer is appended to the new question's own answer list, in the
                // source order.
                nq.getM_answers().add(na);
            }
            qs.add(nq);
        }
        setM_questions(qs);
    }

    /** 每一题都已作答 */
    public boolean haveAllAnswer() {
        // An empty question list gives true here, while haveAnswer gives false for the same list.
        for (VoteQuestion q : getM_questions()) {
            if (!q.haveAnswer()) {
                return false;
            }
        }
        return true;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }
}
