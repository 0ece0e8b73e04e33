/*
 * Video core that receives raw local frames and remembers the last chosen camera id.
 */
package com.gensee.videoparam;

/**
 * 视频内核：本地采集把数据交给它发送
 */
public interface IVideoCoreInterface {
    int sendVideoData(byte[] data, VideoParam vp);

    void saveCameraId(int cameraId);

    int getCameraId();
}
