/*
 * Freehand pen annotation of type 16 that holds a list of points plus colour, line width,
 * highlight flag, step type and delay. The point list is guarded by the object's monitor, and its
 * getters return copies; the other fields are not synchronized. GSDocView keeps one full stroke
 * per touch and uses create to build each follow-up message, which carries only the new points.
 * PduPage.addAnno appends those points to the stored stroke with the same id.
 */
package com.gensee.pdu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自由画笔。stepType：1 起笔，2 续笔，3 收笔（2、3 只带新增的点），0 整笔
 */
public class AnnoFreepenEx extends AbsAnno {
    private final List<AnnoFPoint> points = new ArrayList<>();
    /**
     * ARGB value, opaque red by default; GSDocView passes it straight to Paint.setColor.
     */
    private int color = 0xFFFF0000;
    private byte linesize = 4;
    private boolean highLight;
    /**
     * 0 until set; GSDocView sets 1 on touch down, 2 on move and 3 on up.
     */
    private int stepType;
    private int delay;

    public AnnoFreepenEx() {
        setType(16);
    }

    /** 复制属性，不含点和 stepType */
    public static AnnoFreepenEx create(AnnoFreepenEx src) {
        AnnoFreepenEx a = new AnnoFreepenEx();
        // Type is copied from src rather than left at 16 by the constructor; in this class delay
        // is written only here, so create is how it carries over.
        a.setType(src.getType());
        a.setId(src.getId());
        a.setDocId(src.getDocId());
        a.setPageId(src.getPageId());
        a.setOwner(src.getOwner());
        a.color = src.color;
        a.linesize = src.linesize;
        a.highLight = src.highLight;
        a.delay = src.delay;
        return a;
    }

    public synchronized AnnoFPoint[] getPoints() {
        // Returns a new array, so callers can loop over it without holding the lock while other
        // threads append.
        return points.toArray(new AnnoFPoint[0]);
    }

    public synchronized List<AnnoFPoint> getPointList() {
        return new ArrayList<>(points);
    }

    public synchronized void setPoints(List<AnnoFPoint> list) {
        // Replaces the whole list under the lock, so readers see either the old points or the new
        // ones, never a mix.
        points.clear();
        points.addAll(list);
    }

    public synchronized void appendPoints(AnnoFPoint[] p) {
        // A null array is ignored, and an empty one adds nothing.
        if (null != p)
            points.addAll(Arrays.asList(p));
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public byte getLinesize() {
        return linesize;
    }

    public void setLinesize(byte linesize) {
        this.linesize = linesize;
    }

    public boolean isHighLight() {
        return highLight;
    }

    public void setHighLight(boolean highLight) {
        this.highLight = highLight;
    }

    public int getStepType() {
        return stepType;
    }

    public void setStepType(int stepType) {
        this.stepType = stepType;
    }

    /** 回放整笔所用的毫秒数 */
    public int getDelay() {
        return delay;
    }
}
