/*
 * Posts a live-info query to the configured web api. When the answer has a true "ok", it builds a
 * LiveInfo from it for IRoomCallBack.onLiveInfo. Refusals, bad JSON and connection errors are only
 * logged, so in those cases the callback hears nothing.
 */
package com.gensee.net;

import com.gensee.callback.IRoomCallBack;
import com.gensee.common.RTSharedPref;
import com.gensee.entity.LiveInfo;
import com.gensee.utils.GenseeLog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** 向 web api（设置 web.api.url）查询课堂信息，结果给 IRoomCallBack.onLiveInfo */
public class LiveInfoReq {
    private static final String TAG = "LiveInfoReq";
    private final IRoomCallBack cb;

    public LiveInfoReq(IRoomCallBack cb) {
        this.cb = cb;
    }

    public void postReq(String launchCode, int playType) {
        String api = RTSharedPref.getIns().getString("web.api.url", "");
        // When no api address is stored, or there is no callback, no request is made.
        if (api == null || api.isEmpty() || cb == null) {
            GenseeLog.w(TAG, "postReq no web api or callback");
            return;
        }
        Map<String, Object> f = new HashMap<>();
        f.put("launchCode", launchCode);
        f.put("playType", playType);
        // The class id comes from shared preferences and is empty when unset.
        f.put("confId", RTSharedPref.getIns().getString("training.class.id", ""));
        HttpReq.async(HttpReq.base(api) + "/liveinfo", HttpReq.form(f), new StringRes() {
            @Override
            public void onRes(String res) {
                try {
                    JSONObject j = new JSONObject(res);
                    if (j.optBoolean("ok")) {
                        // Runs on the gs-http thread started by HttpReq.async.
                        cb.onLiveInfo(new LiveInfo(j));
                        return;
                    }
                    GenseeLog.w(TAG, "postReq refused " + j.optString("msg"));
                } catch (Exception e) {
                    GenseeLog.w(TAG, "postReq " + e);
                }
            }

            @Override
            public void onConnectError(int errCode, String errInfo) {
                GenseeLog.w(TAG, "postReq " + errCode + " " + errInfo);
            }
        });
    }
}
