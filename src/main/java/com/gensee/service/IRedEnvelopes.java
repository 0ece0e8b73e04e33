/*
 * Application-side red-envelope hook: it is initialised with the login response, then notified
 * with each RewardResult.
 */
package com.gensee.service;

import com.gensee.entity.LoginResEntity;
import com.gensee.entity.RewardResult;

/**
 * 红包提供者，由应用注册
 */
public interface IRedEnvelopes {
    void init(LoginResEntity entity);

    void notify(RewardResult result);
}
