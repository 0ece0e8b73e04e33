/*
 * Singleton that connects one Gensee Player session to the fast SDK watch screens. startLive
 * stores the GSFastConfig and preferences and opens an activity; init builds the player and chat
 * module and applies the config; playerJoin joins with this object as the OnPlayListener. Each
 * player callback is posted to roomHandler as a WHAT_* message, and/or passed to a narrow listener
 * or the hosting BaseWatchActivity, then relayed to the host app's own OnPlayListener taken from
 * the config. Shared state is liveStatus, the avFlag bitmask of open mic/camera and
 * nOpenMicVideoType of pending invites; release turns devices off and resets all of it.
 */
package com.gensee.fastsdk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.gensee.common.GenseeConfig;
import com.gensee.common.RTSharedPref;
import com.gensee.common.ServiceType;
import com.gensee.entity.BroadCastMsg;
import com.gensee.entity.InitParam;
import com.gensee.entity.LiveInfo;
import com.gensee.entity.LoginResEntity;
import com.gensee.entity.PayInfo;
import com.gensee.entity.PingEntity;
import com.gensee.entity.RewardResult;
import com.gensee.entity.qa.RtQaMsg;
import com.gensee.fastsdk.entity.GSMoreItem;
import com.gensee.fastsdk.ui.BaseWatchActivity;
import com.gensee.fastsdk.ui.LiveActivity;
import com.gensee.fastsdk.ui.holder.chat.AbsChatImpl;
import com.gensee.fastsdk.ui.holder.chat.impl.PlayerChatImpl;
import com.gensee.fastsdk.ui.holder.idc.IdcWhiteHolder;
import com.gensee.fastsdk.ui.portrait.WatchActivity;
import com.gensee.fastsdk.util.PreferUtil;
import com.gensee.fastsdk.util.ResManager;
import com.gensee.holder.qa.impl.AbstractQaImpl;
import com.gensee.player.OnPlayListener;
import com.gensee.player.Player;
import com.gensee.player.VideoRate;
import com.gensee.routine.UserInfo;
import com.gensee.utils.GenseeLog;
import com.gensee.view.ChatEditText;
import com.gensee.view.LocalTextureVideoView;
import com.gensee.vote.OnVoteListener;
import com.gensee.vote.VotePlayerGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementing OnPlayListener lets the instance pass itself to Player.join, and the sensitive-word
 * filter interface lets a ChatEditText route text through the player in onFilter.
 */
public class PlayerLive implements OnPlayListener, ChatEditText.OnSensitiveWordFilter {
    private static final String TAG = "PlayerLive";
    public static final String GS_FAST_CONFIG = "GS_FAST_CONFIG";
    public static final String GS_INIT_PARAM = "GS_INIT_PARAM";
    /**
     * Values held in liveStatus: playerJoin sets S_JOIN_BEGIN, onReconnecting sets S_RECONNECTING,
     * and onLeave and release set S_IDLE; S_JOINED reaches liveStatus only through setLiveStatus.
     */
    public static final int S_IDLE = 1;         // 空闲（默认）
    public static final int S_JOIN_BEGIN = 2;   // 开始join
    public static final int S_JOINED = 3;       // 已经join
    public static final int S_RECONNECTING = 4; // 正在重连

    /**
     * Message.what codes posted by sendMsg; obj carries the join result, error code or leave
     * reason as Integer, the aspect ratio as Float, caching as Boolean, publish as 1 or 2, the
     * subject String or a LiveInfo, and reconnect and video start/end go as empty messages.
     */
    public static final int WHAT_0 = 0;
    public static final int WHAT_ERROR = 1;
    public static final int WHAT_JOIN = 2;
    public static final int WHAT_RECONNECT = 3;
    public static final int WHAT_VIDEO_START = 5;
    public static final int WHAT_VIDEO_END = 6;
    public static final int WHAT_SUBJECT = 7;
    public static final int WHAT_PUBLISH = 8;
    public static final int WHAT_LEAVE = 10;
    public static final int WHAT_SIZE_CHANGE = 11;
    public static final int WHAT_CACHING = 12;
    public static final int WHAT_CACHING_COMPLETE = 13;
    public static final int WHAT_MIC_NOTIFY = 14;
    public static final int WHAT_INVITE_AUDIO = 15;
    public static final int WHAT_INVITE_VIDEO = 16;
    public static final int WHAT_INVITE_MUTI = 17;
    public static final int WHAT_ON_PAGESIZE = 18;
    public static final int WHAT_ON_DOC_SWITCH = 19;
    public static final int WHAT_ON_LIVE_INFO = 20;

    /**
     * Statuses compared in onMicNotify; MIC_NOTIFY_FAILED leaves avFlag and the mic UI untouched.
     */
    public static final int MIC_NOTIFY_OPEN = 1;
    public static final int MIC_NOTIFY_CLOSE = 2;
    public static final int MIC_NOTIFY_FAILED = 3;

