/*
 * Reports document events keyed by docId: open, close, rename, page turns with an animation step,
 * page size, the result of saving on the server, and a page ready with its bytes.
 */
package com.gensee.callback;

import com.gensee.pdu.PduDoc;
import com.gensee.pdu.PduPage;

/**
 * 文档回调
 */
public interface IDocCallBack {
    void onDocJoinConfirm(boolean bRet);

    void onDocOpened(PduDoc doc);

    /** 图片上传：1 开始，2 数据已发，3 完成 */
    void onDocUploadStatus(int docId, int status);

    void onDocClosed(int docId);

    void onDocGotoPage(int docId, int pageId, int aniStep);

    void onDocPageSize(int width, int height);

    void onDocSavedOnServer(int docId, boolean bRet, boolean savedByMyself);

    void onDocPageReady(int docId, PduPage page, byte[] data);

    void onDocRename(int docId, String name);
}
