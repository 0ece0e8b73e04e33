package com.gensee.ft;

import com.gensee.callback.IFtCallBack;
import com.gensee.routine.IRTEvent;
import com.gensee.utils.RTLog;

import java.util.function.Consumer;

/**
 * 文件传输：RTRoom 不给它设置 IRoomFunc，事件在引擎线程上直接转给回调
 */
public class FtEventImpl implements IRTEvent.IFtEvent {
    private static final String TAG = "FtEventImpl";
    private IFtCallBack ftCallBack;

    public void setFtCallback(IFtCallBack ftCallBack) {
        this.ftCallBack = ftCallBack;
    }

    private void fire(String log, Consumer<IFtCallBack> event) {
        RTLog.d(TAG, log);
        IFtCallBack cb = ftCallBack;
        if (cb != null) {
            event.accept(cb);
        }
    }

    @Override
    public void onFtJoinConfirm(boolean bRet) {
        fire("onFtJoinConfirm " + bRet, cb -> cb.onFtJoinConfirm(bRet));
    }

    @Override
    public void onFtFileAdd(int id, String name, long size, long ownerId) {
        fire("onFtFileAdd " + id + " " + name + " size = " + size, cb -> cb.onFtFileAdd(id, name, size, ownerId));
    }

    @Override
    public void onFtFileRemove(int id) {
        fire("onFtFileRemove " + id, cb -> cb.onFtFileRemove(id));
    }

    @Override
    public void onFtDownload(int id, String filePath, boolean bRet) {
        fire("onFtDownload " + id + " " + filePath + " ret = " + bRet, cb -> cb.onFtDownload(id, filePath, bRet));
    }
}
