/*
 * Base class for room modules that gives them helpers for sending messages and runnables to a
 * Handler set by setHandler. Routine access and pool posting are delegated to an IRoomFunc set by
 * setRoomFunc. Hooks for room and user events are empty, and the query methods return false, so
 * subclasses override only what they use. Before setHandler, the message helpers log a warning and
 * drop the request; before setRoomFunc, getRoutine returns null and postPool drops the runnable
 * silently.
 */
package com.gensee.room;

import android.os.Handler;

import com.gensee.routine.IRoutine;
import com.gensee.routine.UserInfo;
import com.gensee.utils.RTLog;

public abstract class AbsModule implements IRoomFunc {
    /**
     * Written only by setUserId in this class.
     */
    protected long localUserId;
    private IRoomFunc mRoomFunc;
    private Handler mHandler;

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * obtainMessage puts msgId in the message's what field and the object in obj, so the Handler
     * dispatches on msgId.
     */
    protected void sendMessage(int msgId, Object object) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(msgId, object));
        } else {
            RTLog.w(onGetLogTag() + " there is a msg " + msgId + " arived,but the ui handler is null");
        }
    }

    protected void sendMessageDelayed(int msgId, Object object, long delayMills) {
        if (mHandler != null) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(msgId, object),
                    delayMills);
        } else {
            RTLog.w(onGetLogTag() + " there is a msg " + msgId + " arived,but the ui handler is null");
        }
    }

    /**
     * Removes every pending message with this what code posted through this Handler, including
     * delayed ones.
     */
    protected void removeMessages(int msgId) {
        if (mHandler != null) {
            mHandler.removeMessages(msgId);
        } else {
            RTLog.w(onGetLogTag() + " there is a msg " + msgId + " arived,but the ui handler is null");
        }
    }

    /**
     * Runs the runnable on the Handler's thread; with no Handler it is lost and only a warning is
     * logged.
     */
    protected void post(Runnable r) {
        if (mHandler != null) {
            mHandler.post(r);
        } else {
            RTLog.w(onGetLogTag() + " post faild");
        }
    }

    @Override
    public IRoutine getRoutine() {
        return mRoomFunc == null ? null : mRoomFunc.getRoutine();
    }

    public void setRoomFunc(IRoomFunc roomFunc) {
        this.mRoomFunc = roomFunc;
    }

    /**
     * Unlike post, this gives no log when there is nowhere to send the runnable.
     */
    @Override
    public void postPool(Runnable r) {
        if (mRoomFunc != null) {
            mRoomFunc.postPool(r);
        }
    }

    protected abstract String onGetLogTag();

    /**
     * Default is a no-op; modules holding resources override it.
     */
    public void release() {
    }


    public void onReconnect() {

    }

    public void onFailover(boolean success, long dstSvrId) {
        
    }

    public void onRoomData(String eventDatas, long svrTimeStamp, long userID) {

    }

    public void onUserJoin(UserInfo userInfo) {

    }

    public void onUserUpdate(UserInfo userInfo) {

    }

    public void onUserLeave(long userID) {

    }

    public void onFreezeVideo(long userId) {
        
    }

    public boolean isUserFreezeeVideo(long userId) {
        return false;
    }

    public void setUserId(long userId) {
        this.localUserId = userId;
    }

    public boolean isOpenAV(long userId) {
        return false;
    }

    public boolean hasOpenAV() {
        return false;
    }

    public boolean isAVJoin(long userId) {
        return false;
    }
}
