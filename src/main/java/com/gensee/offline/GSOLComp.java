/*
 * Drives on-demand login in three steps. loginVod posts the credentials. LoginVodRes turns the
 * answer into a VodParam and stores the site, service type and decode type in the "gsol"
 * preferences. When any of these changed, or the heartbeat is not running, it reinitializes the
 * player environment through initOfflineComp, and VodInitRet receives the result. Only then does
 * onVodInited fire, followed by a record-list request unless isFromVodSite is set. Failures from
 * HTTP, from parsing and from initialization all end in an onErr call through
 * HttpHandler.onConnectError.
 */
package com.gensee.offline;

import android.content.Context;
import android.content.SharedPreferences;

import com.gensee.common.GenseeConfig;
import com.gensee.common.PlayerEnv;
import com.gensee.common.ServiceType;
import com.gensee.entity.InitParam;
import com.gensee.entity.VodParam;
import com.gensee.media.AVConfig;
import com.gensee.net.HttpReq;
import com.gensee.net.StringRes;
import com.gensee.taskret.OnTaskRet;
import com.gensee.utils.GenseeLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 离线（点播）组件：点播登录、初始化点播环境、取录制件列表 */
public class GSOLComp {
    private static final String TAG = "GSOLComp";

    public interface OnOLListener {
        void onVodInited(VodParam vp);

        void onRecordList(VodParam vp, List<String> records);

        void onErr(int errCode);
    }

    /** 解析 web api 的应答 */
    class HttpHandler {
        /** 点播登录应答 → VodParam；出错的应答报给 onErr，返回 null */
        VodParam onLoginVod(String body) {
            // Stays -1 when the body is not JSON or when a refusal carries no code.
            int code = -1;
            try {
                JSONObject j = new JSONObject(body);
                if (j.optBoolean("ok")) {
                    return new VodParam(j);
                }
                GenseeLog.w(TAG, "onLoginVod refused " + j.optString("msg"));
                code = j.optInt("code", -1);
            } catch (Exception e) {
                GenseeLog.w(TAG, "onLoginVod " + e);
            }
            // The body is passed as the message, but only the code reaches the listener.
            onConnectError(code, body);
            return null;
        }

        void onConnectError(int errCode, String msg) {
            // With a null listener, errors go unreported.
            if (mListener != null) {
                mListener.onErr(errCode);
            }
        }
    }

    final HttpHandler mHttpHandler = new HttpHandler();
    final Context context;
    final OnOLListener mListener;
    InitParam initParam;
    /**
     * When true, onVodRes does not request the record list.
     */
    boolean isFromVodSite;

    public GSOLComp(Context context, OnOLListener listener) {
        this.context = context;
        this.mListener = listener;
    }

    /** 点播登录；应答由 LoginVodRes 处理 */
    public void loginVod(InitParam p) {
        // Kept for LoginVodRes, which reads its service type and number after the answer arrives.
        initParam = p;
        Map<String, Object> f = new HashMap<>();
        f.put("number", p.getNumber());
        f.put("nickName", p.getNickName());
        f.put("joinPwd", p.getJoinPwd());
        f.put("loginAccount", p.getLoginAccount());
        f.put("loginPwd", p.getLoginPwd());
        f.put("serviceType", p.getServiceType() == ServiceType.TRAINING ? 1 : 0);
        HttpReq.async(HttpReq.base(p.getDomain()) + "/vod/login", HttpReq.form(f),
                new LoginVodRes(this, p.getDomain()));
    }

    void saveSource(VodParam vp, long siteId, int videoType) {
        // commit writes synchronously, so initOfflineComp sees the new service type when it reads
        // the same file right afterwards.
        context.getSharedPreferences("gsol", Context.MODE_PRIVATE).edit().putInt("serviceType", vp.getSc()).putLong("siteId", siteId)
                .putInt("videoType", videoType).commit();
    }

    /** 按 saveSource 存下的业务类型初始化点播环境，完成后交给 cb */
    static void initOfflineComp(Context c, OnTaskRet cb) {
        // Defaults to 0 when saveSource has never run.
        int sc = c.getSharedPreferences("gsol", Context.MODE_PRIVATE).getInt("serviceType", 0);
        PlayerEnv.init(true, sc, AVConfig.getSampleRate(c), c, cb);
    }

