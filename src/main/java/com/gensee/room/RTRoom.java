/*
 * Keeps one room object that drives a native routine, creates the feature modules on first use,
 * and passes routine events on to the app's IRoomCallBack while saving room settings in
 * RTSharedPref. Start-up runs checkCallbackAndLib, then createRoutine, then one of the init
 * variants; the routine answers through OnInit, which registers every module. join leads to
 * OnRoomJoin and onSelfJoin, and leave leads to OnRoomLeave, which is forced by a 15-second timer
 * if it does not arrive. User join, update and leave events run in order on a single-thread
 * executor, and release(OnTaskRet) tears all of this down.
 */
package com.gensee.room;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gensee.as.AsEventImpl;
import com.gensee.audio.AudioEventImpl;
import com.gensee.callback.IAsCallBack;
import com.gensee.callback.IAudioCallBack;
import com.gensee.callback.IChatCallBack;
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
import com.gensee.chatfilter.SensiviteWordFilter;
import com.gensee.common.GenseeConfig;
import com.gensee.common.RTSharedPref;
import com.gensee.doc.DocEventImpl;
import com.gensee.entity.LiveInfo;
import com.gensee.entity.LoginResEntity;
import com.gensee.ft.FtEventImpl;
import com.gensee.hongbao.HongbaoEventImpl;
import com.gensee.lod.LodEventImpl;
import com.gensee.media.BlueToother;
import com.gensee.net.LiveInfoReq;
import com.gensee.net.NetChange;
import com.gensee.net.OnNetChangeListener;
import com.gensee.praise.MedalPraiseEventImpl;
import com.gensee.qa.QaEventImpl;
import com.gensee.routine.ChatEventImpl;
import com.gensee.routine.IRTEvent;
import com.gensee.routine.IRoutine;
import com.gensee.routine.Routine;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;
import com.gensee.service.IBaseExtension;
import com.gensee.taskret.OnTaskRet;
import com.gensee.user.UserManager;
import com.gensee.utils.FileUtil;
import com.gensee.utils.GenseeLog;
import com.gensee.utils.upload.FileUploader;
import com.gensee.utils.upload.LogProperty;
import com.gensee.video.VideoEventImpl;
import com.gensee.vote.VoteEventImpl;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 基础业务类
 * [关键] 1.连接服务器 2.用户管理入口 3.基础模式（音视频）
 */
