/*
 * Immutable integer point in page-image coordinates; GSDocView builds these by mapping touch
 * positions back through its inverse matrix and dropping the fractions.
 */
package com.gensee.pdu;

/**
 * 画笔的一个点，页图片坐标
 */
public class AnnoFPoint {
    private final int x;
    private final int y;

    public AnnoFPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
