package com.gensee.doc;

import static com.gensee.Calls.until;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.gensee.Calls;
import com.gensee.Member;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocModuleTest {

    private static void touch(GSDocView v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void picturePagesAnnotationsAndClose() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Calls c = new Calls();
        RtSdk sdk = new RtSdk();
        sdk.initWithParam(ctx.getCacheDir().getPath(), "room=doctest&name=host&role=host", c.as(IRoomCallBack.class));
        c.await("onInit", true);
        GSDocView view = new GSDocView(ctx);
        view.layout(0, 0, 400, 300);
        sdk.setDocView(view);
        sdk.setDocCallback(c.as(IDocCallBack.class));
        sdk.join(null);
        c.await("onDocJoinConfirm", true);
        Member peer = new Member(c, "doctest", "peer", "attendee", "p");
        IDocModule docs = sdk.getDocModule();

        // a picture becomes a document: upload 1, 2, 3, and its page reaches the view
        docs.openDoc("pic", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        until(() -> view.getCurPage() != null && view.getCurPage().isPrepare());
        PduDoc pic = docs.getCurrentDoc();
        for (int s = 1; s <= 3; s++) {
            c.await("onDocUploadStatus", pic.getDocId(), s);
        }
        assertEquals("pic", pic.getDocName());
        PduPage page = view.getCurPage();
        assertEquals(64, page.getImgWidth());

        // a whiteboard takes over; going back to the picture's page shows it again
        assertTrue(docs.docNewWhiteboard("board", false, null));
        until(() -> view.getCurPage() != page && docs.getCurrentDoc() != null && !docs.isCurrentDoc(pic));
        assertEquals("board", docs.getCurrentDoc().getDocName());
        docs.gotoPage(page, true, null);
        until(() -> docs.isCurrentDoc(pic) && view.getCurPage() == page);

        // a stroke drawn on the view is sent; the peer gets it under one server id
        touch(view, MotionEvent.ACTION_DOWN, 100, 60);
        touch(view, MotionEvent.ACTION_MOVE, 200, 150);
        touch(view, MotionEvent.ACTION_UP, 250, 200);
        long id = ((AbsAnno) c.await("p.onDocReceiveAnno")[3]).getId();
        for (int i = 0; i < 2; i++) {
            assertEquals(id, ((AbsAnno) c.await("p.onDocReceiveAnno")[3]).getId());
        }
        assertEquals(1, page.getAnnos().size());
        assertEquals(3, ((AnnoFreepenEx) page.getAnnos().get(0)).getPointList().size());

        // the peer (an attendee) may annotate once granted the right; its stroke is relayed to the page; it deletes it
        AnnoFreepenEx pen = new AnnoFreepenEx();
        pen.appendPoints(new AnnoFPoint[]{new AnnoFPoint(1, 1), new AnnoFPoint(30, 20)});
        assertTrue(sdk.roomSetAnnoPri(peer.id, null));
        assertTrue(peer.docAddAnnotation(pic.getDocId(), page.getPageId(), pen, null));
        until(() -> page.getAnnos().size() == 2);
        assertTrue(peer.docRemoveAnnotation(pic.getDocId(), page.getPageId(), pen, null));
        until(() -> page.getAnnos().size() == 1);
        assertTrue(sdk.roomCancelAnnoPri(peer.id, null));
        assertFalse(peer.docAddAnnotation(pic.getDocId(), page.getPageId(), pen, null));
        // the host deletes its own stroke: its own page drops it too
        assertTrue(((AnnoAction) docs).deleteAnno(page.getAnnos().get(0), false));
        until(() -> page.getAnnos().isEmpty());

        // closing the current document clears it
        assertTrue(docs.docClose(pic.getDocId(), false, null));
        until(() -> docs.getCurrentDoc() == null && view.getCurPage() == null && !docs.getDocs().contains(pic));
        c.await("onDocClosed", pic.getDocId());

        // a missing file is refused
        assertFalse(docs.docRemoteOpen(ctx.getCacheDir() + "/none.jpg", "none", null));
        Calls.release(sdk);
    }
}
