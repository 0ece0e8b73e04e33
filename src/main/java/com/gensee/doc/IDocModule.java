/*
 * Page turns take a syn flag and report through OnTaskRet; creating a whiteboard, closing a
 * document and opening a remote file also return a boolean. openDoc takes either a Bitmap or raw
 * bytes with width and height.
 */
package com.gensee.doc;

import android.graphics.Bitmap;

import com.gensee.pdu.PduDoc;
import com.gensee.pdu.PduPage;
import com.gensee.taskret.OnTaskRet;

import java.util.List;

/**
 * 文档模块的应用接口（RtSdk.getDocModule）
 */
public interface IDocModule {
    List<PduDoc> getDocs();

    PduDoc getCurrentDoc();

    boolean isCurrentDoc(PduDoc doc);

    void gotoPage(PduPage page, boolean syn, OnTaskRet taskRet);

    void gotoAnimation(PduPage page, int nAniStep, boolean syn, OnTaskRet taskRet);

    boolean docNewWhiteboard(String name, boolean createOnce, OnTaskRet taskRet);

    boolean docClose(int docId, boolean bDelOnServer, OnTaskRet taskRet);

    /** 把图片作为新文档打开并上传 */
    void openDoc(String name, Bitmap bitmap);

    void openDoc(String name, byte[] data, int w, int h);

    void synCurrentDoc();

    int getPhotoCount();

    boolean docRemoteOpen(String filePath, String fileName, OnTaskRet taskRet);
}
