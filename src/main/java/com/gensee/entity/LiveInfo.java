/*
 * Reads a live session's id, subject, site id and service type from a JSON object in the
 * constructor. It uses opt lookups, so a missing key gives an empty string or 0 instead of
 * throwing. LoginResEntity extends it.
 */
package com.gensee.entity;

import org.json.JSONObject;

/** 直播（课堂）信息，由 web api 应答解析 */
public class LiveInfo {
    protected String webcastId;
    protected String webcastSubject;
    protected long siteId;
    protected String servicetype;

    public LiveInfo(JSONObject j) {
        webcastId = j.optString("webcastId");
        // The subject is read from the key "subject", not from "webcastSubject".
        webcastSubject = j.optString("subject");
        siteId = j.optLong("siteId");
        servicetype = j.optString("servicetype", "0");
    }

    public String getWebcastId() {
        return webcastId;
    }

    public String getWebcastSubject() {
        return webcastSubject;
    }

    public long getSiteId() {
        return siteId;
    }

    public String getServicetype() {
        return servicetype;
    }

    @Override
    public String toString() {
        return "LiveInfo{" + webcastId + ", " + webcastSubject + "}";
    }
}
