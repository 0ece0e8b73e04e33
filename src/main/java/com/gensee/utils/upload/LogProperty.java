/*
 * Process-wide holder used after joining a room: setProperty keeps the SDK version and initializes
 * GenseeLog with the given context, and getSdkVersion reads it back. Both methods lock the one
 * shared instance.
 */
package com.gensee.utils.upload;

import android.content.Context;

import com.gensee.utils.GenseeLog;

/** 诊断日志的属性：加入房间后设置；日志从此写到应用目录（房间信息由 zipFile 的参数带入） */
public class LogProperty {
    private static final LogProperty INS = new LogProperty();
    private String sdkVersion;

    public static LogProperty getIns() {
        return INS;
    }

    public synchronized void setProperty(Context c, String nickName, String liveId, long userId, int siteId,
                                         String sdkVersion, String extra) {
        this.sdkVersion = sdkVersion;
        GenseeLog.init(c);
    }

    public synchronized String getSdkVersion() {
        return sdkVersion;
    }
}
