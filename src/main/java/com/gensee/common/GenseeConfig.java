/*
 * Keeps static switches that callers read and write directly, and a single instance holding the
 * login result. loginResEntity is volatile so a write from one thread is seen by others. clean
 * only resets the login result; the static switches keep their values.
 */
package com.gensee.common;

import com.gensee.entity.LoginResEntity;

/**
 * 全局配置：静态开关，加上登录结果（由登录请求写入）
 */
public class GenseeConfig {
    private static final String SDK_VERSION = "1.0";
    private static final GenseeConfig INS = new GenseeConfig();

    /** 文档页数据为图片（png/jpg）时为 true */
    public static boolean isDocDataPng = true;
    /** true 时直播默认走 HLS */
    public static boolean isForceFlv = false;
    /** 视频色彩空间，255 表示硬解 */
    public static int viColorSpace = 0;
    public static boolean isPVHardDecode = false;
    public static boolean videoDefaultBackCamera = false;

    /**
     * Null until setLoginResEntity is called, and again after clean.
     */
    private volatile LoginResEntity loginResEntity;

    public static GenseeConfig getIns() {
        return INS;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static boolean isVideoDefaultBackCamera() {
        return videoDefaultBackCamera;
    }

    public LoginResEntity getLoginResEntity() {
        return loginResEntity;
    }

    public void setLoginResEntity(LoginResEntity loginResEntity) {
        this.loginResEntity = loginResEntity;
    }

    public void clean() {
        loginResEntity = null;
    }
}
