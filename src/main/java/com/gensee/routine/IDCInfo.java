/*
 * Immutable pair of an id and a name; only the id has a getter, and toString prints both, for
 * example IDCInfo{id=a, name=b}.
 */
package com.gensee.routine;

/**
 * 机房（IDC）信息
 */
public class IDCInfo {
    private final String id;
    private final String name;

    public IDCInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "IDCInfo{id=" + id + ", name=" + name + "}";
    }
}
