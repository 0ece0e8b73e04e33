/*
 * Connects an attendee to a live broadcast room and relays the room's events to the app's
 * listeners and views. join() runs a chain of asynchronous steps: RtmpReq login, then the
 * network-config request, then PlayerEnv.init, then the native join. Native events come back
 * through nativeCallback, which forwards them to OnPlayListener and to the chat, QA and vote
 * listeners. It also filters out echoes of this client's own messages and messages from other
 * groups. Automatic node (idc) switching runs on mHandler timers, driven by buffering reports, and
 * falls back to HLS after repeated switches. Views and listeners are expected before join(), with
 * leave() and release() at the end.
 */
package com.gensee.player;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.gensee.chatfilter.SensiviteWordFilter;
import com.gensee.common.GenseeConfig;
import com.gensee.common.PlayerEnv;
import com.gensee.entity.BroadCastMsg;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.ClassGroup;
import com.gensee.entity.InitParam;
import com.gensee.entity.LiveInfo;
import com.gensee.entity.LoginResEntity;
import com.gensee.entity.PayInfo;
import com.gensee.entity.PingEntity;
import com.gensee.entity.Reward;
import com.gensee.entity.RewardResult;
import com.gensee.holder.chat.impl.MsgQueue;
import com.gensee.holder.qa.impl.QaMsgQueue;
import com.gensee.media.AVConfig;
import com.gensee.media.IVideoIndication;
import com.gensee.net.RewardAction;
import com.gensee.net.RtmpReq;
import com.gensee.net.StringRes;
import com.gensee.pdu.GSDocView;
import com.gensee.routine.UserInfo;
import com.gensee.service.IBaseExtension;
import com.gensee.service.IRedEnvelopes;
import com.gensee.taskret.OnTaskRet;
import com.gensee.user.UserManager;
import com.gensee.utils.FileUtil;
import com.gensee.utils.GenseeLog;
import com.gensee.utils.StringUtil;
import com.gensee.videoparam.VideoParam;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.GSVoteView;
import com.gensee.view.IChatView;
import com.gensee.view.ILocalVideoView;
import com.gensee.view.IQaView;
import com.gensee.vote.OnVoteListener;
import com.gensee.vote.VotePlayerGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the chat, QA and vote module interfaces, so each view registered through
 * setGSChatView, setGSQaView or setGSVoteView gets this instance as its module handle and sends
 * requests back through it.
 */
public class Player implements IPlayerChat, IPlayerQA, IPlayerVote {

    protected static final String TAG = "Player";
    /**
     * Native wrapper created once in the constructor; every media, chat, QA, vote and idc request
     * is delegated to it.
     */
    private NativePlayer mPlayer;
    /**
     * Set by join() and cleared by release(); almost every relay checks it for null, so events
     * arriving after release are dropped.
     */
    private OnPlayListener mListener;

    private IChatView mChatView;

    private OnChatListener onChatListener;

    private OnQaListener mQaListener;

    private IQaView mQaView;

    private OnVoteListener voteCallback;

    private UserInfo selfInfo;
    private VideoRate rate = VideoRate.RATE_NORMAL;
    private LoginResEntity loginEntity;

    /**
     * Maps the uuid of each question this client asked to its own id; onQa only checks whether a
     * key is present, to suppress the echo of its own unanswered questions.
     */
    private HashMap<String, Long> mQaMap;

    /**
     * Ids of public chat messages this client sent; OnChatWithPublic swallows the matching echo
     * once and removes the id.
     */
    private Set<String> selfChatMsgs;

    private SensiviteWordFilter mWordFilter;
    private Context mContext;
    private InitParam initParam;
    private RtmpReq req;
    /**
     * Set in joinRoom when the HLS stream is chosen; selectNewIdc reads it to choose between
     * stopping after four switches and falling back to HLS after three.
     */
    private boolean currentPlayModeIsHLS = false;
    /**
     * Node ids taken from the login ping list, with entries that have an empty id skipped; this is
     * the source list for preferredIdcs.
     */
    private List<String> idcs = new ArrayList<>();
    /**
     * Stays null until selectPreferredIdcs runs on the first successful join with automatic
     * preferred networking on; getNextIdcId cycles through it.
     */
    private List<String> preferredIdcs = null;
    private List<String> mOverseasIDCList = new ArrayList<>();//海外的idc列表

    private IRedEnvelopes redEnvelopes;

    private List<IBaseExtension> extensions;

    /**
     * Initialised from the login run status and updated by onDoubleTeacherStatusChange; when it
     * equals 1, chat() sends the webcast id as the subclass.
     */
    private int doubleTeacherStatus;

    /**
     * Mirrors the last onPublish value; the caching and join-timeout runnables return early while
     * it is false.
     */
    private boolean isPublish = false; //直播间是否开始
    /**
     * Last value reported by onCaching; onReconnecting uses it to close an open buffering phase.
     */
    private boolean isCaching = false;
    /**
     * No-arg Handler bound to the looper of the thread that constructs the Player; all switch
     * timers are posted here, and several paths clear every pending task at once.
     */
    Handler mHandler = new Handler();
    /**
     * Both flags start false, are only set to true in onPreferredNetworkConfig, and are not reset
     * between joins.
     */
    private boolean autoPreferredNetwork = false;
    private boolean uploadPreferredNetworkLog = false;
    /**
     * Thresholds parsed from the network config; while it is null, onCaching skips the automatic
     * switching logic.
     */
    private PreferredNetworkConfig preferredNetworkConfig;
    //上一个join状态码
    private int joinType = -1;//1：用户切换idc ；2：自动切换idc；-1：初始态


    /**
     * CACHE_TIME is the maximum number of one-second buffering ticks kept within a 30-second
     * window; TIMEOUT is the number of seconds allowed for continuous buffering or for a switched
     * join to answer. Values come from "waitingNumber" and "waitingTimes".
     */
    public static class PreferredNetworkConfig {
        public int CACHE_TIME = 5;
        public int TIMEOUT = 15;

        PreferredNetworkConfig(int cacheTime, int timeout) {
            CACHE_TIME = cacheTime;
            TIMEOUT = timeout;
        }
    }


    /**
     * The native wrapper exists from construction, so the view setters can be called before
     * join().
     */
    public Player() {
        mPlayer = new NativePlayer();
    }

    /**
     * 设置视频视图
     *
     * @param videoView 视频视图对象
     */
    public void setGSVideoView(IVideoIndication videoView) {
        // Passed straight to the native wrapper, which renders the remote video into it.
        mPlayer.setGSVideoView(videoView);
    }

    /**
     * 设置文档显示视图
     *
     * @param docView 文档视图对象
     */
    public void setGSDocView(GSDocView docView) {
        mPlayer.setGSDocView(docView);
    }


    public void setGSDocViewGx(GSDocViewGx docViewGx) {
        mPlayer.setGSDocViewGx(docViewGx);
    }

    /**
     * 设置GSChatView，用于公聊和私聊
     *
     * @param v
     */
    public void setGSChatView(IChatView v) {
        // A null view is ignored; a non-null view becomes both the chat view released by release()
        // and the chat listener, replacing any listener set earlier.
        if (null != v) {
            v.setModuleHandle(this);
            this.mChatView = v;

            setOnChatListener(v);
        }
    }

    /**
     * 设置GSVoteView，用于投票相应
     *
     * @param v
     */
    public void setGSVoteView(GSVoteView v) {
        // The vote view becomes the vote listener, so an earlier setOnVoteListener is replaced.
        if (null != v) {
            setOnVoteListener(v);
            v.setModuleHandle(this);
        }
    }

    public void setGSQaView(IQaView qaView) {
        // The QA view becomes both the QA view notified on reconnect and the QA listener.
        if (null != qaView) {
            qaView.setModuleHandle(this);
            this.mQaView = qaView;

            setOnQaListener(qaView);
        }
    }

