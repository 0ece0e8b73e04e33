/*
 * Callback an application registers: init receives the login response, and notify receives
 * extension message strings.
 */
package com.gensee.service;

import com.gensee.entity.LoginResEntity;

/**
 * 扩展消息接收者，由应用注册
 */
public interface IBaseExtension {
    void init(LoginResEntity entity);

    void notify(String msg);
}