public class RTRoom extends AbsModule implements IRTEvent.IRoomEvent,
        OnNetChangeListener {
    private static final String TAG = "RTRoom";
    /**
     * The native routine is assigned once, in the private constructor; every request to the server
     * and every module registration goes through it.
     */
    private IRoutine routine;
    // 聊天功能模块
    private IRTEvent.IChatEvent chatEvent;
    // 音频功能模块
    private IRTEvent.IAudioEvent audioEvent;
    // 视频功能模块
    private IRTEvent.IVideoEvent videoEvent;
    // 文档功能模块
    private IRTEvent.IDocEvent docEvent;
    // 投票功能模块
    private IRTEvent.IVoteEvent voteEvent;
    // 屏幕共享功能模块
    private IRTEvent.IAsEvent asEvent;
    // 直播录制模块
    private IRTEvent.ILodEvent lodEvent;
    // 问答功能模块
    private IRTEvent.IQaEvent qaEvent;
    // 红包功能模块
    private IRTEvent.IHongbaoEvent hongbaoEvent;
    // Ft 功能模块
    private IRTEvent.IFtEvent ftEvent;
    // medal & praise
    private IRTEvent.IMedalPraiseEvent mPraiseEvent;

    // 是否已加入房间
    private boolean isJoinOK = false;
    // 是否等待获取直播信息
    private boolean isGetLiveInfo = false;
    // 自由模式
    private AtomicBoolean isFreeMode = new AtomicBoolean(false);
    // 后台任务线程
    private ExecutorService mExService;
    // 默认聊天模式
    private int nChatMode = 1;

    /**
     * Volatile, so the double-checked locking in getIns never hands another thread a half-built
     * instance.
     */
    private static volatile RTRoom ins = null;

    /**
     * This is the local user's id from a successful OnRoomJoin, and cleanData resets it to 0. Zero
     * means not joined, and setFreeMode, setChatMode, initMedalPraise and leave check it.
     */
    private long userId;

    public long getUserId() {
        return userId;
    }

    /**
     * Private, so getIns is the only way an instance is created.
     */
    private RTRoom() {
        routine = new Routine();
    }

    @Override
    public void postPool(Runnable runnable) {
        // The field is copied to a local first, because release can set mExService to null on
        // another thread between the check and the submit. Work posted before init or after
        // shutdown is dropped with a warning.
        ExecutorService s = mExService;
        if (s != null && !s.isShutdown()) {
            s.submit(runnable);
        } else {
            GenseeLog.w(TAG, "postPool s is null or shutdwn already!");
        }
    }

    public IRTEvent.IChatEvent getChatEvent() {
        // Each module getter creates its module lazily on first call and binds it back to this
        // room through setRoomFunc, so later calls return the same object.
        if (chatEvent == null) {
            chatEvent = new ChatEventImpl();
            ((AbsModule) chatEvent).setRoomFunc(this);
        }
        return chatEvent;
    }

    public IRTEvent.IAudioEvent getAudioEvent() {
        if (audioEvent == null) {
            audioEvent = new AudioEventImpl();
            ((AbsModule) audioEvent).setRoomFunc(this);
        }
        return audioEvent;
    }

    public IRTEvent.IVideoEvent getVideoEvent() {
        if (videoEvent == null) {
            videoEvent = new VideoEventImpl();
            ((AbsModule) videoEvent).setRoomFunc(this);
        }
        return videoEvent;
    }

    public IRTEvent.IDocEvent getDocEvent() {
        if (docEvent == null) {
            docEvent = new DocEventImpl();
            ((AbsModule) docEvent).setRoomFunc(this);
        }
        return docEvent;
    }

    public IRTEvent.IVoteEvent getVoteEvent() {
        if (null == voteEvent) {
            voteEvent = new VoteEventImpl();
            ((AbsModule) voteEvent).setRoomFunc(this);
        }
        return voteEvent;
    }

    public IRTEvent.IAsEvent getAsEvent() {
        if (null == asEvent) {
            asEvent = new AsEventImpl();
            ((AbsModule) asEvent).setRoomFunc(this);
        }
        return asEvent;
    }

    public IRTEvent.ILodEvent getLodEvent() {
        if (lodEvent == null) {
            lodEvent = new LodEventImpl();
            ((AbsModule) lodEvent).setRoomFunc(this);
            ((AbsModule) lodEvent).setHandler(new Handler(Looper.getMainLooper()));
        }
        return lodEvent;
    }

    public IRTEvent.IQaEvent getQaEvent() {
        if (qaEvent == null) {
            qaEvent = new QaEventImpl();
            ((AbsModule) qaEvent).setRoomFunc(this);
        }
        return qaEvent;
    }

    public IRTEvent.IHongbaoEvent getHongbaoEvent() {
        if (hongbaoEvent == null) {
            // The red-packet module is created without setRoomFunc, unlike the modules above.
            hongbaoEvent = new HongbaoEventImpl();
        }
        return hongbaoEvent;
    }

    public IRTEvent.IMedalPraiseEvent getMPraiseEvent() {
        if (mPraiseEvent == null) {
            mPraiseEvent = new MedalPraiseEventImpl();
            ((AbsModule) mPraiseEvent).setRoomFunc(this);
        }
        return mPraiseEvent;
    }

    /**
     * Private. Outside code reaches the ft module only through setFtCallback, and OnInit registers
     * it with the routine.
     */
    private IRTEvent.IFtEvent getFtEvent() {
        if (ftEvent == null) {
            ftEvent = new FtEventImpl();
        }
        return ftEvent;
    }

    public static RTRoom getIns() {
        // Double-checked locking: the unsynchronized read is cheap once the instance exists, and
        // the locked second check stops two threads from each creating one.
        if (ins == null) {
            synchronized (RTRoom.class) {
                if (ins == null) {
                    ins = new RTRoom();
                }
            }
        }
        return ins;
    }

    /**
     * 设置音频通知接口
     *
     * @param audioCallBack
     */
    public void setAudioCallBack(IAudioCallBack audioCallBack) {
        ((AudioEventImpl) getAudioEvent()).setAudioCallBack(audioCallBack);
    }

    /**
     * 设置聊天通知接口
     *
     * @param chatCallBack
     */
    public void setChatCallBack(IChatCallBack chatCallBack) {
        ((ChatEventImpl) getChatEvent()).setChatCallBack(chatCallBack);
    }

    /**
     * 设置投票通知
     *
     * @param voteCallBack
     */
    public void setVoteCallBack(IVoteCallBack voteCallBack) {
        ((VoteEventImpl) getVoteEvent()).setVoteCallBack(voteCallBack);
    }

    /**
     * 设置屏幕共享通知接口
     *
     * @param asCallBack
     */
    public void setAsCallBack(IAsCallBack asCallBack) {
        ((AsEventImpl) getAsEvent()).setAsCallBack(asCallBack);
    }

    /**
     * 设置视频通知接口
     *
     * @param videoCallBack
     */
    public void setVideoCallBack(IVideoCallBack videoCallBack) {
        ((VideoEventImpl) getVideoEvent()).setVideoCallBack(videoCallBack);
    }

    /**
     * 设置直播录制通知接口
     *
     * @param lodCallBack
     */
    public void setLodCallBack(ILodCallBack lodCallBack) {
        ((LodEventImpl) getLodEvent()).setLodCallBack(lodCallBack);
    }

    /**
     * 设置问答Callback
     */
    public void setQACallback(IQACallback callback) {
        ((QaEventImpl) getQaEvent()).setQaCallBack(callback);
    }

    /**
     * 设置红包Callback
     */
    public void setHongbaoCallback(IHongbaoCallBack callback) {
        ((HongbaoEventImpl) getHongbaoEvent()).setHongbaoCallBack(callback);
    }

    /**
     * 设置带文本的红包提示
     */
    public void setTipInfoCallback(ITipInfoCallBack tipInfoBack) {
        ((HongbaoEventImpl) getHongbaoEvent()).setOnTipInfoCallBack(tipInfoBack);
    }

    public void initMedalPraise(IMedalPraiseCallback callback, int cusMedal, int cusFaour) {
        // Before a join has set userId the call does nothing, because the module needs the local
        // user id.
        if (userId != 0) {
            ((MedalPraiseEventImpl) getMPraiseEvent()).initMedalPraise(callback, cusMedal, cusFaour, userId);
        }
    }

    public void setFtCallback(IFtCallBack callback) {
        ((FtEventImpl) getFtEvent()).setFtCallback(callback);
    }

    public boolean isAsPlaying() {
        return getAsEvent().isAsPlaying();
    }

    public boolean isFreeMode() {
        return isFreeMode.get();
    }

    public void setFreeMode(boolean isFreeMode) {
        // Returns when not joined or when the mode would not change; the single `|` evaluates both
        // sides. The local flag is not changed here: isFreeMode only updates when the server
        // echoes "class.mode" back through OnRoomData.
        if (userId == 0 | isFreeMode == isFreeMode()) {
            return;
        }
        UserInfo self = UserManager.getIns().getMyUserInfo();
        // Only a host or panelist may change the class mode, and a null self (not yet in
        // UserManager) is also refused.
        if (self == null || !(self.isHost() || self.IsPanelist())) {
            return;
        }
        routine.roomSetData("class.mode", isFreeMode ? 1 : 0, null);
    }

    public int getChatMode() {
        return nChatMode;
    }

    @Override
    public IRoutine getRoutine() {
        return routine;
    }

    /**
     * 判断一些关键的so是否加载完成
     */
    public static boolean loadLibrarys() {
        return Routine.loadLibrarys();
    }

    /**
     * 初始化
     *
     * @param logDir        日志路径
     * @param launchCode    启动码
     * @param roomCallBack
     */
    public boolean initRt(String logDir, final String launchCode, IRoomCallBack roomCallBack) {
        // On failure checkCallbackAndLib has already called onInit(false) wherever a callback
        // exists.
        if (!checkCallbackAndLib(roomCallBack)) {
            return false;
        }
        // The launch code is stored so that getInfo can read it later when it requests live info.
        RTSharedPref.getIns().putString("launch_code", launchCode);
        Runnable initFun = new Runnable() {
            @Override
            public void run() {
                // The routine's failure is reported through initTaskRet; success comes back later
                // through OnInit.
                routine.init(launchCode, initTaskRet);
            }
        };
        return createRoutine(logDir, initFun);
    }

    private void initExecutor() {
        // A single thread keeps the queued user join, update and leave events in arrival order. It
        // is created only once the native routine exists.
        if (mExService == null) {
            mExService = Executors.newSingleThreadExecutor();
        }
    }

    public boolean initRTRoom(String logDir, final String ini, IRoomCallBack roomCallBack) {
        if (!checkCallbackAndLib(roomCallBack)) {
            return false;
        }

        // Login settings are pushed through OnSettingSet before the routine exists, so they reach
        // RTSharedPref and the callback ahead of init. This relies on checkCallbackAndLib having
        // run RTSharedPref.initPref.
        LoginResEntity e = GenseeConfig.getIns().getLoginResEntity();
        if (e != null) {
            String rewardConfig = e.getRewardConfig();
            if (rewardConfig != null) {
                OnSettingSet("reward.range", rewardConfig);
            }
            OnSettingSet("pay.ol.type.1.enable", e.isAliPaySupport() ? 1 : 0);
            OnSettingSet("medal.enable", e.isMedalEnable() ? 1 : 0);
            OnSettingSet("praise.enable", e.isFavourEnable() ? 1 : 0);
        }
        Runnable initFun = new Runnable() {
            @Override
            public void run() {
                routine.initWithParam(ini, initTaskRet);
            }
        };
        return createRoutine(logDir, initFun);
    }

    /**
     * Start-up has two phases: the native routine is created first, and the given init runnable
     * runs only when that task succeeds. On failure the field roomCallBack gets onInit(false) and
     * the runnable is skipped.
     */
    private boolean createRoutine(String logDir, final Runnable initFun) {
        return routine.createRTRoutine(logDir, new OnTaskRet() {
            @Override
            public void onTaskRet(boolean isOk, int taskId, String reason) {
                if (isOk) {
                    initExecutor();
                    // The room event must be set before initFun runs, otherwise OnInit and the
                    // other room notifications would not reach this object.
                    routine.setRoomEvent(RTRoom.this);
                    initFun.run();
                } else {
                    if (roomCallBack != null) {
                        roomCallBack.onInit(false);
                    }
                }
            }
        });
    }

    public boolean initWithWebApi(final String webApi, final long siteId,
                                  final String liveId, final long userId, IRoomCallBack roomCallBack) {
        if (!checkCallbackAndLib(roomCallBack)) {
            return false;
        }

        Runnable initFun = new Runnable() {
            @Override
            public void run() {
                routine.initWithWebApi(webApi, siteId, liveId, userId, initTaskRet);
            }
        };

        // This variant passes an empty log directory to createRoutine.
        return createRoutine("", initFun);
    }

    /**
     * Set by checkCallbackAndLib at each init attempt and set to null at the end of
     * release(OnTaskRet). Every event forwarder checks it for null.
     */
    private IRoomCallBack roomCallBack;

    private boolean checkCallbackAndLib(IRoomCallBack roomCallBack) {
        // The callback is stored before it is checked, so a null argument also clears any earlier
        // callback. That case returns false without any onInit, since there is nothing to notify.
        this.roomCallBack = roomCallBack;
        if (this.roomCallBack == null) {
            GenseeLog.w(TAG, "checkCallbackAndLib roomCallBack is null");
            return false;
        }

        if (!Routine.loadLibrarys()) {
            GenseeLog.w(TAG, "checkCallbackAndLib lib not loaded");
            this.roomCallBack.onInit(false);
            return false;
        }

        // All later set-up needs this Context: network listening, the preference store, the
        // document page cache and the audio module.
        Context context = roomCallBack.onGetContext();
        if (context == null) {
            this.roomCallBack.onInit(false);
            GenseeLog.w(TAG, "checkCallbackAndLib onGetContext is null");
            return false;
        }
        // 注册网络变化监听
        NetChange.getIns().setUp(context);
        NetChange.getIns().addOnNetChangeListener(this);
        // 初始化缓存
        RTSharedPref.initPref(context);
        DocEventImpl.initPageCachDir(context);

        ((AudioEventImpl) getAudioEvent()).setContext(context);
        return true;
    }

    /**
     * Failure is reported as onRoomJoin(1, null, false) in two ways: at once if the routine
     * refuses the request, or later if the task fails. Success is not reported here; it comes
     * through OnRoomJoin and onSelfJoin.
     */
    public boolean join(final OnTaskRet taskRet) {
        if (routine.join(new OnTaskRet() {
            @Override
            public void onTaskRet(boolean ret, int id, String desc) {
                if (!ret && null != roomCallBack) {
                    roomCallBack.onRoomJoin(1, null, false);
                }

                if (taskRet != null) {
                    taskRet.onTaskRet(ret, id, desc);
                }
            }
        })) {
            return true;
        }
        if (null != roomCallBack) {
            roomCallBack.onRoomJoin(1, null, false);
        }
        return false;
    }

    /**
     * 离开房间
     *
     * @param isClose
     */
    public boolean leave(final boolean isClose, final OnTaskRet taskRet) {
        // Any earlier exit timer is cancelled first, so a repeated leave does not leave an older
        // timeout running.
        cancelTimer();
        GenseeLog.d(TAG, "leave isClose = " + isClose + " isJoinOk = " + isJoinOK + " userId = " + userId);
        // When not joined, the leave completes at once: onRoomLeave(0) fires if a callback exists,
        // taskRet gets (false, 1, "leave"), and the method returns true without contacting the
        // server.
        if (!isJoinOK || userId == 0) {
            if (null != roomCallBack) {
                onLeave(0);
            }
            if (taskRet != null) {
                taskRet.onTaskRet(false, 1, "leave");
            }
            return true;
        }

        if (routine == null) {
            return false;
        }

        // The timer starts before the request, so OnRoomLeave(0) is forced after 15 seconds if the
        // server's confirmation never arrives.
        startExitTimer();
        // The whole room is ended only when the local user is host and isClose is true; a panelist
        // or attendee with isClose just leaves.
        boolean isEnd = UserManager.getIns().isHost() && isClose;
        ((AsEventImpl) getAsEvent()).leave();
        return routine.leave(isEnd, new OnTaskRet() {
            @Override
            public void onTaskRet(boolean ret, int id, String desc) {
                GenseeLog.d(TAG, "leave OnTaskRet ret = " + ret + " id = " + id);
                // If the request fails, the app is told about the leave right away instead of
                // waiting for the timer.
                if (!ret) {
                    onLeave(0);
                }
                if (taskRet != null) {
                    taskRet.onTaskRet(ret, id, desc);
                }
            }
        });
    }

    /**
     * Used by every init variant. It reports only failure as onInit(false); success arrives
     * separately through OnInit.
     */
    private OnTaskRet initTaskRet = new OnTaskRet() {
        @Override
        public void onTaskRet(boolean ret, int id, String desc) {
            if (null == roomCallBack) {
                return;
            }
            if (!ret) {
                roomCallBack.onInit(false);
                return;
            }
        }
    };

    @Override
    public void OnInit(boolean bOk) {
        GenseeLog.d(TAG, "OnInit isOk " + bOk);
        // On success all eleven modules are created if needed and registered with the routine
        // before the app hears onInit(true). On failure nothing is registered and onInit(false) is
        // passed on.
        if (bOk) {
            routine.setChatEvent(getChatEvent());
            routine.setAuidoEvent(getAudioEvent());
            routine.setVideoEvent(getVideoEvent());
            routine.setDocEvent(getDocEvent());
            routine.setVoteEvent(getVoteEvent());
            routine.setLodEvent(getLodEvent());
            routine.setAsEvent(getAsEvent());
            routine.setQaEvent(getQaEvent());
            routine.setHongbaoEvent(getHongbaoEvent());
            routine.setFtEvent(getFtEvent());
            routine.setMedalPraiseEvent(getMPraiseEvent());
        }
        if (null != roomCallBack) {
            roomCallBack.onInit(bOk);
        }
    }

    /**
     * Kept from OnRoomJoin until onSelfJoin has reported it, then reset to false.
     */
    private boolean svrFailover = false;

    @Override
    public void OnRoomJoin(int result, long myUserId, boolean svrFailover) {
        GenseeLog.d(TAG, "OnRoomJoin result " + result + " myUserId = "
                + myUserId);
        this.svrFailover = svrFailover;
        // Result 0 means success. The self-join report can happen here or, if getMyUserInfo is
        // still null, later in OnRoomUserJoin for the user's own id. The isJoinOK guard in
        // onSelfJoin lets only the first of these report.
        if (0 == result) {
            userId = myUserId;
            onSelfJoin(routine.getMyUserInfo());
            ((AbsModule) getAudioEvent()).setUserId(myUserId);
            saveLogProperty();
            // Reward and payment settings are pushed again after joining, through the same path as
            // in initRTRoom.
            LoginResEntity e = GenseeConfig.getIns().getLoginResEntity();
            if (e != null) {
                String rewardConfig = e.getRewardConfig();
                if (rewardConfig != null) {
                    OnSettingSet("reward.range", rewardConfig);
                }
                OnSettingSet("pay.ol.type.1.enable", e.isAliPaySupport() ? 1 : 0);
            }
            return;
        }

        // A non-zero result is passed on with no user info.
        if (null != roomCallBack) {
            roomCallBack.onRoomJoin(result, null, svrFailover);
        }
    }

    /**
     * Builds log metadata from ids the routine saved as settings. An empty stored user id becomes
     * 0 instead of being parsed; otherwise the string is read with Long.parseLong.
     */
    private void saveLogProperty() {
        Context context = roomCallBack.onGetContext();
        if (context != null) {
            int siteId = RTSharedPref.getIns().getInt("site.id", 0);
            String liveId = RTSharedPref.getIns().getString("training.class.id", "");
            String userId = RTSharedPref.getIns().getString("training.user.my.id", "");
            long tmpUserId = "".equals(userId) ? 0 : Long.parseLong(userId);
            String userNickName = RTSharedPref.getIns().getString("training.user.my.name", "");
            LogProperty.getIns().setProperty(context, userNickName, liveId, tmpUserId, siteId, "RtSDK" + GenseeConfig.getSDKVersion(), null);
        }
    }

    /**
     * Guards against both a null user and a repeat report. Setting isJoinOK before the callback
     * means a second path calling in (OnRoomJoin and OnRoomUserJoin) reports onRoomJoin only once
     * per join.
     */
    private void onSelfJoin(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        if (isJoinOK) {
            return;
        }
        isJoinOK = true;
        saveJoinStatus(1);
        UserManager.getIns().userJoin(userInfo, userId);
        if (roomCallBack != null) {
            roomCallBack.onRoomJoin(0, userInfo, svrFailover);
        }
        // Cleared after use, so a later rejoin reports failover only if the server says so again.
        svrFailover = false;
    }

    /**
     * Written only inside the synchronized startExitTimer and cancelTimer, because the leave call
     * and the timeout thread can both reach it.
     */
    private Timer exitTimer;

    private synchronized void startExitTimer() {
        exitTimer = new Timer();
        TimerTask timeoutTask = new TimerTask() {
            public void run() {
                GenseeLog.d(TAG, "leave timer time out");
                OnRoomLeave(0);
            }
        };

        // The delay is 15000 ms, i.e. 15 seconds.
        exitTimer.schedule(timeoutTask, 15000);
    }

    private synchronized void cancelTimer() {
        if (null != exitTimer) {
            exitTimer.cancel();
            exitTimer = null;
        }
    }

    @Override
    public void OnRoomLeave(int reason) {
        // The order matters: the timer is stopped first so the forced path cannot run again, then
        // the joined state and cached room data are cleared, and only then is the app told.
        cancelTimer();
        GenseeLog.d(TAG, "OnRoomLeave reason " + reason + " roomCallBack = " + roomCallBack);
        isJoinOK = false;
        saveJoinStatus(0);
        cleanData();
        onLeave(reason);
    }

    private void onLeave(int reason) {
        if (null != roomCallBack) {
            roomCallBack.onRoomLeave(reason);
        }
    }

    @Override
    public void OnRoomReconnecting() {
        GenseeLog.d(TAG, "OnRoomReconnecting");
        // Clearing the joined flag makes the next own-user join after reconnecting go through
        // onSelfJoin again and report onRoomJoin once more.
        isJoinOK = false;
        saveJoinStatus(0);
        if (null != roomCallBack) {
            roomCallBack.onRoomReconnecting();
        }
        ((AsEventImpl) asEvent).onRoomReconnecting();
    }

    @Override
    public void OnRoomLock(boolean bLocked) {
        GenseeLog.d(TAG, "OnRoomLock locked = " + bLocked);
        if (null != roomCallBack) {
            roomCallBack.onRoomLock(bLocked);
        }
    }

    @Override
    public void OnRoomPublish(State state) {
        GenseeLog.d(TAG, "OnRoomPublish s = " + state.getValue());
        if (roomCallBack != null) {
            roomCallBack.onRoomPublish(state);
        }
    }

    @Override
    public void OnRoomRecord(State state) {
        GenseeLog.d(TAG, "OnRoomRecord s = " + state.getValue());
        if (roomCallBack != null) {
            roomCallBack.onRoomRecord(state);
        }
    }

    @Override
    public void OnRoomData(String roomAttr, long roomValue) {
        GenseeLog.d(TAG, "OnRoomData key = " + roomAttr + " value = " + roomValue);
        // Two keys are handled here and not passed to the audio module: "chat.mode" stores the new
        // mode, and "class.mode" sets free mode when non-zero. Any other key goes to the audio
        // module with the local userId, then to the callback.
        if ("chat.mode".equals(roomAttr)) {
            nChatMode = (int) roomValue;
            if (roomCallBack != null) {
                roomCallBack.onChatMode(nChatMode);
            }
            return;
        }
        if ("class.mode".equals(roomAttr)) {
            isFreeMode.set(roomValue != 0);
            if (isFreeMode.get()) {
                // Entering free mode lowers the hand through the routine.
                routine.roomHanddown(false, null);
            }
            if (roomCallBack != null) {
                roomCallBack.onFreeMode(isFreeMode.get());
            }
            return;
        }
        ((AbsModule) getAudioEvent()).onRoomData(roomAttr, roomValue, userId);
        if (roomCallBack != null) {
            roomCallBack.onRoomData(roomAttr, roomValue);
        }
    }

    @Override
    public void OnRoomUserJoin(final UserInfo user) {
        // Queued on the single-thread executor, so the three user events keep their order and
        // UserManager is not changed on the routine's thread.
        postPool(new Runnable() {
            @Override
            public void run() {
                // An event for the user's own id is treated as the self join, which covers a join
                // where getMyUserInfo was not ready in OnRoomJoin.
                if (user != null && user.getId() == userId) {
                    onSelfJoin(user);
                } else {
                    UserManager.getIns().userJoin(user, userId);
                }
                if (null == roomCallBack) {
                    return;
                }
                roomCallBack.onRoomUserJoin(user);
            }
        });
    }

    @Override
    public void OnRoomUserUpdate(final UserInfo user, final int updateFlag) {
        postPool(new Runnable() {
            @Override
            public void run() {
                UserManager.getIns().userUpdate(user, updateFlag);
                if (null != roomCallBack) {
                    roomCallBack.onRoomUserUpdate(user);
                }
            }
        });
    }

    @Override
    public void OnRoomUserLeave(final long userId) {
        postPool(new Runnable() {
            @Override
            public void run() {
                // The user is looked up before removal, so the callback receives the full
                // UserInfo. Ids that UserManager does not know are dropped without a callback.
                UserInfo user = UserManager.getIns().getUserByUserId(userId);
                if (null == user) {
                    return;
                }
                UserManager.getIns().userLeave(userId);
                if (null != roomCallBack) {
                    roomCallBack.onRoomUserLeave(user);
                }
            }
        });

    }

    @Override
    public void OnRoomBroadcastMsg(String strBoardcastMsg) {
        GenseeLog.d(TAG, "OnRoomBroadcastMsg msg = " + strBoardcastMsg);
        // Broadcasts that begin with the extended-message tag go to the registered extensions and
        // never reach the app callback.
        if (strBoardcastMsg != null && strBoardcastMsg.startsWith("<extendedMessage>")) {
            onExtendedMessage(strBoardcastMsg);
            return;
        }
        if (null != roomCallBack) {
            roomCallBack.onRoomBroadcastMsg(strBoardcastMsg);
        }
    }

    @Override
    public void OnRoomRollcall(int timeout) {
        GenseeLog.d(TAG, "OnRoomRollcall timeout = " + timeout);
        if (null != roomCallBack) {
            roomCallBack.onRoomRollcall(timeout);
        }

    }

    @Override
    public void OnRoomRollcallAck(long userId) {
        GenseeLog.d(TAG, "OnRoomRollcallAck userId = " + userId);
        if (null != roomCallBack) {
            roomCallBack.onRoomRollcallAck(userId);
        }
    }

    @Override
    public void OnRoomHandup(long userId, String text) {
        GenseeLog.d(TAG, "OnRoomHandup userId = " + userId + " data = " + text);
        if (null != roomCallBack) {
            roomCallBack.onRoomHandup(userId, text);
        }
    }

    @Override
    public void OnRoomHanddown(long userId) {
        GenseeLog.d(TAG, "OnRoomHanddown userId = " + userId);
        if (null != roomCallBack) {
            roomCallBack.onRoomHanddown(userId);
        }
    }

    @Override
    public void OnRoomSendLog() {
        // Log upload runs on the executor, and only once GenseeLog has been initialised; otherwise
        // the request is only logged.
        if (GenseeLog.isInited()) {
            postPool(new Runnable() {
                @Override
                public void run() {
                    reportDiagonse("Android RTSDK Diagonse", false, true);
                }
            });
        }
        GenseeLog.d(TAG, "OnRoomSendLog");
    }

    @Override
    public void OnRoomPhoneServiceStatus(boolean bAvailable) {
        if (null != roomCallBack) {
            roomCallBack.onRoomPhoneServiceStatus(bAvailable);
        }
    }

    @Override
    public void OnRoomPhoneCallingStatus(String phoneNumber, int reason, int status) {
        if (null != roomCallBack) {
            roomCallBack.onRoomPhoneCallingStatus(phoneNumber, reason, status);
        }
    }

    @Override
    public int OnSettingQuery(String attr, int value) {
        GenseeLog.d(TAG, "OnSettingQuery INT key = " + attr);
        // The app callback supplies the default value. The three save.video keys are answered by
        // the video module, and any other key comes from the preference store, falling back to
        // that default.
        int defValue = 0;
        if (null != roomCallBack) {
            defValue = roomCallBack.onSettingQuery(attr, value);
        }
        if ("save.video.height".equals(attr) || "save.video.width".equals(attr) || "save.video.fps".equals(attr)) {
            return ((VideoEventImpl) getVideoEvent()).getVideoParm(attr, defValue);
        }
        return RTSharedPref.getIns().getInt(attr, defValue);
    }

    @Override
    public String OnSettingQuery(String attr) {
        // A non-empty answer from the app wins. Otherwise the stored value is returned, or "" when
        // nothing is stored.
        if (null != roomCallBack) {
            String sValue = roomCallBack.onSettingQuery(attr);
            if (null != sValue && !"".equals(sValue)) {
                return sValue;
            }
        }
        String sValue = RTSharedPref.getIns().getString(attr, "");
        GenseeLog.d(TAG, "OnSettingQuery STRING key = " + attr);
        return sValue;
    }

    @Override
    public boolean OnSettingSet(String attr, int value) {
        GenseeLog.d(TAG, "OnSettingSet INT  key = " + attr + " val = " + value);
        // The real user count also updates UserManager before it is stored and forwarded.
        if ("user.real.count".equals(attr)) {
            UserManager.getIns().setUserCount(value);
        }

        if (null != roomCallBack) {
            roomCallBack.onSettingSet(attr, value);
        }
        // The return value is whether the preference write succeeded, whatever the callback did.
        return RTSharedPref.getIns().putInt(attr, value);
    }

    @Override
    public boolean OnSettingSet(String attr, String value) {
        GenseeLog.d(TAG, "OnSettingSet STRING key = " + attr + " val = " + value);
        if ("url.for.preview.of.webplayer".equals(attr)) {
            // If getLiveInfo was waiting for this URL, the request is sent now. For example, a URL
            // containing "/training/site/s/" sends type 1, while a URL with
            // "/webcast/site/entry/", any other URL, or null sends type 0.
            if (isGetLiveInfo) {
                getInfo(value == null ? 0 : (value.contains("/webcast/site/entry/") ? 0 : (value
                        .contains("/training/site/s/") ? 1 : 0)));
            }
        }

        if (null != roomCallBack) {
            roomCallBack.onSettingSet(attr, value);
        }
        return RTSharedPref.getIns().putString(attr, value);
    }

    @Override
    public boolean OnSettingSet(String attr, byte[] data) {
        // Only the logo PNG bytes are handled: they are written to a cache file, and its path is
        // stored under the same key through the String overload. Other keys are ignored, yet the
        // method still returns true.
        GenseeLog.d(TAG, "OnSettingSet STRING key = " + attr + " data length = " + data.length);
        if (null != roomCallBack && "video.logo.data.png".equals(attr)) {
            final String logoPath = FileUtil.saveToCache(roomCallBack.onGetContext(), "set", "video.logo.data.png", data);
            OnSettingSet(attr, logoPath);
        }
        return true;
    }

    @Override
    public void OnUpgradeNotify(String downloadUrl) {
        GenseeLog.d(TAG, "OnUpgradeNotify downloadUrl = " + downloadUrl);
        if (null != roomCallBack) {
            roomCallBack.OnUpgradeNotify(downloadUrl);
        }
    }

    @Override
    public void OnNetworkReport(byte level) {
        GenseeLog.d(TAG, "OnNetworkReport level = " + level);
        if (roomCallBack != null) {
            roomCallBack.onNetworkReport(level);
        }
    }

    @Override
    public void OnNetworkBandwidth(int send, int recv) {
        if (roomCallBack != null) {
            roomCallBack.onNetworkBandwidth(send, recv);
        }
    }

    @Override
    protected String onGetLogTag() {
        return "RTRoom";
    }

    /**
     * This overload releases only the vote module and the routine. It keeps listeners,
     * preferences, the executor and the callback.
     */
    @Override
    public void release(){
        ((AbsModule) getVoteEvent()).release();
        routine.routineRelease(null);
    }

    /**
     * Full teardown. Local state, preferences and listeners are cleared at once. The executor,
     * callback and the vote, document, video and audio modules are released only after the routine
     * confirms its own release, and then taskRet is called.
     */
    public void release(final OnTaskRet taskRet) {
        BlueToother.getIns().release(2);
        NetChange.getIns().removeNetChangeListener(this);
        svrFailover = false;
        isJoinOK = false;
        RTSharedPref ref = RTSharedPref.getIns();
        if(ref != null){
            ref.clear();
            saveJoinStatus(0);
        }
        isGetLiveInfo = false;
        cancelTimer();
        routine.routineRelease(new OnTaskRet() {
            @Override
            public void onTaskRet(boolean ret, int id, String desc) {
                ExecutorService s = mExService;
                mExService = null;
                if(s != null) {
                    s.shutdownNow();
                }
                // The callback is cleared before the modules are released, so no room events reach
                // the app after this point.
                roomCallBack = null;
                ((AbsModule) getVoteEvent()).release();
                ((AbsModule) getDocEvent()).release();
                ((AbsModule) getVideoEvent()).release();
                ((AbsModule) getAudioEvent()).release();
                GenseeLog.d(TAG, "release end , taskRet = " + taskRet);
                if (taskRet != null) {
                    taskRet.onTaskRet(ret, id, desc);
                }
            }
        });
    }

    public void setChatMode(int chatMode) {
        // Same rules as setFreeMode: not joined or no change returns at once, and only a host or
        // panelist may send "chat.mode". nChatMode is updated later, when OnRoomData receives the
        // echo.
        if (userId == 0 | chatMode == nChatMode) {
            return;
        }
        UserInfo self = UserManager.getIns().getMyUserInfo();
        if (self == null || !(self.isHost() || self.IsPanelist())) {
            return;
        }
        routine.roomSetData("chat.mode", chatMode, null);
    }

    public boolean ejectUser(long userId, boolean isForbidIp,
                             OnTaskRet taskRet) {
        // Only a host or panelist may eject a user; anyone else gets false and no request is sent.
        if (!UserManager.getIns().isHost() && !UserManager.getIns().isPanlist()) {
            return false;
        }
        return routine.roomEjectUser(userId, isForbidIp, taskRet);
    }

    public boolean roomPublish(final byte pulish, OnTaskRet taskRet) {
        // A stop value is rejected with false and never reaches the routine; any other state byte
        // is passed on.
        if (pulish == State.S_STOPPED.getValue()) {
            return false;
        }
        return routine.roomPublish(pulish, taskRet);
    }

    public boolean roomRecord(byte s, OnTaskRet taskRet) {
        // Same rule as roomPublish: the stop value is refused here.
        if (s == State.S_STOPPED.getValue()) {
            return false;
        }
        return routine.roomRecord(s, taskRet);
    }

    public String reportDiagonse(String desc, boolean bOnlyReportStack,
                                 boolean isZipCurLog) {
        // All identity fields come from settings the routine stored. A site id of 0 or less gives
        // an empty site string for the zip, but the value is still sent as a number in the
        // property map.
        int siteId = RTSharedPref.getIns().getInt("site.id", 0);
        String liveId = RTSharedPref.getIns().getString("training.class.id", "");
        String userId = RTSharedPref.getIns().getString("training.user.my.id", "");
        String userNickName = RTSharedPref.getIns().getString("training.user.my.name", "");
        GenseeLog.zipFile(isZipCurLog, siteId <= 0 ? "" : siteId + "", liveId, userId, userNickName);
        String uploadUrl = RTSharedPref.getIns().getString("diagnose.upload.url", "");
        String webApiUrl = RTSharedPref.getIns().getString("web.api.url", "");
        Map<String, String> propertyList = new HashMap<>();
        propertyList.put("siteid", siteId + "");
        propertyList.put("userid", userId + "");
        propertyList.put("confid", liveId);

        Map<String, String> textList = new HashMap<>();
        textList.put("username", userNickName);
        textList.put("desc", desc);
        // The upload and web API URLs come from the same settings, so both are "" if the routine
        // has not stored them.
        return GenseeLog.rtReport(uploadUrl, webApiUrl, propertyList, textList, bOnlyReportStack, false);
    }

    @Override
    public void OnLottery(byte type, String userList) {
        GenseeLog.i("OnLottery type = " + type + " : sUserlist = " + userList);
        if (null != roomCallBack) {
            roomCallBack.onLottery(type, userList);
        }
    }

    /**
     * 清除数据
     */
    private void cleanData() {
        // Resets the per-session state to its starting values: no user, chat mode 1, free mode
        // off. It also clears the document, user and login caches, so data from a later room does
        // not mix with this one.
        userId = 0;
        nChatMode = 1;
        isFreeMode.set(false);
        ((DocEventImpl) getDocEvent()).cleanData();
        UserManager.getIns().clear();
        GenseeConfig.getIns().clean();
    }

    @Override
    public void OnRoomWebLayoutChange(int layoutType) {
        if (roomCallBack != null) {
            roomCallBack.onRoomWebLayoutChange(layoutType);
        }
    }

    /**
     * This notification and the next are accepted and deliberately dropped.
     */
    @Override
    public void OnRoomPushUserQuantity2WebChange(boolean enable) {
    }

    @Override
    public void OnRoomPushUserList2WebChange(boolean enable) {
    }

    @Override
    public void OnLessonTimerPaused(boolean pause) {
        if (roomCallBack != null) {
            roomCallBack.onLessonTimerPaused(pause);
        }
    }

    @Override
    public void OnLessonTimerStart(long time) {
        if (roomCallBack != null) {
            roomCallBack.onLessonTimerStart(time);
        }
    }

    public void onNetChange(Context context) {
        GenseeLog.d(TAG, "onNetChange");
        // Every network change detected by NetChange is passed to the routine.
        routine.netChangeEx(null);
    }

    /**
     * 获取课堂信息
     */
    public void getLiveInfo() {
        IRoomCallBack callback = roomCallBack;
        if (callback == null) {
            return;
        }
        // Login data already cached answers at once. Otherwise the play type comes from the stored
        // preview URL.
        LiveInfo info = GenseeConfig.getIns().getLoginResEntity();
        if (info != null) {
            callback.onLiveInfo(info);
            return;
        }
        RTSharedPref pref = RTSharedPref.getIns();
        if (pref != null) {
            String val = pref.getString("url.for.preview.of.webplayer", null);
            // Example: a stored URL containing "/training/site/s/" gives 1 and sends the request
            // at once. A missing URL gives -1, which marks the request as pending until
            // OnSettingSet receives that URL.
            int playType = val == null ? -1 : (val.contains("/webcast/site/entry/") ? 0 : (val
                    .contains("/training/site/s/") ? 1 : 0));
            GenseeLog.d(TAG, "getLiveInfo st = " + playType + " val = " + val);
            if (playType == -1) {
                isGetLiveInfo = true;
            } else {
                getInfo(playType);
            }
        } else {
            isGetLiveInfo = true;
        }
    }

    private void getInfo(int playType) {
        // Clears the pending flag first, so a later preview-URL setting does not send the request
        // a second time.
        isGetLiveInfo = false;
        String launchCode = RTSharedPref.getIns().getString("launch_code", "");
        LiveInfoReq req = new LiveInfoReq(roomCallBack);
        req.postReq(launchCode, playType);
    }

    private void saveJoinStatus(int val) {
        // Stores 1 while joined and 0 otherwise, under a preference key that release clears before
        // writing 0 again.
        RTSharedPref.getIns().putInt("KEY_JOIN_STATUS", val);
    }

    public void setDefCreateBlackBoard(boolean autoCreate) {
        routine.setDefCreateBlackBoard(autoCreate);
    }

    public boolean responder(long ownerId, boolean isCache, OnTaskRet taskRet) {
        return routine.responder(ownerId, isCache, taskRet);
    }

    public boolean switchRoomToMainClass() {
        return routine.switchRoomToMainClass();
    }

    public boolean switchRoomToSubClass() {
        return routine.switchRoomToSubClass();
    }

    public void uploadImage(File upLoadfile, FileUploader.OnUploadListener onListener) {
        uploadImage(upLoadfile, null, onListener);
    }

    public void uploadImage(File upLoadfile, String imageKey, FileUploader.OnUploadListener onListener) {
        // Uploads go to the stored web API URL; imageKey may be null, as in the single-argument
        // overload above.
        new FileUploader(RTSharedPref.getIns().getString("web.api.url", "")).upload(upLoadfile, imageKey, onListener);
    }

    // 敏感词过滤，词表地址来自房间设置
    private SensiviteWordFilter remoteFilter;
    private String filterUrl;

    public synchronized IGSTextFilter getRemoteFilter() {
        String url = RTSharedPref.getIns().getString("chat.sensitive.words.url", "");
        // The filter is rebuilt only when the stored word-list URL differs from the one the
        // current filter was built with. Synchronized, so concurrent callers share one filter
        // instead of each creating their own.
        if (remoteFilter == null || !url.equals(filterUrl)) {
            filterUrl = url;
            remoteFilter = new SensiviteWordFilter();
            remoteFilter.init(url);
        }
        return remoteFilter;
    }

    /**
     * A copy-on-write list, so onExtendedMessage can loop over it while another thread registers
     * an extension.
     */
    private final List<IBaseExtension> extensions = new CopyOnWriteArrayList<>();

    public void registerExtension(IBaseExtension extension) {
        if (extension == null) {
            return;
        }
        // An extension registered after login gets the login data at once; one registered earlier
        // is added without init. Null extensions are ignored.
        LoginResEntity e = GenseeConfig.getIns().getLoginResEntity();
        if (e != null) {
            extension.init(e);
        }
        extensions.add(extension);
    }

    /**
     * 房间的扩展消息（广播的 <extendedMessage>…）去掉标签后交给已注册的 extension，同 Player.onObjectMsg
     */
    private void onExtendedMessage(String msg) {
        String extend = "<extendedMessage>";
        // Removes the opening tag and the closing tag, which is one character longer. For example,
        // "<extendedMessage>abc</extendedMessage>" has length 38, so substring(17, 38 - 17 - 1 =
        // 20) gives "abc".
        msg = msg.substring(extend.length(), msg.length() - extend.length() - 1);
        for (IBaseExtension extension : extensions) {
            extension.notify(msg);
        }
    }
}
