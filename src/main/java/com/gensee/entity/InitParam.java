/*
 * Holds the parameters a watcher supplies before joining a live or on-demand session.
 * BaseWatchActivity reads it back from its launching Intent as a Serializable extra and passes it
 * to PlayerLive.init. Each field has a plain getter and setter, except the two ports, which are
 * set together through setServerPort. serviceType starts as WEBCAST, so a caller who never sets it
 * gets that type.
 */
package com.gensee.entity;

import com.gensee.common.ServiceType;

import java.io.Serializable;

/** 观看端加入直播/点播的参数 */
public class InitParam implements Serializable {
    private String domain;
    private String number;
    private String nickName;
    private String loginAccount;
    private String loginPwd;
    private String joinPwd;
    /**
     * Stays 0 unless setUserId is called, because a primitive long has no separate unset value.
     */
    private long userId;
    private String userData;
    private ServiceType serviceType = ServiceType.WEBCAST;
    private short httpPort;
    private short websocketPort;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getLoginAccount() {
        return loginAccount;
    }

    public void setLoginAccount(String loginAccount) {
        this.loginAccount = loginAccount;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }

    public String getJoinPwd() {
        return joinPwd;
    }

    public void setJoinPwd(String joinPwd) {
        this.joinPwd = joinPwd;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public short getHttpPort() {
        return httpPort;
    }

    public short getWebsocketPort() {
        return websocketPort;
    }

    /**
     * Sets both ports in one call, so the pair always changes together. Neither port has a setter
     * of its own, and both stay 0 until this runs.
     */
    public void setServerPort(short httpPort, short websocketPort) {
        this.httpPort = httpPort;
        this.websocketPort = websocketPort;
    }
}
