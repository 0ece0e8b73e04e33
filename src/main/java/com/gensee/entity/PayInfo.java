/*
 * Builds a reward order from a JSON reply. The result is null unless ok is true and orderId is
 * present.
 */
package com.gensee.entity;

import org.json.JSONObject;

/** 打赏的支付订单 */
public class PayInfo {
    private String orderId;
    private int amount;

    /** 由 web api 的下单应答解析；出错的应答返回 null */
    public static PayInfo build(String json) {
        try {
            JSONObject j = new JSONObject(json);
            if (!j.optBoolean("ok")) {
                return null;
            }
            PayInfo p = new PayInfo();
            p.orderId = j.getString("orderId");
            p.amount = j.optInt("amount");
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    public String getOrderId() {
        return orderId;
    }

    public int getAmount() {
        return amount;
    }

}
