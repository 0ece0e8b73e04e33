/*
 * Video quality levels, each carrying the int returned by getValue: 0 for normal, 1 for low.
 */
package com.gensee.player;

/**
 * 视频清晰度
 */
public enum VideoRate {
    RATE_NORMAL(0), RATE_LOW(1);

    private final int value;

    VideoRate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
