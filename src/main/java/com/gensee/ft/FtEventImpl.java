/*
 * Receives file-transfer events from the engine, logs each one, and forwards it unchanged to the
 * IFtCallBack set through setFtCallback. While no callback is set, events are logged and then
 * dropped.
 */
package com.gensee.ft;

import com.gensee.callback.IFtCallBack;
import com.gensee.routine.IRTEvent;
import com.gensee.utils.RTLog;

/**
 * 文件传输：RTRoom 不给它设置 IRoomFunc，事件在引擎线程上直接转给回调
 */
public class FtEventImpl implements IRTEvent.IFtEvent {
    private static final String TAG = "FtEventImpl";
    /**
     * Can be replaced at any time through setFtCallback; a null value stops forwarding but not the
     * logging.
     */
    private IFtCallBack ftCallBack;

    public void setFtCallback(IFtCallBack ftCallBack) {
        this.ftCallBack = ftCallBack;
    }

    @Override
    public void onFtJoinConfirm(boolean bRet) {
        RTLog.d(TAG, "onFtJoinConfirm " + bRet);
        // Checked on each event, so a callback set late misses only the events that arrived before
        // it.
        if (ftCallBack != null) {
            ftCallBack.onFtJoinConfirm(bRet);
        }
    }

    @Override
    public void onFtFileAdd(int id, String name, long size, long ownerId) {
        RTLog.d(TAG, "onFtFileAdd " + id + " " + name + " size = " + size);
        if (ftCallBack != null) {
            ftCallBack.onFtFileAdd(id, name, size, ownerId);
        }
    }

    @Override
    public void onFtFileRemove(int id) {
        RTLog.d(TAG, "onFtFileRemove " + id);
        if (ftCallBack != null) {
            ftCallBack.onFtFileRemove(id);
        }
    }

    @Override
    public void onFtDownload(int id, String filePath, boolean bRet) {
        RTLog.d(TAG, "onFtDownload " + id + " " + filePath + " ret = " + bRet);
        if (ftCallBack != null) {
            ftCallBack.onFtDownload(id, filePath, bRet);
        }
    }
}