    /**
     * INVITE_TYPE_AUDIO (1) and INVITE_TYPE_VIDEO (2) are also used as bits of nOpenMicVideoType;
     * INVITE_TYPE_MUTI is 3, both bits at once, so close(3) turns off mic and camera together.
     */
    private static final int AUIDO_JOIN = 1;           //加入
    public static final int INVITE_TYPE_AUDIO = 1;     //音频邀请
    public static final int INVITE_TYPE_VIDEO = 2;     //视频邀请
    public static final int INVITE_TYPE_MUTI = 3;
    /**
     * Bits of avFlag; this class sets only AUIDO_MIC_OPENED and VIDEO_CAMERA_OPEN, while release
     * also checks the REOPEN bits before switching devices off.
     */
    private static final int AUIDO_MICAVAILABLE = 1 << 1;//麦克风可用
    private static final int AUIDO_MIC_OPENED = 1 << 2; //麦克风已经打开
    private static final int AUIDO_MIC_REOPEN = 1 << 3; //音频正在重试
    private static final int VIDEO_START = 1 << 5;//视频开始直播
    private static final int VIDEO_CAMERA_OPEN = 1 << 6;//摄像头打开
    private static final int VIDEO_CAMERA_REOPEN = 1 << 7;//摄像头正在重试


    /**
     * Single shared instance, created lazily by getIns.
     */
    private static PlayerLive ins;
    private Context context;
    private InitParam initParam;
    private Player mPlayer;
    private AbsChatImpl chatImpl;
    private String liveId;
    private int publishMode;
    private int publishQuality;
    private boolean isPublishMode;
    private boolean isHardEncode;
    private ServiceType serviceType;
    private int[] fixedMoneyArray;
    private boolean isShowFixMoneyPanel;
    /**
     * Read and written only through atomic get/set, so a status set on one thread is seen by
     * isReconnecting on another.
     */
    private AtomicInteger liveStatus = new AtomicInteger(S_IDLE);
    private int skinType;
    private int dashangEnable;
    private boolean bBarrageEnable;

    public String getSubject() {
        return subject;
    }

    /**
     * Last subject received in onSubject; null until the first one arrives.
     */
    private String subject;
    /**
     * Target of every sendMsg call; it has to be set before the player starts delivering callbacks
     * that post messages.
     */
    private Handler roomHandler;
    private RTLive.OnDashangEnableListener onDashangEnableListener;
    /**
     * Built by onIdcList from the server list; stays null until a non-empty list arrives.
     */
    private ArrayList<IdcWhiteHolder.FastIdc> idcList;
    /**
     * The visibility flags start true and are replaced from the config only when the watch mode is
     * not portrait.
     */
    private boolean isShowDoc = true;
    private boolean isShowChat = true;
    private boolean isShowQa = true;
    private boolean isShowIntro = true;
    private boolean isShowPIP = true;
    private boolean isShowHand = true;
    private boolean isShowRateSwitch = true;
    private boolean isShownetSwitch = true;
    private boolean isShowDanmuBtn = true;
    private boolean isShowCloseVideo = true;
    private boolean isShowCameraSwitch = true;//默认显示摄像头按钮
    /**
     * Bitmask of device state built from the AUIDO_* and VIDEO_* bits; reset to 0 by release.
     */
    private int avFlag = 0;
    private int watchMode;
    private OnLocalVideoListener onLocalVideoListener;
    private OnUserJoinLeaveListener onUserLeaveListener;
    private OnRollcallListener onRollcallListener;
    private OnDocListener onDocListener;
    private OnRoomHandupListener onRoomHandupListener;
    private OnAudioVideoListener onAudioVideoListener;
    /**
     * Bitmask of invites shown but not yet answered or revoked, using INVITE_TYPE_* bits; a set
     * bit makes the matching restore method show the prompt again.
     */
    private int nOpenMicVideoType = 0;

    public String getLiveId() {
        return liveId;
    }

    public GSFastConfig.onPlayerVoteCommitListener getOnPlayerVoteCommitListener() {
        return onPlayerVoteCommitListener;
    }

    public List<GSMoreItem> getExtraGSMoreItems() {
        return extraGSMoreItems;
    }

    public boolean isShowCameraSwitch() {
        return isShowCameraSwitch;
    }

    public int getSkinType() {
        return skinType;
    }

    public boolean isShowChat() {
        return isShowChat;
    }

    public boolean isShowQa() {
        return isShowQa;
    }

    public boolean isShowIntro() {
        return isShowIntro;
    }

    public boolean isShowHand() {
        return isShowHand;
    }

    public boolean isShowRateSwitch() {
        return isShowRateSwitch;
    }

    public boolean isShownetSwitch() {
        return isShownetSwitch;
    }

    public boolean isShowDanmuBtn() {
        return isShowDanmuBtn;
    }

    public boolean isShowFixMoneyPanel() {
        return isShowFixMoneyPanel;
    }

    public boolean isShowCloseVideo() {
        return isShowCloseVideo;
    }

    public void setShowCloseVideo(boolean showCloseVideo) {
        isShowCloseVideo = showCloseVideo;
    }

    public void setShowFixMoneyPanel(boolean showFixMoneyPanel) {
        isShowFixMoneyPanel = showFixMoneyPanel;
    }

    public int[] getFixedMoneyArray() {
        return fixedMoneyArray;
    }

