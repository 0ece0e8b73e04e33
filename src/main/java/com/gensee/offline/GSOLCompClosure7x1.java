package com.gensee.offline;

import com.gensee.entity.VodParam;
import com.gensee.taskret.OnTaskRet;

/** 点播环境初始化完成后报告 VodParam */
class GSOLCompClosure7x1 implements OnTaskRet {
    final GSOLCompClosure7 outer;
    final VodParam vp;

    GSOLCompClosure7x1(GSOLCompClosure7 outer, VodParam vp) {
        this.outer = outer;
        this.vp = vp;
    }

    @Override
    public void onTaskRet(boolean ret, int id, String desc) {
        if (ret) {
            outer.onVodRes(vp);
        } else {
            outer.comp.mHttpHandler.onConnectError(id, desc);
        }
    }
}
