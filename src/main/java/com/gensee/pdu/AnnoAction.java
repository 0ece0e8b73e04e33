/*
 * Interface the document view uses to send out an annotation the user drew, or to delete one;
 * GSDocView keeps its local stroke only when sendAnno returns true.
 */
package com.gensee.pdu;

import com.gensee.taskret.OnTaskRet;

/**
 * 文档视图发出用户画的标注
 */
public interface AnnoAction {
    boolean sendAnno(AbsAnno anno, OnTaskRet taskRet);

    boolean deleteAnno(AbsAnno anno, boolean isAll);
}
