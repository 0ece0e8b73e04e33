/*
 * Mutable parameters of one video stream, passed along with the frame data. Capture and the
 * encoder overwrite its fields for each frame.
 */
package com.gensee.videoparam;

/**
 * 一路视频数据的参数
 */
public class VideoParam {
    public static final int FMT_YV12 = 1;
    public static final int FMT_RGBA = 2;
    public static final int FMT_H264 = 3;

    public int width;
    public int height;
    public int fps;
    public int cameraIndex;
    public int fmt = FMT_YV12;
    /**
     * 12 bits per pixel fits YV12: 8 for Y plus a quarter byte each for V and U. Encoded H.264
     * output sets this to 0.
     */
    public int bitCount = 12;
    // 逆时针旋转角度（采集端可在个位加上裁剪模式标记）
    public int rotate;

    public VideoParam(int width, int height, int fps, int cameraIndex) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.cameraIndex = cameraIndex;
    }

    @Override
    public String toString() {
        return "VideoParam{width=" + width + ", height=" + height + ", fps=" + fps + ", cameraIndex=" + cameraIndex
                + ", fmt=" + fmt + ", bitCount=" + bitCount + ", rotate=" + rotate + "}";
    }
}