    /**
     * 获取当前连接节点ID
     */
    public String getCurIdc() {
        // Asked from the native side on each call; the switching code compares it against
        // preferredIdcs.
        return mPlayer.getIdcId();
    }

    /**
     * Marks the next join result as a user switch, so onJoin neither counts it as an automatic
     * switch nor retries another node when it fails.
     */
    public boolean setIdcId(String idcId, final OnTaskRet taskRet) {
        joinType = 1;
        trackPreferredLog(Log.INFO, 7, "switch idc by user");
        boolean changeResult = mPlayer.setIdcId(idcId, taskRet);
        return changeResult;
    }

    /**
     * Marks the next join result as an automatic switch, so onJoin records a success time or keeps
     * switching on failure codes 9 and 10.
     */
    private boolean setIdcIdInternal(String idcId, final OnTaskRet taskRet) {
        joinType = 2;
        trackPreferredLog(Log.INFO, 7, "switch idc by auto");
        return mPlayer.setIdcId(idcId, taskRet);
    }

    /**
     * 设置OnQaListener，必须调用。否则将不接受问答直播过程回调
     *
     * @param qaListener
     */
    public void setOnQaListener(OnQaListener qaListener) {
        this.mQaListener = qaListener;
    }

    /**
     * 设置OnChatListener，必须调用。否则将不接受聊天直播过程回调
     *
     * @param onChatListener
     */
    public void setOnChatListener(OnChatListener onChatListener) {
        this.onChatListener = onChatListener;
        // Replays the site's private-chat flag at once if login has already finished; before
        // login, joinRoom delivers it once PlayerEnv is ready.
        notifySitePriChat(onChatListener, loginEntity);
    }


    private void notifySitePriChat(OnChatListener onChatListener, LoginResEntity entity) {
        if (null != onChatListener && null != entity) {
            onChatListener.onStuPriChat(entity.isSiteSutChatEnable());
        }
    }