    public void setOnAudioVideoListener(OnAudioVideoListener onAudioVideoListener) {
        this.onAudioVideoListener = onAudioVideoListener;
    }

    public void setOnRoomHandupListener(OnRoomHandupListener onRoomHandupListener) {
        this.onRoomHandupListener = onRoomHandupListener;
    }

    public void setOnDocListener(OnDocListener onDocListener) {
        this.onDocListener = onDocListener;
    }

    public void setOnRollcallListener(OnRollcallListener onRollcallListener) {
        this.onRollcallListener = onRollcallListener;
    }

    public ArrayList<IdcWhiteHolder.FastIdc> getIdcList() {
        return idcList;
    }

    public void setOnUserLeaveListener(OnUserJoinLeaveListener onUserLeaveListener) {
        this.onUserLeaveListener = onUserLeaveListener;
    }

    public Player getmPlayer() {
        return mPlayer;
    }

    public void setLiveStatus(int status) {
        liveStatus.set(status);
    }

    public int getLiveStatus() {
        return liveStatus.get();
    }

    public void setOnLocalVideoListener(OnLocalVideoListener onLocalVideoListener) {
        this.onLocalVideoListener = onLocalVideoListener;
    }

    public AbsChatImpl getChatImpl() {
        return chatImpl;
    }

    public InitParam getInitParam() {
        return initParam;
    }

    /**
     * The lock is taken only when no instance exists yet, and the null check is repeated inside it
     * so two first callers cannot create two instances; every later call returns the same object.
     */
    public static PlayerLive getIns() {
        if (null == ins) {
            synchronized (RTLive.class) {
                if (ins == null) {
                    ins = new PlayerLive();
                }
            }
        }
        return ins;
    }

    private PlayerLive() {
    }

    /**
     * Copies the publish, encoding, money and watch-mode settings; a null config logs and returns,
     * leaving every earlier value, including the host listener, in place.
     */
    private void initFastConfig(GSFastConfig fastConfig) {
        if (fastConfig == null) {
            GenseeLog.e(TAG, "initFastConfig config is null");
            return;
        }
        isPublishMode = fastConfig.isPublish();
        isHardEncode = fastConfig.isHardEncode();
        publishMode = fastConfig.getPublishScreenMode();
        publishQuality = fastConfig.getPubQuality();
        fixedMoneyArray = fastConfig.getFixedMoneyArray();
        watchMode = fastConfig.getWatchScreenMode();
        // In portrait mode the UI flags, skin type and camera switch keep their current values and
        // the night skin is not applied.
        if (watchMode != GSFastConfig.WATCH_SCREEN_MODE_PORTRAIT) {
            isShowDoc = fastConfig.isShowDoc();
            isShowChat = fastConfig.isShowChat();
            isShowQa = fastConfig.isShowQa();
            isShowIntro = fastConfig.isShowIntro();
            isShowPIP = fastConfig.isShowPIP();
            isShowHand = fastConfig.isShowHand();
            isShowRateSwitch = fastConfig.isShowRateSwitch();
            isShownetSwitch = fastConfig.isShownetSwitch();
            isShowDanmuBtn = fastConfig.isShowDanmuBtn();
            isShowCloseVideo = fastConfig.isShowCloseVideo();
            skinType = fastConfig.getSkinType();
            isShowCameraSwitch = fastConfig.isShowCameraSwitch();
            ResManager.setIsSkinTypeNight(getSkinType() == GSFastConfig.SKIN_TYPE_NIGHT);
        }
        // Host app listener that every callback below relays to after its own handling.
        mPlayerListener = fastConfig.getOnPlayListener();
    }

    private List<GSMoreItem> extraGSMoreItems;
    private GSFastConfig.onPlayerVoteCommitListener onPlayerVoteCommitListener;

    /**
     * Requires a non-null config, since its extra items and vote listener are read before any
     * check; param may be null, in which case KEY_SERVICE_TYPE is not written.
     */
    public void startLive(Context context, GSFastConfig config, InitParam param) {
        RTSharedPref.initPref(context);
        // The shared preferences are cleared first, so the 320x240 saved video size written next
        // is the starting value for every session.
        RTSharedPref.getIns().clear();
        RTSharedPref.getIns().putInt("save.video.width", 320);
        RTSharedPref.getIns().putInt("save.video.height", 240);
        PreferUtil.initPref(context);
        if (param != null) {
            // Stored as 1 for a TRAINING service type and 0 for any other type.
            PreferUtil.getIns().putInt("KEY_SERVICE_TYPE", (param.getServiceType() == ServiceType.TRAINING ? 1 : 0));
        }
        extraGSMoreItems = config.getExtraGSMoreItems();
        onPlayerVoteCommitListener = config.getOnPlayerVoteCommitListener();
        // The extra items now live only in this object; the config keeps a null list and release
        // clears this copy.
        config.setExtraGSMoreItems(null);
        gsFastConfig = config;
        Intent intent = new Intent();
        intent.putExtra(GS_INIT_PARAM, param);
        // Needed because the passed context may not be an Activity, and Android requires a new
        // task to start an activity from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A watch config picks LiveActivity for the video-with-doc mode or WatchActivity for
        // portrait mode; a publish config sets no class here.
        if (!config.isPublish()) {
            if (config.getWatchScreenMode() == GSFastConfig.WATCH_SCREEN_MODE_VIDEO_DOC) {
                intent.setClass(context, LiveActivity.class);
            } else if (config.getWatchScreenMode() == GSFastConfig.WATCH_SCREEN_MODE_PORTRAIT) {
                intent.setClass(context, WatchActivity.class);
            }
        }
        context.startActivity(intent);
    }

