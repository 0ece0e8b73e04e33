/*
 * Checks a tip and posts it, together with the login entity's user and webcast fields, to the
 * client api's /reward path. The answer reaches res later on a background thread.
 */
package com.gensee.net;

import com.gensee.entity.LoginResEntity;
import com.gensee.entity.Reward;

import java.util.HashMap;
import java.util.Map;

/** 打赏下单：向 web api 请求支付订单，应答交给 StringRes */
public class RewardAction {

    public boolean reward(Reward reward, LoginResEntity entity, StringRes res) {
        // False means no request was sent: an input was missing, the amount was zero or less, or
        // there was no client api.
        if (reward == null || entity == null || reward.getAmount() <= 0 || entity.getClientApi() == null
                || entity.getClientApi().isEmpty()) {
            return false;
        }
        Map<String, Object> f = new HashMap<>();
        f.put("webcastId", entity.getWebcastId());
        f.put("userId", entity.getUserId());
        f.put("nickName", entity.getNickName());
        f.put("amount", reward.getAmount());
        f.put("comment", reward.getComment());
        f.put("receiverId", reward.getReceiverId());
        f.put("notifyUrl", entity.getPayNotifyUrl());
        HttpReq.async(HttpReq.base(entity.getClientApi()) + "/reward", HttpReq.form(f), res);
        return true;
    }
}
