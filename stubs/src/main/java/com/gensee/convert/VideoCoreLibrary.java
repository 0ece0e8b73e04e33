/*
 * Stand-in for the native video conversion library (libvideocore, JNI). Converts in Java.
 */
package com.gensee.convert;

public class VideoCoreLibrary {

    /** RGBA (4 bytes a pixel) to YV12 (Y, then V, then U at half size), BT.601 limited range. */
    public static void RGBABYTEtoYV12(byte[] rgba, int width, int height, byte[] yv12) {
        int cw = width / 2, ch = height / 2, vOff = width * height, uOff = vOff + cw * ch;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                int r = rgba[i] & 0xff, g = rgba[i + 1] & 0xff, b = rgba[i + 2] & 0xff;
                yv12[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            }
        }
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int r = 0, g = 0, b = 0;
                for (int k = 0; k < 4; k++) {
                    int i = ((2 * y + k / 2) * width + 2 * x + k % 2) * 4;
                    r += rgba[i] & 0xff;
                    g += rgba[i + 1] & 0xff;
                    b += rgba[i + 2] & 0xff;
                }
                r /= 4;
                g /= 4;
                b /= 4;
                yv12[vOff + y * cw + x] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                yv12[uOff + y * cw + x] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            }
        }
    }
}
