/*
 * The app's side of a room session: onInit comes before joining, and onRoomJoin and onRoomLeave
 * bracket the session, as Example waits for. The rest report room state, users, hand raising, roll
 * call, phone, network, lottery, lesson timer and live info. onGetContext supplies a Context, and
 * the onSetting methods let the SDK read and store settings through the app.
 */
package com.gensee.callback;

import android.content.Context;

import com.gensee.entity.LiveInfo;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;

/**
 * 房间事件回调，由应用实现
 */
public interface IRoomCallBack {
    void onInit(boolean ok);

    Context onGetContext();

    void onRoomJoin(int result, UserInfo user, boolean svrFailover);

    void onRoomLeave(int reason);

    void onRoomReconnecting();

    void onRoomLock(boolean bLocked);

    void onRoomPublish(State state);

    void onRoomRecord(State state);

    void onChatMode(int chatMode);

    void onFreeMode(boolean isFree);

    void onRoomData(String key, long value);

    void onRoomUserJoin(UserInfo user);

    void onRoomUserUpdate(UserInfo user);

    void onRoomUserLeave(UserInfo user);

    void onRoomBroadcastMsg(String msg);

    void onRoomRollcall(int timeout);

    void onRoomRollcallAck(long userId);

    void onRoomHandup(long userId, String text);

    void onRoomHanddown(long userId);

    void onRoomPhoneServiceStatus(boolean bAvailable);

    void onRoomPhoneCallingStatus(String phoneNumber, int reason, int status);

    /**
     * The int form receives a value together with the key; Example's proxy returns that value, and
     * returns null for the String form.
     */
    int onSettingQuery(String key, int value);

    String onSettingQuery(String key);

    void onSettingSet(String key, int value);

    void onSettingSet(String key, String value);

    void OnUpgradeNotify(String downloadUrl);

    void onNetworkReport(byte level);

    void onNetworkBandwidth(int send, int recv);

    void onLottery(byte type, String userList);

    void onRoomWebLayoutChange(int layoutType);

    void onLessonTimerPaused(boolean pause);

    void onLessonTimerStart(long time);

    void onLiveInfo(LiveInfo info);
}
