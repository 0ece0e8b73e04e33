package com.gensee.room;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.gensee.callback.IChatCallBack;
import com.gensee.callback.ILodCallBack;
import com.gensee.callback.IRoomCallBack;
import com.gensee.callback.IVideoCallBack;
import com.gensee.common.GenseeConfig;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.InitParam;
import com.gensee.entity.LoginResEntity;
import com.gensee.net.RtmpReq;
import com.gensee.routine.IDCInfo;
import com.gensee.routine.IRTEvent;
import com.gensee.routine.LiveodItem;
import com.gensee.routine.Routine;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;
import com.gensee.taskret.OnTaskRet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.RoomServer;
import stubs.WebApiServer;

/** The room jobs through RtSdk as an app calls it; other members are Routines driven by the test. */
@RunWith(RobolectricTestRunner.class)
public class RtSdkRoomTest {
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private final List<Routine> peers = new ArrayList<>();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RtSdk sdk = new RtSdk();
    private final IRoomCallBack app = rec(IRoomCallBack.class, "app");

    /** Records each call as {tag, method, args...}; setting queries answer their default. */
    private <T> T rec(Class<T> c, String tag) {
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class[]{c}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class)
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 1 : tag;
            List<Object> e = new ArrayList<>(Arrays.asList(tag, m.getName()));
            e.addAll(a == null ? List.of() : Arrays.asList(a));
            calls.add(e.toArray());
            Class<?> r = m.getReturnType();
            return r == Context.class ? ctx : r == int.class ? (a == null ? 0 : a[1]) : r == boolean.class ? true : null;
        }));
    }

    /** Waits for (and takes) a call tag.method whose first args are args. */
    private Object[] await(String tag, String method, Object... args) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (Object[] e : calls) {
                boolean ok = e[0].equals(tag) && e[1].equals(method);
                for (int k = 0; ok && k < args.length; k++)
                    ok = Objects.equals(e[k + 2], args[k]);
                if (ok && calls.remove(e))
                    return e;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no " + tag + "." + method + Arrays.toString(args));
    }

    private long enter(String param) throws InterruptedException {
        assertTrue(sdk.initWithParam("", param, app));
        await("app", "onInit", true);
        sdk.join(null);
        return ((UserInfo) await("app", "onRoomJoin", 0)[3]).getId();
    }

    private Routine peer(String room, String name, String role, String tag) throws InterruptedException {
        Routine r = new Routine();
        peers.add(r);
        r.createRTRoutine(null, null);
        r.setRoomEvent(rec(IRTEvent.IRoomEvent.class, tag));
        r.setChatEvent(rec(IRTEvent.IChatEvent.class, tag));
        r.setVideoEvent(rec(IRTEvent.IVideoEvent.class, tag));
        r.initWithParam("room=" + room + "&name=" + name + "&role=" + role, null);
        await(tag, "OnInit", true);
        assertTrue(r.join(null));
        await(tag, "OnRoomJoin", 0);
        return r;
    }

    private String ret(String tag, boolean ok) throws InterruptedException {
        return (String) await(tag, "onTaskRet", ok)[4];
    }

    @After
    public void release() throws InterruptedException {
        for (Routine p : peers)
            p.routineRelease(null);
        sdk.release(rec(OnTaskRet.class, "rel"));
        await("rel", "onTaskRet", true);
    }

    @Test
    public void lifecycle() throws Exception {
        assertTrue(sdk.initWithParam("", "", app));
        await("app", "onInit", false); // from the init's task result
        assertTrue(sdk.initWithLaunchCode("", "room=rt-life&name=Ann&role=host&webapi=127.0.0.1:9", app));
        await("app", "onInit", true);
        await("app", "onSettingSet", "training.class.id", "rt-life");
        sdk.join(null);
        assertEquals("Ann", ((UserInfo) await("app", "onRoomJoin", 0)[3]).getName());
        peer("rt-life", "Bob", "attendee", "b");
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("app", "onRoomReconnecting");
        await("app", "onRoomJoin", 0);
        assertTrue(sdk.leave(true, null));
        await("app", "onRoomLeave", 0);
        await("b", "OnRoomLeave", RoomServer.LEAVE_CLOSED);
        sdk.release(rec(OnTaskRet.class, "r1"));
        ret("r1", true);
        LoginResEntity e = new LoginResEntity(new JSONObject().put("clientApi", "127.0.0.1:9")
                .put("siteId", 3).put("webcastId", "rt-life2").put("userId", 77));
        assertTrue(sdk.initWithWebApi(e, app));
        await("app", "onInit", true);
        sdk.join(null);
        assertEquals(77, ((UserInfo) await("app", "onRoomJoin", 0)[3]).getId());
    }

    @Test
    public void roster() throws Exception {
        long me = enter("room=rt-roster&name=Host&role=host");
        assertEquals(me, sdk.getSelfUserInfo().getId());
        long bob = peer("rt-roster", "Bob", "attendee", "b").getMyUserInfo().getId();
        await("app", "onRoomUserJoin");
        assertEquals(2, sdk.getAllUsers().size());
        assertTrue(sdk.roomRename(bob, "Bobby", null));
        await("app", "onRoomUserUpdate");
        assertEquals("Bobby", sdk.getUserById(bob).getName());
        peers.get(0).leave(false, null);
        await("app", "onRoomUserLeave");
        assertNull(sdk.getUserById(bob));
    }

    @Test
    public void handupAndRollcall() throws Exception {
        enter("room=rt-hand&name=H&role=host");
        Routine b = peer("rt-hand", "B", "attendee", "b");
        long bid = b.getMyUserInfo().getId();
        assertTrue(b.roomHandup("may I?", null));
        await("app", "onRoomHandup", bid, "may I?");
        assertTrue(sdk.roomHanddown(true, null));
        await("app", "onRoomHanddown", bid);
        assertTrue(sdk.roomRollcall(30, null));
        await("b", "OnRoomRollcall", 30);
        assertTrue(b.roomRollcallAck(null));
        await("app", "onRoomRollcallAck", bid);
        sdk.roomSaveRollcallResult(rec(OnTaskRet.class, "r"));
        assertEquals(String.valueOf(bid), ret("r", true));
    }

    @Test
    public void hostControls() throws Exception {
        long me = enter("room=rt-ctl&name=P&role=attendee");
        Routine h = peer("rt-ctl", "Boss", "host", "h");
        long hid = h.getMyUserInfo().getId();
        assertFalse(sdk.roomEjectUser(hid, false, null));
        assertFalse(sdk.switchRoomToSubClass());
        assertEquals(hid, sdk.roomGetPresentor());
        assertTrue(h.roomSetPresentor(me, null));
        await("app", "onRoomUserUpdate", sdk.getSelfUserInfo());
        assertTrue(sdk.getSelfUserInfo().isPresenter());
        assertTrue(h.roomEjectUser(me, false, null));
        await("app", "onRoomLeave", RoomServer.LEAVE_EJECTED);
    }

    @Test
    public void roomState() throws Exception {
        enter("room=rt-state&name=H&role=host");
        sdk.setFreeMode(true);
        await("app", "onFreeMode", true);
        assertTrue(sdk.isFreeMode());
        sdk.setFreeMode(false);
        await("app", "onFreeMode", false);
        assertFalse(sdk.isFreeMode());
        assertFalse(sdk.roomPublish(State.S_STOPPED.getValue(), null));
        assertTrue(sdk.roomPublish(State.S_RUNNING.getValue(), null));
        await("app", "onRoomPublish", State.S_RUNNING);
    }

    @Test
    public void lessonTimer() throws Exception {
        enter("room=rt-lesson&name=H&role=host");
        assertTrue(sdk.roomStartLessonTimer(null));
        await("app", "onLessonTimerStart");
        assertTrue(sdk.pauseLessonTimer(null));
        await("app", "onLessonTimerPaused", true);
        sdk.isLessonTimerPaused(rec(OnTaskRet.class, "p"));
        assertEquals("true", ret("p", true));
        assertTrue(sdk.resumeLessonTimer(null));
        await("app", "onLessonTimerPaused", false);
        sdk.roomGetLessonTime(rec(OnTaskRet.class, "t"));
        assertTrue(Long.parseLong(ret("t", true)) >= 0);
    }

    @Test
    public void broadcastAndLottery() throws Exception {
        enter("room=rt-cast&name=H&role=host");
        await("app", "onRoomPhoneServiceStatus", true);
        Routine b = peer("rt-cast", "B", "attendee", "b");
        assertTrue(sdk.roomNotifyBroadcastMsg("hello", false, null));
        await("b", "OnRoomBroadcastMsg", "hello");
        assertTrue(sdk.lotteryBegin("1001,1002", null));
        await("b", "OnLottery", RoomServer.LOTTERY_BEGIN, "1001,1002");
        await("app", "onLottery", RoomServer.LOTTERY_BEGIN, "1001,1002");
        assertFalse(b.lotteryCancel(rec(OnTaskRet.class, "r")));
        assertEquals("no right", ret("r", false));
    }

    @Test
    public void idc() throws Exception {
        enter("room=rt-idc&name=H&role=host&idc=bj:Beijing,sh:Shanghai");
        IDCInfo[] list = sdk.getIDCs();
        assertEquals("Shanghai", list[1].getName());
        assertEquals("bj", sdk.getCurIDC());
        assertTrue(sdk.setCurIDC("sh", null));
        assertEquals("sh", sdk.getCurIDC());
        assertFalse(sdk.setCurIDC("xx", null));
        sdk.release(rec(OnTaskRet.class, "r1"));
        ret("r1", true);
        WebApiServer web = new WebApiServer().start(); // a web API login brings its own IDC list
        web.addIdc("gz", "Guangzhou");
        web.registerWebcast("7", "Idc", "", "rt-idc2");
        InitParam p = new InitParam();
        p.setDomain(web.domain());
        p.setNumber("7");
        p.setNickName("H");
        new RtmpReq(ctx, rec(RtmpReq.Callback.class, "login")).initWithGensee(p);
        assertTrue(sdk.initWithWebApi((LoginResEntity) await("login", "onResult")[2], app));
        await("app", "onInit", true);
        sdk.join(null);
        await("app", "onRoomJoin", 0);
        assertEquals("Guangzhou", sdk.getIDCs()[0].getName());
        assertTrue(sdk.setCurIDC("gz", null));
        web.stop();
        GenseeConfig.getIns().clean();
    }

    @Test
    public void errorPaths() throws Exception {
        assertFalse(sdk.roomHandup("x", rec(OnTaskRet.class, "r")));
        assertEquals("not joined", ret("r", false));
        assertEquals(0, sdk.roomGetPresentor());
        assertFalse(sdk.switchRoomToMainClass());
        assertTrue(sdk.initWithParam("", "room=rt-err&name=A", app));
        await("app", "onInit", true);
        assertTrue(sdk.leave(false, null));
        await("app", "onRoomLeave", 0);
    }

    @Test
    public void chat() throws Exception {
        sdk.setChatCallback(rec(IChatCallBack.class, "app"));
        long me = enter("room=rt-chat&name=H&role=host");
        Routine a = peer("rt-chat", "A", "attendee", "a");
        peer("rt-chat", "B", "attendee", "b");
        ChatMsg m = new ChatMsg();
        m.setContent("hi all");
        assertTrue(sdk.chatWithPublic(m, null));
        assertEquals("hi all", await("b", "onChatMessage", me)[6]);
        assertEquals("hi all", ((ChatMsg) await("app", "onChatMessage")[2]).getContent());
        m.setContent("psst");
        assertFalse(sdk.chatWithPersion(m, null));
        assertTrue(a.chatWithPersion("psst", "", me, "m2", null));
        assertEquals("psst", ((ChatMsg) await("app", "onChatMessage")[2]).getContent());
        assertTrue(a.chatWithPublic("after", "", "m3", null));
        assertEquals("after", await("b", "onChatMessage", a.getMyUserInfo().getId())[6]);
    }

    @Test
    public void videoEvents() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        sdk.setVideoCallBack(rec(IVideoCallBack.class, "app"));
        long me = enter("room=rt-video&name=H&role=host");
        Routine b = peer("rt-video", "B", "attendee", "b");
        assertTrue(sdk.videoOpenCamera(null));
        await("app", "onVideoCameraOpened");
        assertEquals(me, ((UserInfo) await("b", "onVideoJoin")[2]).getId());
        assertTrue(b.videoDisplayVideo(me, null));
        await("b", "onVideoDisplay", sdk.getSelfUserInfo());
        assertTrue(sdk.videoCloseCamera(null));
        await("app", "onVideoCameraClosed");
        await("b", "onVideoLeave", me);
    }

    @Test
    public void lod() throws Exception {
        sdk.setLodCallBack(rec(ILodCallBack.class, "app"));
        enter("room=rt-lod&name=H&role=host");
        LiveodItem item = new LiveodItem("v1", "intro", "http://host/v1.mp4");
        RoomServer.get().lodStart("rt-lod", item);
        await("app", "onLodAdd", item);
        await("app", "onLodStart", item);
        assertTrue(RoomServer.get().lodPause("rt-lod", "v1"));
        await("app", "onLodPause", item);
        assertFalse(sdk.lodStop("nope", null));
        assertTrue(sdk.lodStop("v1", null));
        await("app", "onLodStop", item);
        assertTrue(RoomServer.get().lodRemove("rt-lod", "v1")); // still listed, as stopped
        await("app", "onLodRemove", "v1");
        assertFalse(sdk.lodStop("v1", null));
        RTRoom.getIns().getLodEvent().onLodFailed("v1"); // as the engine reports a failure
        await("app", "onLodFailed", "v1");
    }
}
