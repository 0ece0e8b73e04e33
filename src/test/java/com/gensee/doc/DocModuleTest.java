package com.gensee.doc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import com.gensee.callback.IDocCallBack;
import com.gensee.callback.IRoomCallBack;
import com.gensee.pdu.AbsAnno;
import com.gensee.pdu.AnnoAction;
import com.gensee.pdu.AnnoFPoint;
import com.gensee.pdu.AnnoFreepenEx;
import com.gensee.pdu.GSDocView;
import com.gensee.pdu.PduDoc;
import com.gensee.pdu.PduPage;
import com.gensee.room.RtSdk;
import com.gensee.routine.IRTEvent;
import com.gensee.routine.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stubs.RoomServer;

@RunWith(RobolectricTestRunner.class)
public class DocModuleTest {
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<AbsAnno> peerAnnos = new CopyOnWriteArrayList<>();

    /** Records each call as "name" and "name:firstArg"; answers defaults. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> c, Context ctx) {
        return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class[]{c}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class)
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 1 : c.getSimpleName();
            if (a != null && m.getName().equals("onDocReceiveAnno"))
                peerAnnos.add((AbsAnno) a[2]);
            calls.add(m.getName() + (a == null ? "" : ":" + a[a.length - 1]));
            if (m.getName().equals("onGetContext"))
                return ctx;
            return m.getReturnType() == int.class ? a[1] : null;
        });
    }

    /** A second room member, driven by the test. */
    private class Peer implements RoomServer.Client {
        final UserInfo me = new UserInfo(RoomServer.get().newUserId(), "peer", UserInfo.RT_ROLE_ATTENDEE);
        final ExecutorService t = Executors.newSingleThreadExecutor();
        final IRTEvent.IDocEvent doc = recorder(IRTEvent.IDocEvent.class, null);
        public UserInfo user() { return me; }
        public void post(Runnable r) { t.execute(r); }
        public IRTEvent.IDocEvent docEvent() { return doc; }
    }

    private static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(c.getAsBoolean());
    }

    private static void touch(GSDocView v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void picturePagesAnnotationsAndClose() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        RtSdk sdk = new RtSdk();
        assertTrue(sdk.initWithParam(ctx.getCacheDir().getPath(), "room=doctest&name=host&role=host",
                recorder(IRoomCallBack.class, ctx)));
        await(() -> calls.contains("onInit:true"));
        GSDocView view = new GSDocView(ctx);
        view.layout(0, 0, 400, 300);
        sdk.setDocView(view);
        sdk.setDocCallback(recorder(IDocCallBack.class, ctx));
        sdk.join(null);
        await(() -> calls.contains("onDocJoinConfirm:true"));
        Peer peer = new Peer();
        RoomServer.Room room = RoomServer.get().find("doctest");
        room.join(peer);
        IDocModule docs = sdk.getDocModule();

        // a picture becomes a document: upload 1, 2, 3, and its page reaches the view
        docs.openDoc("pic", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        await(() -> view.getCurPage() != null && view.getCurPage().isPrepare());
        assertTrue(calls.containsAll(List.of("onDocUploadStatus:1", "onDocUploadStatus:2", "onDocUploadStatus:3")));
        PduDoc pic = docs.getCurrentDoc();
        assertEquals("pic", pic.getDocName());
        PduPage page = view.getCurPage();
        assertEquals(64, page.getImgWidth());

        // a whiteboard takes over; going back to the picture's page shows it again
        assertTrue(docs.docNewWhiteboard("board", false, null));
        await(() -> view.getCurPage() != page && docs.getCurrentDoc() != null && !docs.isCurrentDoc(pic));
        assertEquals("board", docs.getCurrentDoc().getDocName());
        docs.gotoPage(page, true, null);
        await(() -> docs.isCurrentDoc(pic) && view.getCurPage() == page);

        // a stroke drawn on the view is sent; the peer gets it under one server id
        touch(view, MotionEvent.ACTION_DOWN, 100, 60);
        touch(view, MotionEvent.ACTION_MOVE, 200, 150);
        touch(view, MotionEvent.ACTION_UP, 250, 200);
        await(() -> peerAnnos.size() == 3);
        long id = peerAnnos.get(0).getId();
        for (AbsAnno a : peerAnnos)
            assertEquals(id, a.getId());
        assertEquals(1, page.getAnnos().size());
        assertEquals(3, ((AnnoFreepenEx) page.getAnnos().get(0)).getPointList().size());

        // the peer (an attendee) may annotate once granted the right; its stroke is relayed and drawn; it deletes it
        AnnoFreepenEx pen = new AnnoFreepenEx();
        pen.appendPoints(new AnnoFPoint[]{new AnnoFPoint(1, 1), new AnnoFPoint(30, 20)});
        assertFalse(room.docs.docAddAnnotation(peer, pic.getDocId(), page.getPageId(), pen, null));
        assertTrue(sdk.roomSetAnnoPri(peer.me.getId(), null));
        assertTrue(room.docs.docAddAnnotation(peer, pic.getDocId(), page.getPageId(), pen, null));
        await(() -> page.getAnnos().size() == 2);
        view.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
        assertTrue(room.docs.docRemoveAnnotation(peer, pic.getDocId(), page.getPageId(), pen, null));
        await(() -> page.getAnnos().size() == 1);
        assertTrue(sdk.roomCancelAnnoPri(peer.me.getId(), null));
        assertFalse(room.docs.docAddAnnotation(peer, pic.getDocId(), page.getPageId(), pen, null));
        // the host deletes its own stroke: its own page drops it too
        assertTrue(((AnnoAction) docs).deleteAnno(page.getAnnos().get(0), false));
        await(() -> page.getAnnos().isEmpty());

        // closing the current document clears it
        assertTrue(docs.docClose(pic.getDocId(), false, null));
        await(() -> docs.getCurrentDoc() == null && view.getCurPage() == null && !docs.getDocs().contains(pic));
        assertTrue(calls.contains("onDocClosed:" + pic.getDocId()));

        // a missing file is refused
        assertFalse(docs.docRemoteOpen(ctx.getCacheDir() + "/none.jpg", "none", null));

        // addAnno: 0 new, 1 update of the same id, -1 for a page the document lacks
        PduDoc d = new PduDoc(7);
        d.addPage(new PduPage(7, 1, 10, 10));
        AnnoFreepenEx a = new AnnoFreepenEx();
        a.setPageId(1);
        a.setId(5);
        assertEquals(0, d.addAnno(a));
        assertEquals(1, d.addAnno(a));
        a.setPageId(2);
        assertEquals(-1, d.addAnno(a));

        room.leave(peer, false, RoomServer.LEAVE_NORMAL);
        release(sdk);
        peer.t.shutdown();
    }

    private static void release(RtSdk sdk) throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        sdk.release((ret, id, desc) -> done.countDown());
        assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
    }
}
