/*
 * Holds one frame with its size and format; update overwrites all four fields, and the array is
 * stored by reference, not copied.
 */
package com.gensee.as;

/**
 * 屏幕共享发送的一帧数据
 */
public class AsDataInfo {
    public int width;
    public int height;
    public byte[] data;
    public int format;

    public AsDataInfo(int width, int height, byte[] data, int format) {
        update(width, height, data, format);
    }

    public void update(int width, int height, byte[] data, int format) {
        this.width = width;
        this.height = height;
        this.data = data;
        this.format = format;
    }
}
