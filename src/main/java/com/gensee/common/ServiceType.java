/*
 * Each constant carries a lowercase string from getValue; TRAINING.getValue() returns "training".
 */
package com.gensee.common;

/**
 * 站点类型：直播（webcast）或培训（training）
 */
public enum ServiceType {
    WEBCAST("webcast"), TRAINING("training");

    private final String value;

    ServiceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
