/*
 * Immutable value for one LOD item: id, name and url are set once in the constructor and only read
 * afterwards, and toString prints all three.
 */
package com.gensee.routine;

/**
 * 插播（LOD）条目
 */
public class LiveodItem {
    private final String id;
    private final String name;
    private final String url;

    public LiveodItem(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "LiveodItem{id=" + id + ", name=" + name + ", url=" + url + "}";
    }
}
