/*
 * Stand-in: the native room engine (a C++ library behind JNI in the real SDK). Commands go to the
 * in-process stubs.RoomServer; its answers come back through the IRTEvent sinks on this engine's
 * own thread, and each command's OnTaskRet reports its result.
 *
 * Init argument (initWithParam; init takes a launch code of the same plain form):
 *   room=<room id>&name=<user name>[&role=host|panelist|attendee][&site=<site id>]
 *   [&webapi=<web API address, e.g. http://127.0.0.1:PORT>][&idc=<id>:<name>,<id>:<name>...][&subject=<text>]
 * Empty, without room or name, or with a part that is not key=value: OnInit(false).
 */
package com.gensee.routine;

import com.gensee.common.GenseeConfig;
import com.gensee.entity.LoginResEntity;
import com.gensee.entity.PingEntity;
import com.gensee.net.HttpReq;
import com.gensee.pdu.AbsAnno;
import com.gensee.taskret.AbsTaskRet;
import com.gensee.taskret.OnTaskRet;
import com.gensee.utils.RTLog;
import com.gensee.vote.VoteGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import stubs.RoomServer;
import stubs.RoomServer.Room;

/**
 * Imitates the room engine in process: most commands first check that the local user has joined a
 * stubs.RoomServer room, then forward the call to that Room, or to its modules and docs parts,
 * which report their own result; the outcome comes back through RoomServer.ret. Both init forms
 * build the local user's settings, and setUp then creates the UserInfo on the single daemon engine
 * thread, pushes settings to the room event sink and reports OnInit. join returns false until that
 * user exists, so init must come first. The event sinks and the engine thread are exposed to
 * RoomServer through the Client methods.
 */