    public void setRoomHandler(Handler roomHandler) {
        this.roomHandler = roomHandler;
    }

    private GSFastConfig gsFastConfig;

    public GSFastConfig getGsFastConfig() {
        return gsFastConfig;
    }

    public void setGsFastConfig(GSFastConfig gsFastConfig) {
        this.gsFastConfig = gsFastConfig;
    }

    /**
     * Needs gsFastConfig to be set first, by startLive or setGsFastConfig, because initFastConfig
     * reads it at the end. The stored context is later cast to BaseWatchActivity by the invite,
     * mic, reward, red-bag and pay callbacks, so it must be such an activity when those fire.
     */
    public void init(Context context, InitParam param) {
        this.context = context;
        this.initParam = param;
        mPlayer = new MyPlayer();
        chatImpl = new PlayerChatImpl(context);
        // The chat module is wired both ways: the player pushes chat events into it and it sends
        // through the player handle.
        mPlayer.setOnChatListener((PlayerChatImpl) chatImpl);
        ((PlayerChatImpl) chatImpl).setModuleHandle(mPlayer);
        initFastConfig(gsFastConfig);
    }

    private OnPlayListener mPlayerListener;

    public interface OnLotteryListener {
        void onLottery(byte cmd, String lotteryInfo);
    }

    private OnLotteryListener onLotteryListener;

    public void setOnLotteryListener(OnLotteryListener onLotteryListener) {
        this.onLotteryListener = onLotteryListener;
    }

    /**
     * Player subclass whose only change is to record the webcast id into liveId before the room
     * join proceeds.
     */
    private class MyPlayer extends Player {
        @Override
        protected void joinRoom(Context context, LoginResEntity entity) {
            liveId = entity.getWebcastId();
            super.joinRoom(context, entity);
        }
    }


    /**
     * Needs init and a non-null gsFastConfig; the status goes to S_JOIN_BEGIN before join so
     * isReconnecting and other readers see the join in progress. The hard-decode flag picks the
     * color space value given to GenseeConfig.
     */
    public void playerJoin() {
        setLiveStatus(S_JOIN_BEGIN);
        GenseeConfig.viColorSpace = gsFastConfig.isHardDecode() ? 255 : 3;
        mPlayer.join(context.getApplicationContext(), getInitParam(), this);
    }

    /**
     * One listener receives both user join and user leave events from the player.
     */
    public interface OnUserJoinLeaveListener {
        void onUserLeave(UserInfo userInfo);

        void onUserJoin(UserInfo userInfo);
    }

    public interface OnLocalVideoListener {
        void onLocalVideoOpen();

        void onLocalVideoClose();
    }

    public interface OnRollcallListener {
        void onRollcall(int timeOut);
    }

    public interface OnDocListener {
        void onPageSize(int docId, int width, int height);

        void onDocSwitch(int docId, String docSubject);
    }

    public interface OnRoomHandupListener {
        void onRoomHandup(boolean isHandup);
    }

    /**
     * onReceiverAudio fires on each audio level callback and onReceiverVideo on each video data
     * notify, without the level or frame data.
     */
    public interface OnAudioVideoListener {
        void onReceiverAudio();

        void onReceiverVideo();

        void onCaching(boolean isCaching);
    }

    public UserInfo getSelf() {
        return mPlayer.getSelfInfo();
    }

    /**
     * PlayTime records the join time as true only when the result equals 6; the message goes out
     * before logging so the UI gets the result first.
     */
    @Override
    public void onJoin(int result) {
        sendMsg(WHAT_JOIN, result);
        GenseeLog.i(TAG, "OnPlayListener onJoin result:" + result);
        PlayTime.getIns().setJoinTime(result == 6);
        if (mPlayerListener != null) {
            mPlayerListener.onJoin(result);
        }
    }

    @Override
    public void onUserJoin(UserInfo userInfo) {
        if (null != onUserLeaveListener) {
            onUserLeaveListener.onUserJoin(userInfo);
        }
        if (mPlayerListener != null) {
            mPlayerListener.onUserJoin(userInfo);
        }
    }

    @Override
    public void onUserLeave(UserInfo info) {
        if (null != onUserLeaveListener) {
            onUserLeaveListener.onUserLeave(info);
        }
        if (mPlayerListener != null) {
            mPlayerListener.onUserLeave(info);
        }
    }

    @Override
    public void onUserUpdate(UserInfo info) {
        if (mPlayerListener != null) {
            mPlayerListener.onUserUpdate(info);
        }

    }

    @Override
    public void onRosterTotal(int total) {
        if (mPlayerListener != null) {
            mPlayerListener.onRosterTotal(total);
        }
    }

