/*
 * Android view that shows one PduPage: its image is scaled to fit and centred, and its freehand
 * annotations are drawn on top. Messages arrive on a main-looper Handler, and showPage swaps the
 * page and decodes its image once. Both onDraw and onTouchEvent call fit first, which rebuilds the
 * page-to-view matrix and its inverse from the current sizes. Touches are mapped back to page
 * coordinates and grow a local stroke that is stored on the page. Each step is also sent through
 * AnnoAction: step 1 on down, 2 on move, 3 on up.
 */
package com.gensee.pdu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * 文档视图：按 DocEventImpl 的消息显示当前页图片（等比缩放居中）及其画笔标注；
 * 用户手指画的笔迹经 AnnoAction.sendAnno 发出
 */
public class GSDocView extends View {
    /**
     * Created in the constructor and returned by getHandler, so messages sent to it run
     * onDocMessage on the UI thread.
     */
    private final Handler handler;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Maps page-image coordinates to view pixels; inverse does the reverse for touches. fit
     * rebuilds both before every draw and every touch.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private AnnoAction annoAction;
    private PduPage page;
    private Bitmap bitmap;
    /**
     * Stroke the local user is drawing. It is set on ACTION_DOWN only when sendAnno accepts it,
     * and cleared on ACTION_UP or when the page changes.
     */
    private AnnoFreepenEx stroke;

    public GSDocView(Context context) {
        this(context, null);
    }

