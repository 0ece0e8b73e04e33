/*
 * Parses the on-demand login reply in its constructor, reading only vodId, siteId and sc. number,
 * domain and initParam start null and are filled later through setters.
 */
package com.gensee.entity;

import org.json.JSONObject;

/** 点播登录的应答 */
public class VodParam {
    private String vodId;
    private String siteId;
    private String number;
    private String domain;
    private int sc;
    private InitParam initParam;

    public VodParam(JSONObject j) {
        vodId = j.optString("vodId");
        siteId = j.optString("siteId");
        // Defaults to -1 when the key is absent, which keeps a missing value apart from a reply
        // that carries 0.
        sc = j.optInt("sc", -1);
    }

    public String getVodId() {
        return vodId;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getSc() {
        return sc;
    }

    public void setSc(int sc) {
        this.sc = sc;
    }

    public InitParam getInitParam() {
        return initParam;
    }

    public void setInitParam(InitParam initParam) {
        this.initParam = initParam;
    }
}
