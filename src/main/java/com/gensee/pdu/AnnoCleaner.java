/*
 * Annotation of type 3 that asks for a deletion; PduDoc.delAnno deletes by its removedId instead
 * of by the cleaner's own id.
 */
package com.gensee.pdu;

/**
 * 删除标注：removedId 为被删标注的 id，0 表示清空整页
 */
public class AnnoCleaner extends AbsAnno {
    private long removedId;

    public AnnoCleaner() {
        setType(3);
    }

    public long getRemovedId() {
        return removedId;
    }

    public void setRemovedId(long removedId) {
        this.removedId = removedId;
    }
}
