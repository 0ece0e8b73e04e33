/*
 * Takes raw YV12 frames through onReceiveFrame and converts each one to an ARGB bitmap on the
 * calling thread. It then hands the bitmap to the UI thread, which swaps it in and redraws it
 * stretched to the full view.
 */
package com.gensee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.gensee.media.IVideoIndication;

/**
 * 视频显示：引擎交来的每一帧（YV12：Y，再 V、U 各四分之一）转成彩色位图后铺满画出
 */
public class GSVideoView extends View implements IVideoIndication {
    private Bitmap frame;
    private final Rect dst = new Rect();

    public GSVideoView(Context context) {
        super(context);
    }

    @Override
    public void onReceiveFrame(byte[] data, int width, int height) {
        // The Y plane is width*height bytes, and V starts at vOff and U at uOff, each cw by
        // height/2. For a 4x4 frame, vOff is 16, uOff is 20 and 24 bytes are needed.
        int cw = width / 2, vOff = width * height, uOff = vOff + cw * (height / 2);
        // Frames that are null, smaller than 2x2 or shorter than 1.5 bytes per pixel are dropped
        // silently, and the old picture stays.
        if (data == null || width < 2 || height < 2 || data.length < vOff * 3 / 2) {
            return;
        }
        int[] argb = new int[vOff];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each 2x2 block of pixels shares one chroma sample.
                int c = y / 2 * cw + x / 2;
                // Example: Y=16 with U=V=128 gives l=128, which clamp shifts to 0 (black). Y=235
                // gives 65390, which shifts to 255 (white).
                int l = 298 * ((data[y * width + x] & 0xff) - 16) + 128;
                int v = (data[vOff + c] & 0xff) - 128, u = (data[uOff + c] & 0xff) - 128;
                argb[y * width + x] = 0xff000000 | clamp(l + 409 * v) << 16
                        | clamp(l - 100 * u - 208 * v) << 8 | clamp(l + 516 * u);
            }
        }
        final Bitmap bmp = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        // frame is written only inside this task on the UI thread, the same thread onDraw runs on.
        // A new pixel array and bitmap are allocated for every frame.
        post(new Runnable() {
            @Override
            public void run() {
                frame = bmp;
                invalidate();
            }
        });
    }

    // BT.601 有限范围，放大 256 倍后取回 0..255
    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v >> 8));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame != null) {
            dst.set(0, 0, getWidth(), getHeight());
            // A null source rect draws the whole bitmap, scaled to the view's size without keeping
            // its aspect ratio.
            canvas.drawBitmap(frame, null, dst, null);
        }
    }
}
