package com.gensee.entity;

/** 直播间的分组 */
public class ClassGroup {
    private final String code;

    public ClassGroup(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
