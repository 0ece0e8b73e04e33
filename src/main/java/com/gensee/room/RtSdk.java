/*
 * Exposes the live-room API as one facade: each public method forwards to the object from
 * RTRoom.getIns(), to UserManager.getIns() for users, or to GenseeLog for log files, and the class
 * keeps no state beyond its log tag. Room commands go through the IRoutine from getRoutine(). When
 * that is null, each such call returns false, 0, an empty string or null, or does nothing, instead
 * of throwing. Chat, document, video and hongbao calls cast RTRoom's event objects to their
 * implementation classes without a null check, while sharing calls check the event first. voteAdd
 * and voteSubmit validate locally before forwarding and report VoteResult codes.
 */
package com.gensee.room;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.gensee.as.AsEventImpl;
import com.gensee.callback.IAsCallBack;
import com.gensee.callback.IAudioCallBack;
import com.gensee.callback.IChatCallBack;
import com.gensee.callback.IDocCallBack;
import com.gensee.callback.IFtCallBack;
import com.gensee.callback.IHongbaoCallBack;
import com.gensee.callback.ILodCallBack;
import com.gensee.callback.IMedalPraiseCallback;
import com.gensee.callback.IQACallback;
import com.gensee.callback.IRoomCallBack;
import com.gensee.callback.ITipInfoCallBack;
import com.gensee.callback.IVideoCallBack;
import com.gensee.callback.IVoteCallBack;
import com.gensee.chatfilter.IGSTextFilter;
import com.gensee.chatfilter.OnGSTextFilterListener;
import com.gensee.doc.DocEventImpl;
import com.gensee.doc.IDocModule;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.LoginResEntity;
import com.gensee.entity.Reward;
import com.gensee.hongbao.HongbaoEventImpl;
import com.gensee.pdu.GSDocView;
import com.gensee.routine.ChatEventImpl;
import com.gensee.routine.ExtraInitParam;
import com.gensee.routine.IDCInfo;
import com.gensee.routine.IRTEvent;
import com.gensee.routine.IRoutine;
import com.gensee.routine.UserInfo;
import com.gensee.service.IBaseExtension;
import com.gensee.taskret.OnTaskRet;
import com.gensee.user.UserManager;
import com.gensee.utils.GenseeLog;
import com.gensee.utils.StringUtil;
import com.gensee.utils.upload.FileUploader;
import com.gensee.video.VideoEventImpl;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.ILocalVideoView;
import com.gensee.vote.VoteAnswer;
import com.gensee.vote.VoteGroup;
import com.gensee.vote.VoteQuestion;

import java.io.File;
import java.util.List;

/**
 * 直播实时对象
 *
 */
public class RtSdk {

    /**
     * Tag for every GenseeLog call in this class. With no other fields, RtSdk instances hold
     * nothing of their own; everything they read or change sits behind RTRoom.getIns() and
     * UserManager.getIns().
     */
    private static final String TAG = "RtSdk";

    /**
     * 加载动态库，必须首先调用
     *
     * @return
     */
    public static boolean loadLibrarys() {
        // Static, so it needs no RtSdk instance; the boolean is RTRoom.loadLibrarys' own result,
        // passed through unchanged.
        return RTRoom.loadLibrarys();
    }

    /**
     * 获取所有用户对象
     *
     * @return
     */
    public List<UserInfo> geAllUsers() {
        // Makes exactly the same call as getAllUsers, so both names return the same UserManager
        // list and any change to one should be mirrored in the other.
        return UserManager.getIns().getUserList();
    }

    /**
     * 获取所有用户对象
     *
     * @return
     */
    public List<UserInfo> getAllUsers() {
        // Unsorted counterpart of getSortUsers; both read from UserManager.getIns().
        return UserManager.getIns().getUserList();
    }

    /**
     * 获取用户列表排序情况
     *
     * @return
     */
    public List<UserInfo> getSortUsers() {
        // Uses UserManager's sorted list rather than the plain one, so the ordering rules live in
        // UserManager, not here.
        return UserManager.getIns().getSortUserList();
    }

    /**
     * 通过id，获取用户对象
     *
     * @param id
     * @return
     */
    public UserInfo getUserById(long id) {
        // Lookup by numeric user id; for an unknown id the caller gets whatever
        // UserManager.getUserByUserId returns, so the result should be checked before use.
        return UserManager.getIns().getUserByUserId(id);
    }

    /**
     * 获取自己用户对象
     *
     * @return
     */
    public UserInfo getSelfUserInfo() {
        // The local user's entry as UserManager tracks it.
        return UserManager.getIns().getMyUserInfo();
    }

    /**
     * 清楚所有用户对象
     */
    public void clearAllUsers() {
        // The user getters above all go to the same UserManager.getIns() call, so after this they
        // see whatever state clear leaves behind.
        UserManager.getIns().clear();
    }

    /**
     * 以参数串方式进行初始化
     *
     * @param param
     * @param callBack
     */
    public boolean initWithParam(String logDir, String param, IRoomCallBack callBack) {
        // Parameter-string initialisation through RTRoom.initRTRoom. initWithLaunchCode takes
        // arguments of the same shape but uses RTRoom.initRt; both return RTRoom's boolean
        // unchanged.
        return RTRoom.getIns().initRTRoom(logDir, param, callBack);
    }

    /**
     * 以启动码方式进行初始化
     *
     * @param launchCode
     * @param callBack
     */
    public boolean initWithLaunchCode(String logDir, String launchCode, IRoomCallBack callBack) {
        // Launch-code path: a separate RTRoom entry point (initRt) from initWithParam, although
        // the log directory, string and callback arguments line up the same way.
        return RTRoom.getIns().initRt(logDir, launchCode, callBack);
    }

    /**
     * 通过oauth的方式进行初始化
     *
     * @param loginResEntity
     * @param callBack
     * @see LoginResEntity
     */
    public boolean initWithWebApi(LoginResEntity loginResEntity, IRoomCallBack callBack) {
        // A null entity returns false without calling RTRoom, so on that path the room callback is
        // never handed over.
        if (null != loginResEntity) {
            // Only four values are taken from the entity: client API domain, site id, webcast id
            // and user id. Anything else it carries is ignored here.
            String domain = loginResEntity.getClientApi();
            long siteId = loginResEntity.getSiteId();
            String webCastId = loginResEntity.getWebcastId();
            long userId = loginResEntity.getUserId();

            // The four values go in this order (domain, site id, webcast id, user id), which must
            // match RTRoom.initWithWebApi's parameter order.
            return RTRoom.getIns().initWithWebApi(domain, siteId, webCastId, userId, callBack);
        }

        return false;
    }

    /**
     * 设置初始化的额外参数
     *
     * @param param
     */
    public void setExtraInitParam(ExtraInitParam param) {
        // The routine is read at call time. Nothing in this class caches it, so every method
        // fetches it again.
        IRoutine routine = RTRoom.getIns().getRoutine();
        // With no routine the parameter is dropped with no error and no return value, so a caller
        // cannot tell whether it took effect.
        if (null != routine) {
            routine.setExtraInitParam(param);
        }
    }

