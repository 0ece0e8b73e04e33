package com.gensee.fastsdk.core;

/**
 * 推流端入口；PlayerLive 用它的 class 作锁，并声明打赏开关回调类型
 */
public class RTLive {

    public interface OnDashangEnableListener {
    }
}