    public GSDocView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 未 attach 时也要能收消息
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onDocMessage(msg);
            }
        };
    }

    /**
     * Returns this view's own main-looper handler instead of View's, which depends on the view
     * being attached to a window.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }

    public void setAnnoAction(AnnoAction annoAction) {
        this.annoAction = annoAction;
    }

    /** 正在显示的页 */
    public PduPage getCurPage() {
        return page;
    }

    private void onDocMessage(Message msg) {
        switch (msg.what) {
            case 138:// 翻页
            case 140:// 页数据就绪
                showPage((PduPage) msg.obj);
                break;
            case 145:// 视图被替换
                showPage(null);
                break;
            case 146:// 文档关闭
                // Clears only when obj is a boxed Integer equal to the shown page's doc id;
                // closing any other document leaves the view as it is.
                if (null != page && msg.obj instanceof Integer && page.getDocId() == (Integer) msg.obj)
                    showPage(null);
                break;
            default:// 135 指针、136/141 标注、142 动画、144 清除：重绘即可
                break;
        }
        // Every message, unknown codes included, ends in a redraw because annotations live on the
        // page object and are read during onDraw.
        invalidate();
    }

    private void showPage(PduPage p) {
        page = p;
        // Dropping the stroke here means later move and up events, which belonged to the old page,
        // fall to the final else in onTouchEvent.
        stroke = null;
        byte[] d = null == p ? null : p.getContent();
        // Missing or empty content leaves bitmap null, so onDraw paints the page white; bytes
        // BitmapFactory cannot decode also give null.
        bitmap = null == d || 0 == d.length ? null : BitmapFactory.decodeByteArray(d, 0, d.length);
    }

    /** 页坐标到视图坐标 */
    private boolean fit(PduPage p) {
        // The size source is chosen in order: the page's declared size, then the bitmap's size,
        // then the view's own. For example, a declared 800x600 page in a 400x400 view gives s =
        // min(0.5, 0.667) = 0.5, a 400x300 image and an offset of (0, 50).
        float iw = p.getImgWidth() > 0 ? p.getImgWidth() : null != bitmap ? bitmap.getWidth() : getWidth();
        float ih = p.getImgHeight() > 0 ? p.getImgHeight() : null != bitmap ? bitmap.getHeight() : getHeight();
        // Before layout, or with no usable size, this returns false, so nothing is drawn and
        // touches are not consumed.
        if (iw <= 0 || ih <= 0 || getWidth() <= 0 || getHeight() <= 0)
            return false;
        float s = Math.min(getWidth() / iw, getHeight() / ih);
        matrix.setScale(s, s);
        matrix.postTranslate((getWidth() - iw * s) / 2, (getHeight() - ih * s) / 2);
        // Kept in step with matrix so that onTouchEvent can map view pixels back to page
        // coordinates.
        matrix.invert(inverse);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reads the field once, so the whole frame uses the same page.
        PduPage p = page;
        if (null == p || !fit(p))
            return;
        canvas.save();
        canvas.concat(matrix);
        if (null != bitmap) {
            canvas.save();
            // When the page declares its size, the bitmap is stretched to that size so annotations
            // in declared coordinates line up with it. For example, a 1600x1200 bitmap on an
            // 800x600 page is drawn at 0.5.
            if (p.getImgWidth() > 0 && p.getImgHeight() > 0)
                canvas.scale((float) p.getImgWidth() / bitmap.getWidth(), (float) p.getImgHeight() / bitmap.getHeight());
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.restore();
        } else {
            canvas.drawColor(Color.WHITE);
        }
        // Only AnnoFreepenEx annotations are drawn; any other type on the page is skipped.
        for (AbsAnno a : p.getAnnos()) {
            if (a instanceof AnnoFreepenEx)
                drawPen(canvas, (AnnoFreepenEx) a);
        }
        canvas.restore();
    }

    private void drawPen(Canvas canvas, AnnoFreepenEx a) {
        // Works on a copy of the points, so the pen's lock is not held while the path is built.
        List<AnnoFPoint> pts = a.getPointList();
        if (pts.isEmpty())
            return;
        Path path = new Path();
        path.moveTo(pts.get(0).getX(), pts.get(0).getY());
        for (AnnoFPoint pt : pts)
            path.lineTo(pt.getX(), pt.getY());
        // A stroke with one point gets a half-unit segment so that the round cap shows a dot.
        if (1 == pts.size())
            path.lineTo(pts.get(0).getX() + 0.5f, pts.get(0).getY());
        // setColor also sets alpha from the colour, so the 128 applied for a highlight on the
        // shared paint does not carry over to the next stroke.
        paint.setColor(a.getColor());
        if (a.isHighLight())
            paint.setAlpha(128);
        // The width is in page units, so it scales with the canvas matrix.
        paint.setStrokeWidth(a.getLinesize());
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        PduPage p = page;
        AnnoAction action = annoAction;
        // Touches are ignored until there is a page, an AnnoAction and a valid layout; the false
        // return lets the event go elsewhere.
        if (null == p || null == action || !fit(p))
            return false;
        float[] xy = {e.getX(), e.getY()};
        inverse.mapPoints(xy);
        // Maps the touch into page coordinates and truncates to int; for example, view (250, 150)
        // with scale 0.5 and offset (0, 50) becomes (500, 200).
        AnnoFPoint[] pt = {new AnnoFPoint((int) xy[0], (int) xy[1])};
        int act = e.getActionMasked();
        // A new touch always starts a new stroke and replaces any unfinished one.
        if (MotionEvent.ACTION_DOWN == act) {
            stroke = new AnnoFreepenEx();
            // Only the page id is set here; the id comes from sendAnno, as the comment below
            // explains.
            stroke.setPageId(p.getPageId());
            stroke.appendPoints(pt);
            stroke.setStepType(1);
            // 起笔由 sendAnno 分配临时 id 并发送副本，本地保留原笔
            if (action.sendAnno(stroke, null))
                p.addAnno(stroke);
            else
                stroke = null;
        } else if (null != stroke && (MotionEvent.ACTION_MOVE == act || MotionEvent.ACTION_UP == act)) {
            // create copies everything except the points and step, so each message carries only
            // the newest point.
            AnnoFreepenEx more = AnnoFreepenEx.create(stroke);
            more.appendPoints(pt);
            more.setStepType(MotionEvent.ACTION_UP == act ? 3 : 2);
            // The stroke object itself is stored on the page by addAnno, so appending here makes
            // the new point show up in the next draw.
            stroke.appendPoints(pt);
            action.sendAnno(more, null);
            if (MotionEvent.ACTION_UP == act)
                stroke = null;
        } else {
            // Move or up with no stroke, and every other action such as cancel, is not consumed.
            return false;
        }
        invalidate();
        return true;
    }
}
