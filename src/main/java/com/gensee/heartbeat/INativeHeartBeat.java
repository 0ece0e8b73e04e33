/*
 * A one-method hook whose implementations do their repeated engine work inside nativeHeartBeat.
 */
package com.gensee.heartbeat;

/**
 * 引擎心跳，开启后由心跳线程反复调用
 */
public interface INativeHeartBeat {
    void nativeHeartBeat();
}
