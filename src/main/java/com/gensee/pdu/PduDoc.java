/*
 * One shared document: its pages, kept in a list under the object's lock, and a volatile current
 * page. Annotations and content are routed to the page whose id matches; when no page matches, the
 * call returns -1, false or nothing happens. Two PduDoc objects are equal when their document ids
 * match.
 */
package com.gensee.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * 文档：页、当前页；按文档 id 判等
 */
public class PduDoc {
    private final int docId;
    private final String docName;
    private byte savedOnServer;
    private final List<PduPage> pages = new ArrayList<>();
    /**
     * Volatile, so getCurPage can read it without the lock; only onCmd sets it, and clean(true)
     * clears it.
     */
    private volatile PduPage curPage;

    public PduDoc(int docId) {
        this(docId, null);
    }

    public PduDoc(int docId, String docName) {
        this.docId = docId;
        this.docName = docName;
    }

    public int getDocId() {
        return docId;
    }

    public String getDocName() {
        return docName;
    }

    public synchronized List<PduPage> getPages() {
        // Returns a copy, so callers can loop over it while other threads add pages.
        return new ArrayList<>(pages);
    }

    public synchronized PduPage getPage(int pageId) {
        for (PduPage p : pages) {
            if (p.getPageId() == pageId)
                return p;
        }
        return null;
    }

    public synchronized boolean addPage(PduPage page) {
        // Rejects null and any page id already present, then sets the page's docId to this
        // document's id.
        if (null == page || null != getPage(page.getPageId()))
            return false;
        page.setDocId(docId);
        pages.add(page);
        return true;
    }

    public PduPage getCurPage() {
        return curPage;
    }

    /** 翻到某页某动画步，返回该页（不存在时为 null） */
    public PduPage onCmd(int pageId, int aniStep) {
        // An unknown pageId changes nothing and returns null, so the current page and its
        // animation step stay as they were.
        PduPage p = getPage(pageId);
        if (null != p) {
            p.setAniStep(aniStep);
            curPage = p;
        }
        return p;
    }

    /** -1 拒绝（无此页），0 新增，1 更新 */
    public int addAnno(AbsAnno anno) {
        PduPage p = null == anno ? null : getPage(anno.getPageId());
        // The result is PduPage.addAnno's 0 or 1, or -1 when the page is missing.
        return null == p ? -1 : p.addAnno(anno);
    }

    public boolean delAnno(AbsAnno anno) {
        PduPage p = null == anno ? null : getPage(anno.getPageId());
        if (null == p)
            return false;
        // For a cleaner the id comes from removedId, otherwise from the annotation itself; a
        // cleaner with removedId 0 empties the page.
        return p.delAnno(anno instanceof AnnoCleaner ? ((AnnoCleaner) anno).getRemovedId() : anno.getId());
    }

    public boolean changePoint(AbsAnno anno) {
        // Only checks that the page exists; nothing is stored.
        return null != anno && null != getPage(anno.getPageId());
    }

    public void setSavedOnServer(byte saved) {
        savedOnServer = saved;
    }

    public boolean isSavedOnServer() {
        // Only the value 1 counts as saved; any other byte reads as not saved.
        return 1 == savedOnServer;
    }

    public void onContent(int pageId, byte[] data, boolean isShowing) {
        PduPage p = getPage(pageId);
        // Content for an unknown page is dropped.
        if (null != p)
            p.setContent(data);
    }

    public void onGlContent(int pageId, byte[] data, boolean isShowing) {
        onContent(pageId, data, isShowing);
    }

    /** 释放各页数据与标注 */
    public void clean(boolean isCurrent) {
        // Loops over a copy of the list; the pages stay in it but their data, files and
        // annotations are cleared.
        for (PduPage p : getPages())
            p.clean();
        if (isCurrent)
            curPage = null;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only docId; the name and pages do not take part, which matches hashCode.
        return o instanceof PduDoc && ((PduDoc) o).docId == docId;
    }

    @Override
    public int hashCode() {
        return docId;
    }
}
