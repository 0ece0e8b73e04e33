package com.gensee.offline;

import android.content.SharedPreferences;

import com.gensee.common.GenseeConfig;
import com.gensee.common.PlayerEnv;
import com.gensee.common.ServiceType;
import com.gensee.entity.VodParam;
import com.gensee.net.StringRes;

class GSOLCompClosure7 implements StringRes {
    final GSOLComp comp;
    final String domain;
    GSOLCompClosure7(GSOLComp comp, String domain){
        this.comp = comp;
        this.domain = domain;
    }

    @Override
    public void onRes(String args) {
        VodParam vp = (VodParam) comp.mHttpHandler
                .onLoginVod(args);

        if (vp == null) {
            return;
        }

        vp.setDomain(domain);
        vp.setInitParam(comp.initParam);

        if (vp.getSc() == -1) {
            vp.setSc(comp.initParam.getServiceType().getValue().equals(ServiceType.WEBCAST.getValue()) ? 0 : 1);
        }

        String number = comp.initParam.getNumber();
        if (number != null && !"".equals(number)) {
            vp.setNumber(number);
        }

        SharedPreferences sp = comp.context.getSharedPreferences("gsol", 0);
        int oldSc = sp.getInt("serviceType", 0);
        long oldSiteId = sp.getLong("siteId", 0);
        long siteId = 0;
        try {
            siteId = Long.valueOf(vp.getSiteId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        int oldDecode = sp.getInt("videoType", -1);
        // 255 marks hardware decoding, otherwise the color space (0 treated as 1)
        int videoType = GenseeConfig.viColorSpace;
        if(GenseeConfig.isPVHardDecode){
            videoType = 255;
        }else{
            if(videoType == 0){
                videoType = 1;
            }
        }
        boolean isNeedreinit = siteId != oldSiteId || vp.getSc() != oldSc || oldDecode != videoType || !PlayerEnv.isHBInited();
        comp.saveSource(vp, siteId, videoType);
        if (isNeedreinit) {
            GSOLComp.initOfflineComp(comp.context, new GSOLCompClosure7x1(this, vp));
        }else{
            onVodRes(vp);
        }
    }

    @Override
    public void onConnectError(int i, String s) {
        comp.mHttpHandler.onConnectError(i, "");
    }

    final void onVodRes(VodParam vp) {
        if (comp.mListener != null) {
            comp.mListener.onVodInited(vp);
        }
        if (!comp.isFromVodSite) {
            comp.getRecord(vp);
        }
    }
}
