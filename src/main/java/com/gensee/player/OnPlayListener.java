/*
 * Callbacks a player receives during a live session. They cover joining and leaving, roster
 * changes and totals, reconnecting and caching, errors, IDC lists and automatic switching, and
 * document switches. They also cover video begin, end, size and data, audio level, publish state,
 * subject, page size, broadcast messages, invitations, mic and camera results, and live text. The
 * rest cover roll call, lottery, file sharing and downloads, screen status, module focus, rewards,
 * live info, hongbao, third-party votes, payment and double-teacher status.
 */
package com.gensee.player;

import com.gensee.entity.BroadCastMsg;
import com.gensee.entity.LiveInfo;
import com.gensee.entity.PayInfo;
import com.gensee.entity.PingEntity;
import com.gensee.entity.RewardResult;
import com.gensee.routine.UserInfo;

import java.util.List;

/**
 * 直播观看过程回调
 */
public interface OnPlayListener {
    void onJoin(int result);

    void onUserJoin(UserInfo info);

    void onUserLeave(UserInfo info);

    void onUserUpdate(UserInfo info);

    void onRosterTotal(int total);

    void onReconnecting();

    void onLeave(int reason);

    void onCaching(boolean isCaching);

    void onErr(int errCode);

    void onIdcList(List<PingEntity> idcs);

    void onAutoSwitchIdcSuccess();

    void onDocSwitch(int type, String doc);

    void onVideoBegin();

    void onVideoEnd();

    void onVideoSize(int width, int height, boolean bMulti);

    void onAudioLevel(int level);

    void onVideoDataNotify();

    void onPublish(boolean isPublish);

    void onSubject(String subject);

    void onPageSize(int pos, int width, int height);

    void onPublicMsg(BroadCastMsg msg);

    void onInvite(int type, boolean isInvite);

    void onMicNotify(int ret);

    void onCameraNotify(int ret);

    void onLiveText(String language, String text);

    void onRollcall(int timeout);

    void onLottery(int cmd, String info);

    void onFileShare(int cmd, String fileName, String fileUrl);

    void onFileShareDl(int result, String url, String path);

    void onScreenStatus(boolean isAs);

    void onModuleFocus(int whichModule);

    void onRewordEnable(boolean aliPay, boolean wxPay);

    void onLiveInfo(LiveInfo info);

    void onHongbaoEnable(boolean isEnable);

    void onThirdVote(String result);

    void onRedBagTip(RewardResult result);

    void onGotoPay(PayInfo info);

    void onDoubleTeacherStatusChange(int status);
}