    /**
     * Marks the status so isReconnecting returns true and clears the PlayTime join flag before
     * telling the UI and the host listener.
     */
    @Override
    public void onReconnecting() {
        GenseeLog.i(TAG, "OnPlayListener onReconnecting...");
        setLiveStatus(S_RECONNECTING);
        sendMsg(WHAT_RECONNECT, null);
        PlayTime.getIns().setJoinTime(false);
        if (mPlayerListener != null) {
            mPlayerListener.onReconnecting();
        }
    }

    /**
     * Returns the status to S_IDLE before the UI receives WHAT_LEAVE with the reason.
     */
    @Override
    public void onLeave(int reason) {
        GenseeLog.i(TAG, "OnPlayListener onLeave reason:" + reason);
        setLiveStatus(S_IDLE);
        sendMsg(WHAT_LEAVE, reason);
        if (mPlayerListener != null) {
            mPlayerListener.onLeave(reason);
        }
    }

    @Override
    public void onCaching(boolean isCaching) {
        GenseeLog.i(TAG, "OnPlayListener onCaching isCaching" + isCaching);
        sendMsg(WHAT_CACHING, isCaching);
        if (null != onAudioVideoListener) {
            onAudioVideoListener.onCaching(isCaching);
        }
        if (mPlayerListener != null) {
            mPlayerListener.onCaching(isCaching);
        }
    }

    @Override
    public void onErr(int errCode) {
        GenseeLog.i(TAG, "OnPlayListener join room onErr,errCode:" + errCode);
        sendMsg(WHAT_ERROR, errCode);
        if (mPlayerListener != null) {
            mPlayerListener.onErr(errCode);
        }
    }

    /**
     * Each non-empty list replaces idcList with a new list of name and id pairs; a null or empty
     * list keeps the previous one.
     */
    public void onIdcList(List<PingEntity> idcs) {
        if (null != idcs && idcs.size() > 0) {
            idcList = new ArrayList<>();
            for (PingEntity pingEntity : idcs) {
                IdcWhiteHolder.FastIdc fastIdc = new IdcWhiteHolder.FastIdc();
                fastIdc.name = pingEntity.getDescription();
                fastIdc.id = pingEntity.getIdcId();
                idcList.add(fastIdc);
            }
        }
    }

    @Override
    public void onVideoBegin() {
        GenseeLog.i(TAG, "OnPlayListener onVideoBegin");
        sendMsg(WHAT_VIDEO_START, null);
        if (mPlayerListener != null) {
            mPlayerListener.onVideoBegin();
        }
    }

    @Override
    public void onVideoEnd() {
        GenseeLog.i(TAG, "OnPlayListener onVideoEnd");
        sendMsg(WHAT_VIDEO_END, null);
        if (mPlayerListener != null) {
            mPlayerListener.onVideoEnd();
        }
    }

    /**
     * The ratio is width over height as a float, e.g. 1280x720 gives about 1.78; a zero height
     * yields an infinite or NaN float rather than an exception.
     */
    @Override
    public void onVideoSize(int width, int height, boolean fromEncode) {
        float videoRate = (float) width / (float) height;
        GenseeLog.i(TAG, "OnPlayListener onVideoSize rate:" + videoRate);
        sendMsg(WHAT_SIZE_CHANGE, videoRate);
        if (mPlayerListener != null) {
            mPlayerListener.onVideoSize(width, height, fromEncode);
        }

    }

    @Override
    public void onAudioLevel(int level) {
        if (null != onAudioVideoListener) {
            onAudioVideoListener.onReceiverAudio();
        }
        if (mPlayerListener != null) {
            mPlayerListener.onAudioLevel(level);
        }
    }

    @Override
    public void onVideoDataNotify() {
        if (null != onAudioVideoListener) {
            onAudioVideoListener.onReceiverVideo();
        }
        if (mPlayerListener != null) {
            mPlayerListener.onVideoDataNotify();
        }
    }

    /**
     * The UI receives 1 for publishing started and 2 for stopped.
     */
    @Override
    public void onPublish(boolean isPublish) {
        GenseeLog.i(TAG, "OnPlayListener onPublish isPlaying:" + isPublish);
        sendMsg(WHAT_PUBLISH, (isPublish) ? 1 : 2);
        if (mPlayerListener != null) {
            mPlayerListener.onPublish(isPublish);
        }

    }

    /**
     * The subject is cached before posting so getSubject already returns it when the UI handles
     * WHAT_SUBJECT.
     */
    @Override
    public void onSubject(String subject) {
        GenseeLog.i(TAG, "OnPlayListener onSubject subject:" + subject);
        this.subject = subject;
        sendMsg(WHAT_SUBJECT, subject);
        if (mPlayerListener != null) {
            mPlayerListener.onSubject(subject);
        }

    }

    @Override
    public void onPageSize(int pos, int width, int height) {
        GenseeLog.i(TAG, "OnPlayListener onPageSize");
        if (null != onDocListener) {
            onDocListener.onPageSize(pos, width, height);
        }
        if (mPlayerListener != null) {
            mPlayerListener.onPageSize(pos, width, height);
        }
    }

