/*
 * One page of a document: its declared image size, animation step, annotation list and content
 * bytes. When a static cache directory is set, setContent writes the bytes to a file named
 * docId_pageId and frees them from memory, and getContent reads them back. A volatile prepare flag
 * records whether content has arrived. addAnno merges freehand continuations into the stored
 * stroke, and clean resets the page and deletes its file.
 */
package com.gensee.pdu;

import com.gensee.utils.FileUtil;
import com.gensee.utils.GenseeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 文档的一页：图片大小、动画步、标注；页数据存在缓存目录（未设目录时留在内存）
 */
public class PduPage {
    /**
     * Static, so every page in the process shares one directory; while it is null, content stays
     * in memory.
     */
    private static String fileDir;
    private int docId;
    private final int pageId;
    private final int imgWidth;
    private final int imgHeight;
    private int aniStep;
    /**
     * Set to true by setContent and to false by clean; getContent returns null until it is true.
     */
    private volatile boolean prepare;
    private byte[] data;
    /**
     * Kept in arrival order, which is also the order onDraw paints them in.
     */
    private final List<AbsAnno> annos = new ArrayList<>();

    public PduPage(int docId, int pageId, int imgWidth, int imgHeight) {
        this.docId = docId;
        this.pageId = pageId;
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
    }

    public static void setFileDir(String dir) {
        fileDir = dir;
    }

    public static String getFileDir() {
        return fileDir;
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

    public int getImgWidth() {
        return imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public int getAniStep() {
        return aniStep;
    }

    public void setAniStep(int aniStep) {
        this.aniStep = aniStep;
    }

    public boolean isPrepare() {
        return prepare;
    }

    /** 0 新增，1 更新（续笔的点接到原笔上） */
    public synchronized int addAnno(AbsAnno a) {
        for (int i = 0; i < annos.size(); i++) {
            AbsAnno o = annos.get(i);
            // Matching is by id only; the first annotation with the same id wins.
            if (o.getId() != a.getId())
                continue;
            // A freehand continuation (step 2 or 3) appends its points to the stored stroke and
            // copies its step. Any other match, such as a step 0 or step 1 pen or an annotation of
            // another type, replaces the stored one.
            if (o instanceof AnnoFreepenEx && a instanceof AnnoFreepenEx
                    && ((AnnoFreepenEx) a).getStepType() > 1) {
                ((AnnoFreepenEx) o).appendPoints(((AnnoFreepenEx) a).getPoints());
                ((AnnoFreepenEx) o).setStepType(((AnnoFreepenEx) a).getStepType());
            } else {
                annos.set(i, a);
            }
            return 1;
        }
        // An unseen id is appended, so it is drawn above the annotations already on the page.
        annos.add(a);
        return 0;
    }

    /** id 为 0 时清空整页 */
    public synchronized boolean delAnno(long id) {
        if (0 == id) {
            // Reports whether anything was removed; clearing an empty page returns false.
            boolean had = !annos.isEmpty();
            annos.clear();
            return had;
        }
        for (int i = 0; i < annos.size(); i++) {
            if (annos.get(i).getId() == id) {
                // Removes only the first annotation with this id.
                annos.remove(i);
                return true;
            }
        }
        return false;
    }

    public synchronized List<AbsAnno> getAnnos() {
        return new ArrayList<>(annos);
    }

    synchronized void setContent(byte[] d) {
        // Kept in memory first, so it is still there if no directory is set or the write fails.
        data = d;
        if (null != fileDir && null != d) {
            try {
                // The file name joins the doc id and page id; for example, doc 7, page 3 gives 7_3
                // inside fileDir.
                File f = new File(fileDir, docId + "_" + pageId);
                // Creates the cache directory if it is missing.
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(d);
                }
                // Memory is released only after the write succeeds; on IOException the bytes stay
                // in data.
                data = null;
            } catch (IOException e) {
                GenseeLog.w("PduPage", "save page " + pageId + " failed: " + e);
            }
        }
        // Marked ready even when d is null, so a later getContent tries the file.
        prepare = true;
    }

    /** 页数据（图片字节），未就绪时为 null */
    public synchronized byte[] getContent() {
        // Before content arrives this returns null, and bytes still held in memory are returned
        // directly.
        if (!prepare || null != data)
            return data;
        try {
            // Otherwise the bytes are read back from the cache file on each call; a read failure
            // is logged and gives null.
            return FileUtil.readFile(new File(fileDir, docId + "_" + pageId));
        } catch (IOException e) {
            GenseeLog.w("PduPage", "read page " + pageId + " failed: " + e);
            return null;
        }
    }

    synchronized void clean() {
        // Resets prepare first, so getContent returns null until new content arrives.
        prepare = false;
        data = null;
        annos.clear();
        if (null != fileDir)
            new File(fileDir, docId + "_" + pageId).delete();
    }
}
