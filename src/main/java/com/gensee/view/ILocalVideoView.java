/*
 * Contract for the local camera view: open it with parameters and a core, close it, swap the core,
 * release it, report an orientation code and request a key frame.
 */
package com.gensee.view;

import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.videoparam.VideoParam;

/**
 * 本地视频（摄像头）显示与采集
 */
public interface ILocalVideoView {
    void open(VideoParam param, IVideoCoreInterface core);

    void close();

    void setVideoCore(IVideoCoreInterface core);

    void release();

    /** 1 竖屏，2 横屏，10 不裁剪，11 竖屏9:16，12 横屏16:9，13 竖屏16:9 */
    int getOrientation();

    void forceKeyFrame();
}