    @Override
    public void onDocSwitch(int type, String doc) {
        GenseeLog.i(TAG, "OnPlayListener onDocSwitch docType:" + type);
        if (null != onDocListener) {
            onDocListener.onDocSwitch(type, doc);
        }
        if (mPlayerListener != null) {
            mPlayerListener.onDocSwitch(type, doc);
        }
    }

    public void outputLog(String s) {
    }

    /**
     * A null LiveInfo is not posted to the UI but is still relayed to the host listener.
     */
    @Override
    public void onLiveInfo(LiveInfo liveInfo) {
        GenseeLog.i(TAG, "onLiveInfo LiveInfo :" + liveInfo);
        if (null != liveInfo) {
            sendMsg(WHAT_ON_LIVE_INFO, liveInfo);
        }
        if (mPlayerListener != null) {
            mPlayerListener.onLiveInfo(liveInfo);
        }
    }

    @Override
    public void onHongbaoEnable(boolean isEnable) {
        if (mPlayerListener != null) {
            mPlayerListener.onHongbaoEnable(isEnable);
        }

    }

    public boolean isReconnecting() {
        return liveStatus.get() == S_RECONNECTING;
    }

    public void onDoubleTeacherStatusChange(int status) {
    }


    /**
     * Broadcast text goes into the chat as a system message only while a chat module exists and at
     * least one of chat, doc or QA is shown; after release chatImpl is null and the step is
     * skipped.
     */
    @Override
    public void onPublicMsg(BroadCastMsg broadCastMsg) {
        if (null != chatImpl && (isShowChat || isShowDoc || isShowQa)) {
            ((PlayerChatImpl) chatImpl).onSysMsg(broadCastMsg.getContent());
        }

        if (mPlayerListener != null) {
            mPlayerListener.onPublicMsg(broadCastMsg);
        }

    }

    @Override
    public void onLiveText(String language, String text) {
        if (mPlayerListener != null) {
            mPlayerListener.onLiveText(language, text);
        }
    }

    @Override
    public void onRollcall(int timeOut) {
        GenseeLog.i(TAG, "OnPlayListener onRollcall timeOut:" + timeOut);
        if (null != onRollcallListener) {
            onRollcallListener.onRollcall(timeOut);
        }
        if (mPlayerListener != null) {
            mPlayerListener.onRollcall(timeOut);
        }
    }

    /**
     * The command is narrowed to a byte for the lottery listener, so values above 127 wrap, e.g.
     * 200 becomes -56, while the host listener still gets the full int.
     */
    @Override
    public void onLottery(int cmd, String jsonData) {
        GenseeLog.i(TAG, "onLottery() called with: cmd = [" + cmd + "], lotteryInfo = [" + jsonData + "]");
        if (null != onLotteryListener) {
            onLotteryListener.onLottery((byte) cmd, jsonData);
        }
        if (mPlayerListener != null) {
            mPlayerListener.onLottery(cmd, jsonData);
        }
    }

    public void onFileShare(int cmd, String fileName, String fileUrl) {

    }

    public void onFileShareDl(int ret, String fileUrl, String filePath) {

    }

    /**
     * Opening: a type whose bits are already pending is ignored entirely, host listener included;
     * e.g. with 1 pending, a second audio invite returns early, while a video invite makes it 1|2
     * = 3. Type 3 sets both bits but shows no prompt here. Revoking: the UI prompt is withdrawn,
     * close switches the matching device off, and the bits are cleared.
     */
    @Override
    public void onInvite(int type, boolean isInvite) {
        GenseeLog.i(TAG, "OnPlayListener onInvite type:" + type + ",isOpen:" + isInvite);
        if (isInvite) {//打开麦克风或摄像头
            if ((nOpenMicVideoType & type) == type) {
                GenseeLog.w("postInvite two times same type = " + type + " isOpen = " + isInvite);
                return;
            }
            nOpenMicVideoType |= type;
            if (type == INVITE_TYPE_AUDIO) {//音频邀请
                ((BaseWatchActivity) context).onAudioMicInvite(true);
            } else if (type == INVITE_TYPE_VIDEO) {//视频邀请
                ((BaseWatchActivity) context).onVideoCameraInvite(true);
            }
        } else {
            if (type == INVITE_TYPE_AUDIO) {//音频邀请
                ((BaseWatchActivity) context).onAudioMicInvite(false);
            } else if (type == INVITE_TYPE_VIDEO) {//视频邀请
                ((BaseWatchActivity) context).onVideoCameraInvite(false);
            }
            close(type);
            nOpenMicVideoType &= ~type;
        }
        if (mPlayerListener != null) {
            mPlayerListener.onInvite(type, isInvite);
        }
    }

    /**
     * Does nothing before init creates the player.
     */
    public void setVideoClose(boolean isClose) {
        if (null != mPlayer) {
            mPlayer.videoSet(isClose);
        }
    }

    /**
     * Uses the stored context, so it depends on init having run and on release not having cleared
     * it yet.
     */
    public void acceptOpenMic(boolean openMic) {
        mPlayer.openMic(context, openMic, null);
    }

    public void acceptOpenCamera(boolean openCamera) {
        mPlayer.openCamera(context, openCamera, null);
    }