    /** 取录制件列表给 mListener */
    void getRecord(final VodParam vp) {
        // Fetches from the domain that LoginVodRes stored on vp.
        HttpReq.async(HttpReq.base(vp.getDomain()) + "/vod/records?id=" + vp.getVodId(), null, new StringRes() {
            @Override
            public void onRes(String res) {
                List<String> list = new ArrayList<>();
                try {
                    // Example: {"records":["a","b"]} gives [a, b]. A missing "records" key throws
                    // and is reported as error -1, not as an empty list.
                    JSONArray a = new JSONObject(res).getJSONArray("records");
                    for (int i = 0; i < a.length(); i++) {
                        list.add(a.getString(i));
                    }
                } catch (Exception e) {
                    onConnectError(-1, e.toString());
                    return;
                }
                if (mListener != null) {
                    mListener.onRecordList(vp, list);
                }
            }

            @Override
            public void onConnectError(int errCode, String errInfo) {
                mHttpHandler.onConnectError(errCode, errInfo);
            }
        });
    }

    /** 点播登录的应答：存下来源，需要时重新初始化点播环境，再报告 VodParam */
    static class LoginVodRes implements StringRes {
        final GSOLComp comp;
        final String domain;
        LoginVodRes(GSOLComp comp, String domain){
            this.comp = comp;
            this.domain = domain;
        }

        @Override
        public void onRes(String res) {
            // A null result means onErr has already been reported.
            VodParam vp = comp.mHttpHandler
                    .onLoginVod(res);

            if (vp == null) {
                return;
            }

            vp.setDomain(domain);
            vp.setInitParam(comp.initParam);

            // When the answer's value is -1, the service type of the login parameters decides:
            // webcast gives 0, anything else gives 1.
            if (vp.getSc() == -1) {
                vp.setSc(comp.initParam.getServiceType().getValue().equals(ServiceType.WEBCAST.getValue()) ? 0 : 1);
            }

            String number = comp.initParam.getNumber();
            // A non-empty number from the login parameters replaces the number vp holds.
            if (number != null && !"".equals(number)) {
                vp.setNumber(number);
            }

            SharedPreferences sp = comp.context.getSharedPreferences("gsol", Context.MODE_PRIVATE);
            // On a first run these defaults (0, 0 and -1) are what the new values are compared
            // against.
            int oldSc = sp.getInt("serviceType", 0);
            long oldSiteId = sp.getLong("siteId", 0);
            long siteId = 0;
            // A site id that does not parse as a long is treated as 0.
            try {
                siteId = Long.valueOf(vp.getSiteId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            int oldDecode = sp.getInt("videoType", -1);
            // 255 表示硬解，否则为色彩空间（0 按 1 处理）
            int videoType = GenseeConfig.viColorSpace;
            // Example: software decoding with colour space 0 stores 1, while hardware decoding
            // stores 255 whatever the colour space.
            if(GenseeConfig.isPVHardDecode){
                videoType = 255;
            }else{
                if(videoType == 0){
                    videoType = 1;
                }
            }
            // A change of site, service type or decode type, or a heartbeat that has not started,
            // forces reinitialization. Otherwise the existing environment is reused and the result
            // is reported at once.
            boolean isNeedReinit = siteId != oldSiteId || vp.getSc() != oldSc || oldDecode != videoType || !PlayerEnv.isHBInited();
            // Saved before initOfflineComp, because that method reads the service type back from
            // the preferences.
            comp.saveSource(vp, siteId, videoType);
            if (isNeedReinit) {
                GSOLComp.initOfflineComp(comp.context, new VodInitRet(this, vp));
            }else{
                onVodRes(vp);
            }
        }

        @Override
        public void onConnectError(int errCode, String errInfo) {
            // The error text is dropped; only the code reaches the listener.
            comp.mHttpHandler.onConnectError(errCode, "");
        }

        final void onVodRes(VodParam vp) {
            if (comp.mListener != null) {
                comp.mListener.onVodInited(vp);
            }
            // Records are requested only after the listener has heard about vp.
            if (!comp.isFromVodSite) {
                comp.getRecord(vp);
            }
        }
    }

    /** 点播环境初始化完成后报告 VodParam */
    static class VodInitRet implements OnTaskRet {
        final LoginVodRes loginRes;
        final VodParam vp;

        VodInitRet(LoginVodRes loginRes, VodParam vp) {
            this.loginRes = loginRes;
            this.vp = vp;
        }

        @Override
        public void onTaskRet(boolean ret, int id, String desc) {
            if (ret) {
                loginRes.onVodRes(vp);
            } else {
                // A failed initialization reports its id as the error code.
                loginRes.comp.mHttpHandler.onConnectError(id, desc);
            }
        }
    }
}
