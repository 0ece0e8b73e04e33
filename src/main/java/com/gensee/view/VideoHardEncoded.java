/*
 * Wraps one MediaCodec encoder for a fixed frame size. start configures it for planar YUV 4:2:0
 * input; sendEncodeFrame reorders each YV12 frame to I420, queues it and drains every ready
 * output; release stops it. Codec config output is held back and placed in front of each key
 * frame, and each encoded frame goes to the callback with a new VideoParam. All codec access is
 * synchronized, and a failed start leaves codec null so later frames are ignored.
 */
package com.gensee.view;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.gensee.utils.GenseeLog;
import com.gensee.videoparam.OnVideoHardEncodeDataCallback;
import com.gensee.videoparam.VideoParam;

import java.nio.ByteBuffer;

/**
 * MediaCodec 硬编码（默认 H.264）：输入 YV12，输出编码帧（关键帧前带 SPS/PPS）
 */
public class VideoHardEncoded {
    private static final String TAG = "VideoHardEncoded";
    private final int width;
    private final int height;
    private final String mime;
    private int fps = 15;
    private int bitRate = 600000;
    private MediaCodec codec;
    private OnVideoHardEncodeDataCallback callback;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private byte[] config;
    private long frameIndex;

    /** mime 为 null 时用 H.264 */
    public VideoHardEncoded(int width, int height, String mime) {
        this.width = width;
        this.height = height;
        this.mime = null == mime ? MediaFormat.MIMETYPE_VIDEO_AVC : mime;
    }

    public void setFps(int fps) {
        // Zero or a negative value falls back to 15, which keeps the timestamp division in
        // sendEncodeFrame away from zero.
        this.fps = fps > 0 ? fps : 15;
    }

    public void setBitRate(int bitRate) {
        // The bit rate is read only in start, so a change takes effect on the next start.
        this.bitRate = bitRate;
    }

    public void setOnVideoHardEncodeDataCallback(OnVideoHardEncodeDataCallback callback) {
        this.callback = callback;
    }

    public synchronized void start() {
        try {
            MediaFormat f = MediaFormat.createVideoFormat(mime, width, height);
            // Planar 4:2:0 input means Y, then U, then V, which is why frames are reordered from
            // YV12 below.
            f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            f.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            f.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // The encoder is asked for a key frame every 2 seconds.
            f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            codec = MediaCodec.createEncoderByType(mime);
            codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            frameIndex = 0;
        } catch (Exception e) {
            GenseeLog.e(TAG, "start encoder failed " + e.getMessage());
            // After a failure, sendEncodeFrame returns at once until start succeeds.
            codec = null;
        }
    }

    public synchronized void sendEncodeFrame(byte[] yv12, int width, int height, int rotate) {
        // A frame whose size differs from the configured one is dropped, because the buffer layout
        // depends on the size.
        if (null == codec || width != this.width || height != this.height) {
            return;
        }
        try {
            // Waits at most 10 ms (the timeout is in microseconds) for an input buffer. If none is
            // free, the frame is dropped, but ready output is still drained.
            int in = codec.dequeueInputBuffer(10000);
            if (in >= 0) {
                ByteBuffer b = codec.getInputBuffer(in);
                b.clear();
                // YV12 (Y V U) -> I420 (Y U V)
                int y = width * height, c = y / 4;
                // Example for 320x240: y is 76800 and c is 19200, so U is copied from offset 96000
                // and V from 76800, 115200 bytes in all.
                b.put(yv12, 0, y).put(yv12, y + c, c).put(yv12, y, c);
                // Timestamps in microseconds come from the frame count, not from a clock: at 15
                // fps, frame 3 gets 200000.
                codec.queueInputBuffer(in, 0, y + 2 * c, frameIndex++ * 1000000L / fps, 0);
            }
            int out;
            // A timeout of 0 drains only what is ready, and any negative status, format and buffer
            // changes included, ends the loop until the next frame.
            while ((out = codec.dequeueOutputBuffer(info, 0)) >= 0) {
                ByteBuffer o = codec.getOutputBuffer(out);
                // Each output is copied into a new array, and its buffer goes back to the codec
                // before the data is used.
                byte[] data = new byte[info.size];
                o.position(info.offset);
                o.get(data);
                codec.releaseOutputBuffer(out, false);
                // Codec config data is stored and not delivered; for H.264 it holds SPS/PPS.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    config = data;
                    continue;
                }
                // Each key frame is sent as config followed by the frame, so every key frame
                // carries the config it needs.
                if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && null != config) {
                    byte[] key = new byte[config.length + data.length];
                    System.arraycopy(config, 0, key, 0, config.length);
                    System.arraycopy(data, 0, key, config.length, data.length);
                    data = key;
                }
                // Empty outputs are not delivered. The VideoParam marks H.264 with bitCount 0,
                // passes rotate through unchanged and always has cameraIndex 0.
                if (null != callback && data.length > 0) {
                    VideoParam p = new VideoParam(width, height, fps, 0);
                    p.fmt = VideoParam.FMT_H264;
                    p.bitCount = 0;
                    p.rotate = rotate;
                    callback.onVideoHardEncodeData(data, p);
                }
            }
        } catch (Exception e) {
            GenseeLog.e(TAG, "sendEncodeFrame failed " + e.getMessage());
        }
    }

    public synchronized void release() {
        if (null != codec) {
            try {
                // A failing stop is logged, and the codec is still released and cleared.
                codec.stop();
            } catch (Exception e) {
                GenseeLog.w(TAG, "stop encoder " + e.getMessage());
            }
            codec.release();
            codec = null;
        }
    }
}
