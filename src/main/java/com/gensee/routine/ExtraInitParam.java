/*
 * Holds one optional string, userData, with a plain getter and setter; it stays null until set.
 */
package com.gensee.routine;

/**
 * 初始化的额外参数：入会时带给服务器的用户数据
 */
public class ExtraInitParam {
    private String userData;

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }
}
