/*
 * Logs a viewer in through the domain's web api and fetches the preferred network configuration
 * from the same address. initWithGensee must run first, because it stores the api base that
 * requestNetConfig needs. A successful login answer is saved into GenseeConfig before the callback
 * hears of it. Every outcome arrives through the current Callback, which may be swapped at any
 * time.
 */
package com.gensee.net;

import android.content.Context;

import com.gensee.common.GenseeConfig;
import com.gensee.common.ServiceType;
import com.gensee.entity.InitParam;
import com.gensee.entity.LoginResEntity;
import com.gensee.utils.GenseeLog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** 观看端登录 web api（InitParam 的 domain）与优选网络配置 */
public class RtmpReq {
    private static final String TAG = "RtmpReq";
    public static final int ERR_PARAM = -107;

    public interface Callback {
        void onResult(LoginResEntity entity);

        void onPreferredNetworkConfig(String json);

        void onErr(int errCode);
    }

    /**
     * Volatile, and read once into a local before each call, so a concurrent setCallback cannot
     * null it between the check and the call.
     */
    private volatile Callback callback;
    private boolean bAttendeeOnly;
    /**
     * The base address of the last login attempt; null until initWithGensee passes its checks.
     */
    private String api;

    public RtmpReq(Context context, Callback callback) {
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setbAttendeeOnly(boolean bAttendeeOnly) {
        this.bAttendeeOnly = bAttendeeOnly;
    }

    /** 登录成功：登录实体存入 GenseeConfig 后回调 onResult；否则 onErr(错误码) */
    public void initWithGensee(InitParam p) {
        // A missing domain or number reports ERR_PARAM at once, on the caller's thread.
        if (p == null || p.getDomain() == null || p.getDomain().isEmpty() || p.getNumber() == null) {
            err(ERR_PARAM);
            return;
        }
        api = HttpReq.base(p.getDomain());
        Map<String, Object> f = new HashMap<>();
        f.put("number", p.getNumber());
        f.put("nickName", p.getNickName());
        f.put("loginAccount", p.getLoginAccount());
        f.put("loginPwd", p.getLoginPwd());
        f.put("joinPwd", p.getJoinPwd());
        f.put("userId", p.getUserId());
        f.put("userData", p.getUserData());
        // Training maps to 1 and anything else maps to 0.
        f.put("serviceType", p.getServiceType() == ServiceType.TRAINING ? 1 : 0);
        f.put("attendeeOnly", bAttendeeOnly);
        HttpReq.async(api + "/login", HttpReq.form(f), new StringRes() {
            @Override
            public void onRes(String res) {
                LoginResEntity e;
                try {
                    JSONObject j = new JSONObject(res);
                    if (!j.optBoolean("ok")) {
                        // A refusal reports the answer's "code", or ERR_PARAM when there is none.
                        // Example: {"ok":false,"code":5} gives onErr(5).
                        err(j.optInt("code", ERR_PARAM));
                        return;
                    }
                    e = new LoginResEntity(j);
                } catch (Exception ex) {
                    GenseeLog.w(TAG, "login answer " + ex);
                    err(ERR_PARAM);
                    return;
                }
                GenseeConfig.getIns().setLoginResEntity(e);
                Callback cb = callback;
                if (cb != null) {
                    cb.onResult(e);
                }
            }

            @Override
            public void onConnectError(int errCode, String errInfo) {
                GenseeLog.w(TAG, "login " + errInfo);
                err(errCode);
            }
        });
    }

    /** 取优选网络配置；取不到时给空串 */
    public void requestNetConfig() {
        // Before any login attempt there is no address, so nothing is reported.
        if (api == null) {
            return;
        }
        HttpReq.async(api + "/netconfig", null, new StringRes() {
            @Override
            public void onRes(String res) {
                Callback cb = callback;
                if (cb != null) {
                    cb.onPreferredNetworkConfig(res);
                }
            }

            @Override
            public void onConnectError(int errCode, String errInfo) {
                // A failed fetch reports an empty string, so callers get onPreferredNetworkConfig
                // either way.
                onRes("");
            }
        });
    }

    private void err(int code) {
        Callback cb = callback;
        if (cb != null) {
            cb.onErr(code);
        }
    }
}