    /**
     * 以下为模拟方法
     */
    public void testOnCaching() {
        // Simulates a buffering episode through nativeCallback, so listeners and the switching
        // logic react as to a real one; it ends after a random 0 to 3999 ms on a Handler for the
        // calling thread.
        nativeCallback.onCaching(true);
        int i = new Random().nextInt(4000);
        outputLogText("模拟延迟" + i + "豪秒");
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                nativeCallback.onCaching(false);
            }
        }, i);
    }

    /**
     * 设置OnVoteListener，必须调用。否则将不接受投票直播过程回调
     *
     * @param voteListener
     */
    public void setOnVoteListener(OnVoteListener voteListener) {
        voteCallback = voteListener;
    }

    /**
     * 加入实时直播房间
     *
     * @param p 用户信息，由{@link InitParam#InitParam()} InitParam}实例化
     *          业务相关接口的必填字段：域名、站点号、直播课程ID、登录方式、业务类型、
     *          登录帐号的昵称、登录密码或者登录帐号ID
     */
    public void join(Context context, final InitParam p, final OnPlayListener l) {
        // A null context or parameter only logs and returns, without calling any listener.
        if (context == null || p == null) {
            GenseeLog.e(TAG, "join context = " + context + " p = " + p);
            return;
        }
        // The listener must be stored before the login chain starts, because
        // onPreferredNetworkConfig only joins while mListener is non-null.
        mListener = l;
        // Ports go to the native wrapper before any login request is made.
        setServerPort(p.getHttpPort(), p.getWebsocketPort());
        initWithParam(context, p);
    }

    public void outputLogText(String text) {
        // Writes the text to Logcat under this class's tag.
        Log.i(TAG, "outputLog: " + text);
        if (null != mListener) {
        }
    }

    private void initDB(Context context) {
    }

    /**
     * Detaches the previous request's callback first, so a late response from an earlier join
     * cannot drive this one. The chain is initWithGensee, then onResult, then requestNetConfig,
     * then onPreferredNetworkConfig, then joinRoom; an error at any stage reaches onErr.
     */
    protected void initWithParam(final Context context , final InitParam p) {
        if (req != null) {
            req.setCallback(null);
        }
        // A fresh log entry is installed for each join; onResult fills it with webcast and user
        // data and starts uploading.
        final GenseeLog genseeLog = new GenseeLog();
        GenseeLog.setLogEntry(genseeLog);
        req = new RtmpReq(context, new RtmpReq.Callback() {

            // Holds the login result from onResult until onPreferredNetworkConfig hands it to
            // joinRoom.
            private LoginResEntity loginResEntity = null;

            @Override
            public void onResult(LoginResEntity loginResEntity) {
                List<PingEntity> pingEntities = loginResEntity.getPingArray();
                // idcs is replaced only when the ping list is non-empty; otherwise the list from
                // an earlier join stays.
                if (pingEntities != null && pingEntities.size() > 0) {
                    idcs = new ArrayList<>(1);

                    for (PingEntity pe : pingEntities) {
                        if (pe != null && !StringUtil.isEmpty(pe.getIdcId())) {
                            idcs.add(pe.getIdcId());
                        }
                    }
                }

                OnPlayListener l = mListener;
                if (l != null) {
                    l.onIdcList(pingEntities);

                    // Rewards need a payment notify URL; for example, URL present, Alipay true and
                    // WeChat false gives (true, false), and a missing URL gives (false, false).
                    boolean noPayNotifyUrl = StringUtil.isEmpty(loginResEntity.getPayNotifyUrl());

                    l.onRewordEnable(!noPayNotifyUrl && loginResEntity.isAliPaySupport(), !noPayNotifyUrl && loginResEntity.isWxPaySupport());
                    l.onLiveInfo(loginResEntity);
                    // Red packets count as enabled when the login result carries a red-packet API.
                    l.onHongbaoEnable(!StringUtil.isEmpty(loginResEntity.getRedPacketApi()));
                }

                this.loginResEntity = loginResEntity;

                genseeLog.setWebcastAndUserInfo(loginResEntity.getWebcastId(), loginResEntity.getUserId() + "", loginResEntity.getNickName());
                genseeLog.startUploadTrackLog();

                // The second stage; the room is joined only when its result comes back.
                req.requestNetConfig();
            }

            @Override
            public void onPreferredNetworkConfig(String result) {
                // With an empty result the flags and thresholds keep their previous values, and
                // the join still goes ahead below.
                if (!StringUtil.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // 解析是否是优选网络模式，去掉端口后与域名比对
                        if (jsonObject.has("netSelection")) {
                            JSONArray netSelection = jsonObject.getJSONArray("netSelection");
                            // Each entry is "host[:port][:mode]", and only entries whose host
                            // matches the configured domain (port removed, case ignored) count.
                            // "host" gives preferred, "host:80:Log" gives log upload only,
                            // "host:80:Log&&Preferred" gives both, and "host:80" falls to the last
                            // branch, which gives preferred.
                            for (int i = 0; i < netSelection.length(); i++) {
                                String param = netSelection.getString(i);
                                // 格式：域名:端口:Preferred
                                String[] splitArr = param.split(":");
                                if (splitArr[0].equalsIgnoreCase(p.getDomain().split(":")[0])) {
                                    if (splitArr.length == 1 || splitArr[splitArr.length - 1].equalsIgnoreCase("Preferred")) {
                                        autoPreferredNetwork = true;
                                    } else if (splitArr[splitArr.length - 1].equalsIgnoreCase("Log")) {
                                        uploadPreferredNetworkLog = true;
                                    } else if (splitArr[splitArr.length - 1].equalsIgnoreCase("Log&&Preferred")) {
                                        autoPreferredNetwork = true;
                                        uploadPreferredNetworkLog = true;
                                    } else {
                                        autoPreferredNetwork = true;
                                    }
                                }
                            }
                        }
                        // getInt throws when either key is missing; the catch then leaves
                        // preferredNetworkConfig at its previous value (initially null) and the
                        // overseas list unreset.
                        preferredNetworkConfig = new PreferredNetworkConfig(jsonObject.getInt("waitingNumber"), jsonObject.getInt("waitingTimes"));
                        // The list is rebuilt on each config so repeated joins don't accumulate
                        // entries.
                        mOverseasIDCList = new ArrayList<>();
                        if (jsonObject.has("overseasIDCList")) {
                            JSONArray overseasIDCList = jsonObject.getJSONArray("overseasIDCList");
                            for (int i = 0; i < overseasIDCList.length(); i++) {
                                mOverseasIDCList.add(overseasIDCList.getString(i));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        GenseeLog.e(e);
                    }
                }
                GenseeLog.trackLog(Log.INFO, 1, TAG, "是否是优选网络模式：" + autoPreferredNetwork);
                GenseeLog.trackLog(Log.INFO, 1, TAG, "是否上传优选网络日志：" + uploadPreferredNetworkLog);
                outputLogText("是否是优选网络模式：" + autoPreferredNetwork);
                outputLogText("是否上传优选网络日志：" + uploadPreferredNetworkLog);

                // After release() mListener is null, so a config response that arrives late does
                // not join a room; initParam is kept for onGetLog.
                if (null != mListener) {
                    joinRoom(context, loginResEntity);
                    initParam = p;
                }
            }

            @Override
            public void onErr(int errCode) {
                if (null != mListener) {
                    mListener.onErr(errCode);
                }
            }
        });
        // Marks the request as attendee-only before sending the login.
        req.setbAttendeeOnly(true);
        req.initWithGensee(p);
    }

    /**
     * 是否打印日志
     *
     * @param level
     * @param code
     * @param msg
     */
    private void trackPreferredLog(int level, int code, String msg) {
        if (uploadPreferredNetworkLog) {
            GenseeLog.trackLog(level, code, TAG, msg);
        } else {
            GenseeLog.i(TAG, msg);
        }
        outputLogText(msg);
    }

    /**
     * 离开，也就是停止直播
     */
    public void leave() {
        // Clears the log entry and detaches the login callback so pending responses cannot start
        // joinRoom again; the native leave result is ignored, and pending timers are cleared later
        // by onLeave.
        trackPreferredLog(Log.INFO, 2, "leave");
        GenseeLog.clearLogEntry();
        if (req != null) {
            req.setCallback(null);
        }
        mPlayer.leave(new OnTaskRet() {

            @Override
            public void onTaskRet(boolean ret, int id, String desc) {
            }
        });
    }

    /**
     * 释放资源
     */
    public void release() {
        // Drops the listener and every pending handler task first, so no switch or relay runs
        // during teardown. It then releases the chat and QA views, resets the rate so the next
        // switchRate compares against normal, and releases the native wrapper.
        GenseeLog.i(TAG, "release");
        GenseeLog.clearLogEntry();
        UserManager.getIns().clear();
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
        if (null != mChatView) {
            mChatView.release();
            mChatView = null;
        }
        if (null != mQaView) {
            mQaView.release();
            mQaView = null;
        }

        mQaListener = null;
        onChatListener = null;
        voteCallback = null;
        rate = VideoRate.RATE_NORMAL;
        if (null != mQaMap) {
            mQaMap.clear();
        }
        if (null != selfChatMsgs) {
            selfChatMsgs.clear();
        }
        mPlayer.release(null);
        if (mWordFilter != null) {
            mWordFilter.release();
        }
        doubleTeacherStatus = 0;
        if (null != extensions) {
            extensions.clear();
        }
        mContext = null;
    }

    /**
     * Falls back to 0 with a warning when the string is not a number or is null; for example "abc"
     * gives 0.
     */
    private int getIntValue(String strValue) {
        try {

            return Integer.valueOf(strValue);
        } catch (Exception e) {
            GenseeLog.w(e.toString());
        }
        return 0;
    }

    /**
     * 登入房间
     */
    protected void joinRoom(Context context , final LoginResEntity lEntity) {
        if (lEntity == null) {
            onJoinRet(-2);
            GenseeLog.w("joinRoom the info is null");
            return;
        }
        // Keeps only the application context; it is later used for the cache directory and for
        // diagnostic reports.
        final Context appCtx = context.getApplicationContext();

        loginEntity = lEntity;

        mContext = appCtx;

        // The run status decides whether chat() sends a subclass until the native side reports a
        // change.
        doubleTeacherStatus = lEntity.getRunStatus();

        final int serviceType = getIntValue(lEntity.getServicetype());

        // The sample rate from AVConfig is passed to the environment setup together with the
        // numeric service type.
        int sampleSize = AVConfig.getSampleRate(context);

        if (redEnvelopes != null) {
            redEnvelopes.init(lEntity);
        }
        if (null != extensions && extensions.size() > 0) {
            for (IBaseExtension extension : extensions) {
                extension.init(lEntity);
            }
        }
        PlayerEnv.init(false, serviceType, sampleSize, context, new OnTaskRet() {

            @Override
            public void onTaskRet(boolean ret, int id, String desc) {
                if (ret) {

                    if (null != mListener) {
                        mListener.onSubject(lEntity.getWebcastSubject());
                    }

                    notifySitePriChat(onChatListener, lEntity);

                    joinRoom(lEntity);

                } else {
                    onJoinRet(8);
                }

                // The sensitive-word list is loaded whether or not environment setup succeeded.
                String word = lEntity.getSensitiveWordUrl();
                if (!StringUtil.isEmpty(word)) {
                    // One filter instance is created on first need and reused across joins, with
                    // init called again for each URL.
                    if (null == mWordFilter) {
                        mWordFilter = new SensiviteWordFilter();
                    }

                    mWordFilter.init(word);
                }

            }
        });
    }

    /**
     * 获取自身用户信息
     */
    @Override
    public UserInfo getSelfInfo() {
        return selfInfo;
    }

    @Override
    public void voteSubmit(VotePlayerGroup voteGroup) {
        // Nothing is sent and no callback fires before joinRoom has created selfInfo.
        if (null == voteGroup || null == selfInfo) {
            return;
        }
        // A forced vote needs every question answered (code 1 otherwise); an optional vote needs
        // at least one answer (code 2 otherwise). For example, a forced group with 2 of 3 answered
        // reports 1 through onVoteSubmitRet and sends nothing.
        int ret = 0;
        // code = 1 强制全部作答但未答完
        // code = 2 未作答
        if (voteGroup.isM_bForce()) {
            if (!voteGroup.haveAllAnswer()) {
                ret = 1;
            }
        } else {
            if (!voteGroup.haveAnswer()) {
                ret = 2;
            }
        }
        if (0 != ret) {
            if (null != voteCallback) {
                voteCallback.onVoteSubmitRet(ret);
            }
            return;
        }

        if (null != mPlayer) {
            // Site and conference ids are stamped onto the group from the login result before it
            // is sent, with no result callback.
            if (null != loginEntity) {
                voteGroup.setSiteId(String.valueOf(loginEntity.getSiteId()));
                voteGroup.setConfId(loginEntity.getWebcastId());
            }
            mPlayer.voteSubmit(voteGroup, selfInfo.getUserId(), selfInfo.getName(), null);
        }
    }

    private HashMap<String, Long> getQaCache() {
        // Created lazily, so onQa and onDoubleTeacherStatusChange can use it before any question
        // is asked.
        if (mQaMap == null) {
            mQaMap = new HashMap<>(1);
        }
        return mQaMap;
    }

    private Set<String> getSelfChatMsgs() {
        // Created lazily on the first public send or the first public echo.
        if (selfChatMsgs == null) {
            selfChatMsgs = new HashSet<>();
        }
        return selfChatMsgs;
    }

    /**
     * 发起提问，uuid和question都不能为空
     *
     * @param uuid     每次提问的唯一ID
     * @param question 问题内容(不大于512)
     * @return 运行结果. true 提交请求成功 false 提交请求失败
     */
    @Override
    public boolean question(String uuid, String question) {
        // Rejects an empty uuid or question, text longer than 512 characters, or a call before
        // join; for example, a 513-character question returns false without sending.
        if (StringUtil.isEmpty(uuid) || StringUtil.isEmpty(question) || question.length() > 512 || selfInfo == null) {
            GenseeLog.w(TAG, "uuid = " + uuid + " question = " + question);
            return false;
        }

        HashMap<String, Long> cache = getQaCache();

        // The uuid is recorded before the native call so the echo in onQa is recognised; the entry
        // stays even if the send fails.
        cache.put(uuid, selfInfo.getId());

        return mPlayer.question(uuid, question, null);
    }

    @Override
    public boolean sameQuestion(String uuid, OnTaskRet taskRet) {
        GenseeLog.d(TAG, "sameQuestion uuid = " + uuid);
        // Only an empty uuid is rejected; a repeated question is not added to the QA cache.
        if (StringUtil.isEmpty(uuid)) {
            return false;
        }
        return mPlayer.sameQuestion(uuid, taskRet);
    }


    /**
     * Group code is attached only when the login's group info is valid, and the subclass only in
     * double-teacher state 1; receiverId 0 means public chat.
     */
    private boolean chat(String content, String richtext, int receiverId, String msgId, OnTaskRet onTaskRet) {
        String toGroup = "";
        String subclass = "";
        LoginResEntity entity = loginEntity;
        if (entity != null && entity.isGroupInfoValid()) {
            toGroup = entity.getGroupCode();
        }
        if (1 == doubleTeacherStatus) {
            subclass = entity.getWebcastId();
        }
        boolean bRet = mPlayer.chat(content, richtext, receiverId, msgId, subclass, toGroup, onTaskRet);
        return bRet;
    }

    /**
     * 对人聊天
     *
     * @param msg     聊天消息内容
     * @param taskRet 结果回调
     */
    @Override
    public boolean chatToPersion(ChatMsg msg, OnTaskRet taskRet) {
        // Messages that fail isPlayerPriValid are rejected; private messages are not recorded for
        // echo suppression, and their echoes reach the listener.
        if (null == msg || !msg.isPlayerPriValid()) {
            GenseeLog.w(TAG, "chatToPersion msg is not valid msg " + msg);
            return false;
        }
        int receiverChatId = msg.getChatId();
        String content = msg.getContent();
        String richtext = msg.getSendRichText();
        String msgId = msg.getId();
        return chat(content, richtext, receiverChatId, msgId, taskRet);
    }

    /**
     * 公开聊天
     *
     * @param msg     聊天消息内容
     * @param taskRet 结果回调
     */
    @Override
    public boolean chatToPublic(ChatMsg msg, OnTaskRet taskRet) {
        if (null == msg || !msg.isPubValid()) {
            GenseeLog.w(TAG, "chatToPublic msg is not valid msg " + msg);
            return false;
        }

        String content = msg.getContent();
        String richtext = msg.getSendRichText();
        String msgId = msg.getId();
        // The id is recorded before sending so the room's echo of this message is swallowed in
        // OnChatWithPublic; it is recorded even if the send then fails.
        getSelfChatMsgs().add(msgId);

        return chat(content, richtext, 0, msgId, taskRet);
    }

    /**
     * 音频关闭与打开
     *
     * @param isClose true 关闭 false 打开
     */
    public void audioSet(boolean isClose) {
        // Forwards the choice to the native wrapper without a result callback.
        mPlayer.closeAudio(isClose, null);
    }

    /**
     * 视频关闭与打开
     *
     * @param isClose true 关闭 false 打开
     */
    public void videoSet(boolean isClose) {
        mPlayer.closeVideo(isClose, null);
    }


    public void setLocalVideoView(ILocalVideoView localVideoView) {
        mPlayer.setLocalVideoView(localVideoView);
    }

    public boolean openCamera(Context context, boolean isOn, OnTaskRet taskRet) {
        return mPlayer.openCamera(context, isOn, taskRet);
    }

    public boolean openMic(Context context, boolean isOn, OnTaskRet taskRet) {
        return mPlayer.openMic(context, isOn, taskRet);
    }

    /**
     * 邀请回复
     *
     * @param type    邀请类型
     * @param isOk    是否接受
     * @param taskRet 结果回调
     */
    public boolean inviteAck(int type, boolean isOk, OnTaskRet taskRet) {
        // The invite type is passed through unchanged together with the user's answer.
        return mPlayer.handleInvite(type, isOk, taskRet);
    }

    /**
     * 点名
     *
     * @param isOk    每个人默认都点名，是否选择经过点名的选项
     * @param taskRet 结果回调
     */
    public boolean rollCallAck(boolean isOk, OnTaskRet taskRet) {
        return mPlayer.handleRollCall(isOk, taskRet);
    }

    /**
     * 举手/取消举手
     *
     * @param isHand  是否举手
     * @param taskRet 结果回调
     */
    public boolean handUp(boolean isHand, OnTaskRet taskRet) {
        return mPlayer.handUp(isHand, taskRet);
    }

    /**
     * 分享下载
     *
     * @param fileUrl 要下载的文件路径
     */
    public boolean downloadShareFile(String fileUrl, String path, OnTaskRet taskRet) {
        return mPlayer.dlFileShare(fileUrl, path, taskRet);
    }

    /**
     * 调整视频清晰度
     *
     * @param rate 视频质量
     */
    public boolean switchRate(VideoRate rate, OnTaskRet taskRet) {
        GenseeLog.d(TAG, "switchRate rate = " + rate.getValue());
        // Requesting the current rate returns false with nothing sent. The new rate is stored
        // before the native call, and it is also the rate joinRoom passes on the next join.
        if (rate == this.rate) {
            GenseeLog.w(TAG, "switchRate rate = old = " + rate.getValue());
            return false;
        }
        this.rate = rate;
        return mPlayer.switchRate(rate.getValue(), taskRet);
    }

    public int onVideoData(byte[] data, VideoParam videoParam) {
        // Forwards locally captured frames to the native sender and returns its result unchanged.
        return mPlayer.sendVideo(data, videoParam);
    }

    // 双师直播（场景3、4）或有分组的直播间
    private boolean isDoubleTeacherOrGroup() {
        // Requires a login result. For example, scene 3 or 4 gives true, and scene 1 with two
        // class groups also gives true; this disables HLS in joinRoom and switches the HLS
        // fallback to a stop after four switches.
        int scene = loginEntity.getScene();
        List<ClassGroup> groups = loginEntity.getClassGroups();
        return scene == 4 || scene == 3 || groups != null && groups.size() > 0;
    }

    /**
     * Handed to the native join; every room event arrives here. It also holds the automatic
     * switching state: buffering ticks, switch times and the timer runnables.
     */
    private NativePlayer.OnNativeListener nativeCallback = new NativePlayer.OnNativeListener() {
        @Override
        public void onUserUpdate(UserInfo info) {
            // The shared user manager is updated before listeners run, so they see the updated
            // roster.
            UserManager.getIns().userUpdate(info, 0);

            if (null != mListener) {
                mListener.onUserUpdate(info);
            }


            if (null != mChatView) {
                mChatView.updateChatTarget(info, false);
            }
        }

        @Override
        public void onUserLeave(UserInfo info) {
            // The chat view is told the user left so it can drop them as a chat target.
            UserManager.getIns().userLeave(info.getUserId());

            if (null != mChatView) {
                mChatView.updateChatTarget(info, true);
            }

            if (null != mListener) {
                mListener.onUserLeave(info);
            }
        }

        @Override
        public void onUserJoin(UserInfo info) {
            // Relies on selfInfo having been created in joinRoom before any user joins, and passes
            // the own id along.
            UserManager.getIns().userJoin(info, selfInfo.getUserId());
            if (null != mListener) {
                mListener.onUserJoin(info);
            }
        }

        @Override
        public void onRosterTotal(int total) {
            if (null != mListener) {
                mListener.onRosterTotal(total);
            }
        }

        @Override
        public void onReconnecting() {
            // A reconnect is relayed to the play listener, the chat listener and the QA view.
            trackPreferredLog(Log.WARN, 6, "onReconnecting");
            if (null != mListener) {
                mListener.onReconnecting();
            }

            if (null != onChatListener) {
                onChatListener.onReconnection();
            }

            if (null != mQaView) {
                mQaView.onReconnection();
            }

            // An open buffering phase is closed through onCaching(false), which cancels its timers
            // and tells the listener that buffering ended.
            if (isCaching) {
                onCaching(false);
            }
        }


        @Override
        public void onLeave(int reason) {
            // Every pending handler task is removed, so no switch or timeout fires after leaving.
            GenseeLog.trackLog(Log.INFO, 2, TAG, "onLeave reason = " + reason);
            GenseeLog.clearLogEntry();
            if (null != mListener) {
                mListener.onLeave(reason);
            }
            mHandler.removeCallbacksAndMessages(null);
            GenseeLog.d(TAG, "removeCallbacksAndMessages onLeave");
        }

        /**
         * 筛选当前IDC列表 当前节点不是海外节点时去掉海外节点
         */
        private void selectPreferredIdcs() {
            // When the current node is overseas, the full list is used as-is; otherwise overseas
            // nodes are removed from a copy. For example, idcs [a,b,c], overseas [c] and current a
            // give [a,b].
            if (mOverseasIDCList.contains(getCurIdc())) {
                preferredIdcs = idcs;
            } else {
                preferredIdcs = new ArrayList<>(idcs);
                preferredIdcs.removeAll(mOverseasIDCList);
            }

            trackPreferredLog(Log.INFO, 1, "onJoin preferredIdcs: " + preferredIdcs.toString());
        }

        @Override
        public void onJoin(int result) {
            GenseeLog.trackLog(Log.INFO, 2, TAG, "onJoin result = " + result);
            GenseeLog.trackLog(Log.INFO, 1, TAG, "currentIdc  = " + getCurIdc());
            outputLogText("onJoin result = " + result);
            outputLogText("currentIdc  = " + getCurIdc());
            //加入直播间成功
            if (result == 6) {
                // The preferred list is built only on the first join (joinType -1), so later
                // switches cycle through the same list.
                if (autoPreferredNetwork && joinType == -1) {
                    selectPreferredIdcs();
                }
                //自动切换直播间成功
                if (joinType == 2) {
                    // Each successful automatic switch adds a timestamp that selectNewIdc counts
                    // within its five-minute window.
                    changeIdcTime.add(System.currentTimeMillis());//计算切换节点次数
                    trackPreferredLog(Log.INFO, 7, "autoPreferredNetwork success!!! use " + ((System.currentTimeMillis() - selectNewIdcTime) / 1000) + "second");
                    if (null != mListener) {
                        mListener.onAutoSwitchIdcSuccess();
                    }
                }
                // A successful join clears the buffering tick count.
                cacheTime.clear();
            }
            // Removes the join timeout and every other pending task, whatever the result.
            mHandler.removeCallbacksAndMessages(null);
            //如果是网络异常、节点无法连接
            if (9 == result || 10 == result) {
                GenseeLog.trackLog(Log.ERROR, 2, TAG, "onJoin: 节点无法连接");
                outputLogText("onJoin: 节点无法连接");
                // Only a failed automatic switch moves on to another node; when that succeeds, the
                // result is not reported and joinType stays 2 for the next attempt.
                if (autoPreferredNetwork && joinType == 2) {
                    trackPreferredLog(Log.INFO, 1, "Start preferred network");
                    if (selectNewIdc()) {
                        //优选网络，切换房间不进行回调
                        return;
                    } else {
                        trackPreferredLog(Log.WARN, 1, "AutoPreferredNetwork failed, tried too many times.");
                    }
                } else {
                    GenseeLog.i(TAG, "onJoinRet，autoPreferredNetwork " + autoPreferredNetwork + " joinType:" + joinType);
                }
            }
            onJoinRet(result);
            joinType = -1;
        }


        // Posted TIMEOUT seconds after an automatic switch; because onJoin clears all handler
        // tasks, it only runs when no join result arrived in time, and only while the room is
        // live.
        private Runnable joinTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                trackPreferredLog(Log.INFO, 2, "joinTimeoutRunnable");
                if (!isPublish) {
                    return;
                }
                trackPreferredLog(Log.INFO, 2, "selectNewIdc, but join timeout，select next idc");
                selectNewIdc();
            }
        };

        // Start time of the latest switch, used to log how many seconds the switch took.
        private long selectNewIdcTime = 0;

        // Drops switch times older than five minutes from the head of the queue, which is
        // oldest-first. In HLS or group rooms, four recent switches stop switching. Otherwise
        // three trigger an HLS rejoin, which is checked before the autoPreferredNetwork flag.
        // Failing both, it moves to the next node and arms the join timeout.
        private boolean selectNewIdc() {
            mHandler.removeCallbacksAndMessages(null);
            long currTime = System.currentTimeMillis();
            //删除5分钟之前的切换记录
            while (changeIdcTime.size() != 0) {
                if (changeIdcTime.peek() < currTime - 5 * 60 * 1000) {
                    GenseeLog.i("remove changeIdcTime:" + changeIdcTime.poll());
                } else {
                    break;
                }
            }
            //已是HLS模式，或双师/分组直播间
            if (currentPlayModeIsHLS || isDoubleTeacherOrGroup()) {
                //5分钟内切换节点次数
                if (changeIdcTime.size() >= 4) {
                    trackPreferredLog(Log.INFO, 7, "5分钟内切换了4次节点，不再切换。");
                    joinType = -1;
                    return false;
                }
            } else {
                // For example, an RTMP room with successful switches at minutes 0, 1 and 2 that
                // buffers again at minute 3 has three entries, so it leaves and rejoins with HLS.
                if (changeIdcTime.size() >= 3) {
                    trackPreferredLog(Log.INFO, 7, "5分钟内成功切换了3次，切换至hls。");
                    joinType = 2;
                    switchToHlsMode();
                    return true;
                }
            }
            if (!autoPreferredNetwork) {
                trackPreferredLog(Log.INFO, 6, "autoPreferredNetwork is close.return");
                return false;
            }
            trackPreferredLog(Log.INFO, 7, "自动切换节点");

            String newIdc = getNextIdcId();
            if (!StringUtil.isEmpty(newIdc)) {
                trackPreferredLog(Log.INFO, 7, "selectNewIdc " + newIdc + ", old idc is " + getCurIdc());
                selectNewIdcTime = System.currentTimeMillis();
                // Passes through setIdcIdInternal so the resulting onJoin is handled as an
                // automatic switch.
                setIdcIdInternal(newIdc, null);
                mHandler.postDelayed(joinTimeoutRunnable, 1000 * preferredNetworkConfig.TIMEOUT);
                GenseeLog.d(TAG, "postDelayed joinTimeoutRunnable " + 1000 * preferredNetworkConfig.TIMEOUT);
                return true;
            }
            return false;
        }

        /**
         * 离开房间后以HLS模式重新加入
         */
        private void switchToHlsMode() {
            // The rejoin runs inside the leave callback so the native leave finishes first;
            // joinType is already 2, so the HLS join's result counts as an automatic switch.
            mPlayer.leave(new OnTaskRet() {

                @Override
                public void onTaskRet(boolean ret, int id, String desc) {
                    selectNewIdcTime = System.currentTimeMillis();
                    joinRoomWithHls(loginEntity);
                }
            });
        }

        // Returns "auto" when the current node is not in the preferred list. Otherwise it takes
        // the next entry after the current one, wrapping to the start: with [a,b,c], current c
        // gives a and current b gives c. A single-entry list gives "", which makes selectNewIdc
        // return false.
        private String getNextIdcId() {
            List<String> idcs = preferredIdcs;
            String curIdc = getCurIdc();
            String newIdc = "";
            if (!preferredIdcs.contains(curIdc)) {
                newIdc = "auto";
            } else {
                if (idcs != null && idcs.size() > 1) {
                    int newIndex = idcs.indexOf(curIdc) + 1;
                    // 到末尾时从头开始选idc
                    if (newIndex == idcs.size()) {
                        newIndex = 0;
                    }
                    // 从newIndex往后找到第一个有效的idc
                    for (int i = newIndex; i < idcs.size(); i++) {
                        if (!StringUtil.isEmpty(idcs.get(i))) {
                            newIdc = idcs.get(i);
                            break;
                        }
                    }
                }
            }
            return newIdc;
        }

        @Override
        public void onErr(int errCode) {
            // Errors are written to the tracked log and relayed with their code unchanged.
            GenseeLog.trackLog(Log.ERROR, 1, TAG, "onErr errCode = " + errCode);
            if (null != mListener) {
                mListener.onErr(errCode);
            }
        }

        @Override
        public void onCaching(boolean isCaching) {
            // The flag is stored first so onReconnecting can see an open buffering phase.
            Player.this.isCaching = isCaching;
            trackPreferredLog(Log.INFO, 6, "onCaching isCaching = " + isCaching);
            if (null != mListener) {
                mListener.onCaching(isCaching);
            }
            // Switching logic runs only while the room is live and after the network config was
            // parsed.
            if (isPublish && null != preferredNetworkConfig) {
                preferredNetwork(isCaching);
            }
        }

        // Fires TIMEOUT seconds after buffering starts unless buffering ends first; it switches
        // node and clears the tick count.
        Runnable cacheTimeOutRunnable = new Runnable() {

            @Override
            public void run() {
                trackPreferredLog(Log.INFO, 6, "cacheTimeOutRunnable");
                if (!isPublish) {
                    return;
                }
                trackPreferredLog(Log.INFO, 6, "缓冲时间超过" + preferredNetworkConfig.TIMEOUT + "秒，切换节点");
                selectNewIdc();
                cacheTime.clear();
            }
        };

        // Adds a tick every second while buffering and schedules its removal 30 seconds later.
        // With CACHE_TIME 5, ticks at seconds 0 to 5 reach six, which exceeds 5 and switches node;
        // otherwise it re-posts itself one second later.
        private Runnable cacheCountRunnable = new Runnable() {

            @Override
            public void run() {
                cacheTime.add("1");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cacheTime.poll();
                    }
                }, 1000 * 30);
                trackPreferredLog(Log.INFO, 6, "开始缓冲，增加1次,时间范围内已有" + cacheTime.size() + "次缓冲");
                if (cacheTime.size() > preferredNetworkConfig.CACHE_TIME) {
                    trackPreferredLog(Log.INFO, 6, "超过" + preferredNetworkConfig.CACHE_TIME + "次，达到切换条件");
                    cacheTime.clear();
                    GenseeLog.d(TAG, "removeCallbacksAndMessages isCaching true");
                    selectNewIdc();
                } else {
                    mHandler.postDelayed(cacheCountRunnable, 1000);
                }
            }
        };

        // Buffering start posts the tick counter at once plus the overall timeout; buffering end
        // cancels both. The 30-second tick removals stay scheduled, so short episodes close
        // together still add up.
        private void preferredNetwork(boolean isCaching) {
            if (isCaching) {
                mHandler.post(cacheCountRunnable);
                GenseeLog.d(TAG, "postDelayed cacheTimeOutRunnable use " + 1000 * preferredNetworkConfig.TIMEOUT);
                mHandler.postDelayed(cacheTimeOutRunnable, 1000 * preferredNetworkConfig.TIMEOUT);
            } else {
                mHandler.removeCallbacks(cacheTimeOutRunnable);
                mHandler.removeCallbacks(cacheCountRunnable);
                GenseeLog.d(TAG, "removeCallbacks isCaching false");
            }
        }
        //计算在指定时间内缓冲的次数
        private Queue<String> cacheTime = new ArrayDeque<>();
        //记录自动切换节点成功的时间
        private Queue<Long> changeIdcTime = new ArrayDeque<>();


        @Override
        public void onQa(String questionId, String question, String questionOwner, String answerId, String answer,
                         String answerOwner, int time, int answerTime, long qaOwnerId, boolean isCancel) {

            // Nothing is relayed without a QA listener.
            if (null != mQaListener) {

                if (!StringUtil.isEmpty(questionId)) {

                    HashMap<String, Long> cache = getQaCache();

                    // This client's own question, not cancelled and still without an answer, is
                    // dropped; for example an echo with answerTime 0 and an empty answer is
                    // skipped, while a later update with an answer for the same id is delivered.
                    if (!isCancel && answerTime <= 0 && StringUtil.isEmpty(answer) && cache.containsKey(questionId)) {
                        // 自己提交的未回答问题，不再回调
                        return;
                    }
                }
                mQaListener.onQa(questionId, question, questionOwner, answerId, answer, answerOwner, time, answerTime,
                        qaOwnerId, isCancel);
            }
        }

        @Override
        public void OnChatWithPersion(ChatMsg msg) {
            // Private messages are relayed without echo filtering.
            if (null != onChatListener) {
                onChatListener.onChatWithPerson(msg);
            }
        }

        @Override
        public void OnChatWithPublic(ChatMsg msg) {
            String msgId = msg.getId();
            // The first echo of each own public message is dropped and its id removed, so a later
            // message with the same id is delivered.
            if (null != msgId) {
                Set<String> selfChatMsgs = getSelfChatMsgs();
                if (selfChatMsgs.contains(msgId)) {
                    selfChatMsgs.remove(msgId);
                    return;
                }
            }
            if (null != onChatListener) {
                onChatListener.onChatWithPublic(msg);
            }
        }

        @Override
        public void onMute(boolean isMute) {
            // Mute state goes to both the chat listener and the QA listener.
            if (null != onChatListener) {
                onChatListener.onMute(isMute);
            }

            if (null != mQaListener) {
                mQaListener.onQaMute(isMute);
            }
        }

        @Override
        public void onVotePublish(VotePlayerGroup voteGroup) {
            GenseeLog.d(TAG, "onVotePublish voteGroup=" + voteGroup);
            if (null != voteCallback) {
                voteCallback.onVotePublish(voteGroup);
            }
        }

        @Override
        public void onVotePublishResult(VotePlayerGroup voteGroup) {
            GenseeLog.d(TAG, "onVotePublishResult voteGroup=" + voteGroup);
            if (null != voteCallback) {
                voteCallback.onVotePublishResult(voteGroup);
            }
        }

        @Override
        public void onDocSwitch(int type, String doc) {
            if (null != mListener) {
                mListener.onDocSwitch(type, doc);
            }
        }

        @Override
        public void onVideoBegin() {
            if (null != mListener) {
                mListener.onVideoBegin();
            }
        }

        @Override
        public void onVideoEnd() {
            if (null != mListener) {
                mListener.onVideoEnd();
            }
        }

        @Override
        public void onVideoSize(int width, int height, boolean bMulti) {
            if (null != mListener) {
                mListener.onVideoSize(width, height, bMulti);
            }
        }

        @Override
        public void onAudioLevel(int nLevel) {
            if (null != mListener) {
                mListener.onAudioLevel(nLevel);
            }
        }

        @Override
        public void onVideoDataNotify() {
            if (null != mListener) {
                mListener.onVideoDataNotify();
            }
        }

        @Override
        public void onChatEnable(boolean isEnable) {
            // The enabled flag is inverted into a mute flag: enabled true means onRoomMute(false).
            if (null != onChatListener) {
                //和安卓定义相反
                onChatListener.onRoomMute(!isEnable);
            }
        }

        @Override
        public void onQaEnable(boolean isEnable) {
            // Same inversion for QA: enabled true means onRoomMute(false).
            if (null != mQaListener) {
                //和安卓定义相反
                mQaListener.onRoomMute(!isEnable);
            }
        }

        @Override
        public void onPublish(boolean isPublish) {
            // Listeners hear the change before the flag is stored. When the room stops, the
            // buffering timers are cancelled; a pending join timeout stays scheduled but returns
            // early because isPublish is false.
            if (null != mListener) {
                mListener.onPublish(isPublish);
            }

            if (null != onChatListener) {
                onChatListener.onPublish(isPublish);
            }
            Player.this.isPublish = isPublish;
            GenseeLog.trackLog(Log.INFO, 1, TAG, "直播间状态：" + isPublish);
            if (!isPublish) {
                mHandler.removeCallbacks(cacheTimeOutRunnable);
                mHandler.removeCallbacks(cacheCountRunnable);
            }
        }

        @Override
        public void onSubject(String subject) {
            if (null != mListener) {
                mListener.onSubject(subject);
            }
        }

        @Override
        public void onPageSize(int pos, int width, int height) {
            if (null != mListener) {
                mListener.onPageSize(pos, width, height);
            }
        }

        @Override
        public void onPublicMsg(BroadCastMsg msg) {
            if (null != mListener) {
                mListener.onPublicMsg(msg);
            }
        }

        @Override
        public void onInvite(int type, boolean isInvite) {
            if (null != mListener) {
                mListener.onInvite(type, isInvite);
            }
        }

        @Override
        public void onMicNotify(int ret) {
            if (null != mListener) {
                mListener.onMicNotify(ret);
            }
        }

        @Override
        public void onCameraNotify(int ret) {
            if (null != mListener) {
                mListener.onCameraNotify(ret);
            }
        }

        @Override
        public void onLiveText(String language, String text) {
            if (null != mListener) {
                mListener.onLiveText(language, text);
            }
        }

        @Override
        public void onRollcall(int timeout) {
            if (null != mListener) {
                mListener.onRollcall(timeout);
            }
        }

        @Override
        public void onLottery(int cmd, String lotteryInfo) {
            if (null != mListener) {
                mListener.onLottery(cmd, lotteryInfo);
            }
        }

        @Override
        public void onFileShare(int cmd, String fileName, String fileUrl) {
            if (null != mListener) {
                mListener.onFileShare(cmd, fileName, fileUrl);
            }
        }

        @Override
        public void onFileShareDl(int result, String url, String path) {
            if (null != mListener) {
                mListener.onFileShareDl(result, url, path);
            }
        }

        @Override
        public void onScreenStatus(boolean isAs) {
            if (null != mListener) {
                mListener.onScreenStatus(isAs);
            }
        }

        @Override
        public void onModuleFocus(int whichModule) {
            if (null != mListener) {
                mListener.onModuleFocus(whichModule);
            }
        }

        /**
         * 节点列表，此处不处理
         */
        @Override
        public void onIdcList(List<PingEntity> list) {
        }

        @Override
        public void onThirdVote(String result) {
            if (null != mListener) {
                mListener.onThirdVote(result);
            }
        }

        @Override
        public void onRedBagTip(RewardResult result) {
            if (result == null) {
                GenseeLog.w(TAG, "onRedBagTip result==null");
                return;
            }
            String msgType = result.getMsgType();
            // Messages of type "hongbao" go only to a registered red-envelope provider; any other
            // type goes to the play listener.
            if ("hongbao".equals(msgType)) {
                if (redEnvelopes != null && result instanceof RewardResult) {
                    redEnvelopes.notify(result);
                } else {
                    GenseeLog.e(TAG, "onRedBagTip RedEnvelopes not rigister this Player object! and you can not receive hongbao.");
                }
            } else {
                if (null != mListener) {
                    mListener.onRedBagTip(result);
                }
            }
        }

        @Override
        public void onGotoPay(PayInfo result) {
            // 支付结果在reward中回调
        }

        @Override
        public void onRewordEnable(boolean alipay, boolean wxpay) {
        }

        @Override
        public void onChatcensor(String type, String id) {
            if (null != onChatListener) {
                onChatListener.onChatcensor(type, id);
            }
        }

        @Override
        public void onMedalPraise(String result) {
            onObjectMsg(result);
        }

        @Override
        public void onCommonBroadMessage(String result) {
            onObjectMsg(result);
        }

        // Strips the 17-character "<extendedMessage>" prefix and the last 18 characters:
        // "<extendedMessage>X</extendedMessage>" has length 36, so substring(17, 18) gives "X".
        // The result goes to each registered extension in order.
        private void onObjectMsg(String result) {
            if (result == null) {
                GenseeLog.w(TAG, "onObjectMsg result==null");
                return;
            }
            String extend = "<extendedMessage>";
            if (result.startsWith(extend)) {
                int len = extend.length();
                result = result.substring(len, result.length() - len - 1);
            }
            if (extensions != null && extensions.size() > 0) {
                for (IBaseExtension extension : extensions) {
                    extension.notify(result);
                }
            } else {
                GenseeLog.e(TAG, "onObjectMsg extensions not rigister this Player object! and you can not receive medalPraise or voteevent callback.");
            }
        }


        @Override
        public void onHongbaoEnable(boolean isEnable) {
        }

        @Override
        public void onDoubleTeacherStatusChange(int status) {
            // Chat and QA message queues and the QA cache are cleared, and chat is unmuted, before
            // the new status is stored.
            MsgQueue.getIns().release();
            QaMsgQueue.getIns().release();
            getQaCache().clear();
            if (null != onChatListener) {
                onChatListener.onMute(false);
            }
            doubleTeacherStatus = status;
            OnPlayListener l = mListener;
            if (null != l) {

                LoginResEntity entity = loginEntity;
                if (null != entity) {
                    // Status 1 means the master room: the login result's run status is set to 1
                    // and the master subject is announced; any other status stores 0 and announces
                    // the webcast subject.
                    boolean isMasterRoom = status == 1;
                    entity.setRunStatus((isMasterRoom) ? 1 : 0);
                    l.onSubject((isMasterRoom) ? entity.getMasterSubject() : entity.getWebcastSubject());
                }
                l.onDoubleTeacherStatusChange(status);
            }
        }

        @Override
        public String getAudioCodec() {
            // Returns an empty codec name before login.
            LoginResEntity tmpEntity = loginEntity;
            if (null != tmpEntity) {
                return loginEntity.getAudioCodec();
            }
            return "";
        }


        @Override
        public void onLiveInfo(LiveInfo info) {
        }

        @Override
        public void onGetLog(int type, String param) {
            UserInfo self = getSelfInfo();

            // Only a request whose parameter equals this client's name or numeric id is handled;
            // others are logged and ignored.
            if (self == null || StringUtil.isEmpty(param) || !(param.equals(self.getName()) || param.equals(String.valueOf(self.getId())))) {
                GenseeLog.w(TAG, "onGetLog it is not my log param " + param);
                return;
            }

            InitParam tmp = initParam;
            Context c = mContext;
            // The diagnostic report needs the application context and the join parameters, both
            // set during join, and includes the SDK version.
            if (c != null && tmp != null) {
                String info = "report onPlayerSDK ,by GetLog sdk version = " + GenseeConfig.getSDKVersion();
                GenseeLog.reportDiagonse(c, tmp.getDomain(), tmp.getServiceType(), info, true);
            } else {
                GenseeLog.w(TAG, "onGetLog can not send log context = " + c + " p = " + tmp);
            }
        }

        // Returns true when the message targets another group code or another subclass webcast id;
        // an empty toGroup or subclass does not filter. For example, own group "g1" with toGroup
        // "g2" is filtered.
        @Override
        public boolean isFilterOtherGroupMsg(String subclass, String toGroup) {
            LoginResEntity entity = loginEntity;

            if (entity != null && entity.isGroupInfoValid()) {
                if (!StringUtil.isEmpty(toGroup)) {
                    String groupCode = entity.getGroupCode();

                    if (!toGroup.equals(groupCode)) {
                        return true;
                    }
                }
            }

            if (entity != null) {
                if (!StringUtil.isEmpty(subclass)) {
                    if (!subclass.equals(entity.getWebcastId())) {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public boolean isFilterOtherGroupMsg(UserInfo info) {
            LoginResEntity entity = loginEntity;
            // Without valid group info nothing is filtered. A null sender is filtered; host,
            // assistant and presenter are always shown; a sender whose group equals the own group
            // code, or any sender when the own code is null, is shown.
            if (entity == null || !entity.isGroupInfoValid()) {
                return false;
            }

            String groupCode = entity.getGroupCode();

            if (info == null) {
                //无法确定来源 拦截
                return true;
            }

            //主持人，助教，讲师 继续展示 不进行其他分组过滤
            if (info.isHost() || info.isAssistant() || info.isPresenter()) {
                return false;
            }

            if (groupCode == null || groupCode.equals(info.getGroupId())) {
                return false;
            }

            return true;
        }

        @Override
        public void onAutoSwitchIdcSuccess() {

        }
    };


    public void setServerPort(short httpPort, short webSocketPort) {
        // Called by join() before the login request so the native side uses these ports.
        this.mPlayer.setServerPort(httpPort, webSocketPort);
    }

    public int getAudioLevel() {
        return mPlayer.getAudioLevel();
    }

    public boolean reward(Reward reward) {
        LoginResEntity entity = loginEntity;

        // Only Alipay support is checked. The server response is parsed into PayInfo and delivered
        // through onGotoPay, and a connection error delivers null; the method returns
        // RewardAction's result.
        if (entity != null && entity.isAliPaySupport()) {
            return new RewardAction().reward(reward, entity, new StringRes() {
                @Override
                public void onConnectError(int errorType, String errorInfo) {
                    pay(null);
                }

                @Override
                public void onRes(String result) {
                    pay(PayInfo.build(result));
                }

                private void pay(PayInfo info) {

                    OnPlayListener l = mListener;

                    if (null != l) {
                        l.onGotoPay(info);
                    }
                }
            });
        }

        // Without a login result or Alipay support, it logs and returns false.
        GenseeLog.w(TAG, "reward alipay is not support,Asking for help from sales!");

        return false;
    }

    public boolean getUserInfoById(long[] userIds, OnTaskRet taskRet) {

        return mPlayer.getUserInfoById(userIds, taskRet);
    }

    /**
     * 修改昵称
     */
    public boolean reName(final String newNickName, final OnTaskRet taskRet) {

        // Rejects an empty name, one longer than 128 characters, or one equal to the current name;
        // for example, renaming to the same nickname returns false without a request.
        if (StringUtil.isEmpty(newNickName) || newNickName.length() > 128 || (selfInfo != null && newNickName.equals(selfInfo.getName()))) {
            GenseeLog.w(TAG, "reName fail ,newNickName is " + newNickName);
            return false;
        }

        return mPlayer.reName(newNickName, new OnTaskRet() {

            @Override
            public void onTaskRet(boolean success, int errId, String desc) {
                // Local copies of the name change only on success; the caller's callback receives
                // the result either way.
                if (success) {

                    if (loginEntity != null) {
                        loginEntity.setNickName(newNickName);
                    }

                    if (selfInfo != null) {
                        selfInfo.setName(newNickName);
                    }

                }

                if (taskRet != null) {
                    taskRet.onTaskRet(success, errId, desc);
                }
            }
        });
    }

    /**
     * 聊天栏消息回调接口
     *
     * @param src
     * @return
     */
    @Override
    public String textFilter(String src) {
        // Text passes through unchanged until a sensitive-word URL has created the filter during
        // login.
        if (null != mWordFilter) {
            return mWordFilter.filter(src);
        }

        return src;
    }

    private void onJoinRet(int result) {
        // Join results are reported only while a listener is set.
        if (null != mListener) {
            mListener.onJoin(result);
        }
    }

    /**
     * 不能调用，请继续使用 join(Context, InitParam, OnPlayListener)
     */
    private void joinRoom(LoginResEntity lEntity) {
        //默认hls模式状态
        joinRoom(lEntity ,GenseeConfig.isForceFlv);
    }

    //首先尝试rtmp登陆，rtmp异常后hls兜底
    private void joinRoom(LoginResEntity lEntity, boolean isForceFlv) {
        // Builds selfInfo as a web attendee with the login's group data and registers it in the
        // user manager. HLS is used only when requested and the room is not double-teacher or
        // grouped; otherwise the flag sent to the native join is forced to false.
        int siteId = (int) lEntity.getSiteId();
        long userId = lEntity.getUserId();
        String subject = lEntity.getWebcastSubject();
        String albAddress = lEntity.getAlbServer();
        int serviceType = getIntValue(lEntity.getServicetype());
        String confId = lEntity.getWebcastId();
        String nickName = lEntity.getNickName();
        String ud = lEntity.getUserData();
        String userData = ud == null ? "" : ud;
        // Cache directory named "rtmpplayer" under the stored application context.
        String cachDir = FileUtil.getCachDir(mContext, "rtmpplayer");
        selfInfo = new UserInfo(userId, nickName, UserInfo.RT_ROLE_ATTENDEE_WEB, -1);
        selfInfo.setStrUserData(userData);
        selfInfo.setGroupId(lEntity.getGroupCode());
        selfInfo.setGroupName(lEntity.getGroupName());
        UserManager.getIns().userJoin(selfInfo, userId);

        GenseeLog.d(TAG, "join room confId = " + confId + " cachDir = " + cachDir);

        // 双师或分组直播间不使用HLS
        if(isForceFlv && !isDoubleTeacherOrGroup()) {
            //默认HLS
            currentPlayModeIsHLS = isForceFlv;
            outputLogText("当前直播流为：Hls");
            GenseeLog.i(TAG, "The current live stream is: HLS.");
        } else {
            isForceFlv = false;
            outputLogText("当前直播流为：RTMP");
            GenseeLog.i(TAG, "The current live stream is: RTMP.");
        }
        mPlayer.join(siteId, userId, nickName, albAddress, serviceType, confId, subject, userData, nativeCallback,
                cachDir,  lEntity.isHttpMode(), rate.getValue(), lEntity, isForceFlv);
    }

    private void joinRoomWithHls(LoginResEntity lEntity) {
        // Used by the HLS fallback; a double-teacher or group room still joins over RTMP because
        // joinRoom rechecks.
        joinRoom(lEntity, true);
    }

    /**
     * 注册红包提供者实例，用于红包领取、发送等操作
     *
     * @param redEnvelopes 红包提供者实例
     */
    public void registerRedEnvelop(IRedEnvelopes redEnvelopes) {
        // Initialised immediately when login has already finished; otherwise joinRoom initialises
        // it. A later registration replaces the earlier provider.
        if (loginEntity != null) {
            redEnvelopes.init(loginEntity);
        }
        this.redEnvelopes = redEnvelopes;
    }

    /**
     * 注册extension回调实例，用于extension操作和投票事件相关操作
     * @param extension
     */
    public void registerExtension(IBaseExtension extension) {
        // Null is ignored; the same instance registered twice is initialised and notified twice.
        if(extension == null) {
            return;
        }
        // Initialised immediately when login has already finished; otherwise joinRoom initialises
        // every registered extension.
        if (null != loginEntity) {
            extension.init(loginEntity);
        }
        if(extensions == null) {
            extensions = new ArrayList<>(2);
        }

        extensions.add(extension);
    }
}
