/*
 * Stand-in: the document part of the in-process conference server (see RoomServer). The real
 * server keeps a room's documents, pages and annotations; here RoomDocs keeps them per Room and
 * answers the IRoutine document commands that the room engine stand-in (Routine) passes on,
 * sending every member what the real server would broadcast.
 */
package stubs;

import android.graphics.BitmapFactory;

import com.gensee.pdu.AbsAnno;
import com.gensee.pdu.AnnoCleaner;
import com.gensee.pdu.AnnoFreepenEx;
import com.gensee.pdu.PduDoc;
import com.gensee.pdu.PduPage;
import com.gensee.routine.IRTEvent;
import com.gensee.taskret.AbsTaskRet;
import com.gensee.taskret.OnTaskRet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RoomDocs {
    private static final int BOARD_W = 800, BOARD_H = 600;
    private final RoomServer.Room room;
    /** the room's documents, with their pages and annotations */
    private final Map<Integer, PduDoc> docs = new LinkedHashMap<>();
    private final Map<String, byte[]> pageData = new HashMap<>();
    private final Set<Integer> translating = new HashSet<>();
    /** "sender/its anno id" -> server anno id */
    private final Map<String, Long> annoIds = new HashMap<>();
    private int nextDocId;
    private long nextAnnoId = 1L << 32;
    private int curDoc, curPage, curStep;

    /** Commands lock the Room (not this), so they cannot deadlock with Room.join calling sendDocsTo. */
    public RoomDocs(RoomServer.Room room) {
        this.room = room;
    }

    private interface Ev {
        void on(IRTEvent.IDocEvent e);
    }

    private static void send(RoomServer.Client to, Ev ev) {
        final IRTEvent.IDocEvent e = to.docEvent();
        if (e != null)
            to.post(() -> ev.on(e));
    }

    private void toAll(Ev ev) {
        for (RoomServer.Client c : room.clients())
            send(c, ev);
    }

    private static String key(int docId, int pageId) {
        return docId + "/" + pageId;
    }

    /** a fresh copy for one member, whose doc module keeps and extends it */
    private static AbsAnno copy(AbsAnno a) {
        if (!(a instanceof AnnoFreepenEx))
            return a;
        AnnoFreepenEx c = AnnoFreepenEx.create((AnnoFreepenEx) a);
        c.appendPoints(((AnnoFreepenEx) a).getPoints());
        c.setStepType(((AnnoFreepenEx) a).getStepType());
        return c;
    }

    private void opened(RoomServer.Client c, PduDoc d) {
        final int id = d.getDocId();
        final String name = d.getDocName();
        send(c, e -> e.onDocOpened(new PduDoc(id, name)));
    }

    private void pages(RoomServer.Client c, PduDoc d) {
        for (PduPage p : d.getPages()) {
            final PduPage mine = new PduPage(p.getDocId(), p.getPageId(), p.getImgWidth(), p.getImgHeight());
            final byte[] data = pageData.get(key(p.getDocId(), p.getPageId()));
            send(c, e -> e.onDocPageReady(mine.getDocId(), mine, data));
        }
    }

    private void gotoCur(RoomServer.Client c) {
        final int d = curDoc, p = curPage, s = curStep;
        if (d != 0)
            send(c, e -> e.onDocGotoPage(d, p, s));
    }

    /** a new document with its pages: every member gets it and goes to its first page */
    private void publish(PduDoc d, boolean opened) {
        curDoc = d.getDocId();
        curPage = d.getPages().get(0).getPageId();
        curStep = 0;
        for (RoomServer.Client c : room.clients()) {
            if (!opened)
                opened(c, d);
            pages(c, d);
            gotoCur(c);
        }
    }

    private PduDoc newDoc(String name, byte[] data, int w, int h) {
        PduDoc d = new PduDoc(++nextDocId, name);
        docs.put(d.getDocId(), d);
        if (data != null) {
            d.addPage(new PduPage(d.getDocId(), 1, w, h));
            pageData.put(key(d.getDocId(), 1), data);
        }
        return d;
    }

    /** Sends a member who just joined the room's documents, annotations and current page. */
    public void sendDocsTo(RoomServer.Client c) {
        synchronized (room) {
            for (PduDoc d : docs.values()) {
                opened(c, d);
                pages(c, d);
                for (PduPage p : d.getPages()) {
                    for (AbsAnno a : p.getAnnos()) {
                        final AbsAnno mine = copy(a);
                        final int docId = d.getDocId(), pageId = p.getPageId();
                        send(c, e -> e.onDocReceiveAnno(docId, pageId, mine));
                    }
                }
            }
            gotoCur(c);
        }
    }

    public void docGotoPage(RoomServer.Client from, int docId, int pageId, boolean syn, OnTaskRet taskRet) {
        synchronized (room) {
            PduDoc d = docs.get(docId);
            boolean ok = d != null && d.getPage(pageId) != null;
            if (ok && syn) {
                curDoc = docId;
                curPage = pageId;
                curStep = 0;
                toAll(e -> e.onDocGotoPage(docId, pageId, 0));
            } else if (ok) {
                send(from, e -> e.onDocGotoPage(docId, pageId, 0));
            }
            RoomServer.ret(from, taskRet, ok, "docGotoPage");
        }
    }

    public void docGotoAnimation(RoomServer.Client from, int docId, int pageId, int aniStep, boolean syn, OnTaskRet taskRet) {
        synchronized (room) {
            PduDoc d = docs.get(docId);
            boolean ok = d != null && d.getPage(pageId) != null;
            if (ok && syn) {
                if (curDoc == docId && curPage == pageId)
                    curStep = aniStep;
                toAll(e -> e.onDocGotoAnimation(docId, pageId, aniStep));
            } else if (ok) {
                send(from, e -> e.onDocGotoAnimation(docId, pageId, aniStep));
            }
            RoomServer.ret(from, taskRet, ok, "docGotoAnimation");
        }
    }

    public boolean docAddAnnotation(RoomServer.Client from, int docId, int pageId, AbsAnno anno, OnTaskRet taskRet) {
        synchronized (room) {
            PduDoc d = docs.get(docId);
            // an attendee needs the annotation right
            boolean ok = d != null && anno != null && d.getPage(pageId) != null && room.mayAnnotate(from);
            if (ok) {
                // the server gives each new annotation its id; a stroke's later steps keep it
                String k = from.user().getId() + "/" + anno.getId();
                Long id = anno.getId() == 0 ? null : annoIds.get(k);
                if (id == null) {
                    id = nextAnnoId++;
                    if (anno.getId() != 0)
                        annoIds.put(k, id);
                    annoIds.put(from.user().getId() + "/" + id, id);
                }
                anno.setId(id);
                anno.setDocId(docId);
                anno.setPageId(pageId);
                d.addAnno(copy(anno));
                for (RoomServer.Client c : room.clients()) {
                    if (c != from) {
                        final AbsAnno mine = copy(anno);
                        send(c, e -> e.onDocReceiveAnno(docId, pageId, mine));
                    }
                }
            }
            RoomServer.ret(from, taskRet, ok, "docAddAnnotation");
            return ok;
        }
    }

    private boolean remove(int docId, int pageId, long id) {
        PduDoc d = docs.get(docId);
        AnnoCleaner cl = new AnnoCleaner();
        cl.setDocId(docId);
        cl.setPageId(pageId);
        cl.setRemovedId(id);
        boolean ok = d != null && d.getPage(pageId) != null;
        if (ok) {
            d.delAnno(cl);
            toAll(e -> e.onDocRemoveAnno(docId, pageId, id));
        }
        return ok;
    }

    /** removes all of a page's annotations; members (the sender too) get onDocRemoveAnno with id 0 */
    public boolean docRemoveAllAnnotation(RoomServer.Client from, int docId, int pageId, OnTaskRet taskRet) {
        synchronized (room) {
            boolean ok = remove(docId, pageId, 0);
            RoomServer.ret(from, taskRet, ok, "docRemoveAllAnnotation");
            return ok;
        }
    }

    public boolean docRemoveAnnotation(RoomServer.Client from, int docId, int pageId, AbsAnno anno, OnTaskRet taskRet) {
        synchronized (room) {
            Long id = anno == null ? null : annoIds.get(from.user().getId() + "/" + anno.getId());
            if (id == null && anno != null && anno.getId() != 0)
                id = anno.getId();
            boolean ok = id != null && remove(docId, pageId, id);
            RoomServer.ret(from, taskRet, ok, "docRemoveAnnotation");
            return ok;
        }
    }

    public boolean docNewWhiteboard(RoomServer.Client from, String name, boolean createOnce, OnTaskRet taskRet) {
        synchronized (room) {
            if (createOnce) {
                for (PduDoc d : docs.values()) {
                    if (d.getDocName() != null && d.getDocName().equals(name)) {
                        RoomServer.ret(from, taskRet, true, "docNewWhiteboard");
                        return true;
                    }
                }
            }
            publish(newDoc(name, new byte[0], BOARD_W, BOARD_H), false);
            RoomServer.ret(from, taskRet, true, "docNewWhiteboard");
            return true;
        }
    }

    public boolean docClose(RoomServer.Client from, int docId, boolean bDelOnServer, OnTaskRet taskRet) {
        synchronized (room) {
            PduDoc d = docs.remove(docId);
            if (d != null) {
                translating.remove(docId);
                for (PduPage p : d.getPages())
                    pageData.remove(key(docId, p.getPageId()));
                if (curDoc == docId)
                    curDoc = 0;
                toAll(e -> e.onDocClosed(docId));
            }
            RoomServer.ret(from, taskRet, d != null, "docClose");
            return d != null;
        }
    }

    /** a new, empty document: the ret gets it, members get onDocOpened; its pages come by translation */
    public void docOpen(RoomServer.Client from, String name, int type, AbsTaskRet taskRet) {
        synchronized (room) {
            final PduDoc d = newDoc(name, null, 0, 0);
            final int id = d.getDocId();
            if (taskRet != null)
                from.post(() -> taskRet.onTaskRet(new PduDoc(id, name), "docOpen"));
            for (RoomServer.Client c : room.clients())
                opened(c, d);
        }
    }

    public void docTranslateBegin(RoomServer.Client from, int docId, OnTaskRet taskRet) {
        synchronized (room) {
            boolean ok = docs.containsKey(docId);
            if (ok)
                translating.add(docId);
            RoomServer.ret(from, taskRet, ok, "docTranslateBegin");
        }
    }

    /** each call brings one page's image */
    public void docTranslataData(RoomServer.Client from, int docId, int i1, int width, int height, int i2,
                                              String s1, String s2, String s3, String s4, byte[] data, OnTaskRet taskRet) {
        synchronized (room) {
            boolean ok = translating.contains(docId) && data != null && data.length > 0;
            if (ok) {
                PduDoc d = docs.get(docId);
                int pageId = d.getPages().size() + 1;
                d.addPage(new PduPage(docId, pageId, width, height));
                pageData.put(key(docId, pageId), data);
            }
            RoomServer.ret(from, taskRet, ok, "docTranslataData");
        }
    }

    public void docTranslateEnd(RoomServer.Client from, int docId, boolean ret, OnTaskRet taskRet) {
        synchronized (room) {
            PduDoc d = docs.get(docId);
            boolean ok = translating.remove(docId) && ret && !d.getPages().isEmpty();
            if (ok)
                publish(d, true);
            RoomServer.ret(from, taskRet, ok, "docTranslateEnd");
        }
    }

    /** the file's bytes become a one-page document */
    public boolean docRemoteOpen(RoomServer.Client from, String filePath, String fileName, OnTaskRet taskRet) {
        synchronized (room) {
            byte[] data = null;
            try {
                if (filePath != null && new File(filePath).isFile())
                    data = Files.readAllBytes(new File(filePath).toPath());
            } catch (IOException e) {
                data = null;
            }
            boolean ok = data != null && data.length > 0;
            if (ok) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, o);
                publish(newDoc(fileName, data, Math.max(0, o.outWidth), Math.max(0, o.outHeight)), false);
            }
            RoomServer.ret(from, taskRet, ok, "docRemoteOpen");
            return ok;
        }
    }
}
