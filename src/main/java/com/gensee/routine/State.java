/*
 * Maps the three publish and record states to byte codes 0, 1 and 2, and back again.
 */
package com.gensee.routine;

/**
 * 发布/录制等状态
 */
public enum State {
    S_STOPPED((byte) 0), S_RUNNING((byte) 1), S_PAUSED((byte) 2);

    private final byte value;

    State(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /** 由引擎传来的值取状态，未知值为 null */
    public static State valueOf(byte value) {
        // Linear scan over the three constants; for example, 2 returns S_PAUSED and 5 returns
        // null.
        for (State s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        return null;
    }
}
