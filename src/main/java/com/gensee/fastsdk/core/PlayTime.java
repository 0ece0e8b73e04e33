/*
 * Process-wide singleton. setJoinTime(true) stamps the current time, while setJoinTime(false) and
 * clean both reset it to 0.
 */
package com.gensee.fastsdk.core;

/**
 * 记录加入直播的时间（毫秒），未加入时为 0
 */
public class PlayTime {
    private static final PlayTime ins = new PlayTime();
    private long joinTime;

    public static PlayTime getIns() {
        return ins;
    }

    public void setJoinTime(boolean joined) {
        joinTime = joined ? System.currentTimeMillis() : 0;
    }

    public void clean() {
        joinTime = 0;
    }
}