    /**
     * 请求举手；
     *
     * @param content
     */
    public boolean roomHandup(String content, OnTaskRet taskRet) {
        // Shape used by most methods here: fetch the routine, null-check, forward, otherwise
        // false. A false result therefore covers both "no routine" and "routine said no", and the
        // caller cannot tell them apart.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomHandup(content, taskRet);
        }
        return false;
    }

    /**
     * 放下所有人的手或自己；；
     *
     * @param bAll
     */
    public boolean roomHanddown(boolean bAll, OnTaskRet taskRet) {
        // Same fetch-check-forward shape as roomHandup; bAll is passed through untouched.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomHanddown(bAll, taskRet);
        }
        return false;
    }

    /**
     * 发到点名命令
     *
     * @param duration 点名持续时间
     */
    public boolean roomRollcall(int duration, OnTaskRet taskRet) {
        // duration reaches the routine as given. There is no range check here, so zero or negative
        // values are left for the routine to handle.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomRollcall(duration, taskRet);
        }
        return false;
    }

    /**
     * 点名响应
     */
    public boolean roomRollcallAck(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomRollcallAck(taskRet);
        }
        return false;
    }

    /**
     * 保存点名结果
     */
    public boolean roomSaveRollcallResult(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomSaveRollcallResult(taskRet);
        }
        return false;
    }

    /**
     * 踢人
     *
     * @param userId     被踢用户id
     * @param isForbidIp 是否禁止ip登录
     * @param taskRet
     * @return
     */
    public boolean roomEjectUser(long userId, boolean isForbidIp, OnTaskRet taskRet) {
        // Goes to RTRoom.ejectUser directly instead of through getRoutine, so there is no
        // null-routine check in this method; userId and isForbidIp are passed unchanged.
        return RTRoom.getIns().ejectUser(userId, isForbidIp, taskRet);
    }

    /**
     * 发布状态设置
     */
    public boolean roomPublish(byte state, OnTaskRet taskRet) {
        // state is a raw byte passed through untouched. Its allowed values are defined by RTRoom,
        // not by this class.
        return RTRoom.getIns().roomPublish(state, taskRet);
    }

    /**
     * 录制
     */
    public boolean roomRecord(byte state, OnTaskRet taskRet) {
        // Same byte pass-through as roomPublish, routed to RTRoom.roomRecord instead.
        return RTRoom.getIns().roomRecord(state, taskRet);
    }

    /**
     * 以各种方式join home；
     */
    public void join(OnTaskRet taskRet) {
        // Returns void, unlike leave, so taskRet is the only result channel this method offers.
        RTRoom.getIns().join(taskRet);
    }

    /**
     * 以各种方式离开home；
     *
     * @param isClose
     */
    public boolean leave(boolean isClose, OnTaskRet taskRet) {
        // isClose is forwarded as given, and the boolean is RTRoom.leave's own answer.
        return RTRoom.getIns().leave(isClose, taskRet);
    }

    /**
     * 释放房间
     */
    public void release(OnTaskRet taskRet) {
        // Like join, a void call whose only result channel here is taskRet.
        RTRoom.getIns().release(taskRet);
    }

    /**
     * 是否是自由模式
     *
     * @return true 自由
     */
    public boolean isFreeMode() {
        return RTRoom.getIns().isFreeMode();
    }

    /**
     * 设置自由模式。true:自由，false:手动
     *
     * @param isFreeMode
     */
    public void setFreeMode(boolean isFreeMode) {
        // Writes the flag that isFreeMode reads back; both go to RTRoom rather than the routine.
        RTRoom.getIns().setFreeMode(isFreeMode);
    }

    /**
     * The chat mode is a plain int held by RTRoom. setChatMode passes it on without any validation
     * in this class.
     */
    public int getChatMode() {
        return RTRoom.getIns().getChatMode();
    }

    public void setChatMode(int nChatMode) {
        RTRoom.getIns().setChatMode(nChatMode);
    }

    /**
     * Returns nothing to the caller; this method only triggers RTRoom.getLiveInfo.
     */
    public void getLiveInfo() {
        RTRoom.getIns().getLiveInfo();
    }

    /**
     * 视频回调设置
     *
     * @param callBack
     */
    public void setVideoCallBack(IVideoCallBack callBack) {
        // Callback setters like this one go straight to RTRoom and never consult the routine, so
        // they do not depend on a routine existing.
        RTRoom.getIns().setVideoCallBack(callBack);
    }

    /**
     * 设置本地视频View
     *
     * @param localVideoView
     */
    public void setLocalVideoView(ILocalVideoView localVideoView) {
        ((VideoEventImpl) RTRoom.getIns().getVideoEvent()).setLocalVideoView(localVideoView);
    }


    /**
     * 申请视频
     *
     * @param userId
     * @param taskRet
     * @return
     */
    public boolean displayVideo(long userId, OnTaskRet taskRet) {
        // Logged before the routine check, so the log records the attempt even when the method
        // then returns false.
        GenseeLog.d(TAG, "bindDisplayVideo userId = " + userId);
        IRoutine routine = RTRoom.getIns().getRoutine();
        // The null test is written the other way round from most methods here, with the same
        // effect: no routine means false.
        if (routine == null) {
            return false;
        }
        return routine.videoDisplayVideo(userId, taskRet);
    }

    /**
     * 反申请视频。
     *
     * @param userId
     * @param taskRet
     * @return
     */
    public boolean unDisplayVideo(long userId, OnTaskRet taskRet) {
        // Same log-then-check order as displayVideo.
        GenseeLog.d(TAG, "unDisplayVideo userId = " + userId);
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (routine == null) {
            return false;
        }
        return routine.videoUndisplayVideo(userId, taskRet);
    }

    /**
     * 讲师打开摄像头
     *
     * @param taskRet 执行结果回调
     */
    public boolean videoOpenCamera(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.videoOpenCamera(taskRet);
        }
        return false;
    }

    /**
     * 讲师关闭摄像头
     *
     * @param taskRet 执行结果回调
     */
    public boolean videoCloseCamera(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.videoCloseCamera(taskRet);
        }
        return false;
    }

    /**
     * 设置用户视频的激活状态
     *
     * @param userId  用户id
     * @param active  是否激活
     * @param taskRet 执行结果回调
     */
    public boolean videoActive(long userId, boolean active, OnTaskRet taskRet) {
        // userId is not checked against the user list here; the routine receives it together with
        // the active flag as given.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.videoActive(userId, active, taskRet);
        }
        return false;
    }

    /**
     * 讲师打开参与者视频
     *
     * @param userId
     * @param taskRet
     * @return
     */
    public boolean roomOpenUserVideo(long userId, OnTaskRet taskRet) {
        // Users that UserManager.isRtUser reports get a direct open command; anyone else gets an
        // invitation through roomInvateUserVideo with false as its flag. For example, a non-rt
        // user id 42 becomes roomInvateUserVideo(42, false, taskRet).
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return UserManager.getIns().isRtUser(userId) ? routine.roomOpenUserVideo(userId, taskRet)
                    : routine.roomInvateUserVideo(userId, false, taskRet);
        }

        return false;
    }

    /**
     * 讲师关闭参与者视频
     *
     * @param userId
     * @param taskRet
     * @return
     */
    public boolean roomCloseUserVideo(long userId, OnTaskRet taskRet) {
        // Mirror of roomOpenUserVideo: rt users are closed directly, others go through
        // roomInvateUserVideo with true. On the invitation path that flag is the only difference
        // between opening and closing.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return UserManager.getIns().isRtUser(userId) ? routine.roomCloseUserVideo(userId, taskRet)
                    : routine.roomInvateUserVideo(userId, true, taskRet);
        }

        return false;
    }

    public boolean roomInviteUserAudioVideo(long userId, boolean bInvite, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        // && short-circuits, so a null routine is never dereferenced and the method returns false.
        return null != routine && routine.roomInvateUserAudioVideo(userId, bInvite, taskRet);
    }

    /**
     * 设置as回调
     *
     * @param callBack
     */
    public void setAsCallBack(IAsCallBack callBack) {
        // Forwarded to RTRoom like the other callback setters.
        RTRoom.getIns().setAsCallBack(callBack);
    }

    /**
     * 是否正在播放共享桌面
     *
     * @return
     */
    public boolean isAsPlaying() {
        // The playback state is answered by RTRoom, not by the routine.
        return RTRoom.getIns().isAsPlaying();
    }

    /**
     * 设置lod回调
     *
     * @param lodCallBack lod回调
     */
    public void setLodCallBack(ILodCallBack lodCallBack) {
        RTRoom.getIns().setLodCallBack(lodCallBack);
    }

    /**
     * 设置文档视图
     *
     * @param view 文档视图
     */
    public void setDocView(GSDocView view) {
        ((DocEventImpl) RTRoom.getIns().getDocEvent()).setDocView(view);
    }


    /**
     * Hands the GSDocViewGx variant to DocEventImpl.setDocViewGx. The doc event must be a
     * DocEventImpl, or the cast throws ClassCastException, and it must not be null, since there is
     * no check before the call.
     */
    public void setGSDocViewGx(GSDocViewGx view) {
        ((DocEventImpl) RTRoom.getIns().getDocEvent()).setDocViewGx(view);
    }


    /*
    * 获取文档对象
    * */
    public IDocModule getDocModule() {
        // Returns the doc event cast to DocEventImpl and exposed as IDocModule. A null doc event
        // comes back as null, because casting null succeeds in Java.
        return (DocEventImpl) RTRoom.getIns().getDocEvent();
    }

    /**
     * 设置doc回调
     *
     * @param callBack doc回调
     */
    public void setDocCallback(IDocCallBack callBack) {
        ((DocEventImpl) RTRoom.getIns().getDocEvent()).setDocCallbak(callBack);
    }

    /**
     * 设置音频回调
     *
     * @param callBack
     */
    public void setAudioCallback(IAudioCallBack callBack) {
        RTRoom.getIns().setAudioCallBack(callBack);
    }

    /**
     * 打开麦克风
     */
    public boolean audioOpenMic(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.audioOpenMic(taskRet);
        }
        return false;
    }

    /**
     * 关闭麦克风
     */
    public boolean audioCloseMic(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.audioCloseMic(taskRet);
        }
        return false;
    }

    /**
     * 讲师打开麦克风
     */
    public boolean openUserAudio(long userId, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            // Same split as roomOpenUserVideo, but for audio: rt users get roomOpenUserAudio,
            // others an invitation through roomInvateUserAudio with false.
            return UserManager.getIns().isRtUser(userId) ? routine.roomOpenUserAudio(userId, taskRet)
                    : routine.roomInvateUserAudio(userId, false, taskRet);
        }
        return false;
    }

    /**
     * 讲师关闭麦克风
     */
    public boolean closeUserAudio(long userId, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            // For non-rt users, closing uses the same invitation call with true, matching the
            // pattern of roomCloseUserVideo.
            return UserManager.getIns().isRtUser(userId)? routine.roomCloseUserAudio(userId, taskRet) :
                    routine.roomInvateUserAudio(userId,true,taskRet);
        }
        return false;
    }

    /**
     * 关闭扬声器
     *
     * @param taskRet
     */
    public boolean audioCloseSpeaker(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.audioCloseSpeaker(taskRet);
        }
        return false;
    }

    /**
     * 打开扬声器
     */
    public boolean audioOpenSpeaker(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.audioOpenSpeaker(taskRet);
        }
        return false;
    }

    /**
     * mute is forwarded as given; false here can also just mean that no routine exists.
     */
    public boolean audioMuteMic(boolean mute, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.audioMuteMic(mute, taskRet);
    }

    /**
     * vadflag is forwarded through the same short-circuit shape, giving false when there is no
     * routine.
     */
    public boolean audioSetVadFlag(boolean vadflag, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.audioSetVadFlag(vadflag, taskRet);
    }

    /**
     * With no routine the result is false, which a caller cannot tell apart from a false answer
     * produced by the routine.
     */
    public boolean audioGetVadFlag(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.audioGetVadFlag(taskRet);
    }

    /**
     * 设置聊天回调
     *
     * @param callBack
     */
    public void setChatCallback(IChatCallBack callBack) {
        RTRoom.getIns().setChatCallBack(callBack);
    }

    /**
     * 发表与主讲的私聊信息
     *
     * @param taskRet
     * @return
     */
    public boolean chatWithPanelist(ChatMsg msg, OnTaskRet taskRet) {
        // Chat sends use the chat event cast to ChatEventImpl rather than the routine. There is no
        // null check, so the chat event must exist and be a ChatEventImpl.
        return ((ChatEventImpl) RTRoom.getIns().getChatEvent()).chatWithPanelist(msg, taskRet);
    }

    /**
     * 发表公聊信息
     *
     * @param taskRet
     * @return
     */
    public boolean chatWithPublic(ChatMsg msg, OnTaskRet taskRet) {
        // Same ChatEventImpl path as chatWithPanelist, for public messages.
        return ((ChatEventImpl) RTRoom.getIns().getChatEvent()).chatWithPublic(msg, taskRet);
    }

    /**
     * 主讲发表与个人的的私聊信息
     *
     * @param taskRet
     * @return
     * @see ChatMsg
     */
    public boolean chatWithPersion(ChatMsg msg, OnTaskRet taskRet) {
        // Same ChatEventImpl path again, for the private-message call.
        return ((ChatEventImpl) RTRoom.getIns().getChatEvent()).chatWithPersion(msg, taskRet);
    }

    /**
     * 讲师禁言
     *
     * @param userId
     * @param enable
     * @param taskRet
     * @return
     */
    public boolean chatEable(long userId, boolean enable, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            // enable is forwarded unchanged; what true and false do to the user's chat is decided
            // by the routine.
            return routine.chatEnable(userId, enable, taskRet);
        }
        return false;
    }

    /**
     * 发送审核消息
     *
     * @param msgId 消息id
     * @param taskRet
     * @return
     */
    public boolean chatSendCensorMsg(String msgId, OnTaskRet taskRet) {
        // String overload keyed by message id. Java picks between this and the long overload by
        // the argument's static type, so a long value always lands in the other one.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.chatSendCensorMsg(msgId, taskRet);
        }
        return false;
    }

    /**
     * 发送审核消息
     *
     * @param userId
     * @param taskRet
     * @return
     */
    public boolean chatSendCensorMsg(long userId, OnTaskRet taskRet) {
        // Long overload keyed by user id; both overloads call routine.chatSendCensorMsg with the
        // matching parameter type.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.chatSendCensorMsg(userId, taskRet);
        }
        return false;
    }

    /**
     * Plain int result codes for voteAdd and voteSubmit: zero means the local checks passed, and
     * each negative value names the first check that failed.
     */
    public static class VoteResult {
        public static final int SUCCESS = 0;  /*成功*/
        public static final int VOTE_NAME_EMPTY = -1;  /*投票名为空*/
        public static final int QUESTON_NAME_EMPTY = -2;  /*问题名为空*/
        public static final int QUESTION_LIST_EMPTY = -3;  /*问题列表为空*/
        public static final int ANSWER_LIST_EMPTY = -4;  /*答案列表为空*/
        public static final int ANSWER_CONTENT_EMPTY = -5;  /*答案内容为空*/
        /**
         * Only voteSubmit returns this code; every other negative code comes from voteAdd.
         */
        public static final int VOTE_NO_ANSWER_SELECTED = -6; /*（存在问题）没有选择答案*/
    }

    /**
     * 设置投票回调
     *
     * @param callBack
     */
    public void setVoteCallback(IVoteCallBack callBack) {
        RTRoom.getIns().setVoteCallBack(callBack);
    }

    /**
     * 添加投票
     *
     * @param voteGroup
     * @param taskRet
     * @return
     */
    public int voteAdd(VoteGroup voteGroup, OnTaskRet taskRet) {
        // Checks run in a fixed order and the first failure wins: vote name, question count,
        // question names, answer counts, then answer texts. Only an exact empty string counts as
        // empty; "".equals(null) is false, so a null text passes these checks.
        if ("".equals(voteGroup.getM_strText())) {
            return VoteResult.VOTE_NAME_EMPTY;
        }
        List<VoteQuestion> questionList = voteGroup.getM_questions();
        // An empty question list returns here before any question is inspected, so
        // QUESTON_NAME_EMPTY can only come back when at least one question exists.
        if (questionList.size() <= 0) {
            return VoteResult.QUESTION_LIST_EMPTY;
        }
        // One flag is shared by the three loops. It is still false on entry to each later loop,
        // because every loop that can set it is followed by a return.
        boolean isEmpty = false;
        for (VoteQuestion info : questionList) {
            if ("".equals(info.getM_strText())) {
                isEmpty = true;
                break;
            }
        }
        if (isEmpty) {
            return VoteResult.QUESTON_NAME_EMPTY;
        }
        // A question with no answers is reported even when the questions before it are fine. For
        // example, Q1 with two answers and Q2 with none gives ANSWER_LIST_EMPTY (-4).
        for (VoteQuestion info : questionList) {
            if (info.getM_answers().size() <= 0) {
                isEmpty = true;
                break;
            }
        }
        if (isEmpty) {
            return VoteResult.ANSWER_LIST_EMPTY;
        }
        // The inner break only leaves the answer loop, so the outer check on the same flag is
        // needed to stop scanning further questions. For example, Q1 with answers "A" and ""
        // breaks the inner loop, then the outer loop, and the method returns ANSWER_CONTENT_EMPTY
        // (-5).
        for (VoteQuestion info : questionList) {
            List<VoteAnswer> answerList = info.getM_answers();
            for (VoteAnswer answer : answerList) {
                if ("".equals(answer.getM_strText())) {
                    isEmpty = true;
                    break;
                }
            }
            if (isEmpty) {
                break;
            }
        }
        if (isEmpty) {
            return VoteResult.ANSWER_CONTENT_EMPTY;
        }
        // The routine is reached only after every check has passed; with no routine, nothing is
        // sent.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            routine.voteAdd(voteGroup, taskRet);
        }
        // SUCCESS means only that the local checks passed. Whatever routine.voteAdd returns is not
        // read, and the code is the same whether or not a routine existed.
        return VoteResult.SUCCESS;
    }

    /**
     * 删除投票
     *
     * @param voteId
     * @param taskRet
     */
    public void voteDel(String voteId, OnTaskRet taskRet) {
        // voteId is not validated. Because the method is void, a missing routine makes it a silent
        // no-op.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            routine.voteDel(voteId, taskRet);
        }
    }

    /**
     * 发布投票
     *
     * @param voteId
     * @param bForceAnswer 是否强制作答
     * @param taskRet
     */
    public void votePublish(String voteId, boolean bForceAnswer, OnTaskRet taskRet) {
        // voteId and bForceAnswer go to the routine unchanged; there is no result beyond taskRet.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            routine.votePublish(voteId, bForceAnswer, taskRet);
        }
    }

    /**
     * 发布投票结果
     *
     * @param voteId
     * @param taskRet
     */
    public void votePublishResult(String voteId, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            routine.votePublishResult(voteId, taskRet);
        }
    }

    /**
     * 提交投票
     *
     * @param voteGroup
     * @param taskRet
     */
    public int voteSubmit(VoteGroup voteGroup, OnTaskRet taskRet) {
        // VoteGroup.haveAnswer is the only local check. A group without an answer stops here with
        // VOTE_NO_ANSWER_SELECTED (-6) and nothing is sent.
        if (!voteGroup.haveAnswer()) {
            return VoteResult.VOTE_NO_ANSWER_SELECTED;
        }
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            routine.voteSubmit(voteGroup, taskRet);
        }
        // As in voteAdd, SUCCESS reflects only the local check; the routine's outcome can only
        // come back through taskRet.
        return VoteResult.SUCCESS;
    }

    /**
     * 投票结束
     *
     * @param voteId
     * @param taskRet
     */
    public void voteDeadline(String voteId, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            routine.voteDeadline(voteId, taskRet);
        }
    }

    /**
     * 如果站点类型为第三方，需要请求带入url时调用
     *
     * @param url
     * @param taskRet
     */
    public void voteAddThirdUrl(String url, OnTaskRet taskRet) {
        // The URL is neither checked nor encoded here before it reaches the routine.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            routine.voteAddThirdUrl(url, taskRet);
        }
    }

    /**
     * 提交答题卡的结果
     *
     * @param itemIds
     * @param taskRet
     */
    public void cardSubmit(int[] itemIds, OnTaskRet taskRet) {
        // The item id array is forwarded as given, with no check for null or empty.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            routine.cardSubmit(itemIds, taskRet);
        }
    }

    /**
     * 开始抢答
     *
     * @param durationSec 持续时间，单位秒
     * @param delaySec    延迟时间，单位秒
     */
    public boolean vieToAnswerFirstStart(int durationSec, int delaySec, OnTaskRet taskRet) {
        // Both values reach the routine unchanged. There is no range check, so zero or negative
        // seconds are left for the routine to handle.
        IRoutine r = RTRoom.getIns().getRoutine();
        if (r != null) {
            return r.vieToAnswerFirstStart(durationSec, delaySec, taskRet);
        }
        return false;
    }

    /**
     * Counterpart of vieToAnswerFirstStart, with the same false fallback when no routine exists.
     */
    public boolean vieToAnswerFirstEnd(OnTaskRet taskRet) {
        IRoutine r = RTRoom.getIns().getRoutine();
        if (r != null) {
            return r.vieToAnswerFirstEnd(taskRet);
        }
        return false;
    }

    /**
     * Takes nothing but taskRet, so any detail of the submission must come from the routine's
     * side.
     */
    public boolean vieToAnswerFirstSubmit(OnTaskRet taskRet) {
        IRoutine r = RTRoom.getIns().getRoutine();
        if (r != null) {
            return r.vieToAnswerFirstSubmit(taskRet);
        }
        return false;
    }

    /**
     * 答题卡当前状态的拥有者
     *
     * @return
     */
    public long cardCurCardOwner() {
        IRoutine r = RTRoom.getIns().getRoutine();
        // With no routine the owner is reported as 0, which callers cannot tell apart from a
        // routine that itself returns 0.
        return null == r ? 0 : r.cardCurCardOwner();
    }

    /**
     * 每一轮的id，用于判断当前答题卡状态是否改变了
     *
     * @return
     */
    public String cardCurCardCmdID() {
        IRoutine r = RTRoom.getIns().getRoutine();
        // Falls back to an empty string rather than null when no routine exists, so callers can
        // compare the result without a null check.
        return null == r ? "" : r.cardCurCardCmdID();
    }

    /**
     * 设置qa回调
     *
     * @param callBack
     */
    public void setQACallback(IQACallback callBack) {
        RTRoom.getIns().setQACallback(callBack);
    }

    /**
     * 发表提问
     *
     * @param question 提问内容
     * @param taskRet  需要关注
     */
    public boolean qaAddQuestion(String question, OnTaskRet taskRet) {
        // The question text is forwarded without an emptiness check, unlike roomRename and
        // roomCallPhone.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.qaAddQuestion(question, taskRet);
        }
        return false;
    }

    /**
     * 删除一条提问
     *
     * @param questId
     * @param taskRet 需要关注
     * @return
     */
    public boolean qaDeleteQuestion(String questId, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.qaDeleteQuestion(questId, taskRet);
        }
        return false;
    }


    /**
     * 添加相同提问数
     *
     * @param questId
     * @param taskRet 需要关注
     * @return
     */
    public boolean qaAddSameQuestion(String questId, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.qaAddSameQuestion(questId, taskRet);
        }
        return false;
    }

    /**
     * 开始语音回复
     *
     * @param questId
     * @param taskRet 需要关注
     * @return
     */
    public boolean qaVoiceReplyBegin(String questId, OnTaskRet taskRet) {
        // Pairs with qaVoiceReplyEnd, which takes the same question id and calls a separate
        // routine method.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.qaVoiceReplyBegin(questId, taskRet);
        }
        return false;
    }

    public boolean qaVoiceReplyEnd(String questId, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.qaVoiceReplyEnd(questId, taskRet);
        }
        return false;
    }

    /**
     * 回复一条提问
     *
     * @param questId
     * @param answer
     * @param taskRet
     * @return
     */
    public boolean qaAddAnswer(String questId, String answer, OnTaskRet taskRet) {
        // The question id and answer text go to the routine as given, with no local checks.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.qaAddAnswer(questId, answer, taskRet);
        }
        return false;
    }

    /**
     * 发布或撤回发布一条提问
     *
     * @param questId
     * @param isPublish
     * @param taskRet
     * @return
     */
    public boolean qaPublish(String questId, boolean isPublish, OnTaskRet taskRet) {
        // Publishing and withdrawing share this one routine call; only isPublish differs.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.qaPublish(questId, isPublish, taskRet);
        }
        return false;
    }

    /**
     * 发送提问给主讲
     *
     * @param questId
     * @param taskRet
     */
    public boolean qaPush2Panelist(String questId, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.qaPush2Panelist(questId, taskRet);
        }
        return false;
    }

    /**
     * 将问题分配给指定主讲
     *
     * @param questId
     * @param userId
     * @param taskRet
     */
    public boolean qaAssign2Panelist(String questId, long userId, OnTaskRet taskRet) {
        // Both the question id and the target user id go to the routine unchecked.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.qaAssign2Panelist(questId, userId, taskRet);
        }
        return false;
    }

    /**
     * 设置是否语音回复
     */
    public boolean qaSetReplyByVoice(String questId, boolean isReplyByVoice, OnTaskRet taskRet) {
        // qaSetReplyByVoice and qaNowReplyingByVoice take identical parameters but call different
        // routine methods, so they cannot be swapped.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.qaSetReplyByVoice(questId, isReplyByVoice, taskRet);
        }
        return false;
    }

    /**
     * 设置是否正在语音回复
     */
    public boolean qaNowReplyingByVoice(String questId, boolean isReplyByVoice, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.qaNowReplyingByVoice(questId, isReplyByVoice, taskRet);
        }
        return false;
    }

    /**
     * 通知正在文本回复
     */
    public boolean qaNowReplyingByText(String questId, int duration, OnTaskRet taskRet) {
        // duration is an int forwarded unchanged; this class states no unit for it.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.qaNowReplyingByText(questId, duration, taskRet);
        }
        return false;
    }

    /**
     * Three independent flags are sent in one call, and their order must match the routine's
     * qaSetState parameters, since all three are booleans.
     */
    public boolean qaSetState(boolean isAutoPushQuestion, boolean isAutoPublishQuestion, boolean isQAEnable, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.qaSetState(isAutoPushQuestion, isAutoPublishQuestion, isQAEnable, taskRet);
        }
        return false;
    }

    /**
     * 关闭qa历史命令拉去；
     *
     * @param isOff
     */
    public void qaHistoryOff(boolean isOff) {
        // Void and silent without a routine, so calling it before a routine exists has no effect.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            routine.qaHistoryOff(isOff);
        }
    }

    /**
     * 设置底层日志输出级别
     *
     * @param level
     */
    public void setLogLevel(int level) {
        // Dropped silently without a routine, like setExtraInitParam; level is not range-checked.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            routine.setLogLevel(level);
        }
    }

    /**
     * 设置硬解
     *
     * @param isHardwareDecode
     */
    public void setHardwareDecode(boolean isHardwareDecode) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            // 视频、共享均生效
            routine.setVideoHardwareDecode(isHardwareDecode);
            // Both decoders receive the same flag, so video and sharing cannot be set differently
            // through this method.
            routine.setAsHardwareDecode(isHardwareDecode);
        }
    }



    /**
     * 允许lod与麦克风同时使用
     */
    public void setAllowLodWithMic() {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            // Takes no argument and returns nothing; without a routine nothing happens.
            routine.setAllowLodWithMic();
        }
    }

    /**
     * 开始抽奖
     *
     * @param data
     * @param taskRet
     * @return
     */
    public boolean lotteryBegin(String data, OnTaskRet taskRet) {
        // data is an opaque string passed straight to the routine; this class does not parse it.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.lotteryBegin(data, taskRet);
        }
        return false;
    }

    /**
     * 结束抽奖
     *
     * @param data
     * @param taskRet
     * @return
     */
    public boolean lotteryEnd(String data, OnTaskRet taskRet) {
        // Same opaque data string handling as lotteryBegin.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.lotteryEnd(data, taskRet);
        }
        return false;
    }

    /**
     * 取消抽奖
     *
     * @param taskRet
     * @return
     */
    public boolean lotteryCancel(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.lotteryCancel(taskRet);
        }
        return false;
    }

    /**
     * 发布时间
     *
     * @param taskRet
     * @return
     */
    public boolean roomPublishTime(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomPublishTime(taskRet);
        }
        return false;
    }


    /**
     * 改名
     *
     * @param userId
     * @param newName
     * @param taskRet
     * @return
     */
    public boolean roomRename(long userId, String newName, OnTaskRet taskRet) {
        // The shorter overload passes an empty userData string, so both overloads go through the
        // name check below.
        return roomRename(userId, newName, "", taskRet);
    }

    /**
     * 改名
     *
     * @param userId
     * @param newName
     * @param userData
     * @param taskRet
     * @return
     */
    public boolean roomRename(long userId, String newName, String userData, OnTaskRet taskRet) {
        // The name is checked before the routine lookup, so an empty name fails with a log line
        // even when a routine exists.
        if (StringUtil.isEmpty(newName)) {
            GenseeLog.e(TAG, "roomRename newName is empty");
            return false;
        }

        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomRename(userId, newName, userData, taskRet);
        }
        return false;
    }

    // 赋予主持人
    public boolean roomGrantHost(long userId, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomGrantHost(userId, taskRet);
        }
        return false;
    }

    /**
     * 赋予主讲
     *
     * @param userId
     * @param taskRet
     * @return
     */
    public boolean roomGrantPresentor(long userId, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomGrantPresentor(userId, taskRet);
        }
        return false;
    }

    /**
     * 推送当前用户数量在web端显示
     * @param isPush
     * @param taskRet
     * @return
     */
    public boolean roomPushUserCount2Web(boolean isPush, OnTaskRet taskRet){
        // Reaches the routine as roomPushUserQuantity2Web; isPush is forwarded unchanged.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomPushUserQuantity2Web(isPush, taskRet);
        }
        return false;
    }

    /**
     * 推送当前用户列表在web端显示
     * @param isPush
     * @param taskRet
     * @return
     */
    public boolean roomPushUserList2Web(boolean isPush, OnTaskRet taskRet){
        // Same shape as roomPushUserCount2Web, for the user list; isPush is unchanged.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomPushUserList2Web(isPush, taskRet);
        }
        return false;
    }

    /**
     * 通用广播
     *
     * @param msg         广播内容
     * @param isNeedCache 是否需要缓存
     * @param taskRet
     * @return
     */
    public boolean roomNotifyBroadcastMsg(String msg, boolean isNeedCache, OnTaskRet taskRet) {
        // The message and isNeedCache reach the routine together, unchanged.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomNotifyBroadcastMsg(msg, isNeedCache, taskRet);
        }
        return false;
    }

    /**
     * 拨打电话
     *
     * @param phoneNumber 电话号码
     * @param taskRet
     * @return
     */
    public boolean roomCallPhone(String phoneNumber, OnTaskRet taskRet) {
        // A phone number that StringUtil.isEmpty flags is logged and rejected before the routine
        // is consulted.
        if (StringUtil.isEmpty(phoneNumber)) {
            GenseeLog.e(TAG, "roomCallPhone phoneNumber is empty");
            return false;
        }

        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomCallPhone(phoneNumber, taskRet);
        }
        return false;
    }

    /**
     * 取消呼叫
     *
     * @param phoneNumber 电话号码
     * @param taskRet
     * @return
     */
    public boolean roomCancelCalling(String phoneNumber, OnTaskRet taskRet) {
        // Same empty-number guard as roomCallPhone, with its own log message.
        if (StringUtil.isEmpty(phoneNumber)) {
            GenseeLog.e(TAG, "roomCancelCalling phoneNumber is empty");
            return false;
        }

        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomCancelCalling(phoneNumber, taskRet);
        }
        return false;
    }

    /**
     * 获取IDC列表
     *
     * @return
     */
    public IDCInfo[] getIDCs() {
        // Unlike most getters here, the no-routine fallback is null rather than an empty value, so
        // callers must null-check the array.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomIDCGetList();
        }
        return null;
    }


    /**
     * 获取当前IDC
     *
     * @return
     */
    public String getCurIDC() {
        // Falls back to an empty string, not null, when no routine exists.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.roomIDCGetCurrent();
        }
        return "";
    }


    /**
     * 设置当前IDC
     *
     * @param idcId
     * @param taskRet
     * @return
     */
    public boolean setCurIDC(String idcId, OnTaskRet taskRet) {
        // idcId is not validated against getIDCs; the routine receives it as given.
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.roomIDCSetCurrent(idcId, taskRet);
    }

    /**
     * 存入一个值
     *
     * @param key
     * @param value
     * @param taskRet
     * @return
     */
    public boolean roomSetData(String key, long value, OnTaskRet taskRet) {
        // long-value overload. The String overload below sends a text value for the key instead,
        // and Java picks between them by the value's static type.
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.roomSetData(key, value, taskRet);
    }

    public boolean roomSetData(String key, String value, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.roomSetData(key, value, taskRet);
    }

    /**
     * 设置页面的布局
     *
     * @param weblayout
     * @param taskRet
     * @return
     */
    public boolean roomSetWebLayout(int weblayout, OnTaskRet taskRet) {
        // weblayout is an int forwarded unchanged; no values are defined or checked in this class.
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.roomSetWebLayout(weblayout, taskRet);
    }

    /**
     * The lesson-timer calls from here through isLessonTimerPaused share the short-circuit shape:
     * false without a routine, otherwise the routine's boolean.
     */
    public boolean roomStartLessonTimer(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.roomStartLessonTimer(taskRet);
    }

    public boolean roomGetLessonTime(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.roomGetLessonTime(taskRet);
    }

    public boolean pauseLessonTimer(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.pauseLessonTimer(taskRet);
    }

    public boolean resumeLessonTimer(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.resumeLessonTimer(taskRet);
    }

    /**
     * With no routine this returns false, the same value as a routine that reports false.
     */
    public boolean isLessonTimerPaused(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.isLessonTimerPaused(taskRet);
    }

    public boolean roomGetSvrTime(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.roomGetSvrTime(taskRet);
    }

    public boolean roomClassAlarm(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.roomClassAlarm(taskRet);
    }

    /**
     * roomSetAnnoPri and roomCancelAnnoPri take the same user id and differ only in the routine
     * method they call.
     */
    public boolean roomSetAnnoPri(long userId, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.roomSetAnnoPri(userId, taskRet);
    }

    public boolean roomCancelAnnoPri(long userId, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.roomCancelAnnoPri(userId, taskRet);
    }

    /**
     * 设置主讲
     *
     * @param userId
     * @param taskRet
     * @return
     */
    public boolean roomSetPresentor(long userId, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.roomSetPresentor(userId, taskRet);
    }

    /**
     * 获取主讲
     *
     * @return 主讲用户id，房间未初始化时为0
     */
    public long roomGetPresentor() {
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine ? routine.roomGetPresentor() : 0;
    }

    /**
     * 页面跳转
     *
     * @param strURL
     */
    public boolean navigate(String strURL, OnTaskRet taskRet) {
        // The URL string is forwarded as given.
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.navigate(strURL, taskRet);
    }

    /**
     * 设置是否自动创建默认的涂鸦白板
     */
    public void createDefBlackBorad(boolean autoCreate) {
        // Sets a flag on RTRoom directly, with no routine check, so it can be set whether or not a
        // routine exists.
        RTRoom.getIns().setDefCreateBlackBoard(autoCreate);
    }

    // 停止指定id的lod
    public boolean lodStop(String id, OnTaskRet taskRet) {
        // The id is forwarded unchecked; the result is false when there is no routine.
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.lodStop(id, taskRet);
    }

    /**
     * 开始共享接口
     *
     * @param activity，Activity
     */
    public void asBegin(Activity activity) {

        // The sharing controls read the as event from RTRoom and skip the call when it is null.
        // Otherwise it is cast to AsEventImpl, so any other implementation would throw
        // ClassCastException.
        IRTEvent.IAsEvent asEvent = RTRoom.getIns().getAsEvent();
        if (null != asEvent) {
            ((AsEventImpl) asEvent).asBegin(activity);
        }

    }


    /**
     * 用于增加实现弹幕效果的View
     *
     * @param v：弹幕的显示view
     * @param p：显示view的参数
     */

    public void asAddFloatWindowView(View v, WindowManager.LayoutParams p) {
        // Same null check and cast as asBegin; the view and its window layout parameters are
        // passed as given.
        IRTEvent.IAsEvent asEvent = RTRoom.getIns().getAsEvent();
        if (null != asEvent) {
            ((AsEventImpl) asEvent).asAddFloatWindowView(v, p);
        }

    }

    /**
     * 用于强制加载关键帧
     */
    public boolean asForceKey() {
        // Unlike the other sharing calls, this one goes through the routine rather than the as
        // event.
        IRoutine routine = RTRoom.getIns().getRoutine();
        return null != routine && routine.asForceKey();
    }

    /**
     * 停止共享接口
     */
    public void asEnd() {
        // asEnd and asDestroy call separate AsEventImpl methods, and both become no-ops when the
        // as event is null.
        IRTEvent.IAsEvent asEvent = RTRoom.getIns().getAsEvent();
        if (null != asEvent) {
            ((AsEventImpl) asEvent).asEnd();
        }
    }

    public void asDestroy() {
        IRTEvent.IAsEvent asEvent = RTRoom.getIns().getAsEvent();
        if (null != asEvent) {
            ((AsEventImpl) asEvent).asDestroy();
        }
    }

    /**
     * 硬编接口
     *
     * @param isHardEncode true表示硬编，false表示软编
     */
    public void setAsHardEncode(boolean isHardEncode) {
        // Same null-guarded AsEventImpl cast as asBegin; the flag is passed unchanged.
        IRTEvent.IAsEvent asEvent = RTRoom.getIns().getAsEvent();
        if (null != asEvent) {
            ((AsEventImpl) asEvent).setAsHardEncode(isHardEncode);
        }
    }

    /**
     * 设置红包回调
     *
     * @param callBack
     */
    public void setHongbaoCallback(IHongbaoCallBack callBack) {
        RTRoom.getIns().setHongbaoCallback(callBack);
    }

    /**
     * 创建随机红包
     *
     * @param nHongBaoMoney 红包总额度
     * @param nHongbaoCount 红包数量
     * @param dwTimeLimit   有效时间
     * @param fixed         true 为平均份额
     * @param comment       红包描述
     * @param taskRet
     */
    @Deprecated
    public boolean hongbaoCreateRandom(int nHongBaoMoney, int nHongbaoCount, int dwTimeLimit, boolean fixed, String comment, OnTaskRet taskRet) {
        // Deprecated name that delegates unchanged to createRandomHongbao, so any behaviour change
        // made there reaches both names.
        return createRandomHongbao(nHongBaoMoney, nHongbaoCount, dwTimeLimit, fixed, comment, taskRet);
    }

    /**
     * 创建随机红包
     *
     * @param nHongBaoMoney 红包总额度
     * @param nHongbaoCount 红包数量
     * @param dwTimeLimit   有效时间
     * @param fixed         true 为平均份额
     * @param comment       红包描述
     * @param taskRet
     */
    public boolean createRandomHongbao(int nHongBaoMoney, int nHongbaoCount, int dwTimeLimit, boolean fixed, String comment, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            // All five values plus taskRet are forwarded in parameter order. Amount, count and
            // time limit are not checked locally, and fixed passes straight through.
            return routine.hongbaoCreateRandom(nHongBaoMoney, nHongbaoCount, dwTimeLimit, fixed, comment, taskRet);
        }
        return false;
    }

    /**
     * 发红包给某一个人
     *
     * @param nHongBaoMoney 红包份额
     * @param dwTimeLimit   有效期
     * @param llRecvUser    给谁领取
     * @param nick          昵称
     * @param comment       红包说明
     * @param taskRet
     */
    @Deprecated
    public boolean hongbaoCreateForSomeBody(int nHongBaoMoney, int dwTimeLimit, long llRecvUser, String nick, String comment, OnTaskRet taskRet) {
        // Deprecated alias that delegates unchanged to createHongbaoForSomeBody.
        return createHongbaoForSomeBody(nHongBaoMoney, dwTimeLimit, llRecvUser, nick, comment, taskRet);
    }

    /**
     * 发红包给某一个人
     *
     * @param nHongBaoMoney 红包份额
     * @param dwTimeLimit   有效期
     * @param llRecvUser    给谁领取
     * @param nick          昵称
     * @param comment       红包说明
     * @param taskRet
     */
    public boolean createHongbaoForSomeBody(int nHongBaoMoney, int dwTimeLimit, long llRecvUser, String nick, String comment, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            // The recipient id, nickname, amount and time limit are forwarded without any local
            // validation.
            return routine.hongbaoCreateForSomeBody(nHongBaoMoney, dwTimeLimit, llRecvUser, nick, comment, taskRet);
        }
        return false;
    }

    /**
     * 抢红包
     *
     * @param id
     * @param taskRet
     */
    @Deprecated
    public boolean hongbaoGrab(String id, OnTaskRet taskRet) {
        // Deprecated alias for grabHongbao.
        return grabHongbao(id, taskRet);
    }

    /**
     * 抢红包
     *
     * @param id
     * @param taskRet
     */
    public boolean grabHongbao(String id, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.hongbaoGrab(id, taskRet);
        }
        return false;
    }

    /**
     * 查询抢到红包的用户列表
     *
     * @param id      红包id
     * @param taskRet
     */
    @Deprecated
    public boolean hongbaoQueryGrabList(String id, OnTaskRet taskRet) {
        // Deprecated alias for queryHongbaoGrabList.
        return queryHongbaoGrabList(id, taskRet);
    }

    /**
     * 查询抢到红包的用户列表
     *
     * @param id      红包id
     * @param taskRet
     */
    public boolean queryHongbaoGrabList(String id, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.hongbaoQueryGrabList(id, taskRet);
        }
        return false;
    }

    /**
     * 查询红包列表
     *
     * @param taskRet
     */
    @Deprecated
    public boolean hongbaoQueryList(OnTaskRet taskRet) {
        // Deprecated alias for queryHongbaoList.
        return queryHongbaoList(taskRet);
    }

    /**
     * 查询红包列表
     *
     * @param taskRet
     */
    public boolean queryHongbaoList(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.hongbaoQueryList(taskRet);
        }
        return false;
    }

    /**
     * 查询自己抢到的红包
     *
     * @param taskRet
     */
    @Deprecated
    public boolean hongbaoQuerySelfGrabList(OnTaskRet taskRet) {
        // Deprecated alias for querySelfGrabList.
        return querySelfGrabList(taskRet);
    }

    /**
     * 查询自己抢到的红包
     *
     * @param taskRet
     */
    public boolean querySelfGrabList(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.hongbaoQuerySelfGrabList(taskRet);
        }
        return false;
    }

    /**
     * 查询余额
     *
     * @param taskRet
     */
    @Deprecated
    public boolean hongbaoQueryBalance(OnTaskRet taskRet) {
        // Deprecated alias for queryBalance.
        return queryBalance(taskRet);
    }

    /**
     * 查询余额
     *
     * @param taskRet
     */
    public boolean queryBalance(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.hongbaoQueryBalance(taskRet);
        }
        return false;
    }

    /**
     * 设置打赏回调，打赏、自己收到的打赏
     *
     * @param tipInfoBack
     */
    public void setTipInfoCallback(ITipInfoCallBack tipInfoBack) {
        RTRoom.getIns().setTipInfoCallback(tipInfoBack);
    }

    /**
     * 查询打赏总额
     *
     * @param taskRet
     */
    public boolean tipQueryTotalAmount(OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.tipQueryTotalAmount(taskRet);
        }

        return false;
    }

    /**
     * 查询前topN的用户
     *
     * @param maxUserCount
     * @param taskRet
     */
    public boolean tipQueryTopList(int maxUserCount, OnTaskRet taskRet) {
        // maxUserCount is forwarded unchanged; no cap is applied here.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.tipQueryTopList(maxUserCount, taskRet);
        }

        return false;
    }

    /**
     * 打赏功能
     *
     * @param reward
     */
    public boolean reward(Reward reward) {
        // Goes through the hongbao event cast to HongbaoEventImpl instead of the routine, with no
        // null check and no taskRet; the boolean is that method's own result.
        return ((HongbaoEventImpl) RTRoom.getIns().getHongbaoEvent()).reward(reward);
    }

    // 勋章点赞初始化
    public void initMedalPraise(IMedalPraiseCallback callBack, int defaultMedal, int defaultThumb) {
        // Passes the callback and both default values to RTRoom in one call, with no routine
        // check.
        RTRoom.getIns().initMedalPraise(callBack, defaultMedal, defaultThumb);
    }

    /**
     * 请求获取点赞信息
     *
     * @param means
     * @param userId
     * @param taskRet
     * @return
     */
    public boolean getPraiseInfo(String means, long userId, OnTaskRet taskRet) {
        // means is a plain string used as the praise type by all four praise calls here, and none
        // of them validate it.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.getPraiseInfo(means, userId, taskRet);
        }

        return false;
    }

    /**
     * 发送点赞命令
     *
     * @param means
     * @param toUserId
     * @param toUserName
     * @param comment
     * @param taskRet
     * @return
     */
    public boolean sendPraise(String means, long toUserId, String toUserName, String comment, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.sendPraise(means, toUserId, toUserName, comment, taskRet);
        }

        return false;
    }

    /**
     * 请求获取以类型是means的所有点赞数
     *
     * @param means
     * @param taskRet
     * @return
     */
    public boolean getPraiseTotal(String means, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.getPraiseTotal(means, taskRet);
        }

        return false;
    }

    /**
     * 获取以类型是means的点赞接收列表
     *
     * @param means
     * @param maxUser
     * @param taskRet
     * @return
     */
    public boolean getPraiseRecvList(String means, int maxUser, OnTaskRet taskRet) {
        // maxUser is forwarded unchanged; no cap is applied here.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.getPraiseRecvList(means, maxUser, taskRet);
        }

        return false;
    }

    /**
     * 设置文件上传下载回调
     *
     * @param callBack
     */
    public void setFtCallback(IFtCallBack callBack) {
        RTRoom.getIns().setFtCallback(callBack);
    }

    /**
     * 下载文件
     *
     * @param id       文件id
     * @param filePath 下载到本地的路径
     * @param taskRet
     * @return
     */
    public boolean ftDownloadFile(int id, String filePath, OnTaskRet taskRet) {
        // The file-transfer calls identify files by int id, except ftUploadFile, which takes a
        // local path; filePath is not checked here.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.ftDownloadFile(id, filePath, taskRet);
        }

        return false;
    }

    /**
     * 上传文件
     *
     * @param filePath
     * @param taskRet
     * @return
     */
    public boolean ftUploadFile(String filePath, OnTaskRet taskRet) {
        // The local path is handed over without any existence or emptiness check.
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.ftUploadFile(filePath, taskRet);
        }

        return false;
    }

    /**
     * 取消下载文件
     *
     * @param id
     * @param taskRet
     * @return
     */
    public boolean ftCancelDownload(int id, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.ftCancelDownload(id, taskRet);
        }

        return false;
    }

    /**
     * 取消上传文件
     *
     * @param id
     * @param taskRet
     * @return
     */
    public boolean ftCancelUpload(int id, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.ftCancelUpload(id, taskRet);
        }

        return false;
    }

    /**
     * 删除一个已经上传的文件
     *
     * @param id
     * @param taskRet
     * @return
     */
    public boolean ftRemoveFile(int id, OnTaskRet taskRet) {
        IRoutine routine = RTRoom.getIns().getRoutine();
        if (null != routine) {
            return routine.ftRemoveFile(id, taskRet);
        }

        return false;
    }

    /**
     * @return stack文件是否存在
     */
    public boolean containsStackLog() {
        // Asks GenseeLog directly and does not consult RTRoom or the routine.
        return GenseeLog.containsStackFile();
    }

    /**
     * 上传诊断日志
     *
     * @param comment          备注内容
     * @param isOnlyUpLoadLog  是否只上传stack日志
     * @param isCompressUpload 是否压缩当前日志
     * @return id 返回最终的文件id
     */
    public String reportDiagonse(String comment, final boolean isOnlyUpLoadLog, boolean isCompressUpload) {
        // Returns RTRoom's string result directly; comment and both booleans are passed in order.
        return RTRoom.getIns().reportDiagonse(comment, isOnlyUpLoadLog, isCompressUpload);
    }

    /**
     * 图片发送
     *
     * @param upLoadfile 需要上传的图片
     * @param onListener 上传结果回调
     */
    public void uploadImage(File upLoadfile, FileUploader.OnUploadListener onListener) {
        // The two-argument overload leaves the image key to RTRoom, while the three-argument one
        // below supplies it explicitly.
        RTRoom.getIns().uploadImage(upLoadfile, onListener);
    }

    /**
     * 图片发送
     *
     * @param upLoadfile 待上传文件
     * @param imageKey   图片key
     * @param onListener 回调
     */
    public void uploadImage(File upLoadfile, String imageKey, FileUploader.OnUploadListener onListener) {
        RTRoom.getIns().uploadImage(upLoadfile, imageKey, onListener);
    }


    /**
     * 抢答器
     *
     * @param ownerId 拥有者id
     * @param isCache 是否缓存
     * @param taskRet 结果
     */
    public boolean responder(long ownerId, boolean isCache, OnTaskRet taskRet) {
        // Goes to RTRoom.responder directly rather than through the routine.
        return RTRoom.getIns().responder(ownerId, isCache, taskRet);
    }

    /**
     * 聊天字段过滤
     *
     * @param text     原始文库
     * @param callback
     */
    public void textFilter(final String text, final OnGSTextFilterListener callback) {
        // Fetches the filter through getTextFilter on every call and invokes it with no null
        // check.
        getTextFilter().textFilter(text, callback);
    }

    /**
     * 获取过滤器实例
     */
    public IGSTextFilter getTextFilter() {
        // The filter instance comes straight from RTRoom.getRemoteFilter.
        return RTRoom.getIns().getRemoteFilter();
    }


    /**
     * 注册
     *
     * @param extension
     */
    public void registerExtension(IBaseExtension extension) {
        // The extension is handed to RTRoom unchanged.
        RTRoom.getIns().registerExtension(extension);
    }

    /**
     * 主房间切换
     *
     * @return
     */
    public boolean switchRoomToMainClass() {
        // The main-room and sub-room switches take no arguments and both return RTRoom's boolean
        // unchanged.
        return RTRoom.getIns().switchRoomToMainClass();
    }

    /**
     * 子房间切换
     *
     * @return
     */
    public boolean switchRoomToSubClass() {
        return RTRoom.getIns().switchRoomToSubClass();
    }

}