    /**
     * Tests bits rather than equality, so type 3 turns off both the mic and the camera.
     */
    private void close(int type) {
        if ((type & INVITE_TYPE_AUDIO) == INVITE_TYPE_AUDIO) {
            acceptOpenMic(false);
        }
        if ((type & INVITE_TYPE_VIDEO) == INVITE_TYPE_VIDEO) {
            acceptOpenCamera(false);
        }
    }

    /**
     * Open sets AUIDO_MIC_OPENED and switches the UI to the open state; close clears it; a failure
     * changes neither but is still relayed.
     */
    @Override
    public void onMicNotify(int micStatus) {
        GenseeLog.d(TAG, " onMicNotify status = " + micStatus);
        if (micStatus != MIC_NOTIFY_FAILED) {
            if (micStatus == MIC_NOTIFY_OPEN) {
                avFlag |= AUIDO_MIC_OPENED;
                ((BaseWatchActivity) context).audioOpenUI();
            } else {
                avFlag &= ~AUIDO_MIC_OPENED;
                ((BaseWatchActivity) context).audioCloseUI();
            }
        }
        if (mPlayerListener != null) {
            mPlayerListener.onMicNotify(micStatus);
        }

    }

    /**
     * Status 1 sets VIDEO_CAMERA_OPEN and 2 clears it; any other value leaves the flag alone.
     * CAMERA_STATUS is reset to 0 on every notify.
     */
    @Override
    public void onCameraNotify(int status) {
        GenseeLog.d(TAG, "OnPlayListener onCameraNotify notify:" + status);
        if (status == 1) {
            avFlag |= VIDEO_CAMERA_OPEN;
            if (null != onLocalVideoListener) {
                onLocalVideoListener.onLocalVideoOpen();
            }
        } else if (status == 2) {
            avFlag &= ~VIDEO_CAMERA_OPEN;
            if (null != onLocalVideoListener) {
                onLocalVideoListener.onLocalVideoClose();
            }
        }
        PreferUtil.getIns().putInt("CAMERA_STATUS", 0);
        if (mPlayerListener != null) {
            mPlayerListener.onCameraNotify(status);
        }

    }

    /**
     * True only while the last camera notify was an open (status 1) and release has not reset
     * avFlag.
     */
    public boolean isVideoCameraOpen() {
        return (avFlag & VIDEO_CAMERA_OPEN) == VIDEO_CAMERA_OPEN;
    }

    @Override
    public void onScreenStatus(boolean isAs) {
        if (mPlayerListener != null) {
            mPlayerListener.onScreenStatus(isAs);
        }

    }

    @Override
    public void onModuleFocus(int whichModule) {
        if (mPlayerListener != null) {
            mPlayerListener.onModuleFocus(whichModule);
        }

    }

    /**
     * The reward button is shown only when the first flag is true and is never hidden here; the
     * second flag is only logged and relayed.
     */
    @Override
    public void onRewordEnable(boolean isAliPay, boolean isWxPay) {
        GenseeLog.i(TAG, "OnPlayListener onRewordEnable isAliPay:" + isAliPay + ",isWx:" + isWxPay);
        if (isAliPay) {
            ((BaseWatchActivity) context).showRewardBtn(true);
        }
        if (mPlayerListener != null) {
            mPlayerListener.onRewordEnable(isAliPay, isWxPay);
        }

    }

    public void onGetUserInfo(UserInfo[] userInfos) {

    }

    @Override
    public void onThirdVote(final String url) {
        if (mPlayerListener != null) {
            mPlayerListener.onThirdVote(url);
        }
    }

    @Override
    public void onRedBagTip(RewardResult redBagInfo) {
        ((BaseWatchActivity) context).onRedBagTip(redBagInfo);
        if (mPlayerListener != null) {
            mPlayerListener.onRedBagTip(redBagInfo);
        }

    }

    @Override
    public void onGotoPay(PayInfo payInfo) {
        ((BaseWatchActivity) context).onGotoPay(payInfo);
        if (mPlayerListener != null) {
            mPlayerListener.onGotoPay(payInfo);
        }
    }

    public void onAutoSwitchIdcSuccess() {
    }

    /**
     * The question id is generated locally and used both for the server request and for the local
     * QA entry, so the two share one id. The question timestamp is in seconds and the message
     * timestamp in milliseconds, e.g. 12345 ms gives 12.
     */
    public void sendQaMsg(AbstractQaImpl qaHandle, String msg) {
        if (mPlayer != null) {
            String questId = UUID.randomUUID().toString();
            mPlayer.question(questId, msg);
            RtQaMsg rtQaMsg = new RtQaMsg();
            rtQaMsg.setQuestId(questId);
            rtQaMsg.setQuestion(msg);
            UserInfo info = mPlayer.getSelfInfo();
            if (info != null) {
                rtQaMsg.setQuestOwnerId(info.getUserId());
                rtQaMsg.setQuestOwnerName(info.getName());
            }
            long timestamp = Calendar.getInstance().getTimeInMillis();
            rtQaMsg.setQuestTimgstamp(timestamp / 1000);
            rtQaMsg.setTimestamp(timestamp);
            qaHandle.addMsg(rtQaMsg);
        } else {
            GenseeLog.w("mQaHandle is null");
        }
    }