public class Routine implements IRoutine, RoomServer.Client {
    private static final String TAG = "Routine";
    private final ExecutorService engine = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Routine");
        t.setDaemon(true);
        return t;
    });
    private volatile IRTEvent.IRoomEvent roomEvent;
    private volatile IRTEvent.IChatEvent chatEvent;
    private volatile IRTEvent.IAudioEvent audioEvent;
    private volatile IRTEvent.IVideoEvent videoEvent;
    private volatile IRTEvent.IDocEvent docEvent;
    private volatile IRTEvent.IVoteEvent voteEvent;
    private volatile IRTEvent.ILodEvent lodEvent;
    private volatile IRTEvent.IAsEvent asEvent;
    private volatile IRTEvent.IQaEvent qaEvent;
    private volatile IRTEvent.IHongbaoEvent hongbaoEvent;
    private volatile IRTEvent.IFtEvent ftEvent;
    private volatile IRTEvent.IMedalPraiseEvent praiseEvent;
    private volatile UserInfo me;
    private volatile String roomId, subject, curIdc = "";
    private volatile Room room;
    private volatile List<IDCInfo> idcs = new ArrayList<>();
    private volatile ExtraInitParam extra;
    private volatile boolean defBlackBoard, asPushMode;
    private volatile long videoHandle;

    public static boolean loadLibrarys() {
        return true;
    }

    // RoomServer.Client
    @Override
    public UserInfo user() {
        return me;
    }

    @Override
    public void post(Runnable r) {
        engine.execute(r);
    }

    @Override
    public IRTEvent.IRoomEvent roomEvent() {
        return roomEvent;
    }

    @Override
    public IRTEvent.IChatEvent chatEvent() {
        return chatEvent;
    }

    @Override
    public IRTEvent.IAudioEvent audioEvent() {
        return audioEvent;
    }

    @Override
    public IRTEvent.IVideoEvent videoEvent() {
        return videoEvent;
    }

    @Override
    public IRTEvent.IDocEvent docEvent() {
        return docEvent;
    }

    @Override
    public IRTEvent.IVoteEvent voteEvent() {
        return voteEvent;
    }

    @Override
    public IRTEvent.IAsEvent asEvent() {
        return asEvent;
    }

    @Override
    public IRTEvent.ILodEvent lodEvent() {
        return lodEvent;
    }

    @Override
    public IRTEvent.IQaEvent qaEvent() {
        return qaEvent;
    }

    @Override
    public IRTEvent.IHongbaoEvent hongbaoEvent() {
        return hongbaoEvent;
    }

    @Override
    public IRTEvent.IFtEvent ftEvent() {
        return ftEvent;
    }

    @Override
    public IRTEvent.IMedalPraiseEvent praiseEvent() {
        return praiseEvent;
    }

    /** A camera frame from the local user (the capture shadow calls this) to the members that display this user. */
    public void videoData(byte[] data, int width, int height, int fmt, int bitCount) {
        Room r = joined();
        if (r != null && videoHandle != 0) {
            r.frame(this, data, width, height, fmt, bitCount);
        }
    }

    // helpers
    private Room joined() {
        Room r = room;
        return r != null && r.has(this) ? r : null;
    }

    private boolean result(OnTaskRet t, String err) {
        RoomServer.ret(this, t, err == null, err == null ? "" : err);
        return err == null;
    }

    /** Runs a server command: null from cmd means done, otherwise the reason it was refused. */
    private boolean run(OnTaskRet t, Function<Room, String> cmd) {
        Room r = joined();
        return result(t, r == null ? "not joined" : cmd.apply(r));
    }

    /** Delegates to RoomModules/RoomDocs, which report the result themselves. */
    private boolean area(OnTaskRet t, Predicate<Room> cmd) {
        Room r = joined();
        return r == null ? result(t, "not joined") : cmd.test(r);
    }

    private void areaV(OnTaskRet t, Consumer<Room> cmd) {
        Room r = joined();
        if (r == null) {
            result(t, "not joined");
        } else {
            cmd.accept(r);
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private String lead() {
        return RoomServer.lead(this) ? null : "no right";
    }

    // Lifecycle / wiring
    @Override
    public boolean createRTRoutine(String logDir, OnTaskRet taskRet) {
        RoomServer.ret(this, taskRet, true, "");
        return true;
    }

    @Override
    public void init(String launchCode, OnTaskRet taskRet) {
        initWithParam(launchCode, taskRet);
    }

    @Override
    public void initWithParam(String ini, OnTaskRet taskRet) {
        Map<String, String> p = new HashMap<>();
        for (String kv : empty(ini) ? new String[]{"?"} : ini.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0) {
                p = null;
                break;
            }
            p.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
        }
        String site = p == null ? "" : p.getOrDefault("site", "0");
        if (p == null || empty(p.get("room")) || empty(p.get("name")) || !site.matches("\\d{1,9}")) {
            setUp(null, null, 0, null, 0, 0, null, taskRet);
            return;
        }
        String role = p.get("role");
        int bits = "host".equals(role) ? UserInfo.RT_ROLE_HOST : "panelist".equals(role) ? UserInfo.RT_ROLE_PANELIST : UserInfo.RT_ROLE_ATTENDEE;
        List<IDCInfo> list = new ArrayList<>();
        for (String idc : empty(p.get("idc")) ? new String[0] : p.get("idc").split(",")) {
            int i = idc.indexOf(':');
            list.add(i < 0 ? new IDCInfo(idc, idc) : new IDCInfo(idc.substring(0, i), idc.substring(i + 1)));
        }
        subject = p.get("subject");
        setUp(p.get("room"), p.get("name"), bits, p.get("webapi"), Integer.parseInt(site), 0, list, taskRet);
    }

    @Override
    public void initWithWebApi(String webApi, long siteId, String liveId, long userId, OnTaskRet taskRet) {
        LoginResEntity e = GenseeConfig.getIns().getLoginResEntity();
        String name = e != null && e.getNickName() != null ? e.getNickName() : "user" + userId;
        boolean ok = !empty(webApi) && !empty(liveId);
        subject = null;
        List<IDCInfo> list = new ArrayList<>();
        for (PingEntity idc : e == null ? new ArrayList<PingEntity>() : e.getPingArray()) {
            list.add(new IDCInfo(idc.getIdcId(), idc.getDescription()));
        }
        setUp(ok ? liveId : null, name, UserInfo.RT_ROLE_ATTENDEE, webApi, (int) siteId, userId, list, taskRet);
    }

    /** Sets up the local user; roomId null fails the init. */
    private void setUp(final String roomId, final String name, final int role, final String webApi, final int site,
                       final long userId, final List<IDCInfo> list, final OnTaskRet taskRet) {
        post(() -> {
            IRTEvent.IRoomEvent e = roomEvent;
            if (roomId == null) {
                RTLog.w(TAG + " init: empty or malformed argument");
            } else {
                this.roomId = roomId;
                me = new UserInfo(userId > 0 ? userId : RoomServer.get().newUserId(), name, role);
                idcs = list;
                curIdc = list.isEmpty() ? "" : list.get(0).getId();
                if (e != null) {
                    e.OnSettingSet("site.id", site);
                    e.OnSettingSet("training.class.id", roomId);
                    e.OnSettingSet("training.user.my.id", String.valueOf(me.getId()));
                    e.OnSettingSet("training.user.my.name", name);
                    if (!empty(webApi)) {
                        String base = HttpReq.base(webApi);
                        e.OnSettingSet("web.api.url", webApi);
                        e.OnSettingSet("diagnose.upload.url", base + "/upload/log");
                        e.OnSettingSet("chat.sensitive.words.url", base + "/words?id=" + roomId);
                        e.OnSettingSet("url.for.preview.of.webplayer", base + "/training/site/s/" + roomId);
                    }
                }
            }
            // a failed init answers through its task result alone: RTRoom turns that into onInit(false)
            if (e != null && roomId != null) {
                e.OnInit(true);
            }
            RoomServer.ret(this, taskRet, roomId != null, roomId != null ? "" : "empty or malformed argument");
        });
    }

    @Override
    public void setRoomEvent(IRTEvent.IRoomEvent roomEvent) {
        this.roomEvent = roomEvent;
    }

    @Override
    public void setChatEvent(IRTEvent.IChatEvent e) {
        chatEvent = e;
    }

    @Override
    public void setAuidoEvent(IRTEvent.IAudioEvent e) {
        audioEvent = e;
    }

    @Override
    public void setVideoEvent(IRTEvent.IVideoEvent e) {
        videoEvent = e;
    }

    @Override
    public void setDocEvent(IRTEvent.IDocEvent e) {
        docEvent = e;
    }

    @Override
    public void setVoteEvent(IRTEvent.IVoteEvent e) {
        voteEvent = e;
    }

    @Override
    public void setLodEvent(IRTEvent.ILodEvent e) {
        lodEvent = e;
    }

    @Override
    public void setAsEvent(IRTEvent.IAsEvent e) {
        asEvent = e;
    }

    @Override
    public void setQaEvent(IRTEvent.IQaEvent e) {
        qaEvent = e;
    }

    @Override
    public void setHongbaoEvent(IRTEvent.IHongbaoEvent e) {
        hongbaoEvent = e;
    }

    @Override
    public void setFtEvent(IRTEvent.IFtEvent e) {
        ftEvent = e;
    }

    @Override
    public void setMedalPraiseEvent(IRTEvent.IMedalPraiseEvent e) {
        praiseEvent = e;
    }

    @Override
    public boolean join(final OnTaskRet taskRet) {
        if (me == null || joined() != null) {
            return false;
        }
        post(() -> {
            if (joined() != null) {
                result(taskRet, "already joined");
                return;
            }
            Room r = RoomServer.get().room(roomId);
            r.setIdcs(idcs);
            if (subject != null) {
                r.subject = subject;
            }
            ExtraInitParam x = extra;
            if (x != null) {
                me.setStrUserData(x.getUserData());
            }
            room = r;
            r.join(this);
            if (defBlackBoard && RoomServer.lead(this)) {
                r.docs.docNewWhiteboard(this, "WhiteBoard", true, null);
            }
            RoomServer.ret(this, taskRet, true, "");
        });
        return true;
    }

    @Override
    public boolean leave(boolean isEnd, OnTaskRet taskRet) {
        Room r = joined();
        if (r == null) {
            return result(taskRet, "not joined");
        }
        boolean end = isEnd && me.isHost();
        room = null;
        r.leave(this, end, RoomServer.LEAVE_NORMAL);
        return result(taskRet, null);
    }

    @Override
    public UserInfo getMyUserInfo() {
        return me;
    }

    /** Leaves the room and forgets the local user; the engine can be initialised again. */
    @Override
    public void routineRelease(OnTaskRet taskRet) {
        Room r = joined();
        room = null;
        if (r != null) {
            r.leave(this, false, RoomServer.LEAVE_NORMAL);
        }
        me = null;
        videoHandle = 0;
        result(taskRet, null);
    }

    /** While joined, the engine reconnects: OnRoomReconnecting, then it joins again. */
    @Override
    public void netChangeEx(OnTaskRet taskRet) {
        final Room r = joined();
        if (r != null) {
            post(() -> {
                IRTEvent.IRoomEvent e = roomEvent;
                if (e != null) {
                    e.OnRoomReconnecting();
                }
                r.rejoin(this);
            });
        }
        result(taskRet, null);
    }

    @Override
    public void setExtraInitParam(ExtraInitParam param) {
        extra = param;
    }

    // Log level and hardware decoding concern the native codecs, which this stand-in does not have.
    @Override
    public void setLogLevel(int level) {
    }

    @Override
    public void setVideoHardwareDecode(boolean isHardwareDecode) {
    }

    @Override
    public void setAsHardwareDecode(boolean isHardwareDecode) {
    }

    @Override
    public void setAllowLodWithMic() {
    }

    @Override
    public void setDefCreateBlackBoard(boolean autoCreate) {
        defBlackBoard = autoCreate;
    }

    @Override
    public boolean responder(long ownerId, boolean isCache, OnTaskRet taskRet) {
        return run(taskRet, r -> r.responder(this, ownerId));
    }

    /** The room's run.status: 1 main class, 0 sub class. */
    @Override
    public boolean switchRoomToMainClass() {
        return run(null, r -> r.setData(this, "run.status", 1));
    }

    @Override
    public boolean switchRoomToSubClass() {
        return run(null, r -> r.setData(this, "run.status", 0));
    }

    // Room control
    @Override
    public boolean roomHandup(String content, OnTaskRet taskRet) {
        return run(taskRet, r -> r.handup(this, content));
    }

    @Override
    public boolean roomHanddown(boolean bAll, OnTaskRet taskRet) {
        return run(taskRet, r -> r.handdown(this, bAll));
    }

    @Override
    public boolean roomRollcall(int duration, OnTaskRet taskRet) {
        return run(taskRet, r -> r.rollcall(this, duration));
    }

    @Override
    public boolean roomRollcallAck(OnTaskRet taskRet) {
        return run(taskRet, r -> r.rollcallAck(this));
    }

    /** desc: the ids that answered, comma separated. */
    @Override
    public boolean roomSaveRollcallResult(OnTaskRet taskRet) {
        Room r = joined();
        if (r == null || lead() != null) {
            return result(taskRet, r == null ? "not joined" : "no right");
        }
        RoomServer.ret(this, taskRet, true, r.rollcallResult());
        return true;
    }

    @Override
    public boolean roomEjectUser(long userId, boolean isForbidIp, OnTaskRet taskRet) {
        return run(taskRet, r -> r.eject(this, userId, isForbidIp));
    }

    @Override
    public boolean roomPublish(byte state, OnTaskRet taskRet) {
        return run(taskRet, r -> r.state(this, state, false));
    }

    @Override
    public boolean roomRecord(byte state, OnTaskRet taskRet) {
        return run(taskRet, r -> r.state(this, state, true));
    }

    @Override
    public boolean roomPublishTime(OnTaskRet taskRet) {
        return run(taskRet, r -> lead());
    }

    @Override
    public boolean roomRename(long userId, String newName, String userData, OnTaskRet taskRet) {
        return run(taskRet, r -> r.rename(this, userId, newName, userData));
    }

    @Override
    public boolean roomGrantHost(long userId, OnTaskRet taskRet) {
        return run(taskRet, r -> r.grant(this, userId, UserInfo.RT_ROLE_HOST));
    }

    @Override
    public boolean roomGrantPresentor(long userId, OnTaskRet taskRet) {
        return run(taskRet, r -> r.grant(this, userId, UserInfo.RT_ROLE_PRESENTOR));
    }

    @Override
    public boolean roomPushUserQuantity2Web(boolean isPush, OnTaskRet taskRet) {
        return run(taskRet, r -> r.push2Web(this, isPush, false));
    }

    @Override
    public boolean roomPushUserList2Web(boolean isPush, OnTaskRet taskRet) {
        return run(taskRet, r -> r.push2Web(this, isPush, true));
    }

    @Override
    public boolean roomNotifyBroadcastMsg(String msg, boolean isNeedCache, OnTaskRet taskRet) {
        return run(taskRet, r -> r.broadcast(this, msg, isNeedCache));
    }

    @Override
    public boolean roomCallPhone(String phoneNumber, OnTaskRet taskRet) {
        return run(taskRet, r -> r.phone(this, phoneNumber, true));
    }

    @Override
    public boolean roomCancelCalling(String phoneNumber, OnTaskRet taskRet) {
        return run(taskRet, r -> r.phone(this, phoneNumber, false));
    }

    @Override
    public IDCInfo[] roomIDCGetList() {
        Room r = joined();
        return r == null ? new IDCInfo[0] : r.idcs();
    }

    @Override
    public String roomIDCGetCurrent() {
        return curIdc;
    }

    @Override
    public boolean roomIDCSetCurrent(String idcId, OnTaskRet taskRet) {
        return run(taskRet, r -> {
            for (IDCInfo i : r.idcs()) {
                if (i.getId().equals(idcId)) {
                    curIdc = idcId;
                    return null;
                }
            }
            return "unknown idc";
        });
    }

    @Override
    public boolean roomSetData(String key, long value, OnTaskRet taskRet) {
        return run(taskRet, r -> r.setData(this, key, value));
    }

    @Override
    public boolean roomSetData(String key, String value, OnTaskRet taskRet) {
        return run(taskRet, r -> lead());
    }

    @Override
    public boolean roomSetWebLayout(int weblayout, OnTaskRet taskRet) {
        return run(taskRet, r -> r.webLayout(this, weblayout));
    }

    @Override
    public boolean roomStartLessonTimer(OnTaskRet taskRet) {
        return run(taskRet, r -> r.lessonStart(this));
    }

    /** desc: seconds the lesson has run, -1 before it starts. */
    @Override
    public boolean roomGetLessonTime(OnTaskRet taskRet) {
        return answer(taskRet, r -> String.valueOf(r.lessonSeconds()));
    }

    @Override
    public boolean pauseLessonTimer(OnTaskRet taskRet) {
        return run(taskRet, r -> r.lessonPause(this, true));
    }

    @Override
    public boolean resumeLessonTimer(OnTaskRet taskRet) {
        return run(taskRet, r -> r.lessonPause(this, false));
    }

    /** desc: "true" or "false". */
    @Override
    public boolean isLessonTimerPaused(OnTaskRet taskRet) {
        return answer(taskRet, r -> String.valueOf(r.lessonPaused()));
    }

    /** desc: the server's time in ms. */
    @Override
    public boolean roomGetSvrTime(OnTaskRet taskRet) {
        return answer(taskRet, r -> String.valueOf(System.currentTimeMillis()));
    }

    /** desc: seconds the lesson has run; false before it starts. */
    @Override
    public boolean roomClassAlarm(OnTaskRet taskRet) {
        Room r = joined();
        long s = r == null ? -1 : r.lessonSeconds();
        RoomServer.ret(this, taskRet, s >= 0, r == null ? "not joined" : s < 0 ? "timer not started" : String.valueOf(s));
        return s >= 0;
    }

    /** A query answered in the ret's desc. */
    private boolean answer(OnTaskRet t, Function<Room, String> q) {
        Room r = joined();
        RoomServer.ret(this, t, r != null, r == null ? "not joined" : q.apply(r));
        return r != null;
    }

    @Override
    public boolean roomSetAnnoPri(long userId, OnTaskRet taskRet) {
        return run(taskRet, r -> r.annoPri(this, userId, true));
    }

    @Override
    public boolean roomCancelAnnoPri(long userId, OnTaskRet taskRet) {
        return run(taskRet, r -> r.annoPri(this, userId, false));
    }

    @Override
    public boolean roomSetPresentor(long userId, OnTaskRet taskRet) {
        return run(taskRet, r -> r.grant(this, userId, UserInfo.RT_ROLE_PRESENTOR));
    }

    @Override
    public long roomGetPresentor() {
        Room r = joined();
        return r == null ? 0 : r.presenter();
    }

    @Override
    public boolean navigate(String strURL, OnTaskRet taskRet) {
        return run(taskRet, r -> lead());
    }

    @Override
    public boolean lodStop(String id, OnTaskRet taskRet) {
        return run(taskRet, r -> r.lodStop(this, id));
    }

    // Audio / video
    @Override
    public boolean audioOpenMic(OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.audioOpenMic(this, taskRet));
    }

    @Override
    public boolean audioCloseMic(OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.audioCloseMic(this, taskRet));
    }

    @Override
    public boolean audioOpenSpeaker(OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.audioOpenSpeaker(this, taskRet));
    }

    @Override
    public boolean audioCloseSpeaker(OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.audioCloseSpeaker(this, taskRet));
    }

    @Override
    public boolean audioMuteMic(boolean mute, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.audioMuteMic(this, mute, taskRet));
    }

    @Override
    public boolean audioSetVadFlag(boolean vadflag, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.audioSetVadFlag(this, vadflag, taskRet));
    }

    @Override
    public boolean audioGetVadFlag(OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.audioGetVadFlag(this, taskRet));
    }

    @Override
    public boolean roomOpenUserAudio(long userId, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.roomOpenUserAudio(this, userId, taskRet));
    }

    @Override
    public boolean roomCloseUserAudio(long userId, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.roomCloseUserAudio(this, userId, taskRet));
    }

    @Override
    public boolean roomInvateUserAudio(long userId, boolean cancel, OnTaskRet taskRet) {
        return run(taskRet, r -> r.invite(this, userId, RoomServer.INVITE_AUDIO, !cancel));
    }

    @Override
    public boolean videoDisplayVideo(long userId, OnTaskRet taskRet) {
        return run(taskRet, r -> r.display(this, userId, true));
    }

    @Override
    public boolean videoUndisplayVideo(long userId, OnTaskRet taskRet) {
        return run(taskRet, r -> r.display(this, userId, false));
    }

    /** Asks the video module for a camera and the size, starts the capture; members see the video join. */
    @Override
    public boolean videoOpenCamera(OnTaskRet taskRet) {
        final Room r = joined();
        final IRTEvent.IVideoEvent v = videoEvent;
        if (r == null || v == null) {
            return result(taskRet, r == null ? "not joined" : "no video module");
        }
        post(() -> {
            if (videoHandle != 0) {
                result(taskRet, "camera already open");
                return;
            }
            int n = v.getNumberOfCameras();
            String name = null;
            for (int i = 0; i < n; i++) {
                String s = v.getDeviceName(i);
                name = name == null ? s : name;
            }
            IRTEvent.IRoomEvent e = roomEvent;
            int w = e == null ? 320 : e.OnSettingQuery("save.video.width", 320);
            int h = e == null ? 240 : e.OnSettingQuery("save.video.height", 240);
            int fps = e == null ? 15 : e.OnSettingQuery("save.video.fps", 15);
            videoHandle = me.getId();
            if (name == null || !v.startCaptureVideo(videoHandle, name, w, h, fps)) {
                videoHandle = 0;
                v.onVideoCameraAvailiable(false);
                result(taskRet, "no camera");
                return;
            }
            v.onVideoCameraOpened();
            r.camera(this, true);
            result(taskRet, null);
        });
        return true;
    }

    @Override
    public boolean videoCloseCamera(OnTaskRet taskRet) {
        final Room r = joined();
        final IRTEvent.IVideoEvent v = videoEvent;
        if (r == null || v == null) {
            return result(taskRet, r == null ? "not joined" : "no video module");
        }
        post(() -> {
            if (videoHandle == 0) {
                result(taskRet, "camera not open");
                return;
            }
            videoHandle = 0;
            v.stopCaptureVideo();
            v.onVideoCameraClosed();
            r.camera(this, false);
            result(taskRet, null);
        });
        return true;
    }

    @Override
    public boolean videoActive(long userId, boolean active, OnTaskRet taskRet) {
        return run(taskRet, r -> r.videoActive(this, userId, active));
    }

    @Override
    public boolean roomOpenUserVideo(long userId, OnTaskRet taskRet) {
        return run(taskRet, r -> r.userCamera(this, userId, true));
    }

    @Override
    public boolean roomCloseUserVideo(long userId, OnTaskRet taskRet) {
        return run(taskRet, r -> r.userCamera(this, userId, false));
    }

    @Override
    public boolean roomInvateUserVideo(long userId, boolean cancel, OnTaskRet taskRet) {
        return run(taskRet, r -> r.invite(this, userId, RoomServer.INVITE_VIDEO, !cancel));
    }

    @Override
    public boolean roomInvateUserAudioVideo(long userId, boolean bInvite, OnTaskRet taskRet) {
        return run(taskRet, r -> r.invite(this, userId, RoomServer.INVITE_AV, bInvite));
    }

    // Chat
    @Override
    public boolean chatWithPublic(String content, String richText, String msgId, OnTaskRet taskRet) {
        return run(taskRet, r -> r.chat(this, RoomServer.CHAT_PUBLIC, content, richText, 0, msgId));
    }

    @Override
    public boolean chatWithPanelist(String content, String richText, String msgId, OnTaskRet taskRet) {
        return run(taskRet, r -> r.chat(this, RoomServer.CHAT_PANELIST, content, richText, 0, msgId));
    }

    @Override
    public boolean chatWithPersion(String content, String richText, long receiverId, String msgId, OnTaskRet taskRet) {
        return run(taskRet, r -> r.chat(this, RoomServer.CHAT_PRIVATE, content, richText, receiverId, msgId));
    }

    @Override
    public boolean chatEnable(long userId, boolean enable, OnTaskRet taskRet) {
        return run(taskRet, r -> r.chatEnable(this, userId, enable));
    }

    @Override
    public boolean chatSendCensorMsg(String msgId, OnTaskRet taskRet) {
        return run(taskRet, r -> r.censor(this, 0, msgId));
    }

    @Override
    public boolean chatSendCensorMsg(long userId, OnTaskRet taskRet) {
        return run(taskRet, r -> r.censor(this, userId, ""));
    }

    // Vote / card / vie-to-answer
    @Override
    public void voteAdd(VoteGroup voteGroup, OnTaskRet taskRet) {
        areaV(taskRet, r -> r.modules.voteAdd(this, voteGroup, taskRet));
    }

    @Override
    public void voteDel(String voteId, OnTaskRet taskRet) {
        areaV(taskRet, r -> r.modules.voteDel(this, voteId, taskRet));
    }

    @Override
    public void votePublish(String voteId, boolean bForceAnswer, OnTaskRet taskRet) {
        areaV(taskRet, r -> r.modules.votePublish(this, voteId, bForceAnswer, taskRet));
    }

    @Override
    public void votePublishResult(String voteId, OnTaskRet taskRet) {
        areaV(taskRet, r -> r.modules.votePublishResult(this, voteId, taskRet));
    }

    @Override
    public void voteSubmit(VoteGroup voteGroup, OnTaskRet taskRet) {
        areaV(taskRet, r -> r.modules.voteSubmit(this, voteGroup, taskRet));
    }

    @Override
    public void voteDeadline(String voteId, OnTaskRet taskRet) {
        areaV(taskRet, r -> r.modules.voteDeadline(this, voteId, taskRet));
    }

    @Override
    public void voteAddThirdUrl(String url, OnTaskRet taskRet) {
        areaV(taskRet, r -> r.modules.voteAddThirdUrl(this, url, taskRet));
    }

    @Override
    public void cardSubmit(int[] itemIds, OnTaskRet taskRet) {
        areaV(taskRet, r -> r.modules.cardSubmit(this, itemIds, taskRet));
    }

    @Override
    public long cardCurCardOwner() {
        Room r = joined();
        return r == null ? 0 : r.modules.cardCurCardOwner(this);
    }

    @Override
    public String cardCurCardCmdID() {
        Room r = joined();
        return r == null ? "" : r.modules.cardCurCardCmdID(this);
    }

    @Override
    public boolean vieToAnswerFirstStart(int durationSec, int delaySec, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.vieToAnswerFirstStart(this, durationSec, delaySec, taskRet));
    }

    @Override
    public boolean vieToAnswerFirstEnd(OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.vieToAnswerFirstEnd(this, taskRet));
    }

    @Override
    public boolean vieToAnswerFirstSubmit(OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.vieToAnswerFirstSubmit(this, taskRet));
    }

    // Q&A
    @Override
    public boolean qaAddQuestion(String question, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.qaAddQuestion(this, question, taskRet));
    }

    @Override
    public boolean qaDeleteQuestion(String questId, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.qaDeleteQuestion(this, questId, taskRet));
    }

    @Override
    public boolean qaAddSameQuestion(String questId, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.qaAddSameQuestion(this, questId, taskRet));
    }

    @Override
    public boolean qaVoiceReplyBegin(String questId, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.qaVoiceReplyBegin(this, questId, taskRet));
    }

    @Override
    public boolean qaVoiceReplyEnd(String questId, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.qaVoiceReplyEnd(this, questId, taskRet));
    }

    @Override
    public boolean qaAddAnswer(String questId, String answer, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.qaAddAnswer(this, questId, answer, taskRet));
    }

    @Override
    public boolean qaPublish(String questId, boolean isPublish, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.qaPublish(this, questId, isPublish, taskRet));
    }

    @Override
    public boolean qaPush2Panelist(String questId, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.qaPush2Panelist(this, questId, taskRet));
    }

    @Override
    public boolean qaAssign2Panelist(String questId, long userId, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.qaAssign2Panelist(this, questId, userId, taskRet));
    }

    @Override
    public boolean qaSetReplyByVoice(String questId, boolean isReplyByVoice, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.qaSetReplyByVoice(this, questId, isReplyByVoice, taskRet));
    }

    @Override
    public boolean qaNowReplyingByVoice(String questId, boolean isReplyByVoice, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.qaNowReplyingByVoice(this, questId, isReplyByVoice, taskRet));
    }

    @Override
    public boolean qaNowReplyingByText(String questId, int duration, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.qaNowReplyingByText(this, questId, duration, taskRet));
    }

    @Override
    public boolean qaSetState(boolean isAutoPushQuestion, boolean isAutoPublishQuestion, boolean isQAEnable, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.qaSetState(this, isAutoPushQuestion, isAutoPublishQuestion, isQAEnable, taskRet));
    }

    @Override
    public void qaHistoryOff(boolean isOff) {
        Room r = joined();
        if (r != null) {
            r.modules.qaHistoryOff(this, isOff);
        }
    }

    // Lottery / hongbao / tip / praise
    @Override
    public boolean lotteryBegin(String data, OnTaskRet taskRet) {
        return run(taskRet, r -> r.lottery(this, RoomServer.LOTTERY_BEGIN, data));
    }

    @Override
    public boolean lotteryEnd(String data, OnTaskRet taskRet) {
        return run(taskRet, r -> r.lottery(this, RoomServer.LOTTERY_END, data));
    }

    @Override
    public boolean lotteryCancel(OnTaskRet taskRet) {
        return run(taskRet, r -> r.lottery(this, RoomServer.LOTTERY_CANCEL, ""));
    }

    @Override
    public boolean hongbaoCreateRandom(int nHongBaoMoney, int nHongbaoCount, int dwTimeLimit, boolean fixed, String comment, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.hongbaoCreateRandom(this, nHongBaoMoney, nHongbaoCount, dwTimeLimit, fixed, comment, taskRet));
    }

    @Override
    public boolean hongbaoCreateForSomeBody(int nHongBaoMoney, int dwTimeLimit, long llRecvUser, String nick, String comment, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.hongbaoCreateForSomeBody(this, nHongBaoMoney, dwTimeLimit, llRecvUser, nick, comment, taskRet));
    }

    @Override
    public boolean hongbaoGrab(String id, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.hongbaoGrab(this, id, taskRet));
    }

    @Override
    public boolean hongbaoQueryGrabList(String id, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.hongbaoQueryGrabList(this, id, taskRet));
    }

    @Override
    public boolean hongbaoQueryList(OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.hongbaoQueryList(this, taskRet));
    }

    @Override
    public boolean hongbaoQuerySelfGrabList(OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.hongbaoQuerySelfGrabList(this, taskRet));
    }

    @Override
    public boolean hongbaoQueryBalance(OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.hongbaoQueryBalance(this, taskRet));
    }

    @Override
    public boolean tipQueryTotalAmount(OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.tipQueryTotalAmount(this, taskRet));
    }

    @Override
    public boolean tipQueryTopList(int maxUserCount, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.tipQueryTopList(this, maxUserCount, taskRet));
    }

    @Override
    public boolean getPraiseInfo(String means, long userId, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.getPraiseInfo(this, means, userId, taskRet));
    }

    @Override
    public boolean sendPraise(String means, long toUserId, String toUserName, String comment, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.sendPraise(this, means, toUserId, toUserName, comment, taskRet));
    }

    @Override
    public boolean getPraiseTotal(String means, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.getPraiseTotal(this, means, taskRet));
    }

    @Override
    public boolean getPraiseRecvList(String means, int maxUser, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.getPraiseRecvList(this, means, maxUser, taskRet));
    }

    // File transfer
    @Override
    public boolean ftDownloadFile(int id, String filePath, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.ftDownloadFile(this, id, filePath, taskRet));
    }

    @Override
    public boolean ftUploadFile(String filePath, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.ftUploadFile(this, filePath, taskRet));
    }

    @Override
    public boolean ftCancelDownload(int id, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.ftCancelDownload(this, id, taskRet));
    }

    @Override
    public boolean ftCancelUpload(int id, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.ftCancelUpload(this, id, taskRet));
    }

    @Override
    public boolean ftRemoveFile(int id, OnTaskRet taskRet) {
        return area(taskRet, r -> r.modules.ftRemoveFile(this, id, taskRet));
    }

    // Document
    @Override
    public void docGotoPage(int docId, int pageId, boolean syn, OnTaskRet taskRet) {
        areaV(taskRet, r -> r.docs.docGotoPage(this, docId, pageId, syn, taskRet));
    }

    @Override
    public void docGotoAnimation(int docId, int pageId, int aniStep, boolean syn, OnTaskRet taskRet) {
        areaV(taskRet, r -> r.docs.docGotoAnimation(this, docId, pageId, aniStep, syn, taskRet));
    }

    @Override
    public boolean docAddAnnotation(int docId, int pageId, AbsAnno anno, OnTaskRet taskRet) {
        return area(taskRet, r -> r.docs.docAddAnnotation(this, docId, pageId, anno, taskRet));
    }

    @Override
    public boolean docRemoveAllAnnotation(int docId, int pageId, OnTaskRet taskRet) {
        return area(taskRet, r -> r.docs.docRemoveAllAnnotation(this, docId, pageId, taskRet));
    }

    @Override
    public boolean docRemoveAnnotation(int docId, int pageId, AbsAnno anno, OnTaskRet taskRet) {
        return area(taskRet, r -> r.docs.docRemoveAnnotation(this, docId, pageId, anno, taskRet));
    }

    @Override
    public boolean docNewWhiteboard(String name, boolean createOnce, OnTaskRet taskRet) {
        return area(taskRet, r -> r.docs.docNewWhiteboard(this, name, createOnce, taskRet));
    }

    @Override
    public boolean docClose(int docId, boolean bDelOnServer, OnTaskRet taskRet) {
        return area(taskRet, r -> r.docs.docClose(this, docId, bDelOnServer, taskRet));
    }

    @Override
    public void docOpen(String name, int type, AbsTaskRet taskRet) {
        Room r = joined();
        if (r != null) {
            r.docs.docOpen(this, name, type, taskRet);
        } else if (taskRet != null) {
            post(() -> taskRet.onTaskRet(null, "not joined"));
        }
    }

    @Override
    public void docTranslateBegin(int docId, OnTaskRet taskRet) {
        areaV(taskRet, r -> r.docs.docTranslateBegin(this, docId, taskRet));
    }

    @Override
    public void docTranslataData(int docId, int i1, int width, int height, int i2, String s1, String s2, String s3, String s4, byte[] data, OnTaskRet taskRet) {
        areaV(taskRet, r -> r.docs.docTranslataData(this, docId, i1, width, height, i2, s1, s2, s3, s4, data, taskRet));
    }

    @Override
    public void docTranslateEnd(int docId, boolean ret, OnTaskRet taskRet) {
        areaV(taskRet, r -> r.docs.docTranslateEnd(this, docId, ret, taskRet));
    }

    @Override
    public boolean docRemoteOpen(String filePath, String fileName, OnTaskRet taskRet) {
        return area(taskRet, r -> r.docs.docRemoteOpen(this, filePath, fileName, taskRet));
    }

    // Desktop sharing (AS)
    @Override
    public void asBegin(boolean b, OnTaskRet taskRet) {
        run(taskRet, r -> r.asBegin(this, asPushMode ? me.getId() : 0));
    }

    @Override
    public void asEnd(OnTaskRet taskRet) {
        run(taskRet, r -> r.asEnd(this));
    }

    @Override
    public void asPushModeEnable(boolean enable, OnTaskRet taskRet) {
        asPushMode = enable;
        result(taskRet, null);
    }

    @Override
    public void asPushModeData(byte[] data, int fmt, int width, int height, int nLen, long handle, OnTaskRet taskRet) {
        run(taskRet, r -> r.asData(this, handle, data, width, height));
    }

    @Override
    public boolean asForceKey() {
        Room r = joined();
        return r != null && r.asForceKey();
    }
}
