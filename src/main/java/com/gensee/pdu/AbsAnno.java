/*
 * A mutable annotation record with type, id, document, page and owner fields, each zero until set.
 */
package com.gensee.pdu;

/**
 * 标注基类：类型、id、所在文档/页、所有者
 */
public abstract class AbsAnno {
    private int type;
    private long id;
    private int docId;
    private int pageId;
    private long owner;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getDocId() {
        return docId;
    }

    public void setDocId(int docId) {
        this.docId = docId;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public long getOwner() {
        return owner;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        // The runtime subclass name comes first. Example: a subclass named Line with type 1, id 2,
        // doc 3, page 4 and owner 5 prints "Line type=1 id=2 doc=3 page=4 owner=5".
        return getClass().getSimpleName() + " type=" + type + " id=" + id + " doc=" + docId
                + " page=" + pageId + " owner=" + owner;
    }
}
