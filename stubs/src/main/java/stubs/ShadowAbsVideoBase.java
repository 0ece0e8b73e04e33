/*
 * Stand-in for the JNI video library behind AbsVideoBase's two native methods: a Robolectric
 * shadow. onVideoData turns the captured frame upright and hands it to the room engine stand-in;
 * onRotationCropData rotates and crops for real and sinks the result back.
 */
package stubs;

import com.gensee.room.RTRoom;
import com.gensee.routine.Routine;
import com.gensee.video.AbsVideoBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AbsVideoBase.class)
public class ShadowAbsVideoBase {
    @RealObject
    private AbsVideoBase real;

    @Implementation
    protected int onVideoData(long handle, byte[] data, int width, int height, int fmt, int bitCount, int rotate) {
        if (null == data) {
            return 0;
        }
        int[] wh = {width, height};
        byte[] frame = rotateCrop(data, wh, rotate, false);
        ((Routine) RTRoom.getIns().getRoutine()).videoData(frame, wh[0], wh[1], fmt, bitCount);
        return data.length;
    }

    @Implementation
    protected void onRotationCropData(byte[] data, int width, int height, int fmt, int orientation) {
        if (null == data) {
            return;
        }
        int[] wh = {width, height};
        byte[] out = rotateCrop(data, wh, orientation, true);
        real.onSinkCropRotationData(out, wh[0], wh[1], fmt, orientation);
    }

    /**
     * Planar YUV 4:2:0 (YV12/I420) turned counter-clockwise by the degrees in rotate (its last digits,
     * the crop-mode marks of the capture, are ignored); with crop, cut to the centred part whose
     * sides are multiples of 16. Other data is returned as it is. wh gets the new size.
     */
    static byte[] rotateCrop(byte[] data, int[] wh, int rotate, boolean crop) {
        int w = wh[0], h = wh[1];
        int deg = ((rotate % 90 - rotate) % 360 + 360) % 360; // the same turn, clockwise
        if (w <= 0 || h <= 0 || w % 2 != 0 || h % 2 != 0 || data.length != w * h * 3 / 2) {
            return data;
        }
        boolean swap = deg == 90 || deg == 270;
        int ow = swap ? h : w, oh = swap ? w : h;
        int cw = crop && ow >= 16 ? ow / 16 * 16 : ow, ch = crop && oh >= 16 ? oh / 16 * 16 : oh;
        int x0 = (ow - cw) / 2 & ~1, y0 = (oh - ch) / 2 & ~1;
        byte[] out = new byte[cw * ch * 3 / 2];
        plane(data, 0, w, h, deg, out, 0, cw, ch, x0, y0);
        plane(data, w * h, w / 2, h / 2, deg, out, cw * ch, cw / 2, ch / 2, x0 / 2, y0 / 2);
        plane(data, w * h * 5 / 4, w / 2, h / 2, deg, out, cw * ch * 5 / 4, cw / 2, ch / 2, x0 / 2, y0 / 2);
        wh[0] = cw;
        wh[1] = ch;
        return out;
    }

    // out(x, y) = the source pixel that lands at (x0 + x, y0 + y) after the rotation
    private static void plane(byte[] src, int sOff, int w, int h, int deg, byte[] dst, int dOff,
                              int cw, int ch, int x0, int y0) {
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int rx = x0 + x, ry = y0 + y, sx, sy;
                if (deg == 90) {
                    sx = ry;
                    sy = h - 1 - rx;
                } else if (deg == 180) {
                    sx = w - 1 - rx;
                    sy = h - 1 - ry;
                } else if (deg == 270) {
                    sx = w - 1 - ry;
                    sy = rx;
                } else {
                    sx = rx;
                    sy = ry;
                }
                dst[dOff + y * cw + x] = src[sOff + sy * w + sx];
            }
        }
    }
}
