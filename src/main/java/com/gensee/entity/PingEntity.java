/*
 * Immutable pair of an IDC id and its description, built from one idcs element of the login reply.
 */
package com.gensee.entity;

/** 一个可选的数据中心（IDC） */
public class PingEntity {
    private final String idcId;
    private final String description;

    public PingEntity(String idcId, String description) {
        this.idcId = idcId;
        this.description = description;
    }

    public String getIdcId() {
        return idcId;
    }

    public String getDescription() {
        return description;
    }
}