    /**
     * The answer is sent whether accepted or refused, but the mic opens only on accept; the
     * pending audio bit is cleared either way so restoreAudioMicInvite no longer shows the prompt.
     */
    public void micControl(boolean accept) {
        if (null != mPlayer) {
            mPlayer.inviteAck(INVITE_TYPE_AUDIO, accept, null);//1:语音；2:视频
            if (accept) {
                acceptOpenMic(accept);
            }
            nOpenMicVideoType &= ~INVITE_TYPE_AUDIO;
        }
    }

    /**
     * Same as micControl for the camera: acknowledge, open only on accept, then clear the pending
     * video bit.
     */
    public void cameraControl(boolean accept) {
        if (null != mPlayer) {
            mPlayer.inviteAck(INVITE_TYPE_VIDEO, accept, null);//1:语音；2:视频
            if (accept) {
                acceptOpenCamera(accept);
            }
            nOpenMicVideoType &= ~INVITE_TYPE_VIDEO;
        }
    }

    /**
     * Shows the camera prompt again while a video invite is still pending, that is set by onInvite
     * and not yet cleared by cameraControl or a revoke.
     */
    public void restoreVideoCameraInvite() {
        if ((nOpenMicVideoType & INVITE_TYPE_VIDEO) == INVITE_TYPE_VIDEO) {//视频邀请
            ((BaseWatchActivity) context).onVideoCameraInvite(true);
        }
    }

    public void restoreAudioMicInvite() {
        if ((nOpenMicVideoType & INVITE_TYPE_AUDIO) == INVITE_TYPE_AUDIO) {//音频邀请
            ((BaseWatchActivity) context).onAudioMicInvite(true);
        }
    }

    public void voteSubmit(VotePlayerGroup votePlayerGroup) {
        mPlayer.voteSubmit(votePlayerGroup);
    }

    public void roomRollcallAck(boolean isRollCall) {
        if (mPlayer != null) {
            mPlayer.rollCallAck(isRollCall, null);
        }
    }

    /**
     * The local hand-up listener is told at once with the requested value, regardless of what the
     * server later does.
     */
    public void roomHandlUp(boolean isHandsUp) {
        if (mPlayer != null) {
            mPlayer.handUp(isHandsUp, null);
        }
        if (null != onRoomHandupListener) {
            onRoomHandupListener.onRoomHandup(isHandsUp);
        }
    }


    /**
     * Mic and camera are switched off first, while context is still set, because acceptOpenMic and
     * acceptOpenCamera pass it to the player. gsFastConfig becomes null, so a new session needs
     * the config set again before init and playerJoin.
     */
    public void release() {
        if ((avFlag & VIDEO_CAMERA_OPEN) == VIDEO_CAMERA_OPEN || (avFlag & VIDEO_CAMERA_REOPEN) == VIDEO_CAMERA_REOPEN) {
            acceptOpenCamera(false);
        }
        if ((avFlag & AUIDO_MIC_OPENED) == AUIDO_MIC_OPENED || (avFlag & AUIDO_MIC_REOPEN) == AUIDO_MIC_REOPEN) {
            acceptOpenMic(false);
        }
        if (null != extraGSMoreItems) {
            extraGSMoreItems.clear();
        }
        gsFastConfig = null;
        if (mPlayer != null) {
            // Leaves the room before releasing the player, then detaches the doc and local video
            // views so they are not held by it.
            mPlayer.leave();
            mPlayer.release();
            mPlayer.setGSDocViewGx(null);
            mPlayer.setLocalVideoView(null);
        }
        liveStatus.set(S_IDLE);
        avFlag = 0;
        nOpenMicVideoType = 0;
        context = null;
        chatImpl = null;
        PlayTime.getIns().clean();
        // The host listener gets a final onLeave with reason 1 and is then dropped, so later
        // callbacks reach no host code.
        if (mPlayerListener != null) {
            mPlayerListener.onLeave(1);
            mPlayerListener = null;
        }
    }

    /**
     * HD maps to RATE_NORMAL and anything else to RATE_LOW.
     */
    public void switchQuality(boolean isHd) {
        mPlayer.switchRate(isHd ? VideoRate.RATE_NORMAL : VideoRate.RATE_LOW, null);
    }

    /**
     * A null payload sends an empty message; any other object is attached as obj, so callers use
     * null for events that carry no data.
     */
    private void sendMsg(int what, Object object) {
        if (object == null) {
            roomHandler.sendEmptyMessage(what);
        } else {
            roomHandler.sendMessage(roomHandler.obtainMessage(what, object));
        }
    }

    public void setLocalTextureVideoView(LocalTextureVideoView localTextureVideoView) {
        mPlayer.setLocalVideoView(localTextureVideoView);
    }

    public void setOnVoteListener(OnVoteListener onVoteListener) {
        mPlayer.setOnVoteListener(onVoteListener);
    }

    public boolean isShowDoc() {
        return isShowDoc;
    }

    public boolean isShowPIP() {
        return isShowPIP;
    }

    /**
     * Chat text is filtered by the player; requires init to have created it.
     */
    public String onFilter(String s) {
        return mPlayer.textFilter(s);
    }

}
